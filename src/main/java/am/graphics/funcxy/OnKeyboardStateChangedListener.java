/*
 * Callback contract for a keyboard shown over a given view, then hidden again.
 */
package am.graphics.funcxy;

import android.inputmethodservice.KeyboardView;
import android.view.View;

public interface OnKeyboardStateChangedListener {
	public abstract void onDisplay(View overlap, KeyboardView mKeyboardView);
	public abstract void onHide(KeyboardView mKeyboardView);
}
