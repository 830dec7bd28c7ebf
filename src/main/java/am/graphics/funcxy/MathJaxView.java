package am.graphics.funcxy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Shows TeX typeset by MathJax, which the build puts into the assets, on a transparent background.
 * The view stays hidden while a formula is typeset; the page then calls rendered() through the
 * bridge.
 */
class MathJaxView extends WebView {
	int scale; // text size in percent

	MathJaxView(Context context) {
		this(context, 100);
	}

	MathJaxView(Context context, int scale) {
		super(context);
		this.scale = scale;
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		// The name "Bridge" must match the object the page script calls as Bridge.rendered().
		addJavascriptInterface(new MathJaxJavaScriptBridge(this), "Bridge");
	}

	void setInputText(String tex) {
		// Hidden until rendered() shows it, so the TeX source is not seen before it is typeset.
		setVisibility(INVISIBLE);
		String page = "<html><head><script>MathJax = {startup: {pageReady: function() {"
				+ "return MathJax.startup.defaultPageReady().then(function() {Bridge.rendered();});}}};"
				+ "</script><script src=\"mathjax/tex-chtml-full.js\"></script></head>"
				+ "<body style=\"margin:0; font-size:" + scale + "%\">\\(" + TextUtils.htmlEncode(tex)
				+ "\\)</body></html>";
		// This base URL lets the relative script path "mathjax/tex-chtml-full.js" resolve into the
		// assets.
		loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
	}

	// The bridge calls this on a thread of the WebView, so the view is shown on the UI thread.
	void rendered() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				setVisibility(VISIBLE);
			}
		});
	}
}
