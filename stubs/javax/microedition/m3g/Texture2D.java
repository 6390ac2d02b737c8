// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class Texture2D {

    Image2D image;
    /** 224 add, 228 replace. */
    int blending = 227;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        this.blending = func;
    }
}
