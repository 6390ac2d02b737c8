// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public class Appearance {

    PolygonMode polygonMode;
    CompositingMode compositingMode;
    Texture2D texture;

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }
}
