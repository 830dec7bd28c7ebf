/*
 * Renders the surface and optional axes with OpenGL ES 2.0. onSurfaceChanged creates the shader
 * and camera. Then changeVBOsEtc builds geometry from the settings in funcxy, rotates it on the
 * CPU by the phi and theta view angles, and wraps it in VBO objects. onDrawFrame rebuilds that
 * geometry whenever funcxy.gestureOrAngleButton is set, then draws the lit gold surface, followed
 * by the axes and their characters in unlit black.
 */
package am.graphics.funcxy;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FuncRenderer implements GLSurfaceView.Renderer {

    Basic funcxy;

    private Shader1 mShader;
    private Camera  mCamera;

    VBO mVBOfun, mVBOaxes, mVBOchars;

    static float[] gold = {0.9F, 0.8F, 0.1F};
    static float[] black = {0, 0, 0};

    GeoDataFun fundata;
    GeoDataAxes axesdata;
    GeoDataChars charsdata;

    /**
     * Normalised in the constructor: (-1, 1, -3) has length sqrt(11), about 3.317, which gives
     * roughly (-0.302, 0.302, -0.905).
     */
    private float[] mLightVector = {-1.0f, +1.0f, -3.0f};
    private float[] mTransformedLightVector = new float[3];
    int width1, height1;

    public FuncRenderer(Basic f, int width, int height) {
        funcxy = f;
        this.width1 = width; this.height1 = height;
        double l = Math.sqrt(mLightVector[0] * mLightVector[0] + mLightVector[1] * mLightVector[1] +
                mLightVector[2] * mLightVector[2]);
        mLightVector[0] /= l;
        mLightVector[1] /= l;
        mLightVector[2] /= l;
    }

    private void updateLightVector() {
        mCamera.viewMatrix();
        // the light direction is used untransformed
        for (int i = 0; i < 3; i++) mTransformedLightVector[i] = mLightVector[i];
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The rebuild uses the size given to the constructor, because width1 and height1 are not
        // changed anywhere else in this class.
        if(funcxy.gestureOrAngleButton)changeVBOsEtc(width1, height1);
        GLES20.glClearColor(0.4f, 0.4f, 0.95f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mShader.use();
        mCamera.use(mShader);
        mShader.setLight(mTransformedLightVector);
        mShader.enableLight(true);
        mShader.setColor(gold);
        mVBOfun.draw();
        // Lighting is switched off before the axes so the lines and characters are drawn in flat
        // black.
        mShader.enableLight(false);
        mShader.setColor(black);
        // mVBOaxes is only created once changeVBOsEtc has run with showAxes set, so it can still
        // be null when the flag is first turned on.
        if (funcxy.showAxes && (mVBOaxes != null)) {
            mVBOaxes.draw();
            mVBOchars.draw();
        }

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        mShader = new Shader1();
        // The camera must exist before changeVBOsEtc, which calls mCamera.perspective, and before
        // updateLightVector, which calls mCamera.viewMatrix.
        mCamera = new Camera(funcxy, this);
        changeVBOsEtc(w, h);
        updateLightVector();
        Shader1.setViewPort(w, h);
    }

    public void changeVBOsEtc(int width, int height) {
        if (funcxy.showAxes) {
            axesdata = new GeoDataAxes(funcxy);
            charsdata = new GeoDataChars(funcxy, axesdata);
        }
        fundata = new GeoDataFun(funcxy);
        float matrix[] = new float[16];
        if (funcxy.showAxes) {
            Matrix.setIdentityM(matrix, 0);
            // rotateM post-multiplies, so a vertex is first turned about z by -theta-90 degrees
            // and then about x by 90-phi. With phi 90 and theta -90, both angles are 0 and the
            // geometry stays as built.
            Matrix.rotateM(matrix, 0, (float) -(funcxy.phiDeg - 90), 1.0f, 0, 0);
            Matrix.rotateM(matrix, 0, (float) (-funcxy.thetaDeg - 90), 0, 0, 1.0f);
            if (axesdata != null) {
                for (int i = 0; i < axesdata.nAxesVertices; i++) {
                    // multiplyMV reads and writes four floats at 3*i, so the fourth one is the
                    // next vertex's x. The rotation's last row is (0,0,0,1), so that float is
                    // written back unchanged.
                    Matrix.multiplyMV(axesdata.v, 3 * i, matrix, 0, axesdata.v, 3 * i);
                }
                axesdata.mVertices = axesdata.v;
                mVBOaxes = new VBO(funcxy, axesdata.mVertices, axesdata.mIndices, 1, false, false, -1);
            }
            matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            Matrix.rotateM(matrix, 0, (float) -(funcxy.phiDeg - 90), 1.0f, 0, 0);
            Matrix.rotateM(matrix, 0, (float) (-funcxy.thetaDeg - 90), 0, 0, 1.0f);
            for (int i = 0; i < charsdata.nCharsVertices; i++) {
                Matrix.multiplyMV(charsdata.v, 3 * i, matrix, 0, charsdata.v, 3 * i);
            }
            charsdata.mVertices = charsdata.v;
            mVBOchars = new VBO(funcxy, charsdata.mVertices, charsdata.mIndices, 1, false, false, -1);
            matrix = new float[16];
        }

        Matrix.setIdentityM(matrix, 0);
        Matrix.rotateM(matrix, 0, (float) -(funcxy.phiDeg - 90), 1.0f, 0, 0);
        Matrix.rotateM(matrix, 0, (float) (-funcxy.thetaDeg - 90), 0, 0, 1.0f);
        for (int i = 0; i < fundata.nVertices; i++) {
            // Vertices are six floats apart here, and only the first three of each group pass
            // through the rotation; the fourth float comes back unchanged as above.
            Matrix.multiplyMV(fundata.v, 6 * i, matrix, 0, fundata.v, 6 * i);
        }
        fundata.mVertices = fundata.v;
        mVBOfun = new VBO(funcxy, fundata.mVertices, fundata.mIndices, 4, true, false, -1);
        mCamera.perspective(width, height);
    }

        void init(Basic funcxy) {
            this.funcxy = funcxy;
        }

}
