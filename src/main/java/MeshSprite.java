/*
 * Turns several kinds of input into M3G geometry made of short coordinates, a TriangleStripArray
 * and an Appearance, then renders it. The inputs are animation frame rectangles, explicit quads, a
 * flat ring, a triangle fan, a box-like board chosen by size and face mask, and a packed binary
 * model. Every builder replaces vertexBuffer and stripIndices and, through applyDefaultAppearance,
 * the Appearance, so texture, color and blend setters must run after the build they belong to. The
 * model loader reads through the static buffer and bufferPos with readInt. render2 draws with
 * transform directly, or for billboards rebuilds alignedTransform from the camera's rotation plus
 * this sprite's position and last scale.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds M3G geometry (vertex buffer, triangle strips, appearance) and draws it with RenderState's
 * Graphics3D, either with its own transform or as a billboard facing the camera.
 */
public class MeshSprite {

   /**
    * Replaced by every build method and null until one runs, so setColor and render2 need a build
    * first.
    */
   protected VertexBuffer vertexBuffer;
   /**
    * One entry per quad, triangle or board strip; the lengths must add up to the vertex count of
    * vertexBuffer.
    */
   protected IndexBuffer stripIndices;
   /**
    * Recreated by applyDefaultAppearance and setOverlayImage, so a texture set before a rebuild is
    * lost.
    */
   protected Appearance appearance;
   /**
    * A single CompositingMode reused by every mode setter; the current Appearance holds this same
    * object, so a mode change takes effect at once.
    */
   private CompositingMode compositingMode;
   /**
    * Last factors passed to postScale, reset to 1 by setIdentity. render2 reapplies them on
    * billboards because alignedTransform is rebuilt without the sprite's own scale. They start at
    * zero, so a billboard needs setIdentity or postScale before its first render2.
    */
   private float[] scale;
   /**
    * Degrees about the local Y axis, used only in the billboard path of render2.
    */
   public float rotation;
   protected short[] positions;
   protected short[] texCoordValues;
   /**
    * Kept as fields only by setTypeAndIndex and loadFromBuffer; the other builders use local
    * arrays.
    */
   protected VertexArray positionArray;
   protected VertexArray texCoordArray;
   /**
    * Scratch matrices shared by all instances so that alignToCamera allocates nothing per frame.
    */
   private static float[] scratchFloats = new float[16];
   private static float[] scratchFloats2 = new float[16];
   /**
    * Built up by setIdentity, postTranslate, postRotate and postScale; alignedTransform is derived
    * from it on each billboard render.
    */
   public Transform transform;
   public Transform alignedTransform;
   public boolean billboard;
   private int colorValue = 0x00000000;
   public static int[] sharedValues = new int[6];

   public MeshSprite() {
      this.scale = new float[3];
      this.transform = new Transform();
      this.alignedTransform = new Transform();
      this.compositingMode = new CompositingMode();
   }

   /**
    * Loads a packed model at once, so this sprite is ready to render after construction, unlike
    * one made with the no-argument constructor.
    */
   public MeshSprite(int resourceId) {
      this.scale = new float[3];
      this.transform = new Transform();
      this.alignedTransform = new Transform();
      this.compositingMode = new CompositingMode();
      this.loadFromBuffer(resourceId);
   }

   // reads a little-endian 32-bit integer from the loaded buffer
   protected int readInt() {
      // Each call consumes four bytes from the shared static buffer. For example, bytes 01 02 00
      // 00 give 1 | 2 << 8 = 513. The & 0xFF stops a byte such as 0xFF sign-extending to -1 and
      // setting every higher bit. Reading past the end throws ArrayIndexOutOfBoundsException.
      int v = buffer[bufferPos++] & 0xFF;
      v |= (buffer[bufferPos++] & 0xFF) << 8;
      v |= (buffer[bufferPos++] & 0xFF) << 16;
      v |= (buffer[bufferPos++] & 0xFF) << 24;
      return v;
   }

