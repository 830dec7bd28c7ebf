package am.graphics.funcxy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

/**
 * implements gestures and simple one-finger rotation
 */

public class MyGLSurfaceView extends GLSurfaceView {
	// creating my own GLSurfaceView

	Basic funcxy; // context
	int width, height; // dimensions of the View object in pixels.
    int widthMeasure;
    int heightMeasure;
	FuncRenderer fRenderer;

	ScaleGestureDetector myScaleGestureDetector;
    GestureDetectorCompat mDetector;

	public MyGLSurfaceView(Context context) {
		super(context);
		funcxy = (Basic) context;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        funcxy.widthMeasure = View.MeasureSpec.getSize(widthMeasureSpec);
        funcxy.heightMeasure = View.MeasureSpec.getSize(heightMeasureSpec);
    }


	/**
	 * Renderer is created with the given size and installed before gestures are wired; setRenderer
	 * may be called only once per GLSurfaceView, so calling this twice throws.
	 */
	public void renderAction(Basic funcxy, int w, int h) {
		
		fRenderer = new FuncRenderer(funcxy, w, h);
		width = w;
		height = h;
		this.funcxy = funcxy;
		setRenderer(fRenderer);

		fRenderer.init(funcxy);

		mDetector = new GestureDetectorCompat(funcxy, new MyGestureListener(funcxy));
    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every touch is consumed and handed to the gesture detector; returning true keeps the
		// rest of the gesture coming to this view.
		this.mDetector.onTouchEvent(event);
		return true;
	}

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
        double xprev=-1, yprev=-1;
        Basic funcxy;

        MyGestureListener(Basic funcxy){
            this.funcxy = funcxy;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is required, or the detector never reports the scroll
            // that follows. A drag starts turning from where the finger went down.
            xprev = e.getRawX();
            yprev = e.getRawY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Each step continues from the last handled point of this drag, so it turns by the
            // increment, not the whole drag again.
            double x1 = xprev;
            double y1= yprev;

            double x2=e2.getRawX();
            double y2 = e2.getRawY();

            double dx = x2-x1;
            double dy = y2-y1;

            double theta = funcxy.thetaDeg;
            double phi = funcxy.phiDeg;

            // angle scale: 30 pixels per degree horizontally, 40 vertically

            if(Math.abs(dx) > Math.abs(dy)){
                // Only the dominant axis turns: a 60 pixel horizontal drag lowers theta by 2
                // degrees, a 40 pixel vertical drag lowers phi by 1 degree.
                funcxy.setAngles(phi, theta -dx/30.);
                xprev = x2;
            }
            else{
                funcxy.setAngles(phi - dy/40., theta);
                yprev = y2;
            }

            // mark that the angles were changed by a gesture
            funcxy.gestureOrAngleButton = true;

            return true;
        }
    }
}
