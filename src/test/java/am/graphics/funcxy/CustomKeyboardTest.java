package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The keys of the in-app keyboard at the edges of a field and between fields.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomKeyboardTest {

    FuncXY activity;
    KeyboardView.OnKeyboardActionListener keys;

    EditText touched(EditText field) {
        JobsTest.touch(field);
        field.requestFocus();
        keys = JobsTest.keys(activity);
        return field;
    }

    void press(int... codes) {
        for (int code : codes)
            keys.onKey(code, null);
    }

    @Test
    public void cursorKeysAndDeleteStopAtTheEnds() {
        activity = JobsTest.open(R.id.radio_paramsurf);
        EditText field = touched(activity.paramsurf.etUMin);
        field.setText("ab");
        press(55001, -5, 55002, 'x');
        assertEquals("xab", field.getText().toString());
        press(55004, 55003, 55120);
        assertEquals("xabu", field.getText().toString());
        assertEquals(4, field.getSelectionStart());
        press(55002, 55002, 55121);
        assertEquals("xavbu", field.getText().toString());
        press(55006);
        assertEquals("", field.getText().toString());
        press(-5, 55002, 55003, 55100);
        assertEquals("pi", field.getText().toString());
    }

    @Test
    public void previousAndNextFieldMoveTheFocus() {
        activity = JobsTest.open(R.id.radio_cylindrical);
        EditText field = touched(activity.cyl.etRMin);
        press(55005);
        assertTrue(activity.cyl.etRMax.hasFocus());
        press(55000, 55000);
        assertTrue(activity.cyl.etThetaMax.hasFocus());
        press(55118, 55115);
        assertEquals("2*pirtheta", activity.cyl.etThetaMax.getText().toString());
        assertEquals("0", field.getText().toString());
    }

    @Test
    public void hideClosesTheKeyboardAndTheScrollViewTakesItsPlaceAgain() {
        activity = JobsTest.open(R.id.radio_cartesian);
        touched(activity.etYMax);
        View scroll = activity.findViewById(R.id.scroll_content);
        assertEquals(R.id.keyboardview, ((android.widget.RelativeLayout.LayoutParams) scroll.getLayoutParams())
                .getRules()[android.widget.RelativeLayout.ABOVE]);
        press(-3);
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardview).getVisibility());
        assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) scroll.getLayoutParams())
                .getRules()[android.widget.RelativeLayout.ABOVE]);
    }
}
