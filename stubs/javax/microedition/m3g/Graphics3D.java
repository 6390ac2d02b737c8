// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Projects each strip triangle through the camera and fills it on the bound lcdui Graphics in
 * one flat colour: the texture's mean colour, else the mean of the vertex colours, else the
 * default colour. No texture mapping, depth buffer or lighting; triangles that cross the near or
 * far plane are skipped, and alpha-blended ones under half opacity are not drawn.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private int savedColor;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private Transform viewProjection = new Transform();
    private Transform modelViewProjection = new Transform();
    private float[] clip = new float[12];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
        this.savedColor = this.target.getColor();
    }

    public void releaseTarget() {
        if (target != null) {
            target.setColor(savedColor);
        }
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /** transform is the camera's position and orientation in the world. */
    public void setCamera(Camera camera, Transform transform) {
        Transform view = new Transform();
        if (transform != null) {
            view.set(transform);
            view.invert();
        }
        camera.getProjection(viewProjection);
        viewProjection.postMultiply(view);
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        int color = flatColor(vertices, appearance, -1, -1, -1);
        modelViewProjection.set(viewProjection);
        if (transform != null) {
            modelViewProjection.postMultiply(transform);
        }
        TriangleStripArray strips = (TriangleStripArray) triangles;
        int index = strips.firstIndex;
        int[] sx = new int[3];
        int[] sy = new int[3];
        for (int s = 0; s < strips.stripLengths.length; s++) {
            int length = strips.stripLengths[s];
            for (int i = 0; i + 2 < length; i++) {
                if (vertices.colors != null && (appearance == null || appearance.texture == null)) {
                    color = flatColor(vertices, appearance, index + i, index + i + 1, index + i + 2);
                }
                if (color != 0 && project(vertices, index + i, index + i + 1, index + i + 2, sx, sy)) {
                    target.setColor(color);
                    target.fillTriangle(sx[0], sy[0], sx[1], sy[1], sx[2], sy[2]);
                }
            }
            index += length;
        }
    }

    /** The RGB to fill with, or 0 when the triangle is not drawn (black becomes 1). */
    private static int flatColor(VertexBuffer vertices, Appearance appearance, int v0, int v1, int v2) {
        int argb = vertices.defaultColor;
        if (appearance != null && appearance.texture != null) {
            argb = appearance.texture.image.meanColor;
        } else if (vertices.colors != null && v0 >= 0) {
            VertexArray c = vertices.colors;
            int n = c.numComponents;
            int a = n == 4 ? ((c.values[v0 * n + 3] & 0xFF) + (c.values[v1 * n + 3] & 0xFF) + (c.values[v2 * n + 3] & 0xFF)) / 3 : 255;
            argb = a << 24;
            for (int k = 0; k < 3; k++) {
                int sum = (c.values[v0 * n + k] & 0xFF) + (c.values[v1 * n + k] & 0xFF) + (c.values[v2 * n + k] & 0xFF);
                argb |= (sum / 3) << (16 - 8 * k);
            }
        }
        if (appearance != null && appearance.compositingMode != null && appearance.compositingMode.blending == 64
                && (argb >>> 24) < 128) {
            return 0;
        }
        argb &= 0xFFFFFF;
        return argb == 0 ? 1 : argb;
    }

    private boolean project(VertexBuffer vertices, int v0, int v1, int v2, int[] sx, int[] sy) {
        VertexArray p = vertices.positions;
        int n = p.numComponents;
        float scale = vertices.positionScale;
        float[] bias = vertices.positionBias;
        for (int k = 0; k < 3; k++) {
            int v = k == 0 ? v0 : (k == 1 ? v1 : v2);
            for (int c = 0; c < 3; c++) {
                clip[k * 4 + c] = p.values[v * n + c] * scale + (bias == null ? 0.0f : bias[c]);
            }
            clip[k * 4 + 3] = 1.0f;
        }
        modelViewProjection.transform(clip);
        for (int k = 0; k < 3; k++) {
            float w = clip[k * 4 + 3];
            float z = clip[k * 4 + 2];
            if (w <= 0.0f || z < -w || z > w) {
                return false;
            }
            // clamped so that far off-screen corners stay within int range
            float x = Math.max(-100.0f, Math.min(100.0f, clip[k * 4] / w));
            float y = Math.max(-100.0f, Math.min(100.0f, clip[k * 4 + 1] / w));
            sx[k] = viewX + (int) ((x + 1.0f) * 0.5f * viewWidth);
            sy[k] = viewY + (int) ((1.0f - y) * 0.5f * viewHeight);
        }
        return true;
    }
}
