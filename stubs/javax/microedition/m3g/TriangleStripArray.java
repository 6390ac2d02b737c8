// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

/**
 * Strips of consecutive vertex indices starting at firstIndex.
 */
public class TriangleStripArray extends IndexBuffer {

    int firstIndex;
    int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
