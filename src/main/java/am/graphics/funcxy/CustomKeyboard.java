/*
 * Drives an on-screen KeyboardView that the host Activity, which must be a Basic, uses instead of
 * the system soft keyboard for formula entry. The constructor binds the view, loads the key layout
 * and attaches the key listener. registerEditText and furtherOnTouchActions make focus, taps and
 * touches on a field show this keyboard and keep the system one down. Key presses reach onKey,
 * which edits whichever plain EditText has window focus at that moment rather than a stored field,
 * so one keyboard serves every registered field. Showing reports to the host through onDisplay and
 * hiding through onHide.
 */
package am.graphics.funcxy;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class CustomKeyboard {

    /**
     * Notification contract for the two keyboard states: display receives the view that caused it
     * and the keyboard view, hiding receives only the keyboard view.
     */
    public interface OnKeyboardStateChangedListener {
        void OnDisplay(View v,KeyboardView kv);
        void OnHide(KeyboardView kv);
    }

    private Activity mHostActivity;
    private KeyboardView  mKeyboardView;
    Layout layout;
    /**
     * Host activity cast to Basic; the show, hide, click and touch paths call into it and set its
     * keyboardshows flag.
     */
    Basic funcxy;
    

    /**
     * viewid must name a KeyboardView in the host's current content view, or findViewById returns
     * null and the next call fails; layoutid must be a keyboard XML resource; a host that is not a
     * Basic makes the cast throw ClassCastException. The soft input mode is set for the whole
     * window, so the system keyboard stays hidden when any field gains focus.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid) {
    	
    	mHostActivity = host;
    	funcxy = (Basic)host;
        mKeyboardView = mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false); // do not show the preview balloons
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Hide the standard keyboard initially
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Visibility is the only shown/hidden state kept; INVISIBLE and GONE both count as hidden.
     */
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns at once when already visible, so the host's onDisplay fires once per show, not on
     * every focus change or tap. A null view still shows the keyboard but skips both the host
     * callback and the system keyboard hide, because the window token comes from that view.
     */
    public void showCustomKeyboard( View v ) {
     	if (isCustomKeyboardVisible()) return;
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if( v != null ) 
        {
        	funcxy.onDisplay(v,mKeyboardView);
         
        	((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE))
        	.hideSoftInputFromWindow(v.getWindowToken(),0);
        }
    }


    /**
     * Unlike showing, there is no visibility check here, so the host's onHide runs on every call,
     * even when the keyboard was already hidden; GONE also frees the space the keyboard took in
     * the layout.
     */
    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        
        funcxy.onHide(mKeyboardView);
        
    }

    /**
     * Focus gain shows the keyboard, and the click listener handles a tap on a field that already
     * has focus, where no focus change fires. Only the click path sets keyboardshows on the host.
     * The no-suggestions flag is OR-ed in, so the field's other input type bits are kept.
     */
    public void registerEditText( EditText editText )
    {
        // Make the custom keyboard appear
    	editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Show the custom keyboard whenever the focus of the edit box changes
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A field that loses focus leaves the keyboard as it is.
                if (hasFocus) showCustomKeyboard(v);
            }
        });
    	editText.setOnClickListener(new View.OnClickListener() {
            // NOTE By setting the on click listener we can show the custom keyboard again, by tapping on an edit box that already had focus (but that had the keyboard hidden).
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            	funcxy.keyboardshows = true;
            }
        });
        // No suggestions
    	editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
    }
    
    /**
     * Takes a raw touch event for edit. It shows the keyboard, lets the field process the touch
     * for focus and selection, then on finger lift places the cursor under the touch. The layout
     * parameter, not the field of the same name, supplies the text geometry.
     */
    public void furtherOnTouchActions(EditText edit, MotionEvent event, Layout layout)
    {
    	showCustomKeyboard(edit);
    	
		funcxy.keyboardshows = true;
		
		// Save current inputtype
        int inType = edit.getInputType();
        
        // Disable soft keyboard
        edit.setInputType(InputType.TYPE_NULL);
        
        // The field handles the touch while its input type is TYPE_NULL, so focus and selection
        // change without the framework raising the system keyboard. Restoring the saved type right
        // after keeps the field's normal text behaviour for later input.
        edit.onTouchEvent(event);
        
        // Restore the input type
        edit.setInputType(inType);
        
        // Move the cursor to the touched position
        if (event.getAction() == MotionEvent.ACTION_UP) 
        {
           // Touch coordinates are relative to the visible view, so adding the scroll offsets
           // gives content coordinates. With y=30 and scrollY=100, the line looked up is the one
           // at y=130. A null layout leaves the cursor where onTouchEvent put it.
           float x = event.getX() + edit.getScrollX();
           float y = event.getY() + edit.getScrollY();
           if(layout != null)
           edit.setSelection((layout.getOffsetForHorizontal(layout.getLineForVertical((int) y), x)));
        }
    }
    
    /**
     * Codes come from the key XML given to the constructor. Values from 55000 up are private codes
     * for cursor and field navigation, those from 55100 up insert function names and variables,
     * and the two negatives are the framework's delete and cancel codes. Any other code is
     * inserted as a character.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        public final static int CodePrev  = 55000;    // Previous field
        public final static int CodeAllLeft  = 55001; // Move to home
        public final static int CodeLeft = 55002;     // Move left
        public final static int CodeRight = 55003;    // Move right
        public final static int CodeAllRight = 55004; // Move to end
        public final static int CodeNext = 55005;     // Next field
        public final static int CodeClear = 55006;    // Clear
        
        public final static int CodeDelete = -5; // Keyboard.KEYCODE_DELETE
        public final static int CodeCancel = -3; // Keyboard.KEYCODE_CANCEL

        public static final int CodePi = 55100; // pi
        public static final int CodeAbs = 55101; // abs(
        public static final int CodeSqrt = 55102; // sqrt(
        public static final int CodeLog = 55103; // log(
        public static final int CodeSin = 55104; // sin(
        public static final int CodeCos = 55105; // cos(
        public static final int CodeTan = 55106; // tan(
        public static final int CodeAsin = 55107; // asin(
        public static final int CodeAcos = 55108; // acos(
        public static final int CodeAtan = 55109; // atan(
        public static final int CodeFloor = 55110; // floor(
        public static final int CodeCeil = 55111; // ceil(
        public static final int CodeExp = 55112; // exp(
        public static final int CodeMax = 55113;  // max(
        public static final int CodeMin = 55114;  // min(
        public static final int CodeTheta = 55115;  // theta
        public static final int CodeX = 55116;  // x
        public static final int CodeY = 55117;  // y
        public static final int CodeR = 55118;  // r
        public static final int CodePhi = 55119;  // phi
        public static final int CodeU = 55120;  // u
        public static final int CodeV = 55121;  // v
        
        @Override public void onKey(int primaryCode, int[] keyCodes) {
        	
            // NOTE We can say '<Key android:codes="49,50" ... >' in the xml file, all codes come in keyCodes, the first in this list in primaryCode
            // Get the EditText and its Editable
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            // Keys act only when the focused view's class is exactly EditText; a subclass of
            // EditText, any other view, or no focus at all makes the key press a no-op.
            if( focusCurrent == null || focusCurrent.getClass() != EditText.class ) 
            {
            return;
            }
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Every edit and move below uses the selection start only, so with a range selected
            // the end is ignored and text is inserted or removed at the start.
            int start = edittext.getSelectionStart();
            // Apply the key to the edittext
            if( primaryCode == CodeCancel)
            {
                hideCustomKeyboard();
            } 
            else if( primaryCode == CodeDelete ) 
            {
                // Removes the single character before the cursor; in "sin(" with the cursor at 4
                // this deletes index 3 and leaves "sin", and at position 0 nothing happens.
                if( editable!=null && start>0 ) editable.delete(start-1,start);
            }
            else if( primaryCode == CodeClear ) 
            {
                if( editable!=null ) editable.clear();
            }
            else if( primaryCode == CodeLeft ) 
            {
                // Moving collapses any selection to a single cursor; the bounds checks keep the
                // position within 0..length, so Left at 0 and Right at the end do nothing.
                if( start>0 ) edittext.setSelection(start-1);
            }
            else if( primaryCode == CodeRight ) 
            {
                if (start<edittext.length () ) edittext.setSelection(start+1);
            }
            else if( primaryCode == CodeAllLeft ) 
            {
                edittext.setSelection(0);
            }
            else if( primaryCode == CodeAllRight ) 
            {
                edittext.setSelection(edittext.length());
            }
            else if( primaryCode == CodePrev ) 
            {
              // focusSearch returns null when no focusable view lies in that direction, and the
              // key then does nothing; a registered field that gains focus shows the keyboard
              // through its own focus listener.
              View focusNew= edittext.focusSearch(View.FOCUS_BACKWARD);
              if( focusNew != null ) focusNew.requestFocus();
            }
            else if( primaryCode == CodeNext) 
            {
               View focusNew= edittext.focusSearch(View.FOCUS_FORWARD);
               if( focusNew != null ) focusNew.requestFocus();
            }
            	else if( primaryCode == CodePi) 
                {
            	   // Function keys insert the name with its opening parenthesis and leave the
            	   // closing one to the user; constants and variables insert their bare name.
            	   editable.insert(start,"pi");
                
                }
            	else if( primaryCode == CodeAbs) 
                {
                	           editable.insert(start,"abs(");
                
                }
                else if( primaryCode == CodeSqrt) 
                {
                	editable.insert(start,"sqrt(");
                
                }
                else if( primaryCode == CodeLog) 
                {
                	        editable.insert(start,"log(");
                
                }
                else if( primaryCode == CodeSin) 
                {
                	           editable.insert(start,"sin(");
                
                }
                else if( primaryCode == CodeCos) 
                {
                	         editable.insert(start,"cos(");
                
                }
                else if( primaryCode == CodeTan) 
                {
                	            editable.insert(start,"tan(");
                
                }
                else if( primaryCode == CodeAsin) 
                {
                	   editable.insert(start,"asin(");
                
                }
                else if( primaryCode == CodeAcos) 
                {
                	           editable.insert(start,"acos(");
                
                }
                else if( primaryCode == CodeAtan) 
                {
                	            editable.insert(start,"atan(");
                
                }
                else if( primaryCode == CodeFloor) 
                {
                	          editable.insert(start,"floor(");
                
                }
                else if( primaryCode == CodeCeil) 
                {
                	           editable.insert(start,"ceil(");
                
                }
                else if( primaryCode == CodeExp) 
                {
                	            editable.insert(start,"exp(");
                
                }
                else if( primaryCode == CodeMax) 
                {
                	           editable.insert(start,"max(");
                
                }
                else if( primaryCode == CodeMin) 
                {
                	           editable.insert(start,"min(");
                
                }
                else if( primaryCode == CodeTheta) 
                {
                	     editable.insert(start,"theta");
                
                }
                else if( primaryCode == CodeX) 
                {
           	        editable.insert(start,"x");
             
                }
                else if( primaryCode == CodeY) 
                {
             	         editable.insert(start,"y");
                  
                }
                else if( primaryCode == CodeR) 
                {
             	       editable.insert(start,"r");
                  
                }
                else if( primaryCode == CodePhi) 
                {
             	      editable.insert(start,"phi");
                  
                }
                else if( primaryCode == CodeU) 
                {
             	       editable.insert(start,"u");
                  
                }
                else if( primaryCode == CodeV) 
                {
             	       editable.insert(start,"v");
                  
                }
            else {
            	// Fallback for plain keys: the code is taken as one UTF-16 char, so a key with
            	// code 49 inserts "1".
            	editable.insert(start, Character.toString((char) primaryCode));
                
            }
        }

        // The remaining callbacks are required by the listener interface and are left empty; since
        // onText is empty as well, keys that deliver text rather than a code have no effect.
        @Override public void onPress(int arg0) {
        }

        @Override public void onRelease(int primaryCode) {
        }

        @Override public void onText(CharSequence text) {
        }

        @Override public void swipeDown() {
        }

        @Override public void swipeLeft() {
        }

        @Override public void swipeRight() {
        }

        @Override public void swipeUp() {
        }
    };
	
}