   /**
    * Turns the player's current frame into quads and does nothing when the player has no
    * animation, so the previous geometry stays. Command columns 2 to 5 are passed on as the x, y,
    * width and height that buildQuads reads.
    */
   public void buildFromFrame(AnimationPlayer player) {
      Animation animation = player.getSprite();
      if (animation == null) {
         return;
      }

      int[][] rects = animation.getFrame(player.getFrameIndex()).getCommands();
      int count = rects.length;
      int[][] quads = new int[count][4];

      // scale each frame rectangle by 1280/256
      for (int i = 0; i < count; ++i) {
         // For whole values, 1280 >> 8 is an exact multiply by 5: 12 becomes 15360 >> 8 = 60, and
         // -3 becomes -3840 >> 8 = -15.
         quads[i][0] = rects[i][2] * 1280 >> 8;
         quads[i][1] = rects[i][3] * 1280 >> 8;
         quads[i][2] = rects[i][4] * 1280 >> 8;
         quads[i][3] = rects[i][5] * 1280 >> 8;
      }

      this.buildQuads(quads);
   }

   public VertexBuffer getVertexBuffer() {
      return this.vertexBuffer;
   }

   /**
    * Each rect is x, y, width, height and becomes one 4-vertex strip lying flat in the x-z plane
    * with y set to 0; the rect's y and height run along z.
    */
   public void buildQuads(int[][] rects) {
      this.positions = new short[rects.length * 3 * 4];
      this.texCoordValues = new short[rects.length * 2 * 4];

      for (int i = 0; i < rects.length; i++) {
         short x1 = (short) rects[i][0];
         short y1 = (short) rects[i][1];
         // Short casts truncate, so coordinates beyond the short range wrap around.
         short x2 = (short) (x1 + ((short) rects[i][2]));
         short y2 = (short) (y1 + ((short) rects[i][3]));
         // The corner order x1y1, x2y1, x1y2, x2y2 lets one 4-vertex strip form both triangles of
         // the quad.
         this.positions[i * 12 + 0] = x1;
         this.positions[i * 12 + 1] = 0;
         this.positions[i * 12 + 2] = y1;
         this.positions[i * 12 + 3] = x2;
         this.positions[i * 12 + 4] = 0;
         this.positions[i * 12 + 5] = y1;
         this.positions[i * 12 + 6] = x1;
         this.positions[i * 12 + 7] = 0;
         this.positions[i * 12 + 8] = y2;
         this.positions[i * 12 + 9] = x2;
         this.positions[i * 12 + 10] = 0;
         this.positions[i * 12 + 11] = y2;
         // Through the 1/256 scale set below, 0 and 256 map to 0 and 1, so each quad shows the
         // whole texture once.
         this.texCoordValues[i * 8 + 0] = 0;
         this.texCoordValues[i * 8 + 1] = 0;
         this.texCoordValues[i * 8 + 2] = 256;
         this.texCoordValues[i * 8 + 3] = 0;
         this.texCoordValues[i * 8 + 4] = 0;
         this.texCoordValues[i * 8 + 5] = 256;
         this.texCoordValues[i * 8 + 6] = 256;
         this.texCoordValues[i * 8 + 7] = 256;
      }

      // Three components of two bytes each, that is, short triples; the vertex count is length /
      // 3.
      VertexArray positionsArray = new VertexArray(this.positions.length / 3, 3, 2);
      positionsArray.set(0, this.positions.length / 3, this.positions);
      VertexArray texCoordArray = new VertexArray(this.texCoordValues.length / 2, 2, 2);
      texCoordArray.set(0, this.texCoordValues.length / 2, this.texCoordValues);
      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      this.vertexBuffer.setDefaultColor(-1);
      // 0.00390625 is 1/256.
      this.vertexBuffer.setTexCoords(0, texCoordArray, 0.00390625F, null);
      // One strip of 4 per rect: 3 rects give 36 shorts, 12 vertices and lengths {4, 4, 4}.
      this.stripIndices = new TriangleStripArray(0, makeStripLengths(this.positions, 4));
      this.applyDefaultAppearance();
   }

