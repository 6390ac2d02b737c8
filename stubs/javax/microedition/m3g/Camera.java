// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

/**
 * A perspective camera; looks down its own -Z axis.
 */
public class Camera {

    private Transform projection = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float f = 1.0f / (float) Math.tan(Math.toRadians(fovy / 2.0f));
        projection.set(new float[] {
            f / aspectRatio, 0.0f, 0.0f, 0.0f,
            0.0f, f, 0.0f, 0.0f,
            0.0f, 0.0f, -(far + near) / (far - near), -2.0f * far * near / (far - near),
            0.0f, 0.0f, -1.0f, 0.0f });
    }

    /** Copies the projection matrix into transform; returns 50, the perspective type. */
    public int getProjection(Transform transform) {
        transform.set(projection);
        return 50;
    }
}
