/*
 * Forwards a JavaScript rendered call from the page to the owning MathJaxView.
 */
package am.graphics.funcxy;

import android.webkit.JavascriptInterface;

class MathJaxJavaScriptBridge {
	MathJaxView mOwner;
	public MathJaxJavaScriptBridge(MathJaxView owner){
		mOwner = owner;
	}
	
	/**
	 * Without this annotation, page scripts could not call this method.
	 */
	@JavascriptInterface
	public void rendered(){
		mOwner.rendered();
	}
}
