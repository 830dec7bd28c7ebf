/*
 * Checks the TeX that Markup.makeMathJax builds from formula text, the same string the MathJax
 * preview embeds. Each case runs through tex(), which sets only coordMode on a FuncXY that is
 * never started, since the mode decides which variable names become Greek letters.
 */
package am.graphics.funcxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The TeX that Markup makes from a formula for the MathJax preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkupTest {

    /**
     * The activity is created with new and never set up, so makeMathJax may read coordMode and
     * nothing that needs a started screen.
     */
    static String tex(int coordMode, String formula) {
        FuncXY activity = new FuncXY();
        activity.coordMode = coordMode;
        return new Markup().makeMathJax(activity, formula);
    }

    /**
     * A product of two numbers keeps a \times, while 2*x becomes plain 2x; x^y^2 nests to the
     * right as x to the power y squared.
     */
    @Test
    public void fractionsProductsAndPowers() {
        assertEquals("{{{1 \\over x}}}", tex(1, "1/x"));
        assertEquals("{{{{{x} + {1}} \\over {{y} - {1}}}}}", tex(1, "(x+1)/(y-1)"));
        assertEquals("{{2 \\times 3}}", tex(1, "2*3"));
        assertEquals("{{2x}}", tex(1, "2*x"));
        assertEquals("{{x ^ {y ^ {2 }  } }}", tex(1, "x^y^2"));
        assertEquals("{{ - x}}", tex(1, "-x"));
        assertEquals("{{3.5}}", tex(1, "3.5"));
    }

    /**
     * A lone argument like sin(x) gets only braces, while a compound argument like sin(x+y) is
     * wrapped in \left( \right); abs, floor and ceil become their bracket pairs.
     */
    @Test
    public void functions() {
        assertEquals("{{ \\sin{{x}}}}", tex(1, "sin(x)"));
        assertEquals("{{ \\sin\\left({{x} + {y}}\\right)}}", tex(1, "sin(x+y)"));
        assertEquals("{{ \\sqrt {{x}}}}", tex(1, "sqrt(x)"));
        assertEquals("{{ \\left|{{x} - {y}} \\right|}}", tex(1, "abs(x-y)"));
        assertEquals("{{ \\lfloor {{x}} \\rfloor }}", tex(1, "floor(x)"));
        assertEquals("{{ \\lceil {{y}} \\rceil }}", tex(1, "ceil(y)"));
        assertEquals("{{ \\max\\left({{x}}, {{y}} \\right)}}", tex(1, "max(x, y)"));
        assertEquals("{{ \\min\\left({{x}}, {{y}}\\right)}}", tex(1, "min(x,y)"));
        assertEquals("{{\\mathrm{e}^{{{x}}}}}", tex(1, "exp(x)"));
        assertEquals("{{ \\log{{x}}}}", tex(1, "log(x)"));
        assertEquals("{{ \\pi }}", tex(1, "pi"));
        assertEquals("{{ \\arcsin{{x}}} + {1}}", tex(1, "asin(x) + 1"));
        assertEquals("{{{ \\arccos\\left({{xy}}\\right) \\over 2}}}", tex(1, "acos(x*y)/2"));
        assertEquals("{{ \\arctan{{y}}} - {x}}", tex(1, "atan(y) - x"));
    }

    /**
     * Each further ?: in the else branch adds an "otherwise, if" row, so two conditions make three
     * rows of cases.
     */
    @Test
    public void conditionalsBecomeCasesAndLogicItsSymbols() {
        assertEquals("{\\begin{cases}{x}& \\text{ if }{x}\\gt{0}\\\\{ - x}&\\text{ otherwise }\\end{cases}}",
                tex(1, "x>0 ? x : -x"));
        assertEquals("{\\begin{cases}{1}& \\text{ if }{x}\\gt{0}\\\\{2}& \\text{ otherwise, if }{y}\\gt{0}\\\\"
                + "{3}&\\text{ otherwise }\\end{cases}}", tex(1, "x>0 ? 1 : y>0 ? 2 : 3"));
        assertEquals("{{x}\\leq{1} \\land {y}\\ge{2} \\lor { \\neg x}}", tex(1, "x<=1 && y>=2 || !x"));
        assertEquals("{{x}\\neq{y}}", tex(1, "x != y"));
    }

    /**
     * In coordMode 2 and 3 theta, phi and r map to TeX symbols and products drop the sign; mode 4
     * uses u and v as plain letters.
     */
    @Test
    public void variablesOfEachMode() {
        assertEquals("{{ \\theta  r }}", tex(2, "theta*r"));
        assertEquals("{{ \\phi } + { \\theta }}", tex(3, "phi+theta"));
        assertEquals("{{uv}}", tex(4, "u*v"));
    }
}
