package am.graphics.funcxy;

import android.opengl.Matrix;

class Camera {

	private float mZ = 5f;
	float fovy;
	FuncRenderer funcrenderer;
	Basic funcxy;

	private float[] mProjectionMatrix = new float[16];
	private float[] mViewMatrix = new float[16];
	private float[] mViewProjectionMatrix = new float[16];

	float extraReductionFactor;

	Camera(Basic funcxy, FuncRenderer fr) {
		this.funcxy = funcxy;
		funcrenderer = fr;
	}

	// Builds the view-projection matrix and scales it so that the plot
	// (and the axes characters, if shown) fits on the screen
	public void perspective(int _w, int _h) {
		float width = _w; // width;
		float ratio = width / funcxy.heightMeasure;

		fovy = (float) funcxy.viewAngleDeg;
		extraReductionFactor = (float) (funcxy.scalePerc * 0.01);
		perspectiveM(mProjectionMatrix, (float) Math.toRadians(fovy), ratio,
				(float) funcxy.rhoMin, (float) funcxy.rhoMax);

		Matrix.setIdentityM(mViewMatrix, 0);
		Matrix.translateM(mViewMatrix, 0, 0, 0, -mZ);
		Matrix.rotateM(mViewMatrix, 0, -90.0f, 1f, 0f, 0f);
		Matrix.scaleM(mViewMatrix, 0, extraReductionFactor, extraReductionFactor,
				extraReductionFactor);
		Matrix.multiplyMM(mViewProjectionMatrix, 0, mProjectionMatrix, 0,
				mViewMatrix, 0);

		GeoDataFun fundata = funcrenderer.fundata; // plot data
		float[] in = new float[4];
		float[] out = new float[4];
		float xmin, xmax, ymin, ymax, zmin, zmax, wmin, wmax, x, y, z, w;
		// Sentinels start far outside any expected normalized coordinate so the first vertex sets
		// both bounds; with no vertices and no axes characters the range stays inverted and the
		// fit below gives a negative scale.
		xmin = ymin = zmin = wmin = 10000000F;
		xmax = ymax = zmax = wmax = -10000000F;

		// Calculate the minimum and maximum x and y and z and w values
		// after the transformation.
		for (int i = 0; i < fundata.nVertices; i++) { //
			// Plot vertices are interleaved with 6 floats each, position first, so only the first
			// three are read.
			int index = i * 6;
			in[0] = fundata.v[index];
			in[1] = fundata.v[index + 1];
			in[2] = fundata.v[index + 2];
			in[3] = 1;
			Matrix.multiplyMV(out, 0, mViewProjectionMatrix, 0, in, 0);
			x = out[0];
			y = out[1];
			z = out[2];
			w = out[3];
			// Perspective divide gives normalized device coordinates; a vertex with w equal to
			// zero yields infinity and spoils the bounds.
			x = x / w;
			y = y / w;
			z = z / w;
			if (x < xmin) {
				xmin = x;
			}
			if (x > xmax) {
				xmax = x;
			}
			if (y < ymin) {
				ymin = y;
			}
			if (y > ymax) {
				ymax = y;
			}
			if (z < zmin) {
				zmin = z;
			}
			if (z > zmax) {
				zmax = z;
			}
			if (w < wmin) {
				wmin = w;
			}
			if (w > wmax) {
				wmax = w;
			}
		}

		// include the axes characters in the range
		if (funcxy.showAxes) {
			GeoDataChars chardata = funcrenderer.charsdata;
			if (chardata != null) {
				for (int i = 0; i < chardata.nCharsVertices; i++) { //
					// Character vertices hold only a position, so their stride is 3 instead of 6.
					int index = i * 3;
					in[0] = chardata.v[index];
					in[1] = chardata.v[index + 1];
					in[2] = chardata.v[index + 2];
					in[3] = 1;
					Matrix.multiplyMV(out, 0, mViewProjectionMatrix, 0, in, 0);
					x = out[0];
					y = out[1];
					z = out[2];
					w = out[3];
					x = x / w;
					y = y / w;
					z = z / w;
					if (x < xmin) {
						xmin = x;
					}
					if (x > xmax) {
						xmax = x;
					}
					if (y < ymin) {
						ymin = y;
					}
					if (y > ymax) {
						ymax = y;
					}
					if (z < zmin) {
						zmin = z;
					}
					if (z > zmax) {
						zmax = z;
					}
					if (w < wmin) {
						wmin = w;
					}
					if (w > wmax) {
						wmax = w;
					}
				}
			}
		}

		float xc = (xmin + xmax) / 2f; // x center
		float yc = (ymin + ymax) / 2f; // y center
		float rx = (xmax - xmin);
		float ry = (ymax - ymin);
		// Fits the larger of the two extents into 97.5% of the [-1, 1] viewport; e.g. rx = 0.5 and
		// ry = 1.3 give min(3.9, 1.5) = 1.5. A zero extent divides to infinity and min then takes
		// the other axis.
		float xyscalefactor = Math.min(2f * 0.975f / rx, 2f * 0.975f / ry);
		// translation factors
		float trx = -xyscalefactor * xc;
		float try_ = -xyscalefactor * yc;
		float[] scratch = new float[16];
		Matrix.setIdentityM(scratch, 0);
		scratch[0] = xyscalefactor; // x
		scratch[5] = xyscalefactor; // y
		scratch[12] = trx;
		scratch[13] = try_;
		// Premultiplying applies the fit after projection, so it acts in normalized coordinates
		// and leaves depth untouched. The right factor is a copy, since the result must not
		// overlap an input.
		Matrix.multiplyMM(mViewProjectionMatrix, 0, scratch, 0,
				mViewProjectionMatrix.clone(), 0);

	}

	/**
	 * Defines a perspective projection matrix
	 * 
	 * @param fovy
	 *            Field of view in y-direction, in radians
	 * @param aspect
	 *            Width to height ratio of the viewport
	 * @param zNear
	 *            clip plane distance from the camera ("viewer")
	 * @param zFar
	 *            clip plane distance from the camera ("viewer")
	 */
	private static void perspectiveM(float[] m, float fovy, float aspect,
			float zNear, float zFar) {
		// tan((pi - fovy) / 2) equals 1 / tan(fovy / 2)
		float a = (float) Math.tan((Math.PI - fovy) * .5);
		m[0] = a / aspect;
		m[1] = 0f;
		m[2] = 0f;
		m[3] = 0f;
		m[4] = 0f;
		m[5] = a;
		m[6] = 0f;
		m[7] = 0f;
		m[8] = 0f;
		m[9] = 0f;
		// Maps depth from zNear to zFar onto the range 0 to 1 rather than OpenGL's usual -1 to 1,
		// since no 2 * zFar factor appears.
		m[10] = (zFar) / (zNear - zFar);
		m[11] = -1f;
		m[12] = 0f;
		m[13] = 0f;
		m[14] = (zNear * zFar) / (zNear - zFar);
		// The last element zero with m[11] = -1 makes w equal to minus the eye-space z, which the
		// perspective divide needs.
		m[15] = 0f;
	}

	/**
	 * Passes the view-projection matrix of this camera to the given shader.
	 * 
	 * @param program
	 *            given program
	 */
	public void use(Shader1 program) {
		// Must be called after perspective, otherwise the shader gets an all-zero matrix.
		program.setCamera(mViewProjectionMatrix);
	}

	public float[] viewMatrix() {
		return mViewMatrix;
	}
}
