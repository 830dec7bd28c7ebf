/*
 * Drives the whole app through Robolectric, one test per user-facing job: choosing a coordinate
 * type, plotting, reporting errors, previewing formulas, undo, turning the view, examples, file
 * save/open/delete, dialogs, the custom keyboard, back navigation and backup on pause. Each test
 * gets its activity from Start.launch or through open, and the static helpers below then stand in
 * for clicks, menu choices, touches and drags. Dialogs and posted work only show up after the main
 * looper is idled, so dialog() and menu() idle before anything is read. Results are checked on the
 * activity's package-visible fields and on the static meshes of XYexpression and UVevaluate.
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One test for each job of the app, through FuncXY as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Item ids looked up with findItem in the options menu that Robolectric recorded for the
     * activity; menu() fails if an id matches no item there.
     */
    static final int EXAMPLE3 = 5, EXAMPLE9 = 11, FUNC_AVAIL = 13, SAVE = 14, OPEN = 15, DELETE = 16,
            INFO = 17, KEYBOARD = 18;

    /**
     * ShadowAlertDialog keeps the latest dialog outside any one test, so resetting it after each
     * test stops a later assertNull or message() from seeing a dialog left by an earlier test.
     */
    @After
    public void resetDialogs() {
        ShadowAlertDialog.reset();
    }

    /**
     * Runs every task queued on the paused main looper, so posted UI work such as showing a dialog
     * has happened before the test checks for it.
     */
    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, picks a coordinate type and opens its edit screen with OK. */
    static FuncXY open(int radioId) {
        FuncXY activity = Start.launch();
        // The radio button is clicked before OK so that OK opens the edit screen of that
        // coordinate type and not the default Cartesian one.
        activity.findViewById(radioId).performClick();
        activity.findViewById(R.id.choiceok).performClick();
        return activity;
    }

    /**
     * Goes through onOptionsItemSelected the way Android would, asserts that the item was handled,
     * then idles so any dialog it opens is ready to read.
     */
    static void menu(FuncXY activity, int id) {
        assertTrue(activity.onOptionsItemSelected(Shadows.shadowOf(activity).getOptionsMenu().findItem(id)));
        idle();
    }

    /**
     * Idles first because dialogs raised from click handlers may only be shown once queued work
     * has run; returns null if none has been shown since the last reset.
     */
    static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return Shadows.shadowOf(dialog()).getMessage().toString();
    }

    /**
     * The title is trimmed so padding around the text does not break the exact string comparisons.
     */
    static String title(FuncXY activity) {
        return activity.getTitle().toString().trim();
    }

    /**
     * The first child of android.R.id.content is the view last passed to setContentView, which
     * tells which of the app's screens is showing.
     */
    static View content(FuncXY activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A fast drag: two moves of half the distance each. */
    static void drag(View view, float dx, float dy) {
        // Starts at (100, 100) and reaches the end point in two equal moves within 20 ms, then
        // lifts there, so a drag of (300, 0) passes through (250, 100) and ends at (400, 100).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 100 + dx / 2, 100 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * A down and an up at the same point near the top-left corner, enough to count as a tap on the
     * field.
     */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /**
     * The listener is fetched by reflection because KeyboardView does not expose its getter
     * publicly; calling onKey on it types as if the key had been pressed.
     */
    static KeyboardView.OnKeyboardActionListener keys(FuncXY activity) {
        return ReflectionHelpers.callInstanceMethod(activity.findViewById(R.id.keyboardview),
                "getOnKeyboardActionListener");
    }

    /**
     * Writes the text into the app's private files directory, replacing any file of that name, so
     * that the open and delete dialogs list it.
     */
    static File file(FuncXY activity, String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * A fresh start shows the choice screen with Cartesian and show-axes checked, and raises no
     * dialog, since no backup exists yet in a new test.
     */
    @Test
    public void firstStartShowsTheChoiceScreen() {
        FuncXY activity = Start.launch();
        assertEquals("FuncXY - Choice of coordinate type", title(activity));
        assertTrue(((RadioButton) activity.findViewById(R.id.radio_cartesian)).isChecked());
        for (int id : new int[]{R.id.radio_cylindrical, R.id.radio_spherical, R.id.radio_paramsurf})
            assertFalse(((RadioButton) activity.findViewById(id)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.showaxes)).isChecked());
        assertEquals("OK", ((TextView) activity.findViewById(R.id.choiceok)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.quitmessage)).getText().toString().contains("back key"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Spherical is coordMode 3 and opens with its example 6 already in the fields.
     */
    @Test
    public void chosenCoordinateTypeOpensItsEditScreen() {
        FuncXY activity = open(R.id.radio_spherical);
        assertEquals(3, activity.coordMode);
        assertTrue(activity.editviewvisible);
        assertEquals("Example 6 (spherical)", title(activity));
        assertEquals("1", activity.spherical.etSphereFun.getText().toString());
        assertEquals("3pi/8", activity.spherical.etSpherePhiMin.getText().toString());
    }

    /**
     * Cartesian z = x*y is sampled on a 101 by 101 grid, giving 100 * 100 cells and, as asserted,
     * four faces per cell; after OK the drawing screen replaces the edit screen and the GL view
     * sits in llView.
     */
    @Test
    public void plotsCartesianFunction() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.etFun.setText("x*y");
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        assertSame(activity.llScreen, content(activity));
        assertSame(activity.llView, activity.mGLSurfaceView.getParent());
        assertEquals(8, activity.llButtons.getChildCount());
        Data mesh = XYexpression.d;
        assertEquals(101 * 101, mesh.nr.length);
        assertEquals(4 * 100 * 100, mesh.nFaces);
        // corner (-6, -6): z = 36, at the top of the range 36..-36, normalised by half the width 6
        assertEquals(6.0, mesh.z[0], 1e-9);
        assertEquals(-1.0, mesh.x[0], 1e-9);
        assertEquals(36.0, activity.zb3D, 1e-9);
        assertTrue(activity.rendererCalled);
    }

    /**
     * With z = r the top of the cone is at height 6 and the tip at 0, so zb3D and za3D are the r
     * range; x spans -6 to 6 as theta goes around.
     */
    @Test
    public void plotsCylindricalFunction() {
        FuncXY activity = open(R.id.radio_cylindrical);
        activity.cyl.etCylFun.setText("r");
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        // theta 0..2pi, r 0..6: a cone of radius 6 and height 6
        assertEquals(6.0, activity.xb3D, 1e-6);
        assertEquals(-6.0, activity.xa3D, 0.01);
        assertEquals(6.0, activity.zb3D, 1e-9);
        assertEquals(0.0, activity.za3D, 1e-9);
    }

    /**
     * The lowest point is phi = pi, z = -2; the highest is the rim at phi = 3pi/8, z = 2cos(3pi/8)
     * ≈ 0.765; x reaches 2 at phi = pi/2.
     */
    @Test
    public void plotsSphericalFunction() {
        FuncXY activity = open(R.id.radio_spherical);
        activity.spherical.etSphereFun.setText("2");
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        // rho = 2 for phi from 3pi/8 to pi: the sphere of radius 2 without its top cap
        assertEquals(-2.0, activity.za3D, 1e-6);
        assertEquals(2 * Math.cos(3 * Math.PI / 8), activity.zb3D, 1e-6);
        assertEquals(2.0, activity.xb3D, 1e-3);
    }

    /**
     * xb3D of 5 is 4 + cos 0 at u = v = 0, and since z = u the z range equals the u range -pi..pi.
     */
    @Test
    public void plotsParametricSurface() {
        FuncXY activity = open(R.id.radio_paramsurf);
        activity.paramsurf.etzuv.setText("u");
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        Data mesh = UVevaluate.d;
        assertEquals(101 * 101, mesh.nr.length);
        // (4 + cos v) cos u, (4 + cos v) sin u, u for u, v in -pi..pi
        assertEquals(5.0, activity.xb3D, 1e-9);
        assertEquals(-Math.PI, activity.za3D, 1e-9);
        assertEquals(Math.PI, activity.zb3D, 1e-9);
    }

    /**
     * 3 * 40000 is three indices for each of the 4 * 100 * 100 faces counted in
     * plotsCartesianFunction; only the surface buffer carries normals. onSurfaceChanged must come
     * before onDrawFrame so the buffers exist when drawn.
     */
    @Test
    public void rendersSurfaceAxesAndLetters() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.btnOK.performClick();
        idle();
        FuncRenderer renderer = activity.mGLSurfaceView.fRenderer;
        renderer.onSurfaceChanged(null, 400, 300);
        renderer.onDrawFrame(null);
        assertEquals(3 * 40000, renderer.mVBOfun.mNumIndices);
        assertEquals(6, renderer.mVBOaxes.mNumIndices);
        assertEquals(14, renderer.mVBOchars.mNumIndices);
        assertTrue(renderer.mVBOfun.mUseNormals);
        assertFalse(renderer.mVBOaxes.mUseNormals);
    }

    /**
     * Range fields are parsed as expressions, so "-6pi" gives -6π. Then "6x" fails to parse, xMin
     * 7 against xMax 3π/8 ≈ 1.18 gives a range error, and a bad viewing angle is caught; each
     * error keeps the edit screen.
     */
    @Test
    public void rangeFieldsTakeExpressionsAndErrorsAreReported() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.etXMin.setText("-6pi");
        activity.etXMax.setText("3pi/8");
        activity.etYMax.setText("2*pi");
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        assertEquals(-6 * Math.PI, activity.xa, 1e-12);
        assertEquals(3 * Math.PI / 8, activity.xb, 1e-12);
        assertEquals(2 * Math.PI, activity.yb, 1e-12);

        // Back from the drawing screen returns to the edit screen so the fields can be changed
        // again.
        activity.onBackPressed();
        activity.etXMin.setText("6x");
        activity.btnOK.performClick();
        assertEquals("xMin incorrect.", message());
        assertTrue(activity.editviewvisible);

        activity.etXMin.setText("7");
        activity.btnOK.performClick();
        assertTrue(message().startsWith("Range error"));

        activity.etXMin.setText("-6");
        activity.etPhiE.setText("abc");
        activity.btnOK.performClick();
        assertEquals("Incorrect angles given", message());
        assertTrue(activity.editviewvisible);
    }

    /**
     * In "x + y)" the stray ")" sits at index 5 (x 0, space 1, + 2, space 3, y 4), so the error
     * names position 5 and the single red span starts there.
     */
    @Test
    public void formulaErrorsAreReportedAndMarkedRed() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.etFun.setText("x + y)");
        activity.btnOK.performClick();
        assertTrue(message().contains("position 5"));
        assertTrue(activity.editviewvisible);
        assertTrue(activity.redTextPresent);
        Spanned marked = activity.etFun.getText();
        ForegroundColorSpan[] red = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(5, marked.getSpanStart(red[0]));

        // With red text still present OK does not plot; editing after a tap clears the marking,
        // and 11 is the length of "x / (y - y)", so the whole text is checked for leftover spans.
        activity.btnOK.performClick();
        assertTrue(activity.editviewvisible);
        touch(activity.etFun);
        activity.etFun.setText("x / (y - y)");
        assertFalse(activity.redTextPresent);
        assertEquals(0, activity.etFun.getText().getSpans(0, 11, ForegroundColorSpan.class).length);
        activity.btnOK.performClick();
        assertEquals("Division by zero.", message());
        assertTrue(activity.editviewvisible);
    }

    /**
     * The preview page loads with the android_asset base URL so the MathJax script path resolves
     * inside the app's assets; the view stays invisible until the JavaScript bridge reports
     * rendered(), then becomes visible.
     */
    @Test
    public void previewShowsTheTypesetFormula() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.etFun.setText("x^2/y");
        MathJaxView preview = activity.lbFun;
        assertSame(activity.findViewById(R.id.llFormula), preview.getParent());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        String page = Shadows.shadowOf(preview).getLastLoadDataWithBaseURL().data;
        assertEquals("file:///android_asset/", Shadows.shadowOf(preview).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.contains("mathjax/tex-chtml-full.js"));
        assertTrue(page.contains("\\(\\color{white} {z = f(x, y) ={{{x ^ {2 }  \\over y}}}}\\)"));
        ((MathJaxJavaScriptBridge) Shadows.shadowOf(preview).getJavascriptInterface("Bridge")).rendered();
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    /**
     * The formulas button swaps the edit screen for the x, y and z MathJax views of the parametric
     * surface; back returns to the edit screen with example 8's text unchanged.
     */
    @Test
    public void formulasButtonShowsTheThreeFormulas() {
        FuncXY activity = open(R.id.radio_paramsurf);
        activity.btnFormulas.performClick();
        assertTrue(activity.mathjaxviewvisible);
        assertFalse(activity.editviewvisible);
        assertSame(activity.mjxuv.getParent(), content(activity));
        assertSame(activity.mjzuv.getParent(), content(activity));
        String page = Shadows.shadowOf(activity.mjyuv).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("y = y(u, v) =" + activity.csyMJ));
        assertTrue(activity.csyMJ.contains("\\sin"));

        activity.onBackPressed();
        assertTrue(activity.editviewvisible);
        assertEquals("Example 8 (parametric surface)", title(activity));
        assertEquals("sin(v)", activity.paramsurf.etzuv.getText().toString());
    }

    /**
     * Each text change keeps the previous text, so two undos after two edits lead back to the
     * formula the screen opened with, and the undo button hides once nothing is left to undo.
     */
    @Test
    public void undoRestoresThePreviousFormula() {
        FuncXY activity = open(R.id.radio_cartesian);
        assertEquals(View.INVISIBLE, activity.btnUndo.getVisibility());
        activity.etFun.setText("x");
        activity.etFun.setText("x+1");
        assertEquals(View.VISIBLE, activity.btnUndo.getVisibility());
        activity.btnUndo.performClick();
        assertEquals("x", activity.etFun.getText().toString());
        activity.btnUndo.performClick();
        assertEquals(activity.formula1Cartes, activity.etFun.getText().toString());
        assertEquals(View.INVISIBLE, activity.btnUndo.getVisibility());
    }

    /**
     * The expected 90 and 5 each differ by 15 degrees from the 75 and 20 that vpDefault restores
     * below. Distance is scaled by 1.3f and back, checked with a looser tolerance since the round
     * trip need not be exact. After the default view, dragging 300 px right takes theta from 20 to
     * 10, and 200 px up takes phi from 75 to 80; back then copies those angles into the edit
     * fields.
     */
    @Test
    public void drawingScreenButtonsAndDragTurnTheView() {
        FuncXY activity = open(R.id.radio_cartesian);
        activity.btnOK.performClick();
        double rho = activity.rho;
        activity.vpDown.performClick();
        activity.vpLeft.performClick();
        assertEquals(90.0, activity.phiDeg, 1e-9);
        assertEquals(5.0, activity.thetaDeg, 1e-9);
        activity.distIncr.performClick();
        assertEquals(rho * 1.3f, activity.rho, 1e-9);
        activity.distDecr.performClick();
        assertEquals(rho, activity.rho, 1e-6);
        // The button label names the action it offers, so "axes" means the axes are now hidden.
        activity.axesShow.performClick();
        assertFalse(activity.showAxes);
        assertEquals("axes", activity.axesShow.getText().toString());
        activity.vpUp.performClick();
        activity.vpRight.performClick();
        activity.vpDefault.performClick();
        assertEquals(75.0, activity.phiDeg, 1e-9);
        assertEquals(20.0, activity.thetaDeg, 1e-9);
        drag(activity.mGLSurfaceView, 300, 0);
        assertEquals(10.0, activity.thetaDeg, 1e-9);
        drag(activity.mGLSurfaceView, 0, -200);
        assertEquals(80.0, activity.phiDeg, 1e-9);
        assertTrue(activity.gestureOrAngleButton);

        activity.onBackPressed();
        assertEquals("80", activity.etPhiE.getText().toString());
        assertEquals("10", activity.etThetaE.getText().toString());
    }

    /**
     * Unchecking the box on the choice screen carries through to the drawing screen: the renderer
     * builds neither the axes buffer nor the letter data.
     */
    @Test
    public void showAxesCheckBoxDecidesOnTheAxes() {
        FuncXY activity = Start.launch();
        activity.findViewById(R.id.showaxes).performClick();
        assertFalse(activity.showAxes);
        activity.findViewById(R.id.choiceok).performClick();
        activity.btnOK.performClick();
        assertEquals("axes", activity.axesShow.getText().toString());
        FuncRenderer renderer = activity.mGLSurfaceView.fRenderer;
        renderer.onSurfaceChanged(null, 400, 300);
        assertNull(renderer.mVBOaxes);
        assertNull(renderer.charsdata);
    }

    /**
     * An example sets the formula, the ranges and the viewing angles together; example 9 also
     * switches the coordinate type to parametric (coordMode 4) while Cartesian is open.
     */
    @Test
    public void examplesLoadFormulaRangesAndAngles() {
        FuncXY activity = open(R.id.radio_cartesian);
        menu(activity, EXAMPLE3);
        assertEquals("cos(max(abs(x),abs(y)))", activity.etFun.getText().toString());
        assertEquals("-6pi", activity.etXMin.getText().toString());
        assertEquals("+6pi", activity.etYMax.getText().toString());
        assertEquals("-30", activity.etThetaE.getText().toString());
        assertEquals("Example 3 (Cartesian)", title(activity));

        menu(activity, EXAMPLE9);
        assertEquals(4, activity.coordMode);
        assertEquals("sin(v)+u/2", activity.paramsurf.etzuv.getText().toString());
        assertEquals("-8", activity.paramsurf.etUMin.getText().toString());
        assertEquals("180", activity.paramsurf.etParamSurfThetaE.getText().toString());
        assertEquals("Example 9 (parametric surface)", title(activity));
    }

    /**
     * With no file saved yet the list holds only "<New file>"; choosing it asks for a name, and
     * the ".funcxy" suffix is added. The file starts with a version line, the coordinate type and
     * then key=value lines. Once it exists it is listed first, and choosing it asks before
     * overwriting.
     */
    @Test
    public void saveWritesANewFileAndAsksBeforeOverwriting() throws Exception {
        FuncXY activity = open(R.id.radio_cylindrical);
        activity.cyl.etCylFun.setText("theta*r");
        menu(activity, SAVE);
        ListView files = (ListView) Shadows.shadowOf(dialog()).getView();
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("<New file>", files.getAdapter().getItem(0));
        Shadows.shadowOf(files).performItemClick(0);
        AlertDialog name = dialog();
        assertEquals("FuncXY file name", Shadows.shadowOf(name).getMessage().toString());
        ((EditText) Shadows.shadowOf(name).getView()).setText("cone");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String text = new String(Files.readAllBytes(new File(activity.getFilesDir(), "cone.funcxy").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Version 2.26\nCylindrical\nzCyl=theta*r\nthetaMin=0\n"));

        menu(activity, SAVE);
        files = (ListView) Shadows.shadowOf(dialog()).getView();
        assertEquals("cone.funcxy", files.getAdapter().getItem(0));
        Shadows.shadowOf(files).performItemClick(0);
        assertEquals("Overwrite existing file cone.funcxy?", message());
    }

    /**
     * "old.funcxy" has no version or type lines and only Cartesian keys, yet reads into the
     * Cartesian fields; the versioned spherical file switches the mode to 3 and also restores
     * showAxes.
     */
    @Test
    public void readRestoresSavedDataAndTheOldFormat() throws Exception {
        FuncXY activity = open(R.id.radio_cartesian);
        file(activity, "old.funcxy", "z=x-y\nxMin=-2\nxMax=3\nyMin=-4\nyMax=5\n");
        file(activity, "sphere.funcxy", "Version 2.26\nSpherical\nrho=theta\nthetaMin=0\nthetaMax=pi\n"
                + "phiMin=0\nphiMax=pi/2\nphiESphere=30\nthetaESphere=40\nshowAxes=false\n\n");
        menu(activity, OPEN);
        ListView files = (ListView) Shadows.shadowOf(dialog()).getView();
        assertEquals("old.funcxy", files.getAdapter().getItem(0));
        Shadows.shadowOf(files).performItemClick(0);
        assertEquals("x-y", activity.etFun.getText().toString());
        assertEquals("3", activity.etXMax.getText().toString());
        assertEquals("-4", activity.etYMin.getText().toString());

        menu(activity, OPEN);
        Shadows.shadowOf((ListView) Shadows.shadowOf(dialog()).getView()).performItemClick(1);
        assertEquals(3, activity.coordMode);
        assertEquals("theta", activity.spherical.etSphereFun.getText().toString());
        assertEquals("pi/2", activity.spherical.etSpherePhiMax.getText().toString());
        assertEquals("40", activity.spherical.etSphereThetaE.getText().toString());
        assertFalse(activity.showAxes);
    }

    /**
     * Picking the file in the delete list removes it from disk and confirms by name in a message
     * dialog.
     */
    @Test
    public void deleteRemovesTheChosenFile() throws Exception {
        FuncXY activity = open(R.id.radio_cartesian);
        File doomed = file(activity, "doomed.funcxy", "z=x\n");
        menu(activity, DELETE);
        Shadows.shadowOf((ListView) Shadows.shadowOf(dialog()).getView()).performItemClick(0);
        assertFalse(doomed.exists());
        assertEquals("File doomed.funcxy has been deleted.", message());
    }

    @Test
    public void availableMathFunctionsDialog() {
        FuncXY activity = open(R.id.radio_cartesian);
        menu(activity, FUNC_AVAIL);
        String text = ((TextView) Shadows.shadowOf(dialog()).getView()).getText().toString();
        assertTrue(text.startsWith("Available math functions:"));
        assertTrue(text.contains("abs(), floor(), ceil(), exp(), log(), max(), min()."));
    }

    @Test
    public void aboutDialog() {
        FuncXY activity = open(R.id.radio_cartesian);
        menu(activity, INFO);
        String text = ((TextView) Shadows.shadowOf(dialog()).getView()).getText().toString();
        assertTrue(text.contains("Version 2.26, Feb 2024"));
    }

    /**
     * The custom keyboard appears only once a field is touched and focused; the spherical layout
     * must hold key 55119. The codes sent include '*', '2', a delete (-5) and ')' (41), and the
     * field ends as "sin(phi)2". Code 55005 moves focus to the next field and -3 hides the
     * keyboard.
     */
    @Test
    public void customKeyboardEditsTheTouchedField() {
        FuncXY activity = open(R.id.radio_spherical);
        KeyboardView keyboardView = activity.findViewById(R.id.keyboardview);
        assertEquals(View.GONE, keyboardView.getVisibility());
        EditText field = activity.spherical.etSphereFun;
        touch(field);
        field.requestFocus();
        assertEquals(View.VISIBLE, keyboardView.getVisibility());
        boolean phiKey = false;
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys())
            phiKey |= key.codes[0] == 55119;
        assertTrue(phiKey);
        field.setText("");
        KeyboardView.OnKeyboardActionListener keys = keys(activity);
        for (int code : new int[]{55104, 55119, '*', '2', 55003, 55002, -5, 41})
            keys.onKey(code, null);
        assertEquals("sin(phi)2", field.getText().toString());
        keys.onKey(55005, null);
        assertTrue(activity.spherical.etSphereThetaMin.hasFocus());
        keys.onKey(-3, null);
        assertEquals(View.GONE, keyboardView.getVisibility());
    }

    /**
     * The menu item toggles customKeyboardUsed and its title offers the other keyboard; with the
     * standard one chosen, touching a field leaves the custom keyboard hidden.
     */
    @Test
    public void keyboardMenuItemSwitchesKeyboards() {
        FuncXY activity = open(R.id.radio_cartesian);
        assertEquals("Use standard keyboard", activity.keyboardMenuItem.getTitle().toString());
        menu(activity, KEYBOARD);
        assertFalse(activity.customKeyboardUsed);
        assertEquals("Use customKeyboard", activity.keyboardMenuItem.getTitle().toString());
        touch(activity.etFun);
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardview).getVisibility());

        menu(activity, KEYBOARD);
        assertTrue(activity.customKeyboardUsed);
        assertEquals("Use standard keyboard", activity.keyboardMenuItem.getTitle().toString());
        touch(activity.etFun);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardview).getVisibility());
    }

    /**
     * Back first hides an open keyboard, then leaves the formulas or drawing screen for the edit
     * screen, then goes to the choice screen, and finally finishes the activity, which writes the
     * backup file.
     */
    @Test
    public void backKeyGoesBackScreenByScreen() {
        FuncXY activity = open(R.id.radio_paramsurf);
        touch(activity.paramsurf.etUMin);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardview).getVisibility());
        assertTrue(activity.editviewvisible);
        activity.btnFormulas.performClick();
        activity.onBackPressed();
        assertTrue(activity.editviewvisible);
        activity.btnOK.performClick();
        assertFalse(activity.editviewvisible);
        activity.onBackPressed();
        assertTrue(activity.editviewvisible);
        assertEquals("Example 8 (parametric surface)", title(activity));
        activity.onBackPressed();
        assertTrue(activity.funchoiceScreen);
        assertEquals("FuncXY - Choice of coordinate type", title(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(new File(activity.getFilesDir(), activity.backupfilename).exists());
    }

    /**
     * Pausing writes a backup of the open screen and its fields; the next launch reads it and
     * opens straight into the cylindrical edit screen with those values, showing no dialog on
     * either side.
     */
    @Test
    public void backupOnPauseIsRestoredAtTheNextStart() {
        ActivityController<FuncXY> first = Start.controller().setup();
        FuncXY activity = first.get();
        activity.findViewById(R.id.radio_cylindrical).performClick();
        activity.findViewById(R.id.choiceok).performClick();
        activity.cyl.etCylFun.setText("r^2");
        activity.cyl.etRMax.setText("3");
        activity.cyl.etCylPhiE.setText("45");
        first.pause();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FuncXY next = Start.launch();
        assertEquals(2, next.coordMode);
        assertTrue(next.editviewvisible);
        assertEquals("FuncXY - Cylindrical coordinates", title(next));
        assertEquals("r^2", next.cyl.etCylFun.getText().toString());
        assertEquals("3", next.cyl.etRMax.getText().toString());
        assertEquals("45", next.cyl.etCylPhiE.getText().toString());
        assertNotNull(next.lbFun);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
