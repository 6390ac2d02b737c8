import javax.microedition.m3g.Transform;

/**
 * Static scratch 4x4 float matrices and one Transform, all created once at class load.
 */
public class RenderState {

    public static int drawCount;

    private static float[] tmpMatrixA;

    private static float[] tmpMatrixB;

    public static Transform identityTransform;

    static {
        tmpMatrixA = new float[16];
        tmpMatrixB = new float[16];
        identityTransform = new Transform();
    }

}
