import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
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

    private static javax.microedition.m3g.Camera camera = new javax.microedition.m3g.Camera();

    /** Camera to world: rotation = orientation, translation = eye. */
    private static Transform cameraTransform = new Transform();

    /** Projection times world to camera, for projectPoint. */
    private static Transform viewProjection = new Transform();

    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    /** Sets the viewport and a perspective for its aspect. */
    public static void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
        camera.setPerspective(55.0f, (float) w / (float) h, 100.0f, 20000.0f);
        updateViewProjection();
    }

    /** Places the camera at the eye looking at the target; like M3G it looks down its -Z. */
    public static void lookAt(float ex, float ey, float ez, float tx, float ty, float tz, float ux, float uy, float uz) {
        float zx = ex - tx;
        float zy = ey - ty;
        float zz = ez - tz;
        float len = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        if (len == 0.0f) {
            return;
        }
        zx /= len;
        zy /= len;
        zz /= len;
        float xx = uy * zz - uz * zy;
        float xy = uz * zx - ux * zz;
        float xz = ux * zy - uy * zx;
        len = (float) Math.sqrt(xx * xx + xy * xy + xz * xz);
        if (len == 0.0f) {
            return;
        }
        xx /= len;
        xy /= len;
        xz /= len;
        float[] m = tmpMatrixA;
        m[0] = xx; m[1] = zy * xz - zz * xy; m[2] = zx; m[3] = ex;
        m[4] = xy; m[5] = zz * xx - zx * xz; m[6] = zy; m[7] = ey;
        m[8] = xz; m[9] = zx * xy - zy * xx; m[10] = zz; m[11] = ez;
        m[12] = 0.0f; m[13] = 0.0f; m[14] = 0.0f; m[15] = 1.0f;
        cameraTransform.set(m);
        updateViewProjection();
    }

    private static void updateViewProjection() {
        Transform view = new Transform();
        view.set(cameraTransform);
        view.invert();
        camera.getProjection(viewProjection);
        viewProjection.postMultiply(view);
    }

    /**
     * Projects the world point {x, y, z, 1} in place; [0] and [1] become screen pixels (y down).
     * A point in the camera's plane (w 0) goes far off screen.
     */
    public static void projectPoint(float[] point) {
        viewProjection.transform(point);
        float w = point[3];
        if (w == 0.0f) {
            point[0] = -100000.0f;
            point[1] = -100000.0f;
            return;
        }
        point[0] = viewX + (point[0] / w + 1.0f) * 0.5f * viewWidth;
        point[1] = viewY + (1.0f - point[1] / w) * 0.5f * viewHeight;
    }

    /** Binds the 3D target to g without clearing it: the 2D background is drawn first. */
    public static void bind(Graphics g) {
        Graphics3D g3d = Graphics3D.getInstance();
        g3d.bindTarget(g);
        g3d.setViewport(viewX, viewY, viewWidth, viewHeight);
        g3d.setCamera(camera, cameraTransform);
    }

    public static void release(Graphics g) {
        Graphics3D.getInstance().releaseTarget();
    }

    public static Graphics3D getGraphics3D() {
        return Graphics3D.getInstance();
    }

    public static Transform getCameraTransform() {
        return cameraTransform;
    }

}
