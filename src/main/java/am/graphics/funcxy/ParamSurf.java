/*
 * Builds and runs the parametric-surface editor screen on top of a host Basic activity, which owns
 * the shared state, buttons and undo stack. The constructor marks the host as using this screen.
 * work() records the display size, then makeEditLayout() sizes every row and field from that size.
 * makeEditLayout() creates three formula fields, four u/v range fields and two view-angle fields,
 * filled from the host's stored strings. It moves the host's Undo, Formulas and OK buttons into a
 * button column and wires them to undo, the formula preview and the drawing task. The title
 * methods pick a window title by comparing the current formulas with the host's stored examples.
 */
package am.graphics.funcxy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EmptyStackException;

/**
 * Keeps no drawing logic of its own: every value it reads or writes, apart from its own fields,
 * lives on the host passed to the constructor.
 */
public class ParamSurf extends Basic {
	/**
	 * Holds a reference to this object so the anonymous click listener can pass it to
	 * ParamSurfMathJax.work; inside that listener, this would mean the listener itself.
	 */
	ParamSurf paramsurf;
	/**
	 * The host activity. It supplies the context for every new view and holds all formula, range
	 * and angle strings.
	 */
	Basic funcxy; // is set in constructor
	
	/**
	 * Recreated on every makeEditLayout call, so after a rebuild these fields point only at the
	 * views of the newest layout.
	 */
	EditText etxuv, etyuv, etzuv; // EditTexts for formulas
	EditText etUMin, etUMax, etVMin, etVMax;
	EditText etParamSurfPhiE, etParamSurfThetaE;
	
	/**
	 * Replaced with a new instance each time the Formulas button passes checkSetPhiTheta.
	 */
	ParamSurfMathJax paramsurfmathjax;
	
	/**
	 * Stores the host and sets its paramsurfUsed flag to 1. No views are built until work() runs.
	 */
	ParamSurf(Basic f) {
		paramsurf = this;
		funcxy = f;
		funcxy.paramsurfUsed = 1;
	}
	
	/**
	 * The display size must be stored before makeEditLayout runs, because every width and height
	 * there is a percentage of displayWidth and displayHeight.
	 */
	void work() {
		funcxy.wm = (WindowManager) funcxy.getSystemService(Context.WINDOW_SERVICE);
		Display display = funcxy.wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		funcxy.displayWidth = size.x;
		funcxy.displayHeight = size.y;

		funcxy.setActivityBackgroundColor(0xFF000030);

		// Starts from false; makeEditLayout later ORs this value with the result of
		// checkSoftKeyboardPresent.
		funcxy.keyboardshows = false;
		
		funcxy.setContentView(R.layout.paramsurf);
		funcxy.drawingDone(); 
		makeEditLayout();
	}
	
	/**
	 * The Undo button is hidden first and is made visible again through setUndoVisibility only
	 * when the formulas match none of examples 8, 9 and 10. All three components must equal the
	 * example's strings for a match. formulaXUV, formulaYUV and formulaZUV must be non-null, or
	 * equals throws a NullPointerException.
	 */
	void setTitleParamSurf() {
		if (funcxy.btnUndo != null) funcxy.btnUndo.setVisibility(View.INVISIBLE);
		if ((funcxy.formulaXUV.equals(funcxy.formula8XParamSurf)) &&
				(funcxy.formulaYUV.equals(funcxy.formula8YParamSurf)) &&
				(funcxy.formulaZUV.equals(funcxy.formula8ZParamSurf))) {
			funcxy.setTitle("   " + funcxy.textEx8);
		} else if ((funcxy.formulaXUV.equals(funcxy.formula9XParamSurf)) &&
				(funcxy.formulaYUV.equals(funcxy.formula9YParamSurf)) &&
				(funcxy.formulaZUV.equals(funcxy.formula9ZParamSurf))) {
			funcxy.setTitle("   " + funcxy.textEx9);
		} else if ((funcxy.formulaXUV.equals(funcxy.formula10XParamSurf)) &&
				(funcxy.formulaYUV.equals(funcxy.formula10YParamSurf)) &&
				(funcxy.formulaZUV.equals(funcxy.formula10ZParamSurf))) {
			funcxy.setTitle("   " + funcxy.textEx10);
		} else {
			funcxy.setTitle("   FuncXY - Parametric surface");
			funcxy.setUndoVisibility();		
		}
	}
	
