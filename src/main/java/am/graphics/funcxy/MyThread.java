package am.graphics.funcxy;

/**
 * Redraw thread: asks the GL view for a new frame once a renderer has been set.
 */
class MyThread extends Thread {
	Basic funcxy;

	MyThread(Basic funcxy) {
		this.funcxy = funcxy;
	}

	@Override
	public void run() {
		// Until a renderer is set there is no frame to draw, so nothing is requested.
		if (funcxy.rendererCalled)
			funcxy.mGLSurfaceView.requestRender();
	}
}
