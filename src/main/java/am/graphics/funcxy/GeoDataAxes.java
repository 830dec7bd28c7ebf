/*
 * Builds the seven vertices and six indices of three coordinate axes. Coordinates are shifted by
 * funcxy's xav3D, yav3D and zav3D and divided by scale3D, and FuncRenderer later rotates the
 * vertices in place.
 */
package am.graphics.funcxy;

class GeoDataAxes  {

   public float[] mVertices;
    public short[] mIndices;
    float[] v;
    Basic funcxy;
    float xa, xb, ya, yb, za, zb;
    int nAxesVertices = 7;

    GeoDataAxes(Basic f) {
        funcxy = f;
        if (funcxy.showAxes) {
            mVertices = createAxesVertices();
            mIndices = createAxesIndices();
        }
    }

     float adaptx(float x) {
        return (float) ((x - funcxy.xav3D) / funcxy.scale3D);
    }

     float adapty(float y) {
        return (float) ((y - funcxy.yav3D) / funcxy.scale3D);
    }

     float adaptz(float z) {
        return (float) ((z - funcxy.zav3D) / funcxy.scale3D);
    }

    float[] createAxesVertices() {

        // 21 floats hold the seven vertices; the 22nd keeps the four-float multiplyMV on the last
        // vertex inside the array.
        v = new float[22];
        xa = (float) funcxy.xa3D;
        xb = (float) funcxy.xb3D;
        ya = (float) funcxy.ya3D;
        yb = (float) funcxy.yb3D;
        za = (float) funcxy.za3D;
        zb = (float) funcxy.zb3D;
        float xbcomp = xb - xa;
        // Each positive end reaches at least a thirtieth of the summed spans, and d adds a tenth
        // of the mean upper bound. For x and y in -2..2 and z in 0..1, sumcomp is 0.3, d is about
        // 0.167, and the z axis runs from -0.167 to 1.167.
        float sumcomp = (xbcomp + yb - ya + zb - za) / 30;
        if (xb < sumcomp) xb = sumcomp;
        if (yb < sumcomp) yb = sumcomp;
        if (zb < sumcomp) zb = sumcomp;
        float d = (xb + yb + zb) * 0.1f / 3;

        v[0] = adaptx(0);//x0
        v[1] = adapty(0);//y0
        v[2] = adaptz(0);//z0
        v[3] = adaptx(Math.min(0.0F, xa - d));//xa
        v[4] = adapty(0);//y0
        v[5] = adaptz(0);//z0
        v[6] = adaptx(xb + d);//xb
        v[7] = adapty(0);//y0
        v[8] = adaptz(0);//z0
        v[9] = adaptx(0);//x0
        v[10] = adapty(Math.min(0.0F, ya - d));//ya
        v[11] = adaptz(0);//z0
        v[12] = adaptx(0);//x0
        v[13] = adapty(yb + d);//yb
        v[14] = adaptz(0);//z0
        v[15] = adaptx(0);//x0
        v[16] = adapty(0);//y0
        v[17] = adaptz(Math.min(0.0F, za - d));//za
        v[18] = adaptx(0);//x0
        v[19] = adapty(0);//y0
        v[20] = adaptz(zb + d);//zb
   return v;
    }

    short[] createAxesIndices() {
        short[] i = new short[6];
        // The values 1 to 6 skip vertex 0, the origin; consecutive pairs are the ends of the x, y
        // and z axes.
        for (int k = 0; k < 6; k++)i[k] = (short) (k + 1);
        return i;
    }
}
