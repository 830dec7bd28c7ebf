/*
 * Builds the cylindrical-coordinate edit screen inside the host Basic activity and wires it to the
 * host's shared state. work records the display size, resets keyboardshows and then calls
 * makeEditLayout. makeEditLayout needs displayWidth and displayHeight to be set already, since
 * every width and height it uses is a percentage of them. It fills the two partitions of the
 * cylindrical layout: the left one gets the formula, the theta and r range fields and the host's
 * undo and OK buttons, the right one gets the viewpoint angle fields and an image. Field texts are
 * loaded from the host's strings, and the OK button passes the work to the host's
 * backgroundTaskFromEdit.
 */
package am.graphics.funcxy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EmptyStackException;

public class Cyl {
	/**
	 * Edit fields created by makeEditLayout; each call replaces them, so they refer to the current
	 * screen only after that call.
	 */
	EditText etCylFun,
	etThetaMin, etThetaMax, etRMin, etRMax, etCylThetaE, etCylPhiE;
	Basic funcxy;
	/**
	 * -1 means the formula has no marked error. Otherwise it is the index from which the formula
	 * is drawn red, and it must lie within 0..length of formulaCylString or setSpan throws.
	 */
	int errorPosition = -1;
	
	/**
	 * Registers with the host by setting its cylUsed flag to 1.
	 */
	Cyl(Basic c) {funcxy=c;funcxy.cylUsed=1;
		
		
	}

	/**
	 * Must run before makeEditLayout on first use, because the layout sizes come from the display
	 * size stored here on the host.
	 */
	void work()
	{
		/* Get the window manager and display width and
		 *  height.
		 */
		funcxy.wm = (WindowManager) funcxy.getSystemService(Context.WINDOW_SERVICE);
		// Display.getSize gives the usable size in pixels; it is stored on the host, where
		// makeEditLayout reads it.
		Display display = funcxy.wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		funcxy.displayWidth =  size.x;
		funcxy.displayHeight = size.y;

		/* Set the background colour. */
		funcxy.setActivityBackgroundColor(0xFF000030);
		funcxy.keyboardshows = false;
		funcxy.setContentView(R.layout.cylindrical);
		funcxy.drawingDone();
		
	    makeEditLayout();
		
	}
	
	/**
	 * Example formulas get their example title and leave the undo button invisible. Any other
	 * formula gets the generic title and the host decides undo visibility. The comparison is exact
	 * string equality, so editing a single character switches to the generic title.
	 */
	void setTitleCyl() {

	
		if (funcxy.btnUndo != null)
			funcxy.btnUndo.setVisibility(View.INVISIBLE);
		if (funcxy.formulaCylString.equals(funcxy.formula4Cyl))
			funcxy.setTitle("   "+ funcxy.textEx4);
		else if (funcxy.formulaCylString.equals(funcxy.formula5Cyl))
			funcxy.setTitle("   "+ funcxy.textEx5);
		else {
			funcxy.setTitle("   FuncXY - Cylindrical coordinates");
			funcxy.setUndoVisibility();
		}
	}
	
	
	void makeEditLayout() {
		/* Build the edit layout for cylindrical coordinates. */
		funcxy.setContentView( R.layout.cylindrical );
		setTitleCyl();
		funcxy.editviewvisible = true;

		funcxy.funchoiceScreen = false;

		// Asks the framework to rebuild the options menu after the screen flags above have
		// changed.
		funcxy.invalidateOptionsMenu();

		funcxy.getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN ); 
		
		// px sets the text size of labels and px1 that of edit fields, both in raw pixels.
		double px = funcxy.px;
		double px1 = funcxy.px1;
		
		// The left partition is 65% of the width and row height is 9% of the height; on a 1000x600
		// display, partitionWidth=650 and rowHeight=54.
		int partitionWidth = funcxy.displayWidth*65/100;
		int rowHeight = funcxy.displayHeight*9/100;

		final LinearLayout layoutpartition1;


		layoutpartition1 =  funcxy.findViewById(R.id.llPartitionLeft);
		layoutpartition1.setOrientation(LinearLayout.VERTICAL);

