/*
 * Checks the geometry built for drawing. It covers which mesh Obj3D reads in each mode and the
 * viewing distances it derives, the vertex, normal and index layout of the surface, the axis and
 * letter lines with their overhangs, and whether the camera fits the surface and letters into the
 * view. Inputs are set directly into static meshes or activity fields, or produced by opening the
 * Cartesian screen and pressing OK. Each expected number follows from the small inputs given.
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The mesh, its normals, the axes and their letters, and the camera's fit.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    /**
     * Builds a Data with one point per array entry and numbers each point by its index; the three
     * arrays must have the same length.
     */
    static Data mesh(double[] x, double[] y, double[] z) {
        Data data = new Data(x.length);
        for (int i = 0; i < x.length; i++) {
            data.nr[i] = i;
            data.x[i] = x[i];
            data.y[i] = y[i];
            data.z[i] = z[i];
        }
        return data;
    }

    @Test
    public void obj3DTakesTheMeshOfItsModeAndItsViewingDistances() {
        FuncXY activity = new FuncXY();
        // Both static meshes are set: a new activity reads XYexpression.d, and after coordMode
        // becomes 4 it reads UVevaluate.d.
        XYexpression.d = mesh(new double[]{0, 2, 2}, new double[]{0, 2, 0}, new double[]{0, 1, 1});
        UVevaluate.d = mesh(new double[]{5, 5}, new double[]{1, 1}, new double[]{0, 0});
        Obj3D obj = new Obj3D(activity);
        assertTrue(obj.read());
        // For this mesh, spanning 0 to 2 in x and y and 0 to 1 in z, the expected rhoMin, rho and
        // rhoMax stand in the ratio 1 : 1.5 : 15. read() alone leaves objReady false.
        assertEquals(1.5, obj.rhoMin, 1e-12);
        assertEquals(22.5, obj.rhoMax, 1e-12);
        assertEquals(2.25, obj.rho, 1e-12);
        assertEquals(2.0, obj.xMax, 0);
        assertFalse(activity.objReady);

        activity.coordMode = 4;
        obj = new Obj3D(activity);
        assertTrue(obj.read());
        // Both parametric points coincide, so the mesh has no extent and rhoMin is expected to be
        // 0.0001.
        assertEquals(0.0001, obj.rhoMin, 0);
        assertEquals(5.0, obj.xMin, 0);
    }

    @Test
    public void surfaceNormalsAndIndices() {
        FuncXY activity = JobsTest.open(R.id.radio_cartesian);
        activity.etFun.setText("x");
        activity.btnOK.performClick();
        GeoDataFun fun = new GeoDataFun(activity);
        // The grid is 101 by 101 points of six floats each, a position followed by a normal.
        assertEquals(101 * 101, fun.nVertices);
        assertEquals(6 * 101 * 101, fun.mVertices.length);
        // 100 by 100 cells, each split into two triangles of three indices, give 3 * 40000
        // indices. The first triangle joins points 1, 102 and 0, where 102 lies one row of 101
        // past point 1.
        assertEquals(3 * 40000, fun.mIndices.length);
        assertEquals(1, fun.mIndices[0]);
        assertEquals(102, fun.mIndices[1]);
        assertEquals(0, fun.mIndices[2]);
        // z = x: every normal is (-1, 0, 1) / sqrt 2, up to its side
        for (int i = 0; i < fun.nVertices; i++) {
            // Offsets 3, 4 and 5 of each vertex hold its normal.
            assertEquals(Math.sqrt(0.5), Math.abs(fun.v[6 * i + 3]), 1e-6);
            assertEquals(0, fun.v[6 * i + 4], 1e-6);
            assertEquals(-fun.v[6 * i + 3], fun.v[6 * i + 5], 1e-6);
        }
        double[] normal = fun.normalvector(0, 1, 102);
        // In cylindrical mode (coordMode 2), normalvector returns the same normal reversed.
        activity.coordMode = 2;
        double[] flipped = fun.normalvector(0, 1, 102);
        for (int k = 0; k < 3; k++)
            assertEquals(-normal[k], flipped[k], 1e-12);
    }

    @Test
    public void axesReachPastTheDataAndLettersPastTheAxes() {
        FuncXY activity = new FuncXY();
        activity.xa3D = 1;
        activity.xb3D = 2;
        activity.ya3D = -3;
        activity.yb3D = 3;
        activity.za3D = -0.5;
        activity.zb3D = 0;
        // scale3D = 2 halves every drawn coordinate, hence the division by 2 in the expected
        // values.
        activity.scale3D = 2;
        GeoDataAxes axes = new GeoDataAxes(activity);
        // the z axis gets the minimum length (1 + 6 + 0.5) / 30 = 0.25, the overhang is 0.175
        assertEquals(0.25f, axes.zb, 1e-6f);
        assertEquals(0f, axes.v[3], 0f);
        // With the 0.175 overhang, the x axis ends at 2.175, y starts at -3.175, and z runs from
        // -0.675 to 0.425, each then divided by 2.
        assertEquals(2.175f / 2, axes.v[6], 1e-6f);
        assertEquals(-3.175f / 2, axes.v[10], 1e-6f);
        assertEquals(-0.675f / 2, axes.v[17], 1e-6f);
        assertEquals(0.425f / 2, axes.v[20], 1e-6f);
        // Three axes give six indices, one pair per line.
        assertEquals(6, axes.mIndices.length);
        assertEquals(1, axes.mIndices[0]);
        assertEquals(6, axes.mIndices[5]);

        GeoDataChars chars = new GeoDataChars(activity, axes);
        // letters one fifth of the mean axis length, 0.35, past the axis ends
        assertEquals(2.35f / 2, chars.xX, 1e-6f);
        assertEquals(3.35f / 2, chars.yY, 1e-6f);
        assertEquals(0.6f / 2, chars.zZ, 1e-6f);
        // v[26] lies four units past zZ.
        assertEquals(chars.zZ + 4 * chars.unit, chars.v[26], 1e-6f);
        // Fourteen indices make seven line segments.
        assertEquals(14, chars.mIndices.length);
        assertEquals(7, chars.mIndices[7]);
        assertEquals(11, chars.mIndices[13]);
    }

    @Test
    public void cameraFitsSurfaceAndLettersIntoTheView() {
        FuncXY activity = JobsTest.open(R.id.radio_cartesian);
        activity.btnOK.performClick();
        // Once the UI thread is idle the view has been measured, so heightMeasure is positive
        // before the surface size is passed to the renderer.
        JobsTest.idle();
        assertTrue(activity.heightMeasure > 0);
        FuncRenderer renderer = activity.mGLSurfaceView.fRenderer;
        renderer.onSurfaceChanged(null, activity.drawWidth, activity.heightMeasure);
        // The private camera and its view-projection matrix are read by reflection.
        Camera camera = ReflectionHelpers.getField(renderer, "mCamera");
        float[] viewProjection = ReflectionHelpers.getField(camera, "mViewProjectionMatrix");
        float[] in = new float[4], out = new float[4];
        float xMin = 10, xMax = -10, yMin = 10, yMax = -10;
        int n = renderer.fundata.nVertices + renderer.charsdata.nCharsVertices;
        for (int i = 0; i < n; i++) {
            boolean fun = i < renderer.fundata.nVertices;
            float[] v = fun ? renderer.fundata.v : renderer.charsdata.v;
            // Surface vertices are six floats apart and letter vertices three, so the stride
            // depends on the source.
            int j = fun ? 6 * i : 3 * (i - renderer.fundata.nVertices);
            in[0] = v[j];
            in[1] = v[j + 1];
            in[2] = v[j + 2];
            in[3] = 1;
            // Each vertex is projected and divided by w into normalized device coordinates, where
            // the view spans -1 to 1.
            Matrix.multiplyMV(out, 0, viewProjection, 0, in, 0);
            xMin = Math.min(xMin, out[0] / out[3]);
            xMax = Math.max(xMax, out[0] / out[3]);
            yMin = Math.min(yMin, out[1] / out[3]);
            yMax = Math.max(yMax, out[1] / out[3]);
        }
        // The fit must be centred on both axes and fill 1.95 of the 2 units along the longer side,
        // which leaves 0.025 at each edge.
        assertEquals(0, xMin + xMax, 1e-4);
        assertEquals(0, yMin + yMax, 1e-4);
        assertEquals(1.95f, Math.max(xMax - xMin, yMax - yMin), 1e-4);
    }
}
