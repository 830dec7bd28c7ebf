/*
 * Builds the spherical-coordinates editing screen of the plotter and wires its buttons. All state
 * is written into the Basic instance passed at construction, not into this object. work() stores
 * the display size on that instance, loads the spherical layout and calls makeEditLayout().
 * makeEditLayout() fills the left pane with the formula field, the theta and phi range fields and
 * the undo and OK buttons, and the right pane with two viewpoint-angle fields and an image. Field
 * contents come from the shared instance's strings. OK hands off to backgroundTaskFromEdit() only
 * after checkSetPhiTheta() passes and no red error text is shown.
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

public class Spherical extends Basic {

    /**
     * The seven edit fields are created anew on every makeEditLayout() call and stay null until
     * the first one, so any code reading them must run after the layout is built.
     */
    EditText etSpherePhiMin;
    EditText etSpherePhiMax;
    EditText etSphereThetaMin;
    EditText etSphereThetaMax;
    EditText etSphereFun;
    EditText etSphereThetaE;
    EditText etSpherePhiE;

    /**
     * A value of -1 or any negative number shows the formula plainly. Otherwise it is the index
     * where red colouring starts, and it must not exceed the formula length or
     * SpannableString.setSpan throws.
     */
    int errorPosition = -1; // fai qualcosa di bello quando c'e' un errore di sintassi,
                           // per esempio con un certo colore


    Basic funcxy;

    /**
     * Keeps the shared instance that every later call reads and writes, and flags on it that the
     * spherical mode has been used.
     */
    Spherical (Basic startingPoint) {

            funcxy = startingPoint;
            funcxy.sphericalUsed = 1;

    }

    /**
     * Display size must be stored before makeEditLayout() runs, since every width and height there
     * is a percentage of funcxy.displayWidth and displayHeight.
     */
    void work () {


        funcxy.wm = (WindowManager)funcxy.getSystemService(Context.WINDOW_SERVICE);
        Display d = funcxy.wm.getDefaultDisplay();
        Point size = new Point();

        d.getSize(size);

        funcxy.displayWidth = size.x;
        funcxy.displayHeight = size.y;

        // The colour is an ARGB int: alpha FF (opaque) with a dark blue.
        funcxy.setActivityBackgroundColor(0xFF000030);

        funcxy.keyboardshows = false;

        funcxy.setContentView(R.layout.spherical);
           funcxy.drawingDone ();


       // makeEditLayout() sets the same content view again, so the layout shown at the end is the
       // one it builds.
       makeEditLayout ();

    }




    /**
     * Chooses the window title by comparing the current formula string with the two stored sample
     * formulas. A match shows that sample's text, and the undo button field is hidden if it has
     * been set. Anything else gets the generic spherical title.
     */
    void setTitleSpherical () {

        if (funcxy.formulaSphereString.equals(funcxy.formula6Sphere)) {

            funcxy.setTitle("   " + funcxy.textEx6);

            if (btnUndo != null) btnUndo.setVisibility(View.INVISIBLE);

        }

        else
        if (funcxy.formulaSphereString.equals(funcxy.formula7Sphere)) {

            funcxy.setTitle("   " + funcxy.textEx7);

            if (btnUndo != null) btnUndo.setVisibility(View.INVISIBLE);


        }

        else
        funcxy.setTitle("   FuncXY - Spherical coordinates");


        // Runs on every branch, so the shared undo-visibility logic has the final say after the
        // title is chosen.
        funcxy.setUndoVisibility();
    }



    /**
     * Rebuilds the whole edit screen from a freshly inflated layout. It can be called on its own
     * to redraw, because every field is recreated and refilled from funcxy's stored strings rather
     * than from old views.
     */
    void makeEditLayout () {

        int displayWidth, displayHeight;


        funcxy.setContentView(R.layout.spherical);
        setTitleSpherical();
        // These flags tell funcxy which screen is active. invalidateOptionsMenu() makes Android
        // prepare the options menu again so it matches the edit screen.
        funcxy.editviewvisible = true;
        funcxy.funchoiceScreen = false;
        funcxy.invalidateOptionsMenu();


        // The soft keyboard stays hidden when the screen opens; it appears only when the user
        // touches a field.
        funcxy.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    double px, px1;
    px = funcxy.px;
    px1 = funcxy.px1;

    displayWidth = funcxy.displayWidth;

    displayHeight = funcxy.displayHeight;

    int width, height;


    int dwLeft, dwRight, dhLeft, dhRight;
    // Integer percentages, multiplied before dividing so small results do not truncate to zero.
    // With a 1920x1080 display: dwLeft=1248, dhLeft=97, dwRight=672, dhRight=129.
    dwLeft = 65 * displayWidth/100;
    dhLeft = 9 * displayHeight/100;

    dwRight =  35 * displayWidth/100;
    dhRight =   12 * displayHeight/100;


    LinearLayout llLeft;
    llLeft = funcxy.findViewById(R.id.llPartitionLeft);
    llLeft.setOrientation(LinearLayout.VERTICAL);


    // right screen

        funcxy.lbFun = new MathJaxView(funcxy, 5 * funcxy.mjScaleFactor / 6);

        // left screen

        LinearLayout llFormula = funcxy.findViewById(R.id.llFormula);

        // A 2-pixel-wide spacer, 25% of display height (270 on a 1080 display), placed above the
        // formula view in llFormula to push it down.
        TextView tv = new TextView(funcxy);

        tv.setLayoutParams(new ViewGroup.LayoutParams(2, 25 * displayHeight / 100));

        llFormula.addView(tv);

        llFormula.addView(funcxy.lbFun);



    etSphereFun = new EditText (funcxy);

    etSphereFun.setWidth (75*dwLeft/100);
    etSphereFun.setBackgroundResource(R.drawable.rect_text_edit);
    etSphereFun.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);   // landscape mode scrolling
    // Every edit of the formula is reported to funcxy, which must therefore implement TextWatcher.
    etSphereFun.addTextChangedListener(funcxy);


    etSphereFun.setTypeface(Typeface.MONOSPACE);
    etSphereFun.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px1);



    if (errorPosition < 0)
    etSphereFun.setText(funcxy.formulaSphereString);
    else {


        // Colours from errorPosition to the end of the formula red, marking the text after a
        // syntax error. redTextPresent then blocks the OK button.
        SpannableString ss1=  new SpannableString(funcxy.formulaSphereString);

        ss1.setSpan(new ForegroundColorSpan(Color.RED),errorPosition,ss1.length(), 0);


        etSphereFun.setText(ss1);
        funcxy.redTextPresent = true;

    } // capiamo l'errore, il resto colorato di rosso

    // disable suggestions

    etSphereFun.setInputType(etSphereFun.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


    llLeft.addView(etSphereFun);


    // theta, phi range

    LinearLayout llRange = new LinearLayout(funcxy);
    llRange.setOrientation(LinearLayout.HORIZONTAL);
    // The range block is as wide as the left pane and three left-row heights tall, with a 20-pixel
    // top margin.
    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams( dwLeft, 3*dhLeft);    // (width, height)
    llp2.setMargins(0,20,0,0);

    llRange.setLayoutParams(llp2);

    int wCutDown;
    // Column widths for a 1920x1080 display: width=873, wCutDown=235 per min/max field,
    // wTextDown=139 for the inequality label, wLastColumnDown=374 for the button column. One row
    // then takes 235+139+235=609 pixels.
    width = 70*dwLeft/100;

    wCutDown = 27*width/100;

    int wTextDown;
    wTextDown = 16*width/100;

    int wLastColumnDown;
    wLastColumnDown = 30*dwLeft/100;

    // columns, first is large, second small

    LinearLayout colQuadrant = new LinearLayout(funcxy);
    colQuadrant.setOrientation(LinearLayout.VERTICAL);
    colQuadrant.setLayoutParams(new ViewGroup.LayoutParams(width, 3 * dhLeft));

    LinearLayout colBottoni = new LinearLayout(funcxy);
    colBottoni.setOrientation(LinearLayout.VERTICAL);

    colBottoni.setLayoutParams(new ViewGroup.LayoutParams(wLastColumnDown, 3 * dhLeft));


    // breve inizio colQuadrant

    LinearLayout llrow1 = new LinearLayout(funcxy);
    llrow1.setOrientation(LinearLayout.HORIZONTAL);
    llrow1.setLayoutParams(new ViewGroup.LayoutParams(width, dhLeft));


    etSphereThetaMin = new EditText(funcxy);

    etSphereThetaMin.setWidth(wCutDown);
    etSphereThetaMin.setBackgroundResource(R.drawable.rect_text_edit);
    etSphereThetaMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

    etSphereThetaMin.setTypeface(Typeface.MONOSPACE);
    // Range fields use 80% of the px1 text size so the numbers fit the narrow wCutDown width.
    etSphereThetaMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.8f*px1));


    etSphereThetaMin.setText(funcxy.thetaSphereMin);
    etSphereThetaMin.setGravity(Gravity.CENTER);
    llrow1.addView(etSphereThetaMin);


    // html text

    TextView tvLe = new TextView(funcxy);
    tvLe.setWidth(wTextDown);
    tvLe.setTextColor(Color.WHITE);
    tvLe.setHeight(dhLeft);

    tvLe.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px);
    // Shows the inequality between the two theta fields, so the row reads "min ≤ θ ≤ max".
    tvLe.setText(Html.fromHtml("&le <i>&theta;</i> &le"));
    tvLe.setGravity(Gravity.CENTER);
    llrow1.addView(tvLe);


    etSphereThetaMax = new EditText(funcxy);

    etSphereThetaMax.setWidth(wCutDown);
    etSphereThetaMax.setBackgroundResource(R.drawable.rect_text_edit);
    etSphereThetaMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

    etSphereThetaMax.setTypeface(Typeface.MONOSPACE);
    etSphereThetaMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.8f*px1));

    etSphereThetaMax.setText(funcxy.thetaSphereMax);
    etSphereThetaMax.setGravity(Gravity.CENTER);


    llrow1.addView(etSphereThetaMax);

    colQuadrant.addView(llrow1);


    // now we build second row

    LinearLayout llrow2 = new LinearLayout(funcxy);
    llrow2.setOrientation(LinearLayout.HORIZONTAL);
    // The second row is three left-row heights tall while the first is one, so the phi row leaves
    // the space below it empty inside colQuadrant.
    llrow2.setLayoutParams(new ViewGroup.LayoutParams(width, 3 * dhLeft));


    etSpherePhiMin = new EditText(funcxy);

    etSpherePhiMin.setWidth(wCutDown);
    etSpherePhiMin.setBackgroundResource(R.drawable.rect_text_edit);
    etSpherePhiMin.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

    etSpherePhiMin.setTypeface(Typeface.MONOSPACE);
    etSpherePhiMin.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.8f*px1));

    etSpherePhiMin.setText(funcxy.phiSphereMin);
    etSpherePhiMin.setGravity(Gravity.CENTER);



    llrow2.addView(etSpherePhiMin);


    // html text

    tvLe = new TextView(funcxy);
    tvLe.setWidth(wTextDown);
    tvLe.setTextColor(Color.WHITE);
    tvLe.setHeight(dhLeft);
    tvLe.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px);

    tvLe.setText(Html.fromHtml("&le <i>&phi;</i> &le"));



    tvLe.setGravity(Gravity.CENTER);


    llrow2.addView(tvLe);



    etSpherePhiMax = new EditText(funcxy);

    etSpherePhiMax.setWidth(wCutDown);
    etSpherePhiMax.setBackgroundResource(R.drawable.rect_text_edit);
    etSpherePhiMax.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

    etSpherePhiMax.setTypeface(Typeface.MONOSPACE);
    etSpherePhiMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.8f*px1));


    etSpherePhiMax.setText(funcxy.phiSphereMax);
    etSpherePhiMax.setGravity(Gravity.CENTER);


    llrow2.addView(etSpherePhiMax);

    colQuadrant.addView(llrow2);

    llRange.addView(colQuadrant);




    if (funcxy.btnOK != null)   funcxy.btnOK.setEnabled(true);
    if (funcxy.btnUndo != null)  funcxy.btnUndo.setEnabled(true);


    // Both buttons are square, a quarter of the button column width: 374/4=93 pixels on a
    // 1920x1080 display.
    int reduction=4;        // button size quarter column size

    LinearLayout.LayoutParams lpBottoni = new LinearLayout.LayoutParams
            (wLastColumnDown/reduction, wLastColumnDown/reduction);

    lpBottoni.gravity = Gravity.CENTER;



    funcxy.btnOK.setLayoutParams(lpBottoni);
    funcxy.btnUndo.setLayoutParams(lpBottoni);



    funcxy.btnUndo.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    String stTemp;

                    // At least two entries are needed: the top is the formula now shown, and after
                    // popping it another must remain to peek at. With a stack of [a, b, c], c is
                    // popped and b is loaded into the field.
                    if (funcxy.st.size() < 2) {
                        return;
                    } // non si fa l'undo all'infinito

                    try {
                        funcxy.st.pop();
                        stTemp = funcxy.st.peek();

                        // Changing the text also reaches funcxy through the text-changed listener
                        // added on the formula field.
                        etSphereFun.setText(stTemp);

                        funcxy.setUndoVisibility();
                    } catch (EmptyStackException e) {
                    }

                }
            }
    );


    funcxy.btnOK.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {

                    // Checks that the range and viewpoint entries are usable before anything is
                    // drawn.
                    if (! funcxy.checkSetPhiTheta()) return;       // everything ready

                    if (funcxy.redTextPresent) return;


                    // The plot is started from the edit screen. imageHasShown is set only on this
                    // path, after both checks have passed.
                    funcxy.backgroundTaskFromEdit();

                    funcxy.imageHasShown = true;

                }
            }
    );


    // The two buttons are shared views owned by funcxy and may still sit in a previous layout.
    // Android refuses to add a view that already has a parent, so each is detached first.
    ViewGroup viewParent = (ViewGroup) funcxy.btnUndo.getParent();

    if (viewParent != null) viewParent.removeView(funcxy.btnUndo);


    viewParent = (ViewGroup) funcxy.btnOK.getParent();

    if (viewParent != null)  viewParent.removeView(funcxy.btnOK);


    colBottoni.addView(funcxy.btnUndo);
    colBottoni.addView(funcxy.btnOK);


    // Padding 1 and centred scaling with adjusted bounds keep the icons inside the small square
    // set by lpBottoni.
    funcxy.btnUndo.setPadding(1, 1, 1, 1);
    funcxy.btnUndo.setScaleType(ImageView.ScaleType.CENTER);
    funcxy.btnUndo.setAdjustViewBounds(true);

    funcxy.btnOK.setPadding(1, 1, 1, 1);
    funcxy.btnOK.setScaleType(ImageView.ScaleType.CENTER);
    funcxy.btnOK.setAdjustViewBounds(true);

    llRange.addView(colBottoni);


    llLeft.addView(llRange);

    LinearLayout llStatusbar = new LinearLayout(funcxy);
    llStatusbar.setOrientation(LinearLayout.HORIZONTAL);

    llStatusbar.setLayoutParams(new ViewGroup.LayoutParams(dwLeft, dhLeft));


    funcxy.backbuttonmessage = new TextView(funcxy);
    funcxy.backbuttonmessage.setTextColor(Color.WHITE);
    // Height is 8% of display width, not height: 153 pixels on a 1920-pixel-wide display.
    funcxy.backbuttonmessage.setHeight(8 * displayWidth / 100);

    funcxy.backbuttonmessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px);
    funcxy.backbuttonmessage.setText("Use the back key to switch to the choice screen or to exit.");


    llStatusbar.addView(funcxy.backbuttonmessage);

    llLeft.addView(llStatusbar);


    // fin qui left

    LinearLayout llRight = funcxy.findViewById(R.id.llPartitionRight);

    llRight.setOrientation(LinearLayout.VERTICAL);


    // viewpoint phiE thetaE.

    LinearLayout llPhiE = new LinearLayout(funcxy);
    llPhiE.setOrientation(LinearLayout.HORIZONTAL);
    ViewGroup.LayoutParams llpPhiE= new ViewGroup.LayoutParams( dwRight, dhRight);
    llPhiE.setLayoutParams(llpPhiE);


    // html text

    TextView tvPhiE = new TextView(funcxy);

    tvPhiE.setTextColor(Color.WHITE);
    tvPhiE.setHeight(dhRight);

    tvPhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px);
    tvPhiE.setText(Html.fromHtml(" &nbsp; <i>&phi;</i><sub>E</sub> (deg) =  "));

    etSpherePhiE = new EditText(funcxy);

    // Viewpoint fields are 12% of display width (230 pixels at 1920) and use the full px1 text
    // size, unlike the 80% used in the range fields.
    etSpherePhiE.setWidth(12 * funcxy.displayWidth / 100);
    etSpherePhiE.setBackgroundResource(R.drawable.rect_text_edit);
    etSpherePhiE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);


    etSpherePhiE.setTypeface(Typeface.MONOSPACE);
    etSpherePhiE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (px1));

    etSpherePhiE.setText(funcxy.phiESphere);



    llPhiE.addView(tvPhiE);
    llPhiE.addView(etSpherePhiE);

    llRight.addView(llPhiE);

    LinearLayout llThetaE = new LinearLayout(funcxy);
    llThetaE.setOrientation(LinearLayout.HORIZONTAL);
    ViewGroup.LayoutParams lpThetaE= new ViewGroup.LayoutParams( dwRight, dhRight);
    llThetaE.setLayoutParams(lpThetaE);


    // html text

    TextView tvThetaE = new TextView(funcxy);

    tvThetaE.setTextColor(Color.WHITE);
    tvThetaE.setHeight(dhRight);
    tvThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)px);
    tvThetaE.setText(Html.fromHtml(" &nbsp; <i>&theta;</i><sub>E</sub> (deg) =  "));

    etSphereThetaE = new EditText(funcxy);

    etSphereThetaE.setWidth(12 * funcxy.displayWidth / 100);
    etSphereThetaE.setBackgroundResource(R.drawable.rect_text_edit);
        etSphereThetaE.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);


    etSphereThetaE.setTypeface(Typeface.MONOSPACE);
    etSphereThetaE.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(px1));


    etSphereThetaE.setText(funcxy.thetaESphere);


    llThetaE.addView(tvThetaE);
    llThetaE.addView(etSphereThetaE);



    llRight.addView(llThetaE);


    LinearLayout llViewpoint = new LinearLayout(funcxy);

    // The viewpoint image gets 32% of display height below the two angle rows, which take 12%
    // each.
    ViewGroup.LayoutParams lpViewpoint= new ViewGroup.LayoutParams( dwRight, 32 * displayHeight / 100);
    llViewpoint.setLayoutParams(lpViewpoint);

    ImageView ivPoint = new ImageView(funcxy);
    ivPoint.setImageDrawable(funcxy.getResources().getDrawable(R.drawable.viewpoint));

    llViewpoint.addView(ivPoint);

    llRight.addView(llViewpoint);


    // The earlier state is kept so the check can only switch keyboardshows from false to true,
    // never clear a true value. If the keyboard was seen before or is seen now, the result is
    // true.
    boolean keyboardWasShown = funcxy.keyboardshows;
    funcxy.checkSoftKeyboardPresent();
    funcxy.keyboardshows = keyboardWasShown | funcxy.keyboardshows;


    RelativeLayout.LayoutParams relativeParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,    // width
                    RelativeLayout.LayoutParams.WRAP_CONTENT);   // height

    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);



    // All seven edit fields get funcxy's touch handling, including the two viewpoint fields built
    // last, so this must run after every field exists.
    funcxy.setTouchListener(etSphereFun);
    funcxy.setTouchListener(etSphereThetaMin);
    funcxy.setTouchListener(etSphereThetaMax);
    funcxy.setTouchListener(etSpherePhiMin);
    funcxy.setTouchListener(etSpherePhiMax);
    funcxy.setTouchListener(etSpherePhiE);

    funcxy.setTouchListener(etSphereThetaE);


}



}
