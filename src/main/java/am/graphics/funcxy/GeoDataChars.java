package am.graphics.funcxy;

//------------------------------------------------------------------------------------
class GeoDataChars {
    float[] v;                                  // local vertices array
    float unit = 0.008F;                      // unit length of character X,Y,Z
    int nCharsVertices = 12;                    // number of character vertices (X, Y, Z)
    Basic funcxy;
    GeoDataAxes axesdata;
    float xX, yX, zX, xY, yY, zY, xZ, yZ, zZ;   // character positions beyond the axes ends
    public float[] mVertices;                   // vertices data for OpenGl to draw
    public short[] mIndices;                    // indices data for OpenGl to draw
//------------------------------------------------------------------------------------
    GeoDataChars(Basic f, GeoDataAxes a) {      // constructor
        funcxy = f;                             // pointer to Basic
        if (funcxy.showAxes) {                        // if plotting the axes cross
            axesdata = a;                       // pointer to GeoDataAxes
            // Each label sits one fifth of the mean axis length past its axis end, e.g. xb=yb=zb=3
            // gives b=0.6 and the X label at xb+0.6=3.6 before adaptx.
            float b = (axesdata.xb + axesdata.yb + axesdata.zb)*0.2f/3.0f;// axes lengths factor
            xX = axesdata.adaptx(axesdata.xb+b); // X axis character position tip
            yX = axesdata.adapty(0);
            zX = axesdata.adaptz(0);
            xY = axesdata.adaptx(0);
            yY = axesdata.adapty(axesdata.yb+b); // Y axis character position tip
            zY = axesdata.adaptz(0);
            xZ = axesdata.adaptx(0);
            yZ = axesdata.adapty(0);
            zZ = axesdata.adaptz(axesdata.zb+b); // Z axis character position tip
            // The arrays stay null when axes are hidden, so drawing code must check showAxes
            // before using them.
            mVertices  = createCharsVertices();
            mIndices   = createCharsIndices();
        }
    }
//------------------------------------------------------------------------------------
    float[] createCharsVertices() {             // create the X, Y, Z vertices array
        // The array has one spare slot past the 36 coordinates of the 12 vertices; only indices 0
        // to 35 are filled and the last float stays 0.
        v = new float[nCharsVertices*3 + 1];
        v[0] = xX;
        // Every letter lies in the plane of constant x, offset by 3 units in y and 4 in z, so each
        // stroke spans 0.048 by 0.064 at unit 0.008.
        v[1] = yX - unit*3.0F; v[2] = zX + unit*4.0F;               // X-
        v[3] = xX;
        v[4] = yX + unit*3.0F; v[5] = zX - unit*4.0F;
                                                                    // X+
        v[6] = xX;
        v[7] = yX + unit*3.0F; v[8] = zX + unit*4.0F;               // X+
        v[9] = xX;
        v[10]= yX - unit*3.0F; v[11]= zX - unit*4.0F;
                                                                    // X-
        v[12] = xY;
        v[13] = yY + unit*3.0F; v[14] = zY + unit*4.0F;             // Y+
        v[15] = xY;
        v[16] = yY - unit*3.0F; v[17] = zY - unit*4.0F;
                                                                    // Y-
        v[18] = xY;
        v[19] = yY - unit*3.0F; v[20] = zY + unit*4.0F;             // Y-
        v[21] = xY;
        // This vertex is the label centre, where the three Y strokes meet.
        v[22] = yY;             v[23] = zY;
                                                                    // Y+
        v[24] = xZ;
        v[25] = yZ - unit*3.0F; v[26] = zZ + unit*4.0F;             // Z-
        v[27] = xZ;
        v[28] = yZ + unit*3.0F; v[29] = zZ + unit*4.0F;
                                                                    // Z+
        v[30] = xZ;
        v[31] = yZ - unit*3.0F; v[32] = zZ - unit*4.0F;             //Z-
        v[33] = xZ;
        v[34] = yZ + 3.0F*unit; v[35] = zZ - unit*4.0F;
                                                                    //Z+
        return v;
    }
//------------------------------------------------------------------------------------
    short[] createCharsIndices() {              // create line indices
        // The first 8 entries pair vertices 0-7 as four separate segments, two for X and two for
        // Y; entries 8-13 chain vertices 8-11 into the three strokes of Z.
        short[] indices= new short[14];
        for (int i=0; i< 8; i++) indices[i] = (short)i;
        indices[8] = 8;
        indices[9] = 9;
        indices[10] = 9;
        indices[11] = 10;
        indices[12] = 10;
        indices[13] = 11;
        return indices;
    }
}
//____________________________________________________________________________________
