import static org.junit.Assert.*;

import javax.microedition.m3g.VertexArray;

import org.junit.Test;

/**
 * The 3D side: the camera's projection onto the 240x320 screen, and the meshes read from their
 * files.
 */
public class RenderTest {
    static final int[] MESHES = {65555, 65556, 65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564,
        65565, 65566, 65567, 131072, 131073, 131074};

    static float[] project(float x, float y, float z) {
        float[] p = {x, y, z, 1.0f};
        RenderState.projectPoint(p);
        return p;
    }

    @Test
    public void cameraProjectsKnownPointsOntoTheScreen() {
        RenderState.setViewport(0, 0, Display2.getWidth(), Display2.getHeight());
        // looking down at the origin from above and in front, world y up, as the game's camera
        RenderState.lookAt(0, 1000, 1000, 0, 0, 0, 0, 1, 0);
        float[] centre = project(0, 0, 0);
        assertEquals(120.0f, centre[0], 0.5f);
        assertEquals(160.0f, centre[1], 0.5f);
        float[] right = project(100, 0, 0);
        float[] left = project(-100, 0, 0);
        assertTrue(right[0] > 125);
        assertEquals(160.0f, right[1], 0.5f);
        assertEquals(240 - right[0], left[0], 0.5f);
        // the same side step farther away lands nearer the centre
        float[] far = project(100, -1000, -1000);
        assertTrue(far[0] > 120 && far[0] < right[0]);
        // up is up on the screen (y grows downwards)
        assertTrue(project(0, 100, -100)[1] < 150);
        assertTrue(project(0, 0, 200)[1] > 170);
        // a point in the camera's own plane has w 0: no division, far off screen
        float[] eye = project(50, 1000, 1000);
        assertFalse(Float.isNaN(eye[0]) || Float.isInfinite(eye[0]) || Float.isNaN(eye[1]) || Float.isInfinite(eye[1]));
        assertTrue(eye[0] < -50 || eye[0] > 290 || eye[1] < -50 || eye[1] > 370);
        // moving the camera moves the picture: the old centre now lies left of the new one
        RenderState.lookAt(200, 1000, 1000, 200, 0, 0, 0, 1, 0);
        assertTrue(project(0, 0, 0)[0] < 100);
    }

    static int le(byte[] b, int i) {
        return (b[4 * i] & 0xFF) | (b[4 * i + 1] & 0xFF) << 8 | (b[4 * i + 2] & 0xFF) << 16 | b[4 * i + 3] << 24;
    }

    /** Every mesh file loads into as many drawn vertices as its triangles give, at its corners. */
    @Test
    public void meshFilesLoadIntoTheVertexCountsTheyGive() {
        for (int m = 0; m < MESHES.length; m++) {
            int id = MESHES[m];
            byte[] file = Display2.loadData(id);
            int vertices = le(file, 0);
            int triangles = le(file, 1);
            assertTrue(id + " triangles", triangles >= 1);
            int uvAt = 2 + 3 * vertices + 3 * triangles;
            int uvs = le(file, uvAt);
            int uvTriangles = le(file, uvAt + 1 + 2 * uvs);
            assertEquals(id + " size", 4 * (uvAt + 2 + 2 * uvs + 3 * uvTriangles), file.length);

            MeshSprite mesh = new MeshSprite(id);
            VertexArray positions = (VertexArray) Emu.get(mesh.getVertexBuffer(), "positions");
            short[] values = (short[]) Emu.get(positions, "values");
            // each triangle gets three vertices of its own
            assertEquals(id + " vertices", 3 * triangles * 3, values.length);
            int[] strips = (int[]) Emu.get(Emu.get(mesh, "stripIndices"), "stripLengths");
            int sum = 0;
            for (int i = 0; i < strips.length; i++) {
                sum += strips[i];
            }
            assertEquals(id + " strips", 3 * triangles, sum);
            // the last triangle's first corner (file x, y, z) becomes (x, z, -y), corners in
            // the order 0, 2, 1
            int t = triangles - 1;
            int[] corners = {le(file, 2 + 3 * vertices + 3 * t), le(file, 2 + 3 * vertices + 3 * t + 2)};
            for (int c = 0; c < 2; c++) {
                int v = 2 + 3 * corners[c];
                assertEquals(id + " x", (short) le(file, v), values[t * 9 + c * 3]);
                assertEquals(id + " y", (short) le(file, v + 2), values[t * 9 + c * 3 + 1]);
                assertEquals(id + " z", (short) -le(file, v + 1), values[t * 9 + c * 3 + 2]);
            }
            if (uvs > 0) {
                short[] tex = (short[]) Emu.get(Emu.get(mesh.getVertexBuffer(), "texCoords"), "values");
                int k = le(file, uvAt + 2 + 2 * uvs + 3 * t);
                assertEquals(id + " u", le(file, uvAt + 1 + 2 * k), tex[t * 6]);
                assertEquals(id + " v", 256 - le(file, uvAt + 2 + 2 * k), tex[t * 6 + 1]);
            }
        }
    }
}
