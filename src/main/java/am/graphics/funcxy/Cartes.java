package am.graphics.funcxy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

/**
 * 
 * Edit layout for formulas in cartesian coordinates.
 * 
 */

public class Cartes {
	Basic funcxy;
	int errorPosition = -1;

	Cartes(Basic fcon) {
		this.funcxy = fcon;
		// Marks that the cartesian editor has been created at least once.
		fcon.cartesUsed = 1;
	}

	void work() {
		funcxy.wm = (WindowManager) funcxy.getSystemService(Context.WINDOW_SERVICE);
		Display display = funcxy.wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		funcxy.displayWidth = size.x;// use the width and not the deprecated
										// getWidth
		funcxy.displayHeight = size.y;// use the height and not the deprecated
											// getHeight
		// dark blue background
		int formulaScratchColor = 0xFF000030;
		funcxy.setActivityBackgroundColor(formulaScratchColor);
		funcxy.keyboardshows = false;
		funcxy.setContentView(R.layout.activity_func_xy);
		// The layout is set again in makeEditLayout, so only the size and background set here
		// carry over.
		funcxy.drawingDone();
		makeEditLayout();
	}

	void setTitleCartes() {
		if (funcxy.btnUndo != null) {
			funcxy.btnUndo.setVisibility(View.INVISIBLE);
		}

		// A formula that is exactly one of the built-in examples gets the example title and keeps
		// the undo button hidden; any other formula shows the generic title and lets
		// setUndoVisibility decide.
		if (funcxy.formulaCartesString.equals(funcxy.formula1Cartes)) {
			funcxy.setTitle("   " + funcxy.textEx1);
		} else if (funcxy.formulaCartesString.equals(funcxy.formula2Cartes)) {
			funcxy.setTitle("   " + funcxy.textEx2);
		} else if (funcxy.formulaCartesString.equals(funcxy.formula3Cartes)) {
			funcxy.setTitle("   " + funcxy.textEx3);
		} else {
			funcxy.setTitle("   FuncXY - Cartesian coordinates");
			funcxy.setUndoVisibility();
		}
	}

