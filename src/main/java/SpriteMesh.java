/*
 * Builds open box sprites as M3G triangle strips, with 14 vertices per sprite slot: a top face, a
 * +z face and two side faces. buildSpriteGeometry writes one sprite's positions and texture
 * coordinates into the position and texture arrays. initBuffers sizes those arrays for 150 slots
 * and builds a shared cache of strip layouts. updateBuffers copies the arrays into the vertex
 * buffer and picks the layout for animIndex sprites, so initBuffers must run first and slots must
 * be filled before updateBuffers.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class SpriteMesh extends MeshSprite {

    /**
     * Number of filled slots to draw; it indexes stripCache, so it must be between 1 and 149.
     */
    public int animIndex;

    public static final short[] texCoords;

    /**
     * Shared by all instances: entry n is the layout for n sprites, built once; entry 0 stays
     * null.
     */
    private static TriangleStripArray[] stripCache;

    static {
        texCoords = new short[] { 0, 0, 32, 0, 64, 0, 96, 0, 128, 0, 160, 0, 192, 0, 224, 0, 0, 64, 32, 64, 64, 64, 96, 64,
                128, 64, 160, 64, 192, 64, 224, 64, 32, 192, 224, 128, 0, 192, 32, 128, 64, 128, 96, 128, 128, 128, 160, 128,
                192, 128, 0, 128 };
    }

    public void buildSpriteGeometry(int x, int y, int z, int variant, int effect, int offset) {
        int[] halfWidths = new int[] { 50, 100, 100 };
        int[] halfDepths = new int[] { 75, 75, 150 };
        int[] heights = new int[] { 50, 75, 100 };
        // variant 0 picks the largest size (half width 100, half depth 150, height 100) and
        // variant 2 the smallest; other variants fail the array lookups.
        int sizeIndex = 2 - variant;
        int lift = 0;
        if (effect == 25) {
            // pulse goes from 0 up to 1.7 and back over each 5000 ms cycle; 2500 ms in it is 1.7,
            // so for variant 0 the top rises by 170.
            float pulse = 1.7f * (float) Math.abs(Math.sin(Math.PI * ((int) (System.currentTimeMillis() % 5000L)) / 5000.0));
            lift = (int) (heights[sizeIndex] * pulse);
        }
        int uMax = 64;
        int vMax = 64;
        int uBase = 0;
        int vBase = 0;
        // The top face spans v 0 to 40, the +z face v 40 to 56 and the sides v 56 to 64, all over
        // u 0 to 64; updateBuffers scales by 1/64, so 40 becomes 0.625.
        short u0 = (short) (0 + uBase + 0);
        short u1 = (short) (uMax + uBase - 0);
        short v0 = (short) (56 + vBase + 0);
        short v1 = (short) (vMax + vBase - 0);
        short u2 = (short) (0 + uBase + 0);
        short u3 = (short) (uMax + uBase - 0);
        short v2 = (short) (0 + vBase + 0);
        short v3 = (short) (40 + vBase - 0);
        short u4 = (short) (0 + uBase + 0);
        short u5 = (short) (uMax + uBase - 0);
        short v4 = (short) (56 + vBase + 0);
        short v5 = (short) (vMax + vBase - 0);
        short u6 = (short) (0 + uBase + 0);
        short u7 = (short) (uMax + uBase - 0);
        short v6 = (short) (56 + vBase - 0);
        // offset counts vertices, so slot n starts at offset 14n to line up with createStrip; each
        // short cast wraps any coordinate outside the short range.
        int vertexPos = 3 * offset;
        int texPos = 2 * offset;
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        texCoordValues[texPos++] = u2;
        texCoordValues[texPos++] = v2;
        texCoordValues[texPos++] = u3;
        texCoordValues[texPos++] = v2;
        texCoordValues[texPos++] = u2;
        texCoordValues[texPos++] = v3;
        texCoordValues[texPos++] = u3;
        texCoordValues[texPos++] = v3;
        // Two bottom vertices at +z extend the top strip to six vertices, so the +z face reuses
        // the top's +z edge.
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        texCoordValues[texPos++] = u6;
        texCoordValues[texPos++] = v6;
        texCoordValues[texPos++] = u7;
        texCoordValues[texPos++] = v6;
        // Left side at x minus the half width; only its top edge is raised by lift.
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x - halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        texCoordValues[texPos++] = u0;
        texCoordValues[texPos++] = v0;
        texCoordValues[texPos++] = u1;
        texCoordValues[texPos++] = v0;
        texCoordValues[texPos++] = u0;
        texCoordValues[texPos++] = v1;
        texCoordValues[texPos++] = u1;
        texCoordValues[texPos++] = v1;
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y + heights[sizeIndex] + lift);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z + halfDepths[sizeIndex]);
        positions[vertexPos++] = (short) (x + halfWidths[sizeIndex]);
        positions[vertexPos++] = (short) (y - heights[sizeIndex]);
        positions[vertexPos++] = (short) (z - halfDepths[sizeIndex]);
        texCoordValues[texPos++] = u4;
        texCoordValues[texPos++] = v4;
        texCoordValues[texPos++] = u5;
        texCoordValues[texPos++] = v4;
        texCoordValues[texPos++] = u4;
        texCoordValues[texPos++] = v5;
        texCoordValues[texPos++] = u5;
        texCoordValues[texPos++] = v5;
    }

    /**
     * Strips of 6, 4 and 4 vertices per sprite, 14 in all; with no index array they take
     * consecutive vertices from 0.
     */
    private static TriangleStripArray createStrip(int count) {
        int[] stripLengths = new int[count * 3];
        int pos = 0;
        for (int n = 0; n < count; n++) {
            stripLengths[pos++] = 6;
            stripLengths[pos++] = 4;
            stripLengths[pos++] = 4;
        }
        return new TriangleStripArray(0, stripLengths);
    }

    @Override
    public void initBuffers() {
        if (stripCache == null) {
            stripCache = new TriangleStripArray[150];
            for (int i = 1; i < 150; i++) {
                stripCache[i] = createStrip(i);
            }
        }
        // 14 vertices per slot give 42 position shorts and 28 texture shorts.
        int positionShorts = 42;
        int texShorts = 28;
        positions = new short[150 * positionShorts];
        texCoordValues = new short[150 * texShorts];
        // Three components of two bytes each.
        positionArray = new VertexArray(positions.length / 3, 3, 2);
        texCoordArray = new VertexArray(texCoordValues.length / 2, 2, 2);
        vertexBuffer = new VertexBuffer();
    }

    @Override
    public void updateBuffers() {
        float texSize = 64.0f;
        // All 150 slots are copied on each call, filled or not; positions are unscaled and texture
        // coordinates are scaled by 1/64.
        positionArray.set(0, positions.length / 3, positions);
        texCoordArray.set(0, texCoordValues.length / 2, texCoordValues);
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f / texSize, null);
        stripIndices = stripCache[animIndex];
    }

    public void setAppearanceIndex(int index) {
        setAppearance(SceneRenderer.unitAppearances[index]);
    }
}
