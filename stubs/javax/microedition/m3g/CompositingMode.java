// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class CompositingMode {

    /** 64 alpha blending, 68 replace. */
    int blending = 68;
    boolean depthTest = true;
    boolean depthWrite = true;
    boolean alphaWrite = true;

    public void setBlending(int mode) {
        this.blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        this.depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        this.depthWrite = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        this.alphaWrite = enable;
    }
}