	void makeEditLayout() {
		// Setting the content view again discards any views added on an earlier call, so all views
		// below are built fresh each time.
		funcxy.setContentView(R.layout.activity_func_xy);
		setTitleCartes();
		funcxy.editviewvisible = true;
		funcxy.funchoiceScreen = false;
		funcxy.invalidateOptionsMenu();
		// this hides the keyboard at the start
		funcxy.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Sizes in this method are integer percentages of the display; e.g. a width of 1280 gives
		// a left partition of 832 px and a min and max row height of 9% of the display height.
		int fontsizeMathJax = funcxy.mjScaleFactor * 5 / 6;
		double fontsizeText = funcxy.px;
		double fontsizeEditText = funcxy.px1;
		int partitionWidth = funcxy.displayWidth * 65 / 100;
		int xyminmaxHeight = funcxy.displayHeight * 9 / 100;
		LinearLayout llPartitionLeft = funcxy.findViewById(R.id.llPartitionLeft);
		llPartitionLeft.setOrientation(LinearLayout.VERTICAL);
		// show the formula, use custom MathJax view with WebView for drawing
		funcxy.lbFun = new MathJaxView(funcxy, fontsizeMathJax);
		LinearLayout llFormula = funcxy.findViewById(R.id.llFormula);
		TextView tvHeightTop = new TextView(funcxy);
		// A 2 px wide spacer that pushes the formula view down by a quarter of the display height.
		tvHeightTop.setLayoutParams(new ViewGroup.LayoutParams(2, funcxy.displayHeight * 25 / 100));// height
		llFormula.addView(tvHeightTop);
		llFormula.addView(funcxy.lbFun);
		// MathJax markup of the formula
		Markup markup = new Markup();
		funcxy.csMJ = markup.makeMathJax(funcxy, funcxy.formulaCartesString);
		// Formula, show a Edit Text view
		funcxy.etFun = new EditText(funcxy);
		funcxy.etFun.setWidth(partitionWidth * 75 / 100);
		funcxy.etFun.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etFun.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		// Monitor this EditText
		funcxy.etFun.addTextChangedListener(funcxy);
		funcxy.etFun.setTypeface(Typeface.MONOSPACE);
		funcxy.etFun.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeEditText);
		// possibly the formula has been changed
		if (errorPosition < 0) {
			// no error present
			funcxy.etFun.setText(funcxy.formulaCartesString);
		} else {
			// error, show part in red
			SpannableString ss1 = new SpannableString(funcxy.formulaCartesString);
			// Throws if errorPosition is past the end of the current formula string, so it must be
			// reset when the formula becomes shorter.
			ss1.setSpan(new ForegroundColorSpan(Color.RED), errorPosition, ss1.length(), 0); // set
																								// color
																								// from
																								// errorPosition
			funcxy.etFun.setText(ss1);
			// Stays true until cleared elsewhere; while true the OK button does not start drawing.
			funcxy.redTextPresent = true;
		}
		funcxy.etFun.setInputType(funcxy.etFun.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		llPartitionLeft.addView(funcxy.etFun);

		// second row
		LinearLayout basicLayout = new LinearLayout(funcxy);
		// x-min x-max y-min y-max layout
		basicLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(partitionWidth,
				xyminmaxHeight * 250 / 100);
		layoutparams.setMargins(0, 20, 0, 0);
		basicLayout.setLayoutParams(layoutparams);
		int partitionLayoutWidth = partitionWidth * 70 / 100;
		// Table height is three row heights although only two rows of fields are added, leaving
		// room below them.
		int tableLayoutHeight = xyminmaxHeight * 3;
		int tableEdTextWidth = partitionLayoutWidth * 27 / 100;
		int tableMinMaxWidth = partitionLayoutWidth * 16 / 100;
		int tableButtonsWidth = partitionWidth * 30 / 100;
		LinearLayout tableLayout = new LinearLayout(funcxy);
		tableLayout.setOrientation(LinearLayout.VERTICAL);
		tableLayout.setLayoutParams(new ViewGroup.LayoutParams(partitionLayoutWidth, tableLayoutHeight));
		LinearLayout tableLayoutButtons = new LinearLayout(funcxy);
		tableLayoutButtons.setOrientation(LinearLayout.VERTICAL);
		tableLayoutButtons.setLayoutParams(new ViewGroup.LayoutParams(tableButtonsWidth, tableLayoutHeight));

		LinearLayout innertableLayout1 = new LinearLayout(funcxy);
		innertableLayout1.setOrientation(LinearLayout.HORIZONTAL);
		innertableLayout1.setLayoutParams(new ViewGroup.LayoutParams(partitionLayoutWidth, xyminmaxHeight));

		funcxy.etXMin = new EditText(funcxy); // x-minimum value
		funcxy.etXMin.setWidth(tableEdTextWidth);
		funcxy.etXMin.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etXMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etXMin.setTypeface(Typeface.MONOSPACE);
		funcxy.etXMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontsizeEditText * 0.8f));
		// use the default value of xmin
		funcxy.etXMin.setText(funcxy.xMin);
		funcxy.etXMin.setGravity(Gravity.CENTER);
		innertableLayout1.addView(funcxy.etXMin);
		TextView tvXMinMax = new TextView(funcxy);
		tvXMinMax.setWidth(tableMinMaxWidth);
		tvXMinMax.setTextColor(0xFFFFFFFF);// = white
		tvXMinMax.setHeight(xyminmaxHeight);
		tvXMinMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeText);
		tvXMinMax.setText(Html.fromHtml("&le <i>x</i> &le"));
		tvXMinMax.setGravity(Gravity.CENTER);
		innertableLayout1.addView(tvXMinMax);
		funcxy.etXMax = new EditText(funcxy); // x-maximum value
		funcxy.etXMax.setWidth(tableEdTextWidth);
		funcxy.etXMax.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etXMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etXMax.setTypeface(Typeface.MONOSPACE);
		funcxy.etXMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontsizeEditText * 0.8f));
		// use default value of xmax
		funcxy.etXMax.setText(funcxy.xMax);
		funcxy.etXMax.setGravity(Gravity.CENTER);
		innertableLayout1.addView(funcxy.etXMax);
		tableLayout.addView(innertableLayout1);

		LinearLayout innertableLayout2 = new LinearLayout(funcxy);
		innertableLayout2.setOrientation(LinearLayout.HORIZONTAL);
		innertableLayout2.setLayoutParams(new ViewGroup.LayoutParams(partitionLayoutWidth, xyminmaxHeight));
		funcxy.etYMin = new EditText(funcxy); // y-minimum value
		funcxy.etYMin.setWidth(tableEdTextWidth);
		funcxy.etYMin.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etYMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etYMin.setTypeface(Typeface.MONOSPACE);
		funcxy.etYMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontsizeEditText * 0.8f));
		// use default value of ymin
		funcxy.etYMin.setText(funcxy.yMin);
		funcxy.etYMin.setGravity(Gravity.CENTER);
		innertableLayout2.addView(funcxy.etYMin);
		TextView tvYMinMax = new TextView(funcxy);
		tvYMinMax.setWidth(tableMinMaxWidth);
		tvYMinMax.setTextColor(0xFFFFFFFF);// = white
		tvYMinMax.setHeight(xyminmaxHeight);
		tvYMinMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeText);
		tvYMinMax.setText(Html.fromHtml("&le <i>y</i> &le"));
		tvYMinMax.setGravity(Gravity.CENTER);
		innertableLayout2.addView(tvYMinMax);
		funcxy.etYMax = new EditText(funcxy); // y-maximum value
		funcxy.etYMax.setWidth(tableEdTextWidth);
		funcxy.etYMax.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etYMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etYMax.setTypeface(Typeface.MONOSPACE);
		funcxy.etYMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontsizeEditText * 0.8f));
		// use default value of ymax
		funcxy.etYMax.setText(funcxy.yMax);
		funcxy.etYMax.setGravity(Gravity.CENTER);
		innertableLayout2.addView(funcxy.etYMax);
		tableLayout.addView(innertableLayout2);

		// the field is ready to place
		basicLayout.addView(tableLayout);
		basicLayout.addView(tableLayoutButtons);

		// buttons btnUndo and btnOK
		if (funcxy.btnOK != null) {
			funcxy.btnOK.setEnabled(true);
		}
		if (funcxy.btnUndo != null) {
			funcxy.btnUndo.setEnabled(true);
		}
		int widthVector = tableButtonsWidth / 4;
		// One params object is shared by both buttons, so changing it changes both; each is a
		// square a quarter of the button column wide.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthVector, widthVector);
		layoutParams.gravity = Gravity.CENTER;
		// btnOK and btnUndo are dereferenced here without the null checks above, so both must
		// exist before this method runs.
		funcxy.btnOK.setLayoutParams(layoutParams);
		funcxy.btnUndo.setLayoutParams(layoutParams);
		// a listener for the btnUndo button
		funcxy.btnUndo.setOnClickListener(new View.OnClickListener() {

			// pops the last entry and shows the previous formula
			@Override
			public void onClick(View v) {
				// The top of the stack is the formula now shown; popping it and peeking shows the
				// one before it. If only one entry is left, peek throws and is caught, so the pop
				// still happens but the text is unchanged.
				if (!funcxy.st.empty()) {
					try {
						// get and forget
						funcxy.st.pop();
						String txt = funcxy.st.peek();
						funcxy.etFun.setText(txt);
						funcxy.setUndoVisibility();
					} catch (EmptyStackException e) {
					}
				}
			}
		});
		funcxy.btnOK.setOnClickListener(new View.OnClickListener() {

			// Activate the graphics mode, first check this is allowed:
			// check the values of phiE and thetaE and do not allow calling
			// when there are still red characters present
			@Override
			public void onClick(View v) {
				// Both checks must pass: the phiE and thetaE values must be accepted, and no red
				// error text may remain.
				if (funcxy.checkSetPhiTheta()) {
					if (!funcxy.redTextPresent) {
						funcxy.backgroundTaskFromEdit();
						funcxy.imageHasShown = true;
					}
				}
			}
		});
		// if there are buttons present, remove them from the parent layout
		ViewGroup parent = (ViewGroup) funcxy.btnUndo.getParent();
		if (parent != null) {
			parent.removeView(funcxy.btnUndo);
		}
		parent = (ViewGroup) funcxy.btnOK.getParent();
		if (parent != null) {
			parent.removeView(funcxy.btnOK);
		}

		tableLayoutButtons.addView(funcxy.btnUndo);
		tableLayoutButtons.addView(funcxy.btnOK);
		funcxy.btnUndo.setPadding(1, 1, 1, 1);
		funcxy.btnUndo.setScaleType(ImageView.ScaleType.CENTER);
		funcxy.btnUndo.setAdjustViewBounds(true);
		funcxy.btnOK.setPadding(1, 1, 1, 1);
		funcxy.btnOK.setScaleType(ImageView.ScaleType.CENTER);
		funcxy.btnOK.setAdjustViewBounds(true);

		// the actual button and message fields are ready
		llPartitionLeft.addView(basicLayout);
		LinearLayout backbuttonLayout = new LinearLayout(funcxy);
		backbuttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		backbuttonLayout.setLayoutParams(new ViewGroup.LayoutParams(partitionWidth, xyminmaxHeight));
		funcxy.backbuttonmessage = new TextView(funcxy);
		funcxy.backbuttonmessage.setTextColor(0xFFFFFFFF);// = white
		funcxy.backbuttonmessage.setHeight(funcxy.displayWidth * 4 / 100);
		funcxy.backbuttonmessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontsizeText * 3 / 4));
		funcxy.backbuttonmessage.setText("Use the back key to switch to the choice screen or to exit.");
		backbuttonLayout.addView(funcxy.backbuttonmessage);
		llPartitionLeft.addView(backbuttonLayout);

		int partitionRightWidth = funcxy.displayWidth * 35 / 100;// for phiE
																	// and
																	// thetaE
		int phiEHeight = funcxy.displayHeight * 12 / 100;
		int imageWidth = funcxy.displayWidth * 35 / 100;
		int imageHeight = funcxy.displayHeight * 32 / 100;
		// create the second linear layout, located on the right of the first
		LinearLayout llPartitionRight = funcxy.findViewById(R.id.llPartitionRight);
		llPartitionRight.setOrientation(LinearLayout.VERTICAL);

		// phiE, thetaE and viewpoint image appear on the right
		// phiE
		LinearLayout phieLayout = new LinearLayout(funcxy);
		phieLayout.setOrientation(LinearLayout.HORIZONTAL);
		phieLayout.setLayoutParams(new ViewGroup.LayoutParams(partitionRightWidth, phiEHeight));
		TextView tvPhiE = new TextView(funcxy);
		tvPhiE.setTextColor(0xFFFFFFFF);// = white
		tvPhiE.setHeight(phiEHeight);
		tvPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeText);
		tvPhiE.setText(Html.fromHtml(" &nbsp; <i>&phi;</i><sub>E</sub> (deg) =  "));
		funcxy.etPhiE = new EditText(funcxy);
		funcxy.etPhiE.setWidth(funcxy.displayWidth * 12 / 100);
		funcxy.etPhiE.setBackgroundResource(R.drawable.rect_text_edit);// frame
																		// in
																		// EditText
		funcxy.etPhiE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etPhiE.setTypeface(Typeface.MONOSPACE);
		funcxy.etPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeEditText);
		funcxy.etPhiE.setText(funcxy.phiECartes);
		phieLayout.addView(tvPhiE);
		phieLayout.addView(funcxy.etPhiE);
		// this is the first entry on the target layout
		llPartitionRight.addView(phieLayout);

		// thetaE
		LinearLayout thetaeLayout = new LinearLayout(funcxy);
		thetaeLayout.setOrientation(LinearLayout.HORIZONTAL);
		thetaeLayout.setLayoutParams(new ViewGroup.LayoutParams(partitionRightWidth, phiEHeight));
		TextView tvthetaE = new TextView(funcxy);

		tvthetaE.setTextColor(0xFFFFFFFF);// = white
		tvthetaE.setHeight(phiEHeight);
		tvthetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeText);
		tvthetaE.setText(Html.fromHtml(" &nbsp; <i>&theta;</i><sub>E</sub> (deg) =  "));
		funcxy.etThetaE = new EditText(funcxy);
		funcxy.etThetaE.setWidth(funcxy.displayWidth * 12 / 100);
		// frame in edit text
		funcxy.etThetaE.setBackgroundResource(R.drawable.rect_text_edit);
		funcxy.etThetaE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN); // no
																		// fullscreen
																		// editing
		funcxy.etThetaE.setTypeface(Typeface.MONOSPACE);
		funcxy.etThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontsizeEditText);
		funcxy.etThetaE.setText(funcxy.thetaECartes);
		thetaeLayout.addView(tvthetaE);
		thetaeLayout.addView(funcxy.etThetaE);
		// this is the second entry on the target layout
		llPartitionRight.addView(thetaeLayout);

		LinearLayout imageLayout = new LinearLayout(funcxy);
		imageLayout.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
		ImageView imImageView = new ImageView(funcxy);
		@SuppressWarnings("deprecation")
		Drawable image = funcxy.getResources().getDrawable(R.drawable.viewpoint);
		imImageView.setImageDrawable(image);
		imageLayout.addView(imImageView);
		// this is the third entry on the target layout
		llPartitionRight.addView(imageLayout);

		// check to see if the keyboard is there
		boolean lastKbVisible = funcxy.keyboardshows;
		// Keeps the keyboard flag true if it was set before the check, so the check can only turn
		// it on here, not off.
		funcxy.checkSoftKeyboardPresent();
		funcxy.keyboardshows |= lastKbVisible;
		// set alignment to the btm
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// touch listeners for the edit fields
		funcxy.setTouchListener(funcxy.etFun);
		funcxy.setTouchListener(funcxy.etXMin);
		funcxy.setTouchListener(funcxy.etXMax);
		funcxy.setTouchListener(funcxy.etYMin);
		funcxy.setTouchListener(funcxy.etYMax);
		funcxy.setTouchListener(funcxy.etPhiE);
		funcxy.setTouchListener(funcxy.etThetaE);
	}
}