		funcxy.lbFun=new MathJaxView(funcxy,funcxy.mjScaleFactor*5/6);
		LinearLayout llFormula = funcxy.findViewById(R.id.llFormula);
		TextView spacef = new TextView(funcxy);  // Space from top of window
		// A spacer 2 pixels wide and 25% of the display height tall pushes the formula preview
		// down; on a 600-pixel-high display it is 150 pixels.
		spacef.setLayoutParams(new ViewGroup.LayoutParams(2, funcxy.displayHeight*25/100));
		llFormula.addView(spacef);
		llFormula.addView(funcxy.lbFun);
		etCylFun = new EditText(funcxy);
		etCylFun.setWidth( partitionWidth * 75/100 );
		etCylFun.setBackgroundResource(R.drawable.rect_text_edit);
		etCylFun.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// Only the formula field reports edits to the host, which must therefore be a TextWatcher;
		// the range and angle fields get no watcher here.
		etCylFun.addTextChangedListener(funcxy);
		etCylFun.setTypeface(Typeface.MONOSPACE);
		etCylFun.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
	    // With an error position, the text from that index to the end turns red; for "sin(x" with
	    // errorPosition 3, the characters "(x" turn red. Setting redTextPresent makes the OK
	    // handler ignore presses.
	    if (errorPosition < 0)	  
	    	etCylFun.setText(funcxy.formulaCylString);
		else {
			SpannableString ss = new SpannableString(funcxy.formulaCylString);
			ss.setSpan(new ForegroundColorSpan(Color.RED),errorPosition, ss.length(), 0);
		    etCylFun.setText(ss);
		    funcxy.redTextPresent = true;
		}
		