   /**
    * Truncates the float input to shorts, so 1.9 becomes 1 and -1.9 becomes -1. It builds 4-vertex
    * strips, so vertexCount should be a multiple of 4; leftover vertices get no strip. Texture
    * coordinates use a scale of 1.0, so they must already be in 0..1 texture units.
    */
   public void setGeometry(float[] verticesInput, float[] texCoordInput, float[] vertexData4, int vertexCount) {
      this.positions = new short[vertexCount * 3];
      for (int i = 0; i < vertexCount * 3; i++) {
         this.positions[i] = (short) verticesInput[i];
      }

      if (texCoordInput != null) {
         this.texCoordValues = new short[vertexCount * 2];
         for (int i = 0; i < vertexCount * 2; i++) {
            this.texCoordValues[i] = (short) texCoordInput[i];
         }
      }

      VertexArray positionsArray = new VertexArray(this.positions.length / 3, 3, 2);
      positionsArray.set(0, this.positions.length / 3, this.positions);
      VertexArray texCoordArray = new VertexArray(this.texCoordValues.length / 2, 2, 2);
      texCoordArray.set(0, this.texCoordValues.length / 2, this.texCoordValues);
      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      this.vertexBuffer.setDefaultColor(-1);
      this.vertexBuffer.setTexCoords(0, texCoordArray, 1.0F, null);
      this.stripIndices = new TriangleStripArray(0, makeStripLengths(this.positions, 4));
      this.applyDefaultAppearance();
   }

   /**
    * Builds a flat ring in the x-z plane from 16 segments. Each segment is a 4-vertex strip: inner
    * and outer at the start angle, then inner and outer at the end angle. That gives 192 shorts,
    * 64 vertices and 16 strips. No texture coordinates are set.
    */
   public void buildRing(int outerRadius, int innerRadius) {
      this.positions = new short[16 * 3 * 4];

      for (int segment = 0; segment < 16; ++segment) {
         // Angles step by 512 / 16 = 32 units, so segment 15 ends at 512. The >> 12 divides each
         // sine/cosine product by 4096.
         this.positions[segment * 12 + 0] = (short) (GameLogic.cosine(segment * 512 / 16) * innerRadius >> 12);
         this.positions[segment * 12 + 1] = 0;
         this.positions[segment * 12 + 2] = (short) (-GameLogic.sine(segment * 512 / 16) * innerRadius >> 12);
         this.positions[segment * 12 + 3] = (short) (GameLogic.cosine(segment * 512 / 16) * outerRadius >> 12);
         this.positions[segment * 12 + 4] = 0;
         this.positions[segment * 12 + 5] = (short) (-GameLogic.sine(segment * 512 / 16) * outerRadius >> 12);
         this.positions[segment * 12 + 6] = (short) (GameLogic.cosine((segment + 1) * 512 / 16) * innerRadius >> 12);
         this.positions[segment * 12 + 7] = 0;
         this.positions[segment * 12 + 8] = (short) (-GameLogic.sine((segment + 1) * 512 / 16) * innerRadius >> 12);
         this.positions[segment * 12 + 9] = (short) (GameLogic.cosine((segment + 1) * 512 / 16) * outerRadius >> 12);
         this.positions[segment * 12 + 10] = 0;
         this.positions[segment * 12 + 11] = (short) (-GameLogic.sine((segment + 1) * 512 / 16) * outerRadius >> 12);
      }

      VertexArray positionsArray;
      (positionsArray = new VertexArray(this.positions.length / 3, 3, 2)).set(0, this.positions.length / 3, this.positions);
      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      this.vertexBuffer.setDefaultColor(-1);
      this.stripIndices = new TriangleStripArray(0, makeStripLengths(this.positions, 4));
      this.applyDefaultAppearance();
   }

