/*
 * Drives the in-app keyboard of FuncXY by feeding key codes straight to its action listener. It
 * then checks the text, cursor and focus those codes leave in the form fields, the layout once the
 * keyboard hides, and that every key label fits its key. A field is touched and focused through
 * touched() before press() is used, since touched() is where the listener is taken from the
 * activity.
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The keys of the in-app keyboard at the edges of a field and between fields.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomKeyboardTest {

    /**
     * Set anew by each test; keys is fetched again by every call to touched().
     */
    FuncXY activity;
    KeyboardView.OnKeyboardActionListener keys;

    EditText touched(EditText field) {
        // The touch comes first, as a user's tap would, then the focus request, and only then is
        // the listener read.
        JobsTest.touch(field);
        field.requestFocus();
        keys = JobsTest.keys(activity);
        return field;
    }

    void press(int... codes) {
        // Each code is sent with a null array of key codes, so the listener has to cope without
        // one.
        for (int code : codes)
            keys.onKey(code, null);
    }

    @Test
    public void cursorKeysAndDeleteStopAtTheEnds() {
        activity = JobsTest.open(R.id.radio_paramsurf);
        EditText field = touched(activity.paramsurf.etUMin);
        field.setText("ab");
        // -5 is the platform's Keyboard.KEYCODE_DELETE. The expected texts follow from these codes
        // in order, and a delete or cursor move at either end of the field leaves the text as it
        // is.
        press(55001, -5, 55002, 'x');
        assertEquals("xab", field.getText().toString());
        press(55004, 55003, 55120);
        assertEquals("xabu", field.getText().toString());
        assertEquals(4, field.getSelectionStart());
        press(55002, 55002, 55121);
        assertEquals("xavbu", field.getText().toString());
        press(55006);
        assertEquals("", field.getText().toString());
        // A delete on the now empty field leaves it empty before the later codes insert text
        // again.
        press(-5, 55002, 55003, 55100);
        assertEquals("pi", field.getText().toString());
    }

    @Test
    public void previousAndNextFieldMoveTheFocus() {
        activity = JobsTest.open(R.id.radio_cylindrical);
        EditText field = touched(activity.cyl.etRMin);
        // One code moves the focus from rMin to rMax, and two presses of another code reach
        // thetaMax.
        press(55005);
        assertTrue(activity.cyl.etRMax.hasFocus());
        press(55000, 55000);
        assertTrue(activity.cyl.etThetaMax.hasFocus());
        press(55118, 55115);
        // Inserted text goes only to the focused field: thetaMax keeps its content and gains the
        // two inserted words, while rMin still holds 0.
        assertEquals("2*pirtheta", activity.cyl.etThetaMax.getText().toString());
        assertEquals("0", field.getText().toString());
    }

    @Test
    public void hideClosesTheKeyboardAndTheScrollViewTakesItsPlaceAgain() {
        activity = JobsTest.open(R.id.radio_cartesian);
        touched(activity.etYMax);
        View scroll = activity.findViewById(R.id.scroll_content);
        // While the keyboard shows, the scroll view is laid out above it; hiding the keyboard
        // clears that rule to 0 and sets the keyboard to GONE.
        assertEquals(R.id.keyboardview, ((android.widget.RelativeLayout.LayoutParams) scroll.getLayoutParams())
                .getRules()[android.widget.RelativeLayout.ABOVE]);
        press(-3);
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardview).getVisibility());
        assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) scroll.getLayoutParams())
                .getRules()[android.widget.RelativeLayout.ABOVE]);
    }

    /** Each label, sized and set in bold as KeyboardView draws it, lies within its key on the default screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyLabelFitsItsKeyInEachMode() {
        // Native graphics mode gives real font metrics, so measureText returns actual widths. Each
        // mode's keyboard is brought up by touching one of that mode's range fields.
        for (int mode : new int[] {R.id.radio_cartesian, R.id.radio_cylindrical, R.id.radio_spherical,
                R.id.radio_paramsurf}) {
            activity = JobsTest.open(mode);
            touched(mode == R.id.radio_cartesian ? activity.etYMax : mode == R.id.radio_cylindrical
                    ? activity.cyl.etRMin : mode == R.id.radio_spherical ? activity.spherical.etSpherePhiMin
                    : activity.paramsurf.etUMin);
            KeyboardView view = activity.findViewById(R.id.keyboardview);
            Paint paint = new Paint();
            for (Keyboard.Key key : view.getKeyboard().getKeys()) {
                // Multi-character labels are measured with the private mLabelTextSize in the bold
                // default face, and single characters with mKeyTextSize in the plain face.
                boolean word = key.label.length() > 1;
                paint.setTextSize(ReflectionHelpers.<Integer>getField(view, word ? "mLabelTextSize" : "mKeyTextSize"));
                paint.setTypeface(word ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                assertTrue(key.label + " in mode " + mode, paint.measureText(key.label.toString()) <= key.width);
            }
        }
    }
}
