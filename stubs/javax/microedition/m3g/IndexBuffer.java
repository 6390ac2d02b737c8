// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
