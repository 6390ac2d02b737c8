// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class PolygonMode {

    /** 160 back, 161 front, 162 none; kept, the stand-in renderer culls nothing. */
    int culling = 160;

    public void setCulling(int mode) {
        this.culling = mode;
    }
}
