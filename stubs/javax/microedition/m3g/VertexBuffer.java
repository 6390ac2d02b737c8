// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class VertexBuffer {

    VertexArray positions;
    float positionScale = 1.0f;
    float[] positionBias;
    VertexArray texCoords;
    float texCoordScale = 1.0f;
    VertexArray colors;
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }

    /**
     * index and bias are ignored here, whereas M3G keeps coordinates and bias per texture unit.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
        this.texCoordScale = scale;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setDefaultColor(int argb) {
        this.defaultColor = argb;
    }
}
