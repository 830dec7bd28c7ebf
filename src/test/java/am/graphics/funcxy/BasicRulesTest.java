/*
 * Checks, under Robolectric, rules that FuncXY applies to what the user enters. It covers the
 * short expressions allowed in range fields, the clamping and wrapping of the two view angles with
 * the text they put in the fields, the lookup of keyed lines in saved data, and a save followed by
 * a reopen in each of the four modes. The backup test drives the screens by clicking, so its steps
 * must run in the order shown: choose a mode, confirm, fill the fields, save, go back, reopen,
 * then go back again.
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Range expressions, view angles and the data file of Basic.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicRulesTest {

    @Test
    public void simpleExprReadsRangeFields() {
        // A bare new FuncXY is enough here, because simpleExpr is called directly and no screen is
        // opened.
        FuncXY activity = new FuncXY();
        assertEquals(Math.PI, activity.simpleExpr("pi"), 0);
        assertEquals(-Math.PI, activity.simpleExpr("-pi"), 0);
        // A number written just before pi multiplies it, so "2pi" gives 2π and "3pi/8" gives 3π/8.
        assertEquals(2 * Math.PI, activity.simpleExpr("2pi"), 0);
        assertEquals(-6 * Math.PI, activity.simpleExpr("-6pi"), 1e-12);
        assertEquals(3 * Math.PI / 8, activity.simpleExpr("3pi/8"), 1e-12);
        assertEquals(2 * Math.PI, activity.simpleExpr(" 2 * pi "), 0);
        assertEquals(6, activity.simpleExpr("+6"), 0);
        // Ordinary precedence holds, so 1 + 2 * 3 gives 7, and exponent notation such as 1e3 reads
        // as 1000.
        assertEquals(-1.5, activity.simpleExpr("1 - 2.5"), 0);
        assertEquals(7, activity.simpleExpr("1 + 2 * 3"), 0);
        assertEquals(1000, activity.simpleExpr("1e3"), 0);
        // Each malformed input returns the sentinel myNaN instead of throwing: a stray letter, an
        // unmatched ')', a division by zero, a trailing operator and the empty string.
        assertEquals(activity.myNaN, activity.simpleExpr("6x"), 0);
        assertEquals(activity.myNaN, activity.simpleExpr("6)"), 0);
        assertEquals(activity.myNaN, activity.simpleExpr("pi/0"), 0);
        assertEquals(activity.myNaN, activity.simpleExpr("2*"), 0);
        assertEquals(activity.myNaN, activity.simpleExpr(""), 0);
    }

    @Test
    public void viewAnglesAreClampedWrappedAndShown() {
        FuncXY activity = JobsTest.open(R.id.radio_cartesian);
        // Phi is clamped into 0 to 180, while theta wraps, so 190 becomes 190 - 360 = -170. Both
        // fields show whole values without a decimal point.
        activity.setAngles(200, 190);
        assertEquals(180, activity.phiDeg, 0);
        assertEquals(-170, activity.thetaDeg, 0);
        assertEquals("180", activity.etPhiE.getText().toString());
        assertEquals("-170", activity.etThetaE.getText().toString());
        // -545.55 wraps by two turns to 174.45, and the expected 174.4 within 1e-5 shows the angle
        // is kept to one decimal. Theta holds the same angle in radians, and in Cartesian mode the
        // texts also go to phiECartes and thetaECartes.
        activity.setAngles(-5, -545.55);
        assertEquals(0, activity.phiDeg, 0);
        assertEquals("0", activity.phiECartes);
        assertEquals(174.4, activity.thetaDeg, 1e-5);
        assertEquals("174.4", activity.thetaECartes);
        assertEquals(Math.PI * 174.4 / 180, activity.theta, 1e-6);
        activity.setAngles(75, -30);
        assertEquals("-30", activity.thetaECartes);

        // checkSetPhiTheta reads the typed field values, returns true for these valid angles and
        // stores them unchanged.
        activity.etPhiE.setText("60.5");
        activity.etThetaE.setText("-30");
        assertTrue(activity.checkSetPhiTheta());
        assertEquals(60.5, activity.phiDeg, 0);
        assertEquals(-30, activity.thetaDeg, 0);
    }

    @Test
    public void findInfoReadsOneKeyedLine() {
        FuncXY activity = new FuncXY();
        // The value is the text after the key up to the newline: a key with nothing after '='
        // gives an empty string, and a key that is absent gives null.
        String data = "Version 2.26\nCylindrical\nzCyl=theta/5\nrMin=0\nrMax=4\n";
        assertEquals("theta/5", activity.findInfo(data, "zCyl="));
        assertEquals("4", activity.findInfo(data, "rMax="));
        assertEquals("", activity.findInfo("rMin=\n", "rMin="));
        assertNull(activity.findInfo(data, "xMin="));
    }

    /** Fills the first formula field and one range and angle field of a mode. */
    static void edit(EditText formula, String text, EditText range, EditText angle) {
        formula.setText(text);
        range.setText("-2pi");
        angle.setText("33");
    }

    @Test
    public void backupWrittenInEachModeIsReadBack() throws Exception {
        // radios[mode - 1] and lines[mode - 1] pair each mode number from 1 to 4 with its choice
        // button and with the line its backup must contain; coordMode is expected to equal that
        // number after reopening.
        int[] radios = {R.id.radio_cartesian, R.id.radio_cylindrical, R.id.radio_spherical, R.id.radio_paramsurf};
        String[] lines = {"zCartes=x#+1\n", "zCyl=x#+1\n", "rho=x#+1\n", "xuv=u+1\n"};
        FuncXY activity = Start.launch();
        for (int mode = 1; mode <= 4; mode++) {
            activity.findViewById(radios[mode - 1]).performClick();
            activity.findViewById(R.id.choiceok).performClick();
            // The formula holds a newline, which the saved line shows as '#' ("x#+1") and which
            // reading the file turns back into a newline.
            if (mode == 1) edit(activity.etFun, "x\n+1", activity.etXMin, activity.etPhiE);
            if (mode == 2) edit(activity.cyl.etCylFun, "x\n+1", activity.cyl.etThetaMin, activity.cyl.etCylPhiE);
            if (mode == 3) edit(activity.spherical.etSphereFun, "x\n+1", activity.spherical.etSphereThetaMin,
                    activity.spherical.etSpherePhiE);
            if (mode == 4) edit(activity.paramsurf.etxuv, "u+1", activity.paramsurf.etUMin, activity.paramsurf.etParamSurfPhiE);
            // Saving writes the backup file under getFilesDir(), and the file must start with the
            // version line.
            activity.saveOrOpenData(true, true, false);
            File backup = new File(activity.getFilesDir(), activity.backupfilename);
            String text = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("Version 2.26\n"));
            assertTrue(text, text.contains(lines[mode - 1]));

            // Back leaves the edit screen, and reopening the backup must bring back the same mode
            // with its edit view shown and each field restored.
            activity.onBackPressed();
            activity.saveOrOpenData(false, true, false);
            assertEquals(mode, activity.coordMode);
            assertTrue(activity.editviewvisible);
            if (mode == 1) {
                assertEquals("x\n+1", activity.etFun.getText().toString());
                assertEquals("-2pi", activity.etXMin.getText().toString());
                assertEquals("33", activity.etPhiE.getText().toString());
            }
            if (mode == 2) {
                assertEquals("x\n+1", activity.cyl.etCylFun.getText().toString());
                assertEquals("-2pi", activity.cyl.etThetaMin.getText().toString());
                assertEquals("33", activity.cyl.etCylPhiE.getText().toString());
            }
            if (mode == 3) {
                assertEquals("x\n+1", activity.spherical.etSphereFun.getText().toString());
                assertEquals("-2pi", activity.spherical.etSphereThetaMin.getText().toString());
                assertEquals("33", activity.spherical.etSpherePhiE.getText().toString());
            }
            if (mode == 4) {
                assertEquals("u+1", activity.paramsurf.etxuv.getText().toString());
                assertEquals("-2pi", activity.paramsurf.etUMin.getText().toString());
                assertEquals("33", activity.paramsurf.etParamSurfPhiE.getText().toString());
            }
            // A second back leaves the screen again before the next pass clicks the next mode's
            // button.
            activity.onBackPressed();
        }
    }
}
