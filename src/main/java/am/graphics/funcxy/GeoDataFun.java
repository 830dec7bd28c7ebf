package am.graphics.funcxy;

//------------------------------------------------------------------------------------
class GeoDataFun {                  // functions surface data class
    /**
     * Each vertex takes 6 floats: position x,y,z followed by the normal x,y,z.
     */
    int nVertices;                  // number of function vertices
    Basic funcxy;
    public float[] mVertices;       // final functions vertices and indices array
    public short[] mIndices;
    float[] v;
//------------------------------------------------------------------------------------
    GeoDataFun(Basic f) {           // constructor
        funcxy = f;
        mVertices = createfunvertices();
        mIndices  = createfunindices();
    }
//------------------------------------------------------------------------------------
    double[] normalvector(int P1, int P2, int P3) {  // calculate unit normal vector
        double[] vn= new double[3];                 // resulting vector
        double[] x= funcxy.obj.myd.x;               // vertex coordinates
        double[] y= funcxy.obj.myd.y;
        double[] z= funcxy.obj.myd.z;
        double ux, uy, uz, vx, vy, vz, nx, ny, nz, n;
        ux = x[P2] - x[P1];                                               // vector U = P2 - P1
        uy = y[P2] - y[P1];
        uz = z[P2] - z[P1];
        vx = x[P3] - x[P1];                                               // vector V = P3 - P1
        vy = y[P3] - y[P1];
        vz = z[P3] - z[P1];
        nx = uy*vz - uz*vy;                                               // vector N = U x V
        ny = uz*vx - ux*vz;                                               // cross-product U x V
        nz = ux*vy - uy*vx;
        n =  Math.sqrt(nx*nx + ny*ny + nz*nz);                            // length
        nx = nx / n;                                                      // unit N vector
        ny = ny / n;
        nz = nz / n;
        // In mode 2 the triangle winding points the normal the other way, so it is flipped to face
        // the same side as in the other modes.
        if (funcxy.coordMode == funcxy.CYLINDRICAL) {                                      // if polar mode
            nx = -nx;                                                     // invert normal
            ny = -ny;
            nz = -nz;
        }
        vn[0] = nx; vn[1] = ny; vn[2] = nz;                               // make result vector
        return vn;                                                        // return normal vector
    }
    //------------------------------------------------------------------------------------
    float[] createfunvertices() {                   // create vertices array
        int nFaces = funcxy.obj.myd.nFaces;         // number of surface triangles
        nVertices = funcxy.obj.myd.nr.length;       // number of vertices
        int li;                                     // array length times vector length
        li= nVertices*6;
        v = new float[li];                          // new small array for vertex and normal vectors
        for (int i=0; i<nVertices; i++) {           // number of vertices
            int j=i*6;
            v[j]   = (float) funcxy.obj.myd.x[i];
            v[j+1] = (float) funcxy.obj.myd.y[i];
            v[j+2] = (float) funcxy.obj.myd.z[i];
        }
        // A vertex shared by several faces keeps only the normal of the last face that touches it,
        // so shading is per-face rather than averaged.
        for (int i=0; i<nFaces; i++) {              // number of surface triangles
            // Face entries may be negative; only the magnitude is used as the vertex index.
            int P1 = Math.abs(funcxy.obj.myd.faces[i][0]);// point 1
            int P2 = Math.abs(funcxy.obj.myd.faces[i][1]);// point 2
            int P3 = Math.abs(funcxy.obj.myd.faces[i][2]);// point 3
            int jP1 = P1*6;                         // point 1 offset
            int jP2 = P2*6;                         // point 2 offset
            int jP3 = P3*6;                         // point 3 offset
            double[] vn = normalvector(P1, P2, P3); // normal
            v[jP1+3] = (float)vn[0];v[jP1+4] = (float)vn[1];v[jP1+5] = (float)vn[2];
            v[jP2+3] = (float)vn[0];v[jP2+4] = (float)vn[1];v[jP2+5] = (float)vn[2];
            v[jP3+3] = (float)vn[0];v[jP3+4] = (float)vn[1];v[jP3+5] = (float)vn[2];
        }
        return v;                                   // result
    }
//------------------------------------------------------------------------------------
    short[] createfunindices() {                    // indices array for draw functions
        int nFaces = funcxy.obj.myd.nFaces;         // number of triangles
        // Vertex indices above 32767 wrap when cast to short, so a mesh must stay below that
        // count.
        short[] indices= new short[nFaces*3];       // array indices

        for (int i=0; i<nFaces; i++) {              // number of surface triangles
            int v1 = Math.abs(funcxy.obj.myd.faces[i][0]);// point 1
            int v2 = Math.abs(funcxy.obj.myd.faces[i][1]);// point 2
            int v3 = Math.abs(funcxy.obj.myd.faces[i][2]);// point 3
            indices[i*3] = (short)v1;                  // build index array
            indices[i*3 + 1] = (short)v2;
            indices[i*3 + 2] = (short)v3;
        }
        return indices;
    }
}
//____________________________________________________________________________________