   /**
    * Builds a disc of 10 separate triangles, each made of the centre, the rim at step i and the
    * rim at step i + 1. Unlike buildRing, the sine goes into y (index 4) and z is 0, so the disc
    * lies in the x-y plane.
    */
   public void buildFan(int radius) {

      short[] fanPositions = new short[10 * 3 * 3];
      short[] fanTexCoords = new short[10 * 3 * 2];

      for (int i = 0; i < 10; i++) {
         fanPositions[i * 9 + 0] = 0;
         fanPositions[i * 9 + 1] = 0;
         fanPositions[i * 9 + 2] = 0;
         fanPositions[i * 9 + 3] = ((short) (GameLogic.cosine((i * 512) / 10) * radius >> 12));
         fanPositions[i * 9 + 5] = 0;
         fanPositions[i * 9 + 4] = ((short) (-GameLogic.sine((i * 512) / 10) * radius >> 12));
         fanPositions[i * 9 + 6] = ((short) (GameLogic.cosine((i + 1) * 512 / 10) * radius >> 12));
         fanPositions[i * 9 + 8] = 0;
         fanPositions[i * 9 + 7] = ((short) (-GameLogic.sine((i + 1) * 512 / 10) * radius >> 12));
         // The centre gets texture coordinate (0, 0) and both rim points get (1, 1); with scale
         // 1.0 each triangle samples the texture between those two corners.
         fanTexCoords[i * 6 + 0] = 0;
         fanTexCoords[i * 6 + 1] = 0;
         fanTexCoords[i * 6 + 2] = 1;
         fanTexCoords[i * 6 + 3] = 1;
         fanTexCoords[i * 6 + 4] = 1;
         fanTexCoords[i * 6 + 5] = 1;
      }
      VertexArray positionsArray = new VertexArray(fanPositions.length / 3, 3, 2);
      positionsArray.set(0, fanPositions.length / 3, fanPositions);

      VertexArray texCoordArray = new VertexArray(fanTexCoords.length / 2, 2, 2);
      texCoordArray.set(0, fanTexCoords.length / 2, fanTexCoords);

      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      this.vertexBuffer.setTexCoords(0, texCoordArray, 1.0F, null);
      this.vertexBuffer.setDefaultColor(-1);
      // 90 shorts give 30 vertices and ten strips of 3, each an independent triangle.
      this.stripIndices = new TriangleStripArray(0, makeStripLengths(fanPositions, 3));
      // Order matters: applyDefaultAppearance makes a fresh Appearance and resets the shared
      // CompositingMode, so the no-depth and no-culling settings have to follow it.
      this.applyDefaultAppearance();
      this.applyNoDepthMode();
      this.setCullNone();
   }

   // faceMask bits: 4 = extra strip at the start, 1 = -x side, 2 = +x side, 8 = extra strip at the end
   public void setTypeAndIndex(int sizeIndex, int faceMask) {

      // Half-extents per size: for sizeIndex 1 the board spans x ±100, y ±75 and z ±75.
      int[] x_values_loaded = new int[]{50, 100, 100};

      int[] z_values_loaded = new int[]{75, 75, 150};

      int[] y_values_loaded = new int[]{50, 75, 100};

      // texture coordinates are given in texels of a 64x64 texture
      float texSize = 64.0F;
      // Texture rows are 0 to 40 for the top, 40 to 56 for the front and 56 to 64 for the sides
      // and bottom; divided by 64 these become 0, 0.625, 0.875 and 1.
      short u0 = 0;
      short u1 = 64;
      short topV = 0;
      short frontV = 40;
      short sideV = 56;
      short bottomV = 64;

      // Counts strips, starting at 1 for the top strip; bit 4 lengthens that strip rather than
      // adding a new one.
      int side_count = 1;

      // 12 shorts for the top, 6 for bit 4, 12 each for bits 1 and 2, and 18 for bit 8; with every
      // bit set that is 60 shorts, or 20 vertices.
      positions = new short[12 + ((faceMask & 4) != 0 ? 6 : 0) + ((faceMask & 1) != 0 ? 12 : 0) + ((faceMask & 0x2) != 0 ? 12 : 0) + ((faceMask & 0x8) != 0 ? 18 : 0)];
      // Two texture shorts for every three position shorts, one pair per vertex.
      texCoordValues = new short[positions.length * 2 / 3];

      for (int i = 0; i < texCoordValues.length; ++i) {
         texCoordValues[i] = 0;
      }

      int board_id = 0;
      int tv_id0 = 0;

      // The top face is ordered back-left, back-right, front-left, front-right so it forms a
      // single strip.
      positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
      positions[board_id++] = (short) y_values_loaded[sizeIndex];
      positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);