	/**
	 * Same pattern as setTitleParamSurf, but for the single Cartesian formula string, checked
	 * against examples 1, 2 and 3.
	 */
	void setTitleCartes() {
		if (funcxy.btnUndo != null) funcxy.btnUndo.setVisibility(View.INVISIBLE);
		if ((funcxy.formulaCartesString.equals(funcxy.formula1Cartes))) {
			funcxy.setTitle("   " + funcxy.textEx1);
		} else if ((funcxy.formulaCartesString.equals(funcxy.formula2Cartes))) {
			funcxy.setTitle("   " + funcxy.textEx2);
		} else if ((funcxy.formulaCartesString.equals(funcxy.formula3Cartes))) {
			funcxy.setTitle("   " + funcxy.textEx3);
		} else {
			funcxy.setTitle("   FuncXY - Cartesian coordinates");
			funcxy.setUndoVisibility();		
		}
	}
	
	
	/**
	 * Builds the editor. The left 65% of the screen holds the three formula rows, the u/v range
	 * rows and the buttons. The right side holds the view angles phiE and thetaE and the viewpoint
	 * image. All sizes use integer math with the multiply done before the divide. For a 1000x600
	 * px display: leftside 650, rowHeight 54, labelWidth 104, formulaWidth 487.
	 */
	void makeEditLayout() {
		int  formulaWidth;
		double px, px1;
		// Integer math truncates each size. For example, with a 1000 px width, 1000 * 65 / 100 =
		// 650.
		final int leftside = funcxy.displayWidth * 65 / 100;
		final int rowHeight = funcxy.displayHeight * 9 / 100;
		int labelWidth;
		LinearLayout llMessage, llPartitionLeft, llAllLeft, llPartitionRight;
		TextView tvx, tvy, tvz;
		LinearLayout ll_a, ll_b, ll_c, ll_d, ll_e, rll_a, rll_b, rll_c;
		TextView tvUMin, tvVMin;
		
		// Inflating the layout again gives empty partitions, so a repeated call starts from a
		// fresh tree instead of adding a second set of rows.
		funcxy.setContentView(R.layout.paramsurf);
		
		setTitleParamSurf();
		
		funcxy.editviewvisible = true;
		funcxy.funchoiceScreen = false;
		// Asks the platform to rebuild the options menu now that editviewvisible and
		// funchoiceScreen have changed.
		funcxy.invalidateOptionsMenu();
		
		funcxy.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		px = funcxy.px;
		px1 = funcxy.px1;
		
		labelWidth = leftside * 16/100;
		
		llPartitionLeft = funcxy.findViewById(R.id.llPartitionLeft);
		llPartitionLeft.setOrientation(LinearLayout.VERTICAL);
		
		ll_a  = new LinearLayout(funcxy);
		ll_a.setOrientation(LinearLayout.HORIZONTAL);	
		ll_a.setLayoutParams(new LayoutParams(leftside, rowHeight));
		
		tvx = new TextView(funcxy);
		tvx.setWidth(labelWidth);
		tvx.setTextColor(Color.WHITE); 
		tvx.setHeight(rowHeight);
		tvx.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
		tvx.setText(Html.fromHtml("<i>x</i> = <i>x</i>(<i>u</i>, <i>v</i>) = "));
		ll_a.addView(tvx);
		
		// The x preview gets a scale argument of five sixths of mjScaleFactor; the y and z
		// previews use the default constructor.
		funcxy.mjxuv = new MathJaxView(funcxy, funcxy.mjScaleFactor * 5 / 6);
		funcxy.mjyuv = new MathJaxView(funcxy);	
		funcxy.mjzuv = new MathJaxView(funcxy);	
		formulaWidth = leftside * 75 / 100;
		etxuv = new EditText(funcxy);
		etxuv.setWidth(formulaWidth);
		etxuv.setBackgroundResource(R.drawable.rect_text_edit);
		etxuv.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		// Only the three formula fields report edits to the host's text watcher; the range and
		// angle fields do not.
		etxuv.addTextChangedListener(funcxy);
		etxuv.setTypeface(Typeface.MONOSPACE);
		etxuv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etxuv.setText(funcxy.formulaXUV);
		// ORing the flag keeps the input-type bits already set and only turns off suggestions.
		etxuv.setInputType(etxuv.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ll_a.addView(etxuv);
		
		llPartitionLeft.addView(ll_a);
		
		ll_b  = new LinearLayout(funcxy);
		ll_b.setOrientation(LinearLayout.HORIZONTAL);	
		ll_b.setLayoutParams(new LayoutParams(leftside, rowHeight));
		
		tvy = new TextView(funcxy);
		tvy.setWidth(labelWidth);
		tvy.setTextColor(Color.WHITE); 
		tvy.setHeight(rowHeight);
		tvy.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
		tvy.setText(Html.fromHtml("<i>y</i> = <i>y</i>(<i>u</i>, <i>v</i>) = "));
		ll_b.addView(tvy);
		
		etyuv = new EditText(funcxy);
		etyuv.setWidth(formulaWidth);
		etyuv.setBackgroundResource(R.drawable.rect_text_edit);
		etyuv.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etyuv.addTextChangedListener(funcxy);
		etyuv.setTypeface(Typeface.MONOSPACE);
		etyuv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etyuv.setText(funcxy.formulaYUV);
		etyuv.setInputType(etyuv.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ll_b.addView(etyuv);
		
		llPartitionLeft.addView(ll_b);
		
		ll_c  = new LinearLayout(funcxy);
		ll_c.setOrientation(LinearLayout.HORIZONTAL);	
		ll_c.setLayoutParams(new LayoutParams(leftside, rowHeight));
		
		tvz = new TextView(funcxy);
		tvz.setWidth(labelWidth);
		tvz.setTextColor(Color.WHITE); 
		tvz.setHeight(rowHeight);
		tvz.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
		tvz.setText(Html.fromHtml("<i>z</i> = <i>z</i>(<i>u</i>, <i>v</i>) = "));
		ll_c.addView(tvz);
		
		etzuv = new EditText(funcxy);
		etzuv.setWidth(formulaWidth);
		etzuv.setBackgroundResource(R.drawable.rect_text_edit);
		etzuv.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etzuv.addTextChangedListener(funcxy);
		etzuv.setTypeface(Typeface.MONOSPACE);
		etzuv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etzuv.setText(funcxy.formulaZUV);
		etzuv.setInputType(etzuv.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ll_c.addView(etzuv);
		
		llPartitionLeft.addView(ll_c);
		
		llAllLeft  = new LinearLayout(funcxy);
		llAllLeft.setOrientation(LinearLayout.HORIZONTAL);	
		// A block three rows high that holds the range column ll_d and the button column ll_e side
		// by side.
		llAllLeft.setLayoutParams(new LayoutParams(leftside, rowHeight*3));
		
		// Range-row widths use 70% of leftside. With leftside 650 that is 455, so rangeFieldWidth =
		// 122 for each number field and rangeLabelWidth = 72 for the "<= u <=" label between them.
		final int rangeFieldWidth = (leftside * 70 / 100) * 27 / 100;
		final int rangeLabelWidth = (leftside * 70 / 100) * 16 / 100;
		// Computed the same way as leftside, so ll_d is 70% of it. With leftside 650, ll_d is 455
		// wide and buttonColumnWidth is 195.
		final int leftsideUVrow = funcxy.displayWidth * 65 / 100; 
		
		ll_d  = new LinearLayout(funcxy);
		ll_d.setOrientation(LinearLayout.VERTICAL);	
		ll_d.setLayoutParams(new LayoutParams(leftsideUVrow *70/100, rowHeight*3));
		final int buttonColumnWidth = leftside * 30 / 100;
		
		
		ll_e  = new LinearLayout(funcxy);
		ll_e.setOrientation(LinearLayout.VERTICAL);	
		ll_e.setLayoutParams(new LayoutParams(buttonColumnWidth, rowHeight*3));
		
		rll_a  = new LinearLayout(funcxy);
		rll_a.setOrientation(LinearLayout.HORIZONTAL);	
		rll_a.setLayoutParams(new LayoutParams(leftsideUVrow *70/100, rowHeight));
		
		etUMin = new EditText(funcxy);
		etUMin.setWidth(rangeFieldWidth);
		etUMin.setBackgroundResource(R.drawable.rect_text_edit);
		etUMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etUMin.setTypeface(Typeface.MONOSPACE);
		etUMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etUMin.setText(funcxy.uMin);
		etUMin.setGravity(Gravity.CENTER);
		rll_a.addView(etUMin);
		
		tvUMin = new TextView(funcxy);
		tvUMin.setWidth(rangeLabelWidth);
		tvUMin.setTextColor(Color.WHITE); 
		tvUMin.setHeight(rowHeight);
		tvUMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
		tvUMin.setText(Html.fromHtml("&le <i>u</i> &le"));
		tvUMin.setGravity(Gravity.CENTER);
		rll_a.addView(tvUMin);
		
		etUMax = new EditText(funcxy);
		etUMax.setWidth(rangeFieldWidth);
		etUMax.setBackgroundResource(R.drawable.rect_text_edit);
		etUMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etUMax.setTypeface(Typeface.MONOSPACE);
		etUMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etUMax.setText(funcxy.uMax);
		etUMax.setGravity(Gravity.CENTER);
		rll_a.addView(etUMax);
		
		ll_d.addView(rll_a);
		
		rll_b  = new LinearLayout(funcxy);
		rll_b.setOrientation(LinearLayout.HORIZONTAL);	
		rll_b.setLayoutParams(new LayoutParams(leftsideUVrow *70/100, rowHeight*3));
		
		etVMin = new EditText(funcxy);
		etVMin.setWidth(rangeFieldWidth);
		etVMin.setBackgroundResource(R.drawable.rect_text_edit);
		etVMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etVMin.setTypeface(Typeface.MONOSPACE);
		etVMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etVMin.setText(funcxy.vMin);
		etVMin.setGravity(Gravity.CENTER);
		rll_b.addView(etVMin);

		tvVMin = new TextView(funcxy);
		tvVMin.setWidth(rangeLabelWidth);
		tvVMin.setTextColor(Color.WHITE); 
		tvVMin.setHeight(rowHeight);
		tvVMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
		tvVMin.setText(Html.fromHtml("&le <i>v</i> &le"));
		tvVMin.setGravity(Gravity.CENTER);
		rll_b.addView(tvVMin);
		
		etVMax = new EditText(funcxy);
		etVMax.setWidth(rangeFieldWidth);
		etVMax.setBackgroundResource(R.drawable.rect_text_edit);
		etVMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		etVMax.setTypeface(Typeface.MONOSPACE);
		etVMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
		etVMax.setText(funcxy.vMax);
		etVMax.setGravity(Gravity.CENTER);
		rll_b.addView(etVMax);
		
		ll_d.addView(rll_b);
		
		llAllLeft.addView(ll_d);
		llAllLeft.addView(ll_e);
		
		// Each button is a square whose side is a quarter of the button column. With a column of
		// 195 that is 195 / 4 = 48 px.
		if (funcxy.btnOK != null) funcxy.btnOK.setEnabled(true);
		if (funcxy.btnUndo != null) funcxy.btnUndo.setEnabled(true);
		if (funcxy.btnFormulas != null) funcxy.btnFormulas.setEnabled(true);
		LinearLayout.LayoutParams buttonParams = 
	            new LinearLayout.LayoutParams(
	                   buttonColumnWidth/4,
	                   buttonColumnWidth/4);
		buttonParams.gravity=Gravity.CENTER;
		funcxy.btnOK.setLayoutParams(buttonParams);
		funcxy.btnUndo.setLayoutParams(buttonParams);
		funcxy.btnFormulas.setLayoutParams(buttonParams);
		
		// The top of st is the current state and the entry below it is the state to restore, so at
		// least two entries are needed. The top is popped and the next is only peeked, so it stays
		// as the new current state.
		funcxy.btnUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String backStr;
				int originalsize;
				
				if (funcxy.st.size() >= 2) {
					try {
						funcxy.st.pop();
		
						originalsize = funcxy.st.size();
									
						backStr = funcxy.st.peek();
						
						// undo entry of the form "#x(u,v)#y(u,v)#z(u,v)"
						if (backStr.charAt(0) == '#') {
							backStr = backStr.substring(1);
							int k = backStr.indexOf('#');
							etxuv.setText(backStr.substring(0, k));
							backStr = backStr.substring(k + 1);
							k = backStr.indexOf('#');
							etyuv.setText(backStr.substring(0, k));
							backStr = backStr.substring(k + 1);
							etzuv.setText(backStr);
							
							while (funcxy.st.size() > originalsize) funcxy.st.pop();
							funcxy.setUndoVisibility();	
						}
					} catch(EmptyStackException ese) {}
				} 
			}
		});
		
		
		// Drawing starts only when checkSetPhiTheta returns true and redTextPresent is false.
		// imageHasShown is set only after the background task has been started.
		funcxy.btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (funcxy.checkSetPhiTheta()) {
					if (!funcxy.redTextPresent) { 
						funcxy.backgroundTaskFromEdit(); 
						funcxy.imageHasShown = true;
					}
				}
			}
		});
		
		
		// Opens the formula preview only when checkSetPhiTheta returns true. It passes this screen
		// object so the preview can refer back to the editor.
		funcxy.btnFormulas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if (funcxy.checkSetPhiTheta()) {
					paramsurfmathjax = new ParamSurfMathJax(funcxy);
					paramsurfmathjax.work(paramsurf);
				}
			}
		});
		
		
		  // A view can have only one parent, and addView throws IllegalStateException otherwise.
		  // The shared buttons are therefore detached from wherever an earlier layout placed them
		  // before being added to ll_e.
		  ViewGroup parent = (ViewGroup) funcxy.btnUndo.getParent();
	      if (parent != null) {   
	          parent.removeView(funcxy.btnUndo);
	      }
	      
		  parent = (ViewGroup) funcxy.btnOK.getParent();
	      if (parent != null) {   
	          parent.removeView(funcxy.btnOK);
	      }
	      
	      parent = (ViewGroup) funcxy.btnFormulas.getParent();
	      if (parent != null) {   
	          parent.removeView(funcxy.btnFormulas);
	      }
	     
	      // Adding order fixes the column from top to bottom as Undo, Formulas, OK.
	      ll_e.addView(funcxy.btnUndo);
	      ll_e.addView(funcxy.btnFormulas);
	      ll_e.addView(funcxy.btnOK);
	     
	      funcxy.btnUndo.setPadding(1,1,1,1);
	      funcxy.btnUndo.setScaleType(ImageView.ScaleType.CENTER);
	      funcxy.btnUndo.setAdjustViewBounds(true);
	      funcxy.btnOK.setPadding(1,1,1,1);
	      funcxy.btnOK.setScaleType(ImageView.ScaleType.CENTER);
	      funcxy.btnOK.setAdjustViewBounds(true);
	      funcxy.btnFormulas.setPadding(1,1,1,1);
	      funcxy.btnFormulas.setScaleType(ImageView.ScaleType.CENTER);
	      funcxy.btnFormulas.setAdjustViewBounds(true);
  
	      llPartitionLeft.addView(llAllLeft);
	      
	      llMessage  = new LinearLayout(funcxy);
		  llMessage.setOrientation(LinearLayout.HORIZONTAL);	
		  llMessage.setLayoutParams(new LayoutParams(leftside, rowHeight));
		  
		  // Stored on the host and replaced with a new view on each rebuild.
		  funcxy.backbuttonmessage = new TextView(funcxy);
		  funcxy.backbuttonmessage.setTextColor(Color.WHITE); 
		  // Height comes from the display width, not from rowHeight like the other rows.
		  funcxy.backbuttonmessage.setHeight(funcxy.displayWidth * 8 / 100);
		  funcxy.backbuttonmessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px); 
		  funcxy.backbuttonmessage.setText("Use the back key to switch to the choice screen or to exit.");
		  llMessage.addView(funcxy.backbuttonmessage); 
		  llPartitionLeft.addView(llMessage);
		  
		  // For a 1000x600 display, the right partition is 350 wide, each angle row is 72 high and
		  // the image area is 192 high.
		  final int partitionRightWidth = funcxy.displayWidth * 35 / 100;
			final int angleRowHeight = funcxy.displayHeight * 12 / 100;
			final int imageHeight = funcxy.displayHeight * 32 / 100;
			
			llPartitionRight = funcxy.findViewById(R.id.llPartitionRight);
			llPartitionRight.setOrientation(LinearLayout.VERTICAL);
			
			rll_a  = new LinearLayout(funcxy);
			rll_a.setOrientation(LinearLayout.HORIZONTAL);	
			rll_a.setLayoutParams(new LayoutParams(partitionRightWidth, angleRowHeight));
			
			TextView tvPhiE = new TextView(funcxy);
			tvPhiE.setTextColor(Color.WHITE); 
			tvPhiE.setHeight(angleRowHeight);
			tvPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
			tvPhiE.setText(Html.fromHtml(" &nbsp; <i>&phi;</i><sub>E</sub> (deg) =  "));
			
			// 12% of the display width, for example 120 px on a 1000 px display. The theta field
			// below gets the same width.
			etParamSurfPhiE = new EditText(funcxy);
			// Set width in editor
			etParamSurfPhiE.setWidth(funcxy.displayWidth * 12 / 100);
			etParamSurfPhiE.setBackgroundResource(R.drawable.rect_text_edit);
			etParamSurfPhiE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			etParamSurfPhiE.setTypeface(Typeface.MONOSPACE);
			etParamSurfPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
			etParamSurfPhiE.setText(funcxy.phiEParamSurf);
			rll_a.addView(tvPhiE);
			rll_a.addView(etParamSurfPhiE);
			
		
			llPartitionRight.addView(rll_a);
			
			rll_b  = new LinearLayout(funcxy);
			rll_b.setOrientation(LinearLayout.HORIZONTAL);	
			rll_b.setLayoutParams(new LayoutParams(partitionRightWidth, angleRowHeight));
			
			TextView tvThetaE = new TextView(funcxy);
			tvThetaE.setTextColor(Color.WHITE); 
			tvThetaE.setHeight(angleRowHeight);
			tvThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px);
			tvThetaE.setText(Html.fromHtml(" &nbsp; <i>&theta;</i><sub>E</sub> (deg) =  "));
			
			etParamSurfThetaE = new EditText(funcxy);
			// Set width in editor
			etParamSurfThetaE.setWidth(funcxy.displayWidth * 12 / 100);
			etParamSurfThetaE.setBackgroundResource(R.drawable.rect_text_edit);
			etParamSurfThetaE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			etParamSurfThetaE.setTypeface(Typeface.MONOSPACE);
			etParamSurfThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)px1);
			etParamSurfThetaE.setText(funcxy.thetaEParamSurf);
			rll_b.addView(tvThetaE);
			rll_b.addView(etParamSurfThetaE);
			
			
			llPartitionRight.addView(rll_b);
			
			rll_c  = new LinearLayout(funcxy);
			
			rll_c.setLayoutParams(new LayoutParams(partitionRightWidth, imageHeight));
			
			ImageView iv = new ImageView(funcxy);
			iv.setImageDrawable(funcxy.getResources().getDrawable(R.drawable.viewpoint));
			
			rll_c.addView(iv);
		  
			llPartitionRight.addView(rll_c);
			
			// Saves the earlier flag, so a true value is kept even if checkSoftKeyboardPresent
			// sets keyboardshows to false.
			boolean keyboardWasShown = funcxy.keyboardshows;
			
			funcxy.checkSoftKeyboardPresent();
			
			// Non-short-circuit boolean OR of the new and saved values.
			funcxy.keyboardshows = funcxy.keyboardshows | keyboardWasShown;
			
			RelativeLayout.LayoutParams relativeParams = 
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			// Registers each of the nine edit fields with the host's setTouchListener, after all
			// of them have been created.
			funcxy.setTouchListener(etxuv);
			funcxy.setTouchListener(etyuv);
			funcxy.setTouchListener(etzuv);
			funcxy.setTouchListener(etUMin);
			funcxy.setTouchListener(etUMax);
			funcxy.setTouchListener(etVMin);
			funcxy.setTouchListener(etVMax);
			funcxy.setTouchListener(etParamSurfPhiE);
			funcxy.setTouchListener(etParamSurfThetaE);
		
	}

}
