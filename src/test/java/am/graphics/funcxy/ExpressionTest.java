/*
 * Exercises the formula parsers and evaluators against fixed values. Cartesian formulas are
 * evaluated at x = 2, y = 3 and parametric ones at u = 0.5, v = -2, so every expected number and
 * error below is traced at those points. The helpers parse, evaluate and check the OK flag; for
 * failures they read the message of the latest Robolectric alert dialog. Dialogs are reset after
 * each test and before each error case, so a failure reads its own dialog rather than an older
 * one. Syntax errors are read through JobsTest.message().
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The formula parsers and evaluators: XYexpression for z = f(x, y), f(theta, r) and
 * f(theta, phi); UVexpression with UVevaluate for parametric surfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

    FuncXY activity;

    @After
    public void resetDialogs() {
        // Clears the record of shown dialogs, so alerts raised by one test do not reach the next.
        ShadowAlertDialog.reset();
    }

    /** Value of an x, y formula at x = 2, y = 3. */
    double xy(String formula) {
        // errorShown is cleared before parsing, so each formula starts with no error on record.
        activity.errorShown = false;
        XYexpression expression = new XYexpression(activity, formula);
        assertTrue(formula, expression.OK);
        double value = expression.eval(2, 3);
        // OK is checked both after parsing and after evaluation, because either step can leave it
        // false.
        assertTrue(formula, expression.OK);
        return value;
    }

    /** The message given when the formula fails to evaluate at x = 2, y = 3. */
    String xyError(String formula) {
        activity.errorShown = false;
        ShadowAlertDialog.reset();
        XYexpression expression = new XYexpression(activity, formula);
        // Parsing may succeed here; the failure expected is the one raised by evaluation at x = 2,
        // y = 3.
        expression.eval(2, 3);
        assertFalse(formula, expression.OK);
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The z of a parametric surface whose z formula is given, at u = 0.5, v = -2. */
    UVevaluate uv(String zFormula) {
        // x and y are the plain formulas u and v, so only z differs from case to case.
        UVevaluate evaluate = new UVevaluate(activity, new UVexpression(activity, "u", "x"),
                new UVexpression(activity, "v", "y"), new UVexpression(activity, zFormula, "z"));
        activity.uvEval = evaluate;
        return evaluate;
    }

    double uvZ(String zFormula) {
        UVevaluate evaluate = uv(zFormula);
        Point3D point = evaluate.eval(0.5, -2);
        assertTrue(zFormula, evaluate.OK);
        // x and y must come back as u and v unchanged.
        assertEquals(0.5, point.x, 0);
        assertEquals(-2, point.y, 0);
        return point.z;
    }

    String uvError(String zFormula) {
        ShadowAlertDialog.reset();
        UVevaluate evaluate = uv(zFormula);
        evaluate.eval(0.5, -2);
        assertFalse(zFormula, evaluate.OK);
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void precedenceAssociativityAndUnaryOperators() {
        activity = JobsTest.open(R.id.radio_cartesian);
        assertEquals(14, xy("2 + 3 * 4"), 0);
        assertEquals(20, xy("(2 + 3) * [4]"), 0);
        // Subtraction and division group from the left: (10 - 4) - 3 = 3 and (12 / 3) / 2 = 2.
        // Square brackets act as parentheses.
        assertEquals(3, xy("10 - 4 - 3"), 0);
        assertEquals(2, xy("12 / 3 / 2"), 0);
        // Unary minus binds more loosely than ^, so -x^2 is -(2^2) = -4, and two minuses cancel.
        assertEquals(-4, xy("-x^2"), 0);
        assertEquals(2, xy("--x"), 0);
        assertEquals(5, xy("+x + y"), 0);
        // ^ groups from the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals(512, xy("2^3^2"), 0);
        assertEquals(0.25, xy(".25"), 0);
        assertEquals(12.5, xy("12.5"), 0);
        assertEquals(Math.PI, xy("pi"), 1e-6);
    }

    @Test
    public void conditionalsComparisonsAndLogic() {
        activity = JobsTest.open(R.id.radio_cartesian);
        // Comparisons give 1 or 0, and a nested conditional groups from the right: x < 1 is false,
        // then y < 1 is false, so the result is 30.
        assertEquals(10, xy("x > 1 ? 10 : 20"), 0);
        assertEquals(30, xy("x < 1 ? 10 : y < 1 ? 20 : 30"), 0);
        assertEquals(0, xy("x > 1 && y > 5"), 0);
        assertEquals(1, xy("x > 1 || y > 5"), 0);
        // A single | or & acts like || or &&, and a single = compares like ==.
        assertEquals(1, xy("x < 1 | y == 3"), 0);
        assertEquals(0, xy("!(x == 2)"), 0);
        assertEquals(1, xy("x != y"), 0);
        assertEquals(1, xy("x <= 2"), 0);
        assertEquals(0, xy("y >= 4"), 0);
        assertEquals(1, xy("x = 2"), 0);
        assertEquals(7, xy("x > 1 & y > 1 ? 7 : 8"), 0);
        // A nonzero operand counts as true: x/4 = 0.5 is true but y > 5 is false, so && gives 0.
        assertEquals(0, xy("x/4 && y > 5"), 0);
    }

    @Test
    public void functionsAndVariablesOfEachMode() {
        activity = JobsTest.open(R.id.radio_cartesian);
        assertEquals(Math.sin(2), xy("sin(x)"), 1e-12);
        assertEquals(Math.cos(3), xy("cos(y)"), 1e-12);
        assertEquals(Math.tan(2), xy("tan(x)"), 1e-12);
        assertEquals(Math.asin(0.5), xy("asin(x/4)"), 1e-12);
        assertEquals(Math.acos(0.5), xy("acos(x/4)"), 1e-12);
        assertEquals(Math.atan(2), xy("atan(x)"), 1e-12);
        assertEquals(3, xy("sqrt(9)"), 0);
        assertEquals(1, xy("abs(x - y)"), 0);
        assertEquals(-2, xy("floor(-1.5)"), 0);
        assertEquals(-1, xy("ceil(-1.5)"), 0);
        assertEquals(Math.exp(2), xy("exp(x)"), 1e-12);
        assertEquals(Math.log(3), xy("log(y)"), 1e-12);
        assertEquals(3, xy("max(x, y)"), 0);
        assertEquals(2, xy("min(x, y)"), 0);
        // theta is the first variable, r and phi the second
        assertEquals(5, xy("theta + r"), 0);
        // With theta = 2 and phi = 3 the difference is -1.
        assertEquals(-1, xy("theta - phi"), 0);
    }

    @Test
    public void powerRules() {
        activity = JobsTest.open(R.id.radio_cartesian);
        // A negative base is allowed with an integer exponent, as in (-2)^3 = -8 and (-5)^0 = 1. A
        // zero base with a positive fractional exponent gives 0.
        assertEquals(-8, xy("(-2)^3"), 0);
        assertEquals(0.25, xy("x^-2"), 0);
        assertEquals(1, xy("(-5)^0"), 0);
        assertEquals(0, xy("0^0.5"), 0);
        assertEquals(Math.sqrt(2), xy("x^0.5"), 1e-12);
        // At x = 2 the base x - 2 is zero, so a zero exponent and a negative exponent each fail
        // with their own message. (-x)^0.5 fails because the base is -2 and the exponent is
        // fractional.
        assertEquals("Exponentiation 0 ^ 0 is undefined", xyError("(x-2)^0"));
        assertEquals("Exponentiation (base ^ exponent) is not allowed if base = 0 and exponent < 0",
                xyError("(x-2)^-1"));
        assertEquals("In exponentiation (base ^ exponent), the base must be positive or the exponent must be integer.",
                xyError("(-x)^0.5"));
    }

    @Test
    public void evaluationErrors() {
        activity = JobsTest.open(R.id.radio_cartesian);
        // Each failure occurs exactly at the evaluation point: x - 2 = 0, 2 - 3 < 0, asin(2) and
        // acos(-3).
        assertEquals("Division by zero.", xyError("1 / (x - 2)"));
        assertEquals("Negative argument of sqrt.", xyError("sqrt(x - y)"));
        assertEquals("Argument of asin outside [-1, +1].", xyError("asin(x)"));
        assertEquals("Argument of acos outside [-1, +1].", xyError("acos(-y)"));
    }

    /** The message of a syntax error in the formula typed into the Cartesian field. */
    String syntaxError(String formula) {
        // The formula is placed in the Cartesian formula field as well as parsed, as it would be
        // when typed.
        activity.etFun.setText(formula);
        activity.errorShown = false;
        XYexpression expression = new XYexpression(activity, formula);
        assertFalse(formula, expression.OK);
        return JobsTest.message();
    }

    @Test
    public void syntaxErrorsGiveTheirPosition() {
        activity = JobsTest.open(R.id.radio_cartesian);
        // Positions count from zero: in "x + y)" the stray ')' is at index 5, and in "x * foo(y)"
        // the unknown name starts at index 4. A trailing operator gets a general message instead.
        assertEquals("After a valid expression, some possibly unintended characters follow at position 5.\nCheck parentheses.",
                syntaxError("x + y)"));
        assertEquals("Error after position 4.", syntaxError("x * foo(y)"));
        assertEquals("Error in conditional expression, missing ':', position 7.", syntaxError("x > 1 ? 2"));
        assertTrue(syntaxError("x +").startsWith("Expression for f(x, y) is incorrect"));
    }

    @Test
    public void tooComplexFormulasAreRefused() {
        // A long product passes the 1000 postfix slots; a chain of && or || starts at the limit.
        activity = JobsTest.open(R.id.radio_cartesian);
        // The first formula has 601 operands and 600 operators. The second has 496 operands and
        // 495 operators before its ten " && x" terms add ten of each.
        for (String formula : new String[]{"x" + "*x".repeat(600), "x" + "*x".repeat(495) + " && x".repeat(10)}) {
            ShadowAlertDialog.reset();
            activity.errorShown = false;
            assertFalse(new XYexpression(activity, formula).OK);
            assertEquals("Expression too complex", JobsTest.message());
        }
        // Parametric z formulas share the same limit and message, with || in place of &&.
        activity = JobsTest.open(R.id.radio_paramsurf);
        for (String formula : new String[]{"u" + "*u".repeat(600), "u" + "*u".repeat(495) + " || u".repeat(10)}) {
            ShadowAlertDialog.reset();
            activity.errorShown = false;
            assertFalse(new UVexpression(activity, formula, "z").OK);
            assertEquals("Expression too complex", JobsTest.message());
        }
    }

    @Test
    public void parametricFormulasEvaluate() {
        activity = JobsTest.open(R.id.radio_paramsurf);
        // At u = 0.5, v = -2: 0.5 - (-2)(0.5 + 2.5) = 0.5 + 6 = 6.5.
        assertEquals(6.5, uvZ("u - v * (u + 2.5)"), 1e-12);
        // Right grouping again: (1/2)^2 = 0.25, and 16^0.25 = 2.
        assertEquals(2, uvZ("16^(1/2)^2"), 0);
        assertEquals(-0.25, uvZ("-u^2"), 0);
        assertEquals(2, uvZ("ceil(u) + 1"), 0);
        // ceil(0.5) + 1 = 2 and floor(0.5) * 3 = 0.
        assertEquals(0, uvZ("floor(u) * 3"), 0);
        assertEquals(1, uvZ("u > 0 ? 1 : 2"), 0);
        assertEquals(3, uvZ("u < 0 ? 1 : v > 0 ? 2 : 3"), 0);
        assertEquals(0, uvZ("u > 0 && v > 0"), 0);
        // u = 0.5 counts as true, but v > 0 is false, so the result is 0.
        assertEquals(0, uvZ("u && v > 0"), 0);
        assertEquals(1, uvZ("u > 0 || v > 0"), 0);
        assertEquals(1, uvZ("!(v >= 0) && u <= 1 && u != v"), 0);
        // v = -2 is a negative base with integer exponents: (-2)^3 = -8 and (-2)^-2 = 0.25.
        assertEquals(-8, uvZ("v^3"), 0);
        assertEquals(0.25, uvZ("v^-2"), 0);
        assertEquals(Math.sqrt(0.5), uvZ("sqrt(u)"), 1e-12);
        assertEquals(2, uvZ("max(u, abs(v))"), 0);
        assertEquals(Math.atan(-2) + Math.asin(0.5) + Math.acos(0.5) + Math.log(0.5) + Math.exp(0.5)
                + Math.tan(0.5) + Math.sin(-2) + Math.cos(0.5) + Math.min(0.5, -2),
                uvZ("atan(v) + asin(u) + acos(u) + log(u) + exp(u) + tan(u) + sin(v) + cos(u) + min(u, v)"),
                1e-12);
    }

    @Test
    public void parametricEvaluationErrors() {
        activity = JobsTest.open(R.id.radio_paramsurf);
        // Parametric error messages start with the formula's name, "z = z(u, v): ", and go on in
        // lower case. Here u - 0.5 is zero at the evaluation point.
        assertEquals("z = z(u, v): division by zero.", uvError("1 / (u - 0.5)"));
        assertEquals("z = z(u, v): exponentiation 0 ^ 0 is undefined", uvError("(u - 0.5)^0"));
        assertEquals("z = z(u, v): exponentiation (base ^ exponent) is not allowed if base = 0 and exponent < 0",
                uvError("(u - 0.5)^-2"));
        assertEquals("z = z(u, v): in exponentiation (base ^ exponent), the base must be positive or the exponent must be integer.",
                uvError("v^0.5"));
        assertEquals("z = z(u, v): negative argument of sqrt.", uvError("sqrt(v)"));
        assertEquals("z = z(u, v): non-positive argument of log function found.", uvError("log(v)"));
        assertEquals("z = z(u, v): argument of asin outside [-1, +1].", uvError("asin(v)"));
    }

    @Test
    public void parametricSyntaxErrorShowsTheRestOfTheFormula() {
        activity = JobsTest.open(R.id.radio_paramsurf);
        // The formula is also put in the z field. The dialog title says where the error lies, and
        // the message holds the formula from the failing '*' onward; the edit view stays shown.
        activity.paramsurf.etzuv.setText("u + * v");
        UVexpression expression = new UVexpression(activity, "u + * v", "z");
        assertFalse(expression.OK);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("z = z(u, v): Error found near the start of", Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("* v", Shadows.shadowOf(dialog).getMessage().toString());
        assertTrue(activity.editviewvisible);
    }
}
