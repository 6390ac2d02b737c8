// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class VertexArray {

    int numComponents;
    short[] values;

    /**
     * componentSize is ignored and nothing is range-checked, unlike M3G, which validates every
     * argument.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] src) {
        System.arraycopy(src, 0, values, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] src) {
        int n = numVertices * numComponents;
        for (int i = 0; i < n; i++) {
            values[firstVertex * numComponents + i] = src[i];
        }
    }
}
