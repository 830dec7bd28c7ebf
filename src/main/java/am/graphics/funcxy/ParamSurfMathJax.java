package am.graphics.funcxy;

import android.widget.LinearLayout;

/**
 * Shows the three formulas of the parametric surface typeset together; back returns to the
 * parametric edit screen.
 */
class ParamSurfMathJax {
	Basic funcxy;

	ParamSurfMathJax(Basic funcxy) {
		this.funcxy = funcxy;
	}

	void work(ParamSurf paramsurf) {
		LinearLayout llFormulas = new LinearLayout(funcxy);
		llFormulas.setOrientation(LinearLayout.VERTICAL);
		// All three formulas are coloured white, since the view's background is transparent.
		funcxy.mjxuv.setInputText("\\color{white} {x = x(u, v) =" + funcxy.csxMJ + "}");
		funcxy.mjyuv.setInputText("\\color{white} {y = y(u, v) =" + funcxy.csyMJ + "}");
		funcxy.mjzuv.setInputText("\\color{white} {z = z(u, v) =" + funcxy.cszMJ + "}");
		llFormulas.addView(funcxy.mjxuv);
		llFormulas.addView(funcxy.mjyuv);
		llFormulas.addView(funcxy.mjzuv);
		funcxy.setContentView(llFormulas);
		// These flags record that the typeset formulas, not the edit fields, are now on screen.
		funcxy.mathjaxviewvisible = true;
		funcxy.editviewvisible = false;
	}
}
