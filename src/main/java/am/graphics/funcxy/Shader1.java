package am.graphics.funcxy;

import android.opengl.GLES20;

/**
 * The OpenGL ES 2.0 program that draws every VBO. Positions come in at attribute location 3 and
 * normals at 4, as VBO feeds them. With the light on, the colour is shaded by the angle between
 * normal and light, on both faces; with it off, the plain colour is drawn.
 */
class Shader1 {

    /**
     * Only the position goes through uViewProjection; the normal passes on untransformed, so
     * uLight must be given in the same model space.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uViewProjection;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec3 aNormal;\n"
            + "varying vec3 vNormal;\n"
            + "void main() {\n"
            + "  vNormal = aNormal;\n"
            + "  gl_Position = uViewProjection * vec4(aPosition, 1.0);\n"
            + "}\n";

    /**
     * abs() lights both faces alike, and the 0.3 floor keeps faces seen edge-on to the light
     * visible. For example, a dot product of 0 gives 0.3 * uColor and ±1 gives the full uColor.
     * Only vNormal is normalized, so uLight must be of unit length for that range to hold.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec3 uLight;\n"
            + "uniform bool uLightOn;\n"
            + "uniform vec3 uColor;\n"
            + "varying vec3 vNormal;\n"
            + "void main() {\n"
            + "  vec3 color = uColor;\n"
            + "  if (uLightOn) color *= 0.3 + 0.7 * abs(dot(normalize(vNormal), uLight));\n"
            + "  gl_FragColor = vec4(color, 1.0);\n"
            + "}\n";

    private int mProgram;
    private int mViewProjectionLocation, mLightLocation, mLightOnLocation, mColorLocation;

    // Compiles and links the program; it must run on the GL thread.
    Shader1() {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        // Attribute locations take effect only if bound before glLinkProgram.
        GLES20.glBindAttribLocation(mProgram, 3, "aPosition");
        GLES20.glBindAttribLocation(mProgram, 4, "aNormal");
        GLES20.glLinkProgram(mProgram);
        mViewProjectionLocation = GLES20.glGetUniformLocation(mProgram, "uViewProjection");
        mLightLocation = GLES20.glGetUniformLocation(mProgram, "uLight");
        mLightOnLocation = GLES20.glGetUniformLocation(mProgram, "uLightOn");
        mColorLocation = GLES20.glGetUniformLocation(mProgram, "uColor");
        // Depth testing is switched on once, for the whole context.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    static void setViewPort(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    void use() {
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Like the other setters below, this writes to the program in use, so use() must come first.
     * GLES 2.0 accepts only false for transpose; the matrix is column-major.
     */
    void setCamera(float[] viewProjectionMatrix) {
        GLES20.glUniformMatrix4fv(mViewProjectionLocation, 1, false, viewProjectionMatrix, 0);
    }

    void setLight(float[] lightDirection) {
        GLES20.glUniform3fv(mLightLocation, 1, lightDirection, 0);
    }

    void enableLight(boolean on) {
        // GLSL bool uniforms are set through glUniform1i.
        GLES20.glUniform1i(mLightOnLocation, on ? 1 : 0);
    }

    void setColor(float[] rgb) {
        GLES20.glUniform3fv(mColorLocation, 1, rgb, 0);
    }
}