      positions[board_id++] = (short) x_values_loaded[sizeIndex];
      positions[board_id++] = (short) y_values_loaded[sizeIndex];
      positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);

      positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
      positions[board_id++] = (short) y_values_loaded[sizeIndex];
      positions[board_id++] = (short) z_values_loaded[sizeIndex];

      positions[board_id++] = (short) x_values_loaded[sizeIndex];
      positions[board_id++] = (short) y_values_loaded[sizeIndex];
      positions[board_id++] = (short) z_values_loaded[sizeIndex];

      texCoordValues[tv_id0++] = u0;
      texCoordValues[tv_id0++] = topV;
      texCoordValues[tv_id0++] = u1;
      texCoordValues[tv_id0++] = topV;

      texCoordValues[tv_id0++] = u0;
      texCoordValues[tv_id0++] = frontV;
      texCoordValues[tv_id0++] = u1;
      texCoordValues[tv_id0++] = frontV;

      // Continues from the top strip's last edge at +z down to -y, so the front face adds two more
      // triangles to the same strip.
      if ((faceMask & 4) != 0) {
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = sideV;
      }

      if ((faceMask & 1) != 0) {
         side_count++;
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = bottomV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = bottomV;
      }

      if ((faceMask & 2) != 0) {
         side_count++;
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = bottomV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = bottomV;
      }

      if ((faceMask & 8) != 0) {
         side_count++;
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) z_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-y_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) (-x_values_loaded[sizeIndex]);
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         positions[board_id++] = (short) x_values_loaded[sizeIndex];
         positions[board_id++] = (short) y_values_loaded[sizeIndex];
         positions[board_id++] = (short) (-z_values_loaded[sizeIndex]);
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = bottomV;
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = bottomV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = sideV;
         texCoordValues[tv_id0++] = u1;
         texCoordValues[tv_id0++] = frontV;
         texCoordValues[tv_id0++] = u0;
         texCoordValues[tv_id0++] = frontV;
      }

      // For faceMask 15, side_count is 4 and the lengths are {6, 4, 4, 6}, which is 20 vertices
      // and matches the position array.
      int[] stripLengths = new int[side_count];

      for (int side_id = 0; side_id < side_count; ++side_id) {
         // The first strip is 6 long when bit 4 added its two vertices, and the last is 6 when bit
         // 8 supplied it.
         if ((side_id == 0 && (faceMask & 4) != 0) || (side_id == side_count - 1 && (faceMask & 8) != 0)) {
            stripLengths[side_id] = 6;
         } else {
            stripLengths[side_id] = 4;
         }
      }

      VertexArray positionsArray = new VertexArray(this.positions.length / 3, 3, 2);
      positionsArray.set(0, this.positions.length / 3, this.positions);
      this.texCoordArray = new VertexArray(this.texCoordValues.length / 2, 2, 2);
      this.texCoordArray.set(0, this.texCoordValues.length / 2, this.texCoordValues);

      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      // A scale of 1/64 turns the texel values above into 0..1 coordinates.
      this.vertexBuffer.setTexCoords(0, this.texCoordArray, 1.0F / texSize, null);
      this.stripIndices = new TriangleStripArray(0, stripLengths);
      this.applyDefaultAppearance();
   }

   /**
    * Parses little-endian ints in this order: vertex count, triangle count, vertices, triangle
    * indices, texture-coordinate count, texture coordinates, texture-triangle count and texture
    * indices. It then expands the indexed triangles into separate vertices, three per triangle, so
    * each corner can carry its own texture coordinate.
    */
   private void loadFromBuffer(int resourceId) {
      // Resets the static cursor, shared by all instances, to the start of the newly loaded data.
      buffer = Display2.loadData(resourceId);
      bufferPos = 0;
      int vertexCount = readInt();
      int triangleCount = readInt();

      short[] vertices = new short[vertexCount * 3];
      short[] triangles = new short[triangleCount * 3];

      // stored as x, z, y with z negated
      for (int i = 0; i < vertexCount; ++i) {
         vertices[i * 3 + 0] = (short) readInt();
         vertices[i * 3 + 2] = (short) (-readInt());
         vertices[i * 3 + 1] = (short) readInt();
      }

      for (int i = 0; i < triangleCount; ++i) {
         triangles[i * 3 + 0] = (short) readInt();
         triangles[i * 3 + 1] = (short) readInt();
         triangles[i * 3 + 2] = (short) readInt();
      }

      int uvCount = readInt();
      short[] uvs = new short[uvCount * 2];

      for (int i = 0; i < uvCount; ++i) {
         uvs[i * 2 + 0] = (short) readInt();
         // V is flipped as 256 - v, so a stored 0 becomes 256 (1.0 after the 1/256 scale) and 256
         // becomes 0.
         uvs[i * 2 + 1] = (short) (256 - readInt());
      }

      int uvTriangleCount = readInt();
      int[] uvIndices = new int[uvTriangleCount * 3];

      for (int i = 0; i < uvTriangleCount; ++i) {
         uvIndices[i * 3 + 0] = readInt();
         uvIndices[i * 3 + 1] = readInt();
         uvIndices[i * 3 + 2] = readInt();
      }

      // Three vertices of three shorts per triangle, so triangleCount, not the vertex count, sizes
      // the output.
      this.positions = new short[triangleCount * 3 * 3];
      this.texCoordValues = new short[triangleCount * 3 * 2];

      // corners are taken in the order 0, 2, 1 to flip the winding
      for (int i = 0; i < this.positions.length / 9; ++i) {
         short v0 = triangles[i * 3 + 0];
         short v1 = triangles[i * 3 + 2];
         short v2 = triangles[i * 3 + 1];
         int t0 = -1;
         int t1 = -1;
         int t2 = -1;
         if (uvTriangleCount > 0) {
            // Texture indices are permuted 0, 2, 1 like the corners above so they stay matched to
            // them.
            t0 = uvIndices[i * 3 + 0];
            t1 = uvIndices[i * 3 + 2];
            t2 = uvIndices[i * 3 + 1];
         }

         this.positions[i * 9 + 0] = vertices[v0 * 3 + 0];
         this.positions[i * 9 + 1] = vertices[v0 * 3 + 1];
         this.positions[i * 9 + 2] = vertices[v0 * 3 + 2];
         this.positions[i * 9 + 3] = vertices[v1 * 3 + 0];
         this.positions[i * 9 + 4] = vertices[v1 * 3 + 1];
         this.positions[i * 9 + 5] = vertices[v1 * 3 + 2];
         this.positions[i * 9 + 6] = vertices[v2 * 3 + 0];
         this.positions[i * 9 + 7] = vertices[v2 * 3 + 1];
         this.positions[i * 9 + 8] = vertices[v2 * 3 + 2];
         // When the model has no texture coordinates this array stays zeroed and is not attached
         // to the vertex buffer below.
         if (uvCount > 0) {
            this.texCoordValues[i * 6 + 0] = uvs[t0 * 2 + 0];
            this.texCoordValues[i * 6 + 1] = uvs[t0 * 2 + 1];
            this.texCoordValues[i * 6 + 2] = uvs[t1 * 2 + 0];
            this.texCoordValues[i * 6 + 3] = uvs[t1 * 2 + 1];
            this.texCoordValues[i * 6 + 4] = uvs[t2 * 2 + 0];
            this.texCoordValues[i * 6 + 5] = uvs[t2 * 2 + 1];
         }
      }

      VertexArray positionsArray = new VertexArray(this.positions.length / 3, 3, 2);
      positionsArray.set(0, this.positions.length / 3, this.positions);
      this.texCoordArray = new VertexArray(this.texCoordValues.length / 2, 2, 2);
      this.texCoordArray.set(0, this.texCoordValues.length / 2, this.texCoordValues);

      this.vertexBuffer = new VertexBuffer();
      this.vertexBuffer.setPositions(positionsArray, 1.0F, null);
      this.vertexBuffer.setDefaultColor(-1);
      if (uvCount > 0) {
         this.vertexBuffer.setTexCoords(0, this.texCoordArray, 0.00390625F, null);
      }

      // Strips of 3, so each triangle is drawn on its own.
      this.stripIndices = new TriangleStripArray(0, makeStripLengths(this.positions, 3));
      this.applyDefaultAppearance();
   }

   /**
    * Sets the buffer-wide color M3G uses when there are no per-vertex colors; the builders set -1,
    * which is opaque white.
    */
   public void setColor(int color) {
      this.vertexBuffer.setDefaultColor(color);
   }

   /**
    * Sets REPLACE blending (68), depth test and write on, alpha write off, and CULL_FRONT (161).
    * Each call builds a new Appearance, which drops any texture or polygon mode set earlier.
    */
   protected void applyDefaultAppearance() {
      this.compositingMode.setBlending(68);
      this.compositingMode.setDepthTestEnable(true);
      this.compositingMode.setDepthWriteEnable(true);
      this.compositingMode.setAlphaWriteEnable(false);
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(161);
      this.appearance = new Appearance();
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * 162 is CULL_NONE, so both sides are drawn; a new PolygonMode replaces the one from
    * applyDefaultAppearance.
    */
   public void setCullNone() {
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(162);
      this.appearance.setPolygonMode(polygonMode);
   }

   /**
    * Same compositing as applyDefaultAppearance, but it keeps the current Appearance together with
    * its texture and culling.
    */
   public void applyOpaqueMode() {
      this.compositingMode.setBlending(68);
      this.compositingMode.setDepthTestEnable(true);
      this.compositingMode.setDepthWriteEnable(true);
      this.compositingMode.setAlphaWriteEnable(false);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * ALPHA blending (64) with depth test and depth write off, so the sprite blends over what is
    * already drawn and never hides later geometry.
    */
   public void applyAlphaMode() {
      this.compositingMode.setBlending(64);
      this.compositingMode.setDepthTestEnable(false);
      this.compositingMode.setDepthWriteEnable(false);
      this.compositingMode.setAlphaWriteEnable(true);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * REPLACE blending with depth off: the sprite draws over everything already drawn and leaves
    * the depth buffer unchanged.
    */
   public void applyNoDepthMode() {
      this.compositingMode.setBlending(68);
      this.compositingMode.setDepthTestEnable(false);
      this.compositingMode.setDepthWriteEnable(false);
      this.compositingMode.setAlphaWriteEnable(false);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * Builds a texture from an RGB (99) Image2D; additive picks FUNC_ADD (224), otherwise
    * FUNC_REPLACE (228). Being static, one texture can be shared by many sprites through
    * setTexture.
    */
   public static final Texture2D createTexture(int imageId, boolean additive) {
      Image image = Assets.loadImage(imageId, 0, 1024);
      Image2D image2D = new Image2D(99, image);
      Texture2D texture;
      (texture = new Texture2D(image2D)).setBlending(additive ? 224 : 228);
      return texture;
   }

   /**
    * Must come after the last build or setOverlayImage, since both replace the Appearance.
    */
   public void setTexture(Texture2D texture) {
      this.appearance.setTexture(0, texture);
   }

   /**
    * Combines loading a texture with applyAlphaMode: an RGBA (100) image with FUNC_REPLACE, ALPHA
    * blending without depth, and CULL_FRONT, all on a fresh Appearance.
    */
   public void setOverlayImage(int imageId) {
      Image image = Assets.loadImage(imageId, 0, 1024);
      Image2D image2D = new Image2D(100, image);
      Texture2D texture;
      (texture = new Texture2D(image2D)).setBlending(228);
      this.compositingMode.setBlending(64);
      this.compositingMode.setDepthTestEnable(false);
      this.compositingMode.setDepthWriteEnable(false);
      this.compositingMode.setAlphaWriteEnable(true);
      PolygonMode polygonMode = new PolygonMode();
      polygonMode.setCulling(161);
      this.appearance = new Appearance();
      this.appearance.setTexture(0, texture);
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setCompositingMode(this.compositingMode);
   }

   /**
    * Later mode setters still install this class's own CompositingMode into the current
    * Appearance, including one passed in here.
    */
   public void setAppearance(Appearance appearance) {
      this.appearance = appearance;
   }

   /**
    * Example: 48 shorts are 16 vertices, which with stripLength 4 gives {4, 4, 4, 4}.
    */
   private static final int[] makeStripLengths(short[] coords, int stripLength) {
      int[] lengths;
      // Integer division drops leftovers: 14 vertices with length 4 give 3 strips and leave 2
      // vertices undrawn.
      int count = (lengths = new int[coords.length / 3 / stripLength]).length;

      for (int i = 0; i < count; ++i) {
         lengths[i] = stripLength;
      }

      return lengths;
   }

   /**
    * Also resets the recorded scale so billboards start at unit size.
    */
   public final void setIdentity() {
      this.scale[0] = 1.0F;
      this.scale[1] = 1.0F;
      this.scale[2] = 1.0F;
      this.transform.setIdentity();
   }

   /**
    * Components within ±0.0001 are snapped to 0 before translating; 0.00005 becomes 0, while
    * 0.0002 is kept.
    */
   public final void postTranslate(float x, float y, float z) {
      if (x < 1.0E-4F && x > -1.0E-4F) {
         x = 0.0F;
      }

      if (y < 1.0E-4F && y > -1.0E-4F) {
         y = 0.0F;
      }

      if (z < 1.0E-4F && z > -1.0E-4F) {
         z = 0.0F;
      }

      this.transform.postTranslate(x, y, z);
   }

   // camera rotation combined with the translation of the given transform
   public void alignToCamera(Transform source) {
      // Transform.get writes a row-major 4x4, where indices 3, 7 and 11 are the translation
      // column. The result therefore keeps the camera's rotation and scale with the source's
      // position.
      RenderState.getCameraTransform().get(scratchFloats);
      source.get(scratchFloats2);
      scratchFloats[3] = scratchFloats2[3];
      scratchFloats[7] = scratchFloats2[7];
      scratchFloats[11] = scratchFloats2[11];
      this.alignedTransform.set(scratchFloats);
   }

   /**
    * Needs a built sprite and the Graphics3D that RenderState provides.
    */
   public void render2() {
      if (this.billboard) {
         this.alignToCamera(this.transform);
         // Scale and rotation are reapplied because alignToCamera keeps only the position from
         // transform. The 90 degree turn about X stands the x-z plane geometry up toward the
         // camera, and rotation then spins it within its own plane.
         this.alignedTransform.postScale(this.scale[0], this.scale[1], this.scale[2]);
         this.alignedTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
         this.alignedTransform.postRotate(this.rotation, 0.0F, 1.0F, 0.0F);
         RenderState.getGraphics3D().render(this.vertexBuffer, this.stripIndices, this.appearance, this.alignedTransform);
      } else {
         // Draws with transform exactly as built by setIdentity, postTranslate, postRotate and
         // postScale.
         RenderState.getGraphics3D().render(this.vertexBuffer, this.stripIndices, this.appearance, this.transform);
      }
   }

   /**
    * Takes turns, not degrees: 0.25 becomes a 90 degree rotation.
    */
   public final void postRotate(float turns, float axisX, float axisY, float axisZ) {
      this.transform.postRotate(turns * 360.0F, axisX, axisY, axisZ);
   }

   /**
    * scale records only the latest factors, not their product: postScale(2, 2, 2) then
    * postScale(3, 3, 3) scales transform by 6 but a billboard by 3.
    */
   public final void postScale(float x, float y, float z) {
      this.transform.postScale(x, y, z);
      this.scale[0] = x;
      this.scale[1] = y;
      this.scale[2] = z;
   }

   /**
    * Only stores the value; unlike setColor it leaves the vertex buffer unchanged.
    */
   public void setFlagMode(int colorValue) {
      this.colorValue = colorValue;
   }

   /**
    * Batched subclasses build their arrays here.
    */
   public void initBuffers() {
   }

   /**
    * Batched subclasses upload their arrays and pick their strips here.
    */
   public void updateBuffers() {
   }

   /**
    * Shared by all instances: loadFromBuffer fills it and readInt advances bufferPos through it.
    */
   protected static byte[] buffer;
   protected static int bufferPos;
}
