/*
 * Builds a flat rectangular border as an M3G mesh: four bars, each a four-vertex triangle strip,
 * straddle the edges of a rectangle sized from SceneRenderer.toWorldX and toWorldY. buildGeometry
 * must run first, since it creates the position, colour and strip objects that setActive and
 * setColors use. setActive chooses between drawing all four bars or only the left and right ones,
 * and setColors writes one RGB colour per bar.
 */
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class BorderMesh extends MeshSprite {
    private byte[] colorBytes;
    private TriangleStripArray wideStrips;
    private TriangleStripArray narrowStrips;
    /**
     * Set from index before any vertex is written, so it is zero and setColors writes no inner
     * colours.
     */
    private int quadCount;
    VertexArray colors;

    public BorderMesh() {
    }

    public void buildGeometry() {
        int index = 0;
        int thickness = 28;
        // Each bar is centred on one edge of the width by height rectangle and is 2 * thickness =
        // 56 units across; with zero insets the side bars run the full height and the top and
        // bottom bars the full width.
        short width = (short) (int) (SceneRenderer.toWorldX(20) + thickness / 2);
        short height = (short) (int) (SceneRenderer.toWorldY(17) + thickness / 2);

        int originX = 0;
        int originY = 0;
        int spare = 0;

        this.quadCount = index / 3;
        float insetX = 0.0F;
        float insetY = 0.0F;
        // Four bars of four vertices with three shorts each make 48 entries; colorBytes matches
        // with three bytes per vertex.
        this.positions = new short[16 * 3];
        this.colorBytes = new byte[this.positions.length];
        // left, right, top and bottom bars as {x, y, width, height}
        int[][] bars = new int[][]{{originX - thickness, (int) insetY, 2 * thickness, (int) ((float) height - 2.0F * insetY)}, {originX - thickness + width, (int) insetY, 2 * thickness, (int) ((float) height - 2.0F * insetY)}, {(int) insetX, originY - thickness, (int) ((float) width - 2.0F * insetX), 2 * thickness}, {(int) insetX, originY - thickness + height, (int) ((float) width - 2.0F * insetX), 2 * thickness}};

        for (int bar = 0; bar < 4; ++bar) {
            short left = (short) bars[bar][0];
            short top = (short) bars[bar][1];
            short right = (short) (left + (short) bars[bar][2]);
            short bottom = (short) (top + (short) bars[bar][3]);
            // Vertices go left-top, right-top, left-bottom, right-bottom, the order a four-vertex
            // strip needs for two triangles covering the bar; the second coordinate is 0, so the
            // 2D y of the bar is stored as the third.
            this.positions[index++] = left;
            this.positions[index++] = 0;
            this.positions[index++] = top;
            this.positions[index++] = right;
            this.positions[index++] = 0;
            this.positions[index++] = top;
            this.positions[index++] = left;
            this.positions[index++] = 0;
            this.positions[index++] = bottom;
            this.positions[index++] = right;
            this.positions[index++] = 0;
            this.positions[index++] = bottom;
        }

        // Implicit indices start at vertex 0; the narrow set's two strips cover vertices 0 to 7,
        // which are the left and right bars.
        this.wideStrips = new TriangleStripArray(0, new int[]{4, 4, 4, 4});
        this.narrowStrips = new TriangleStripArray(0, new int[]{4, 4});
        this.stripIndices = this.wideStrips;
        // 16 vertices of three components, two bytes each for positions and one byte each for the
        // colours below.
        this.positionArray = new VertexArray(this.positions.length / 3, 3, 2);
        this.colors = new VertexArray(this.colorBytes.length / 3, 3, 1);
        this.vertexBuffer = new VertexBuffer();
        this.positionArray.set(0, this.positions.length / 3, this.positions);
        this.vertexBuffer.setPositions(this.positionArray, 1.0F, null);
        this.applyDefaultAppearance();
    }

    public void setActive(boolean active) {
        this.stripIndices = active ? this.wideStrips : this.narrowStrips;
        super.render2();
    }

    /**
     * Each colour is split into red, green and blue bytes, e.g. 0xFF8000 gives 255, 128, 0, and
     * written to the four vertices of the matching bar in buildGeometry's order; with quadCount
     * zero the side loops fill exactly the 48 bytes.
     */
    public void setColors(int leftColor, int rightColor, int topColor, int bottomColor, int innerColor) {
        int offset = 0;

        int i;
        for (i = 0; i < this.quadCount; ++i) {
            this.colorBytes[offset++] = (byte) (innerColor >> 16 & 255);
            this.colorBytes[offset++] = (byte) (innerColor >> 8 & 255);
            this.colorBytes[offset++] = (byte) (innerColor & 255);
        }

        for (i = 0; i < 4; ++i) {
            this.colorBytes[offset++] = (byte) (leftColor >> 16 & 255);
            this.colorBytes[offset++] = (byte) (leftColor >> 8 & 255);
            this.colorBytes[offset++] = (byte) (leftColor & 255);
        }

        for (i = 0; i < 4; ++i) {
            this.colorBytes[offset++] = (byte) (rightColor >> 16 & 255);
            this.colorBytes[offset++] = (byte) (rightColor >> 8 & 255);
            this.colorBytes[offset++] = (byte) (rightColor & 255);
        }

        for (i = 0; i < 4; ++i) {
            this.colorBytes[offset++] = (byte) (topColor >> 16 & 255);
            this.colorBytes[offset++] = (byte) (topColor >> 8 & 255);
            this.colorBytes[offset++] = (byte) (topColor & 255);
        }

        for (i = 0; i < 4; ++i) {
            this.colorBytes[offset++] = (byte) (bottomColor >> 16 & 255);
            this.colorBytes[offset++] = (byte) (bottomColor >> 8 & 255);
            this.colorBytes[offset++] = (byte) (bottomColor & 255);
        }

        this.colors.set(0, this.colorBytes.length / 3, this.colorBytes);
        this.vertexBuffer.setColors(this.colors);
    }
}