		etCylFun.setInputType(etCylFun.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		layoutpartition1.addView(etCylFun);
		
		LinearLayout.LayoutParams llayoutpartres;
		LinearLayout llayoutpart1 = new LinearLayout(funcxy);
		llayoutpart1.setOrientation(LinearLayout.HORIZONTAL);
		llayoutpartres = new LinearLayout.LayoutParams( 
				 partitionWidth , rowHeight*3);
		// 20-pixel top margin between the formula field and the range block.
		llayoutpartres.setMargins(0,20,0,0);
		llayoutpart1.setLayoutParams(llayoutpartres);
		// Sub-widths derive from partitionWidth; with partitionWidth=650, rangeWidth=455, each range
		// field is 122, the label is 72 and the button column is 195.
		int rangeWidth = (int) (partitionWidth*70/100.0f);
		int rangeFieldWidth = (int) (rangeWidth*27/100.0f);
		int rangeLabelWidth = (int) (rangeWidth*16/100.0f);
		int buttonColumnWidth = (int) (partitionWidth*30/100.0f);
		LinearLayout llayoutpart1left = new LinearLayout(funcxy);
		llayoutpart1left.setOrientation(LinearLayout.VERTICAL); 
		// Left column holds the range rows and right column holds the undo and OK buttons; both
		// are three rows high.
		llayoutpart1left.setLayoutParams(new ViewGroup.LayoutParams( rangeWidth, rowHeight*3 ));
		LinearLayout llayoutpart1right = new LinearLayout(funcxy);
		llayoutpart1right.setOrientation(LinearLayout.VERTICAL);
		llayoutpart1right.setLayoutParams(new ViewGroup.LayoutParams( buttonColumnWidth ,rowHeight*3));
		
		LinearLayout llayoutpart11left = new LinearLayout(funcxy);
		llayoutpart11left.setOrientation(LinearLayout.HORIZONTAL);
		llayoutpart11left.setLayoutParams(new ViewGroup.LayoutParams( rangeWidth, rowHeight ));
		// Each range row is min field, label, max field; the fields start from the host's
		// thetaMin, thetaMax, rMin and rMax strings.
		etThetaMin = new EditText(funcxy);
		etThetaMin.setWidth(rangeFieldWidth );
		etThetaMin.setBackgroundResource(R.drawable.rect_text_edit);
		etThetaMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etThetaMin.setTypeface(Typeface.MONOSPACE);
		etThetaMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etThetaMin.setText(funcxy.thetaMin);
		etThetaMin.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		llayoutpart11left.addView(etThetaMin);
		TextView tThetaRange= new TextView(funcxy);
		tThetaRange.setWidth(rangeLabelWidth);
		tThetaRange.setTextColor(Color.WHITE);
		tThetaRange.setHeight(rowHeight);
		tThetaRange.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
		tThetaRange.setText(Html.fromHtml("&le <i>&theta;</i> &le"));
		tThetaRange.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		llayoutpart11left.addView(tThetaRange);
		
		etThetaMax = new EditText(funcxy);
		etThetaMax.setWidth(rangeFieldWidth );
		etThetaMax.setBackgroundResource(R.drawable.rect_text_edit);
		etThetaMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etThetaMax.setTypeface(Typeface.MONOSPACE);
		etThetaMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etThetaMax.setText(funcxy.thetaMax);
		etThetaMax.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		llayoutpart11left.addView(etThetaMax);
		
		llayoutpart1left.addView(llayoutpart11left);
		
		LinearLayout llayoutpart12left = new LinearLayout(funcxy);
		llayoutpart12left.setOrientation(LinearLayout.HORIZONTAL);
		llayoutpart12left.setLayoutParams(new ViewGroup.LayoutParams( rangeWidth, rowHeight*3 ));
	
		etRMin = new EditText(funcxy);
		etRMin.setWidth(rangeFieldWidth );
		etRMin.setBackgroundResource(R.drawable.rect_text_edit);
		etRMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etRMin.setTypeface(Typeface.MONOSPACE);
		etRMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etRMin.setText(funcxy.rMin);
		etRMin.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		llayoutpart12left.addView(etRMin);
		TextView tRRange= new TextView(funcxy);
		tRRange.setWidth(rangeLabelWidth );
		tRRange.setTextColor(Color.WHITE);
		tRRange.setHeight(rowHeight);
		tRRange.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
		tRRange.setText(Html.fromHtml("&le <i>r</i> &le") );
		tRRange.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		llayoutpart12left.addView(tRRange);
		
		etRMax = new EditText(funcxy);
		etRMax.setWidth( rangeFieldWidth );
		etRMax.setBackgroundResource(R.drawable.rect_text_edit);
		etRMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etRMax.setTypeface(Typeface.MONOSPACE);
		etRMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etRMax.setText(funcxy.rMax);
		etRMax.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		llayoutpart12left.addView(etRMax);
		
		llayoutpart1left.addView(llayoutpart12left);
		
		llayoutpart1.addView(llayoutpart1left);
		llayoutpart1.addView(llayoutpart1right);
		
		
		
		// OK and undo are host fields reused on every rebuild. Their click listeners are replaced
		// below, and both share one square LayoutParams instance.
		if (funcxy.btnOK != null)funcxy.btnOK.setEnabled(true);
		if (funcxy.btnUndo != null)
			funcxy.btnUndo.setEnabled(true);
		// The undo and OK buttons are square, one quarter of the button column wide; with
		// buttonColumnWidth=195 that is 48.
		int buttonSide = buttonColumnWidth / 4;

		llayoutpartres = new LinearLayout.LayoutParams( 
				buttonSide , buttonSide );

		
		llayoutpartres.gravity = Gravity.CENTER;
		funcxy.btnOK.setLayoutParams(llayoutpartres);
		funcxy.btnUndo.setLayoutParams(llayoutpartres);
		
		funcxy.btnUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The current formula sits on top of the host stack st, so undo needs at least two
				// entries: with [a, b, c] it pops c and shows b. The size check keeps peek from
				// reaching an empty stack.
				if (funcxy.st.size() >= 2) {
					try {
						funcxy.st.pop();
						String pform = funcxy.st.peek();
						etCylFun.setText(pform);
						funcxy.setUndoVisibility();	
					} catch (EmptyStackException e) {
					}
				}

			}
		});
	
		funcxy.btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// A plot starts only when the host's angle check passes and no error is marked in
				// red; otherwise the press does nothing.
				if (funcxy.checkSetPhiTheta() && (!funcxy.redTextPresent)) {
					funcxy.backgroundTaskFromEdit();
					funcxy.imageHasShown = true;
				}
			}
		});
		
		/*
		 * Detach btnUndo and btnOK from any previous parent.
		 */
		ViewGroup parent = (ViewGroup) funcxy.btnUndo.getParent();
		// A view may have only one parent, and addView throws IllegalStateException for a view
		// that is still attached, so both shared buttons are detached from wherever they were last
		// placed.
		if (parent != null)
			parent.removeView(funcxy.btnUndo);
		ViewGroup parent1 = (ViewGroup) funcxy.btnOK.getParent();
		if (parent1 != null)
			parent1.removeView(funcxy.btnOK);
		
		llayoutpart1right.addView(funcxy.btnUndo);
		llayoutpart1right.addView(funcxy.btnOK);
		
		funcxy.btnUndo.setPadding(1,1,1,1);
		funcxy.btnUndo.setScaleType(ImageView.ScaleType.CENTER);
		funcxy.btnUndo.setAdjustViewBounds(true);

		funcxy.btnOK.setPadding(1,1,1,1);
		funcxy.btnOK.setScaleType(ImageView.ScaleType.CENTER);
		funcxy.btnOK.setAdjustViewBounds(true);

		layoutpartition1.addView(llayoutpart1);
		
		LinearLayout llayoutpart2 = new LinearLayout(funcxy);
		llayoutpart2.setOrientation(LinearLayout.HORIZONTAL);
		llayoutpart2.setLayoutParams(new ViewGroup.LayoutParams( partitionWidth, rowHeight ));
		funcxy.backbuttonmessage = new TextView(funcxy);
		funcxy.backbuttonmessage.setText("Use the back key to switch to the choice screen or to exit.");
		funcxy.backbuttonmessage.setTextColor(Color.WHITE);
		funcxy.backbuttonmessage.setHeight(funcxy.displayWidth*8/100);
		funcxy.backbuttonmessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
		
		llayoutpart2.addView(funcxy.backbuttonmessage);
		
		layoutpartition1.addView(llayoutpart2);
	
		// The right partition takes the remaining 35% of the width. On a 1000x600 display the
		// angle rows are 350x72 and the image box is 350x192.
		int partitionRightWidth = funcxy.displayWidth*35/100;
		int angleRowHeight = funcxy.displayHeight*12/100;
		int imageWidth = funcxy.displayWidth*35/100;
		int imageHeight = funcxy.displayHeight*32/100;

		final LinearLayout layoutpartition2;
		layoutpartition2 =  funcxy.findViewById(R.id.llPartitionRight);
		layoutpartition2.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout llayoutpartition2a = new LinearLayout(funcxy);
		llayoutpartition2a.setOrientation(LinearLayout.HORIZONTAL);
		
		llayoutpartition2a.setLayoutParams( new ViewGroup.LayoutParams( partitionRightWidth , angleRowHeight ) );  
		TextView tPhiE = new TextView(funcxy);
		tPhiE.setTextColor(Color.WHITE);
		tPhiE.setHeight(angleRowHeight);
		tPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
		tPhiE.setText(Html.fromHtml(" &nbsp; <i>&phi;</i><sub>E</sub> (deg) =  "));		
		llayoutpartition2a.addView(tPhiE);
		
		etCylPhiE = new EditText(funcxy);
		// Angle fields are 12% of the display width, 120 pixels on a 1000-pixel display; they
		// start from the host's phiECyl and thetaECyl strings, and their labels give the unit as
		// degrees.
		etCylPhiE.setWidth(funcxy.displayWidth*12/100);
		etCylPhiE.setBackgroundResource(R.drawable.rect_text_edit);
		etCylPhiE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etCylPhiE.setTypeface(Typeface.MONOSPACE);
		etCylPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etCylPhiE.setText(funcxy.phiECyl);
		llayoutpartition2a.addView(etCylPhiE);

		layoutpartition2.addView(llayoutpartition2a);	

		
		LinearLayout llayoutpartition2b = new LinearLayout(funcxy);
		llayoutpartition2b.setOrientation(LinearLayout.HORIZONTAL);	
		llayoutpartition2b.setLayoutParams( new ViewGroup.LayoutParams( partitionRightWidth , angleRowHeight ) ); 
		
		TextView tThetaE = new TextView(funcxy);
		tThetaE.setTextColor(Color.WHITE);
		tThetaE.setHeight(angleRowHeight);
		tThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
		tThetaE.setText(Html.fromHtml(" &nbsp; <i>&theta;</i><sub>E</sub> (deg) =  "));		
		llayoutpartition2b.addView(tThetaE);		

		etCylThetaE = new EditText(funcxy);
		etCylThetaE.setWidth(funcxy.displayWidth*12/100);
		etCylThetaE.setBackgroundResource(R.drawable.rect_text_edit);
		etCylThetaE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etCylThetaE.setTypeface(Typeface.MONOSPACE);
		etCylThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
		etCylThetaE.setText(funcxy.thetaECyl);
		llayoutpartition2b.addView(etCylThetaE);

		layoutpartition2.addView(llayoutpartition2b);	

		
		LinearLayout llayoutpartition2e = new LinearLayout(funcxy);
	

		llayoutpartition2e.setLayoutParams(new ViewGroup.LayoutParams( imageWidth, imageHeight ));
	
		ImageView iv = new ImageView(funcxy);
		iv.setImageDrawable(funcxy.getResources().getDrawable(R.drawable.viewpoint));
		
		llayoutpartition2e.addView(iv);

		layoutpartition2.addView(llayoutpartition2e);

		// checkSoftKeyboardPresent may change keyboardshows. OR-ing in the earlier value means
		// this step can set the flag but never clear it: a flag that was true before stays true
		// even if the check writes false.
		boolean keyboardshowsPrv = funcxy.keyboardshows;
		funcxy.checkSoftKeyboardPresent();
		funcxy.keyboardshows |= keyboardshowsPrv;
			
		RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		surfaceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	
		// All seven edit fields get the host's touch listener; a new field on this screen needs
		// the same call to behave like the others.
		funcxy.setTouchListener(etCylFun);
		funcxy.setTouchListener(etThetaMin);
		funcxy.setTouchListener(etThetaMax);
		funcxy.setTouchListener(etRMin);
		funcxy.setTouchListener(etRMax);
		funcxy.setTouchListener(etCylPhiE);
		funcxy.setTouchListener(etCylThetaE);
	}
}
