/*
 * Runs a function plotter: a choice screen picks one of four coordinate modes, and a per-mode
 * object (Cartes, Cyl, Spherical or ParamSurf) drives the edit screen through its work and
 * makeEditLayout methods, reading and writing the fields held here. generateImage parses the range
 * fields with a small recursive-descent evaluator and passes the formula to an expression object
 * that fills a grid; an Obj3D is then shown in an OpenGL ES 2 view beside viewpoint buttons.
 * Settings are serialized as a mode header plus key=value lines, written to a backup file in
 * onPause and read back in onCreate and onResume. Most methods branch on coordMode, which must
 * match the helper already created.
 */
package am.graphics.funcxy;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Basic extends FragmentActivity
        implements TextWatcher, OnKeyboardStateChangedListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    int widthMeasure, heightMeasure;

    /**
     * Read position shared by simpleExpr, simpleTerm, simpleFactor and advance, so each recursive
     * step continues where the previous one stopped; simpleExpr resets it to 0 at the start of
     * every parse.
     */
    int simplePtr;

    /**
     * Undo history of formula text; afterTextChanged pushes a snapshot only when it differs from
     * the top, and in parametric mode a snapshot is the three formulas joined as "#x#y#z".
     */
    Stack<String> st;
    /**
     * Holds the list or about dialog shown last; the list item handlers call dismiss on it, which
     * works because it is created and shown before any item can be clicked.
     */
    AlertDialog alert;

    TextView backbuttonmessage;

    boolean editviewvisible;

    WindowManager wm;

    /**
     * Pixel sizes of the default display, filled in onCreate; buttons use a twelfth of the width
     * and a tenth of the height, and the drawing area later takes 85 percent of the width.
     */
    int displayWidth, displayHeight, btnWidth, btnHeight, drawWidth, drawHeight;
    /**
     * Derived in onCreate from the screen diagonal in inches; see the worked value there.
     */
    int mjScaleFactor;
    LinearLayout llView, llButtons;
    Button vpLeft, vpRight, vpUp, vpDown, vpDefault, distIncr, distDecr;
    Button axesShow;
    /**
     * Text sizes in pixels for the choice screen, computed in enableFunChoice from the display
     * size, with px1 twenty percent larger than px for the radio buttons.
     */
    double px, px1;
    /**
     * Storage permissions that permitted() checks and, when one is missing, requests all together.
     */
    public static final String[] PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Cleared on resume, on entering the choice screen and on each touch of a formula field.
     */
    boolean errorShown = false;

    EditText etFun, etXMin, etXMax, etYMin, etYMax, etPhiE, etThetaE;

    int etFunOffset;
    /**
     * Viewing angles in radians, derived by setAngles from phiDeg and thetaDeg.
     */
    double phi, theta;

    /**
     * Parsed parametric formulas for x, y and z and their evaluator, rebuilt by generateImage on
     * each plot in PARAMSURF mode.
     */
    UVexpression xUVexpr, yUVexpr, zUVexpr;
    UVevaluate uvEval;
    /**
     * Expression object for the single formula of the other three modes, also rebuilt by
     * generateImage on each plot.
     */
    XYexpression xyE;

    /**
     * True once makeDrawLayout has placed the GL view in a layout; the next call uses it to detach
     * the view from its old parent first, since a view can have only one parent.
     */
    boolean surfaceCreated = false;

    DisplayMetrics dm;

    /**
     * Cleared before generateImage runs; backgroundTaskFromEdit builds and shows the 3D object
     * only if it is still null afterwards.
     */
    String messageString = null;

    /**
     * Set by the global layout listener in checkSoftKeyboardPresent and cleared in onResume.
     */
    boolean keyboardshows = false;
    /**
     * Lets anonymous listeners reach the activity where this would mean the listener itself;
     * setTouchListener passes it to CustomKeyboard.
     */
    Basic basic = this;

    /**
     * Labels for the example formulas below, numbered to match them.
     */
    String textEx1 = "Example 1 (Cartesian)";
    String textEx2 = "Example 2 (Cartesian)";
    String textEx3 = "Example 3 (Cartesian)";

    String textEx4 = "Example 4 (cylindrical)";
    String textEx5 = "Example 5 (cylindrical)";

    String textEx6 = "Example 6 (spherical)";
    String textEx7 = "Example 7 (spherical)";

    String textEx8 = "Example 8 (parametric surface)";
    String textEx9 = "Example 9 (parametric surface)";
    String textEx10 = "Example 10 (parametric surface)";

    MathJaxView mjxuv, mjyuv, mjzuv;
    MathJaxView lbFun;
    File file;

    /**
     * Start, step and end of the first range parameter (x, theta or u), set by generateImage with
     * dx = (xb - xa) / nSteps; for -6 to +6 and 100 steps dx is 0.12.
     */
    double xa = 0.0, dx = 0.0, xb = 0.0;
    /**
     * Same triple for the second range parameter (y, r, phi or v).
     */
    double ya = 0.0, dy = 0.0, yb = 0.0;

    double xa3D, xav3D, xb3D;
    double ya3D, yav3D, yb3D;
    double za3D, zav3D, zb3D;

    String zfxy;
    
    /**
     * Scale percentage and viewing angle in degrees; setScalePerc keeps the scale positive and
     * rounded to two decimals.
     */
    double scalePerc = 0.0, viewAngleDeg = 0.0;

    /**
     * The four range fields of the current mode, chosen at the start of generateImage so the
     * parsing code after it is the same for every mode.
     */
    EditText min1, max1, min2, max2;

    boolean mathjaxviewvisible = false;

    /**
     * onPause writes the backup file only when the sum of these counters is positive.
     */
    int cartesUsed = 0, cylUsed = 0, sphericalUsed = 0, paramsurfUsed = 0;

    boolean imageHasShown = false;

    /**
     * Viewer distance, started at 1.5 times obj.rhoMin by initViewpointEtc and scaled by 1.3 by
     * the far and near buttons, kept between obj.rhoMin and obj.rhoMax.
     */
    double rho = 0.0;

    /**
     * Set by prepareView after obj has read its data.
     */
    boolean objReady = false;
    /**
     * Whether axes are drawn; processfuncxystring resets it to true before reading a file, so
     * files without a showAxes line show axes.
     */
    boolean showAxes = true;
    /**
     * Current viewing angles in degrees, kept by setAngles within 0..180 for phi and -180..180 for
     * theta; these start values equal those of the default button.
     */
    double thetaDeg = 20.0;
    double phiDeg = 75.0;

    Cartes cartesian;
    Cyl cyl; // Refers to cylindrical window.
    Spherical spherical; // Refers to spherical window.
    ParamSurf paramsurf; // Refers to parametric surface window.

    /**
     * 3D object rebuilt by backgroundTaskFromEdit for each plot; its rhoMin and rhoMax bound the
     * viewer distance.
     */
    Obj3D obj;

    /**
     * Number of grid intervals per direction; generateImage sets it to 100 before computing the
     * steps, so this start value is replaced on the first plot.
     */
    int nSteps = 70;

    LinearLayout llScreen = null;

    Button btnNextScreen = null;
    ImageButton btnOK = null, btnUndo = null, btnFormulas = null;
    /**
     * Folder for the backup file, set lazily to the app's internal files folder by saveOrOpenData.
     */
    File funcxyDirectory = null;

    /**
     * When true, the next text change clears the error position of the current mode and rebuilds
     * its edit layout, removing the marked error.
     */
    boolean redTextPresent = false;
    /**
     * Keyboard created anew by setTouchListener on every touch release in a formula field.
     */
    CustomKeyboard mFuncKeyboard;

    /**
     * Mode codes stored in coordMode; every mode decision in this class compares coordMode with
     * them one by one.
     */
    final int CARTESIAN = 1;
    final int CYLINDRICAL = 2;
    final int SPHERICAL = 3;
    final int PARAMSURF = 4;

    /**
     * Raw text of the four range fields read by generateImage; it is copied into the per-mode
     * range strings only after all four parse and the order check passes.
     */
    String sxa, sxb, sya, syb;

    int coordMode = CARTESIAN;
    
    /**
     * Failure value of the range parser: simpleExpr, simpleTerm and simpleFactor return it on any
     * error and callers test for it with ==, so only this exact value is treated as failure.
     */
    double myNaN = 7.340999685852962E20; // An arbitrary, easily recognizable number
    double scale3D = 10.0;

    /**
     * When false, setTouchListener installs no touch listener and fields keep their default touch
     * handling.
     */
    boolean customKeyboardUsed = true;

    String formula1Cartes = "10 * cos(sqrt(x^2 + y^2))/(0.5 * pi + sqrt(x^2 + y^2))";
    /**
     * Uses nested C-style conditionals: for x = 6 it gives abs(6) - 5 = 1, for x = 4 it gives 0,
     * and for x = 2, y = 0 it gives 6 - sqrt(36) = 0.
     */
    String formula2Cartes = "abs(x)>5 ? abs(x)-5 : abs(x)>3 ? 0 : 6-sqrt(36-y^2)";
    String formula3Cartes = "cos(max(abs(x),abs(y)))";

    String formula4Cyl    = "10 * cos(r)/(0.5 * pi + r)";
    String formula5Cyl    = "theta/5+(r-3)^4";
    String formula6Sphere = "1";
    String formula7Sphere = "phi^2 + theta";

    String formula8XParamSurf = "(4 + cos(v)) * cos(u)";
    String formula8YParamSurf = "(4 + cos(v)) * sin(u)";
    String formula8ZParamSurf = "sin(v)";

    String formula9XParamSurf = "(6+cos(v))*cos(u)";
    String formula9YParamSurf = "(6+cos(v))*sin(u)";
    String formula9ZParamSurf = "sin(v)+u/2";

    String formula10XParamSurf = "6*cos(2*u)*(3+sin(3*u))+cos(2*u)*cos(v)";
    String formula10YParamSurf = "6*sin(2*u)*(3+sin(3*u))+sin(2*u)*cos(v)";
    String formula10ZParamSurf = "cos(3*u)+sin(v)";

    /**
     * Current formula text for each mode, starting with the first example of that mode and updated
     * by afterTextChanged, generateImage and file reading.
     */
    String formulaCartesString = formula1Cartes;
    String formulaCylString = formula4Cyl;
    String formulaSphereString = formula6Sphere;
    String formulaXUV = formula8XParamSurf, formulaYUV = formula8YParamSurf, formulaZUV = formula8ZParamSurf;

    /**
     * Names ending in 0 hold start values, the others the values in use; angle values are degrees
     * kept as text.
     */
    String phiECyl0 = "70";
    String thetaECyl0 = "20";
    
    String phiEParamSurf0 = "70";
    String thetaEParamSurf0 = "25";

    String phiEParamSurf = "70";
    String thetaEParamSurf = "25";

    String thetaSphereMin0 = "0";
    String thetaSphereMax0 = "2pi";

    /**
     * Range texts may hold simple expressions that simpleExpr accepts; "3pi/8" is read as 3 times
     * pi, then divided by 8, giving about 1.178.
     */
    String phiSphereMin0 = "3pi/8";
    String phiSphereMax0 = "pi";

    String phiESphere0 = "50";
    String thetaESphere0 = "-100";

    String phiESphere = "50";
    String thetaESphere = "-100";

    String phiECyl = "70";
    String thetaECyl = "20";

    String thetaMin0 = "0";
    /**
     * The explicit product "2*pi" goes through simpleTerm as 2 * pi, the same 6.283 that "2pi"
     * gives through simpleFactor.
     */
    String thetaMax0 = "2*pi";

    String rMin0 = "0";

    String rMax0 = "6";

    String thetaMin = "0";
    String thetaMax = "2*pi";

    String rMin = "0";

    String rMax = "6";

    String xMin0 = "-6";
    String xMax0 = "+6";
    String yMin0 = "-6";
    String yMax0 = "+6";

    String phiECartes0 = "75";
    String thetaECartes0 = "20";

    String xMin = xMin0;
    String xMax = xMax0;
    String yMin = yMin0;
    String yMax = yMax0;

    String phiECartes = phiECartes0;
    String thetaECartes = thetaECartes0;

// For ParamSurf:

    String uMin0 = "-pi";
    String uMax0 = "+pi";
    String vMin0 = "-pi";
    String vMax0 = "+pi";

    String uMin = uMin0;
    String uMax = uMax0;
    String vMin = vMin0;
    String vMax = vMax0;

    String thetaSphereMin = thetaSphereMin0;
    String thetaSphereMax = thetaSphereMax0;

    String phiSphereMin = phiSphereMin0;
    String phiSphereMax = phiSphereMax0;

    /**
     * Set true whenever the angles, distance or axes change through the side buttons or
     * initViewpointEtc, and cleared when a draw layout or the choice screen is built.
     */
    boolean gestureOrAngleButton = false;
    /**
     * True once renderAction has been called for the current GL view, so later plots skip it;
     * enableFunChoice resets it, and onPause and onResume act on the GL view only when it is set.
     */
    boolean rendererCalled = false;
    /**
     * Set by the choice screen's OK button; while set, onResume reloads the backup file before
     * resuming work.
     */
    boolean choiceOKClicked = false;
    MyGLSurfaceView mGLSurfaceView = null;
    /**
     * Copies of obj's distance bounds taken by initViewpointEtc.
     */
    double rhoMax, rhoMin;
    /**
     * True while the coordinate choice screen is shown, false once a mode layout or the draw
     * layout replaces it.
     */
    boolean funchoiceScreen = true;

    String csMJ = "", csxMJ = "", csyMJ = "", cszMJ = ""; // MathJax forms of the entered formulas

    SpannableStringBuilder cs, ssb;

    Button choiceOK;

    /**
     * Check box on the choice screen; processfuncxystring sets it from the loaded file, so it must
     * be found first, which is why onCreate shows the choice screen before reading the backup.
     */
    CheckBox cbShowAxes;

    /**
     * Serialized settings for each mode built by the makeFunc methods, the text written to file
     * (mode header plus one block) and the last text read from file.
     */
    String funcxystring = "", funccylstring = "", funcspherestring = "", funcparamsurfstring = "";
    String totalstring = "";
    String inputstring = "";
    /**
     * Name of the backup file in the internal files folder; it ends in ".funcxy", so it also
     * appears in the open and save lists of that folder.
     */
    String backupfilename = "backupalldata.funcxy";

    @Override // Activity
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * First line of every file written by writeFunProper; processfuncxystring looks for the
     * "Version 2." prefix to tell the current key set from the older one.
     */
    String appVersion = "Version 2.26";
    String dateVersion = "Feb 2024";

    /**
     * Measures the display, builds the image buttons, shows the choice screen, prepares the GL
     * view and then restores the last session from the backup file.
     */
    @Override // Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        st = new Stack<>();
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x; // Screen width
        displayHeight = size.y; // Screen height
        btnWidth = displayWidth / 12;
        btnHeight = displayHeight / 10;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height in inches from pixels and dots per inch give the diagonal; for a 7-inch
        // diagonal the expression is (7 * 100 / 7 * 5 + 600) / 10 = (500 + 600) / 10 = 110.
        double x = displayWidth / dm.xdpi;
        double y = displayHeight / dm.ydpi;
        double diag = Math.sqrt(x * x + y * y);
        mjScaleFactor = (int) (diag * 100.0 / 7.0 * 5.0 + 600.0) / 10;
        btnOK = new ImageButton(this);
        btnOK.setImageResource(R.drawable.okbutton);
        btnUndo = new ImageButton(this);
        btnUndo.setImageResource(R.drawable.undobutton);

        btnFormulas = new ImageButton(this);
        btnFormulas.setImageResource(R.drawable.btnformulas);
        // The choice screen must exist before the backup is read, since reading sets cbShowAxes
        // found here.
        enableFunChoice();
        generalActions();
        // Reads the backup file; a known mode header switches coordMode and the layout, and
        // inputstring receives the text.
        saveOrOpenData(false, true, false);
        // inputstring stays empty when the backup is missing or unreadable, so the choice screen
        // is shown again; otherwise coordActions builds a fresh helper for the restored mode and
        // runs it.
        if (inputstring.length() == 0)  // A totally new start: choice needed
            enableFunChoice();
        else coordActions();
    }

    /**
     * After a plot (rendererCalled set), the draw layout is replaced by the edit layout of the
     * current mode before the pause completes.
     */
    @Override // Activity
    public void onPause() {
        redTextPresent = false;
        if(rendererCalled) {
            if (coordMode == CARTESIAN) {
                setContentView(R.layout.activity_func_xy);
                funchoiceScreen = false;
                cartesian.makeEditLayout();
            }
            if (coordMode == CYLINDRICAL) {
                setContentView(R.layout.cylindrical);
                funchoiceScreen = false;
                cyl.makeEditLayout();
            }
            if (coordMode == SPHERICAL) {
                setContentView(R.layout.spherical);
                funchoiceScreen = false;
                spherical.makeEditLayout();
            }
            if (coordMode == PARAMSURF) {
                setContentView(R.layout.paramsurf);
                funchoiceScreen = false;
                paramsurf.makeEditLayout();
            }
        }
        super.onPause();
        // The backup is written after super.onPause, and only when a usage counter is positive.
        if (cartesUsed + cylUsed + sphericalUsed + paramsurfUsed > 0)
            saveOrOpenData(true, true, false);
    }

    /**
     * True only when every listed permission is granted; an empty array gives true, and nothing is
     * requested.
     */
    boolean permitted(String[] perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) !=
                    PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * On the first missing permission, requests all of PERMISSIONS with request code 1 and returns
     * false at once; the user's answer arrives later through the permission result callback.
     */
    boolean permitted()
    {
        for (String perm : PERMISSIONS)
            if (ContextCompat.checkSelfPermission(this, perm) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions
                        (this, PERMISSIONS, 1);
                return false;
            }
        return true;
    }

    /**
     * Resumes the GL view only if it has a renderer, reloads the backup after a choice was
     * confirmed, then reruns work on the helper of the current mode if one exists.
     */
    @Override // Activity
    public void onResume() {
        super.onResume();
        errorShown = false;
        if (rendererCalled)
            mGLSurfaceView.onResume();
        keyboardshows = false;
        if(choiceOKClicked)
            saveOrOpenData(false, true, false);
        if(coordMode == CARTESIAN && cartesian != null)
            cartesian.work();
        if(coordMode == CYLINDRICAL && cyl != null)
            cyl.work();
        if(coordMode == SPHERICAL && spherical != null)
            spherical.work();
        if(coordMode == PARAMSURF && paramsurf != null)
            paramsurf.work();
    }

    /**
     * Creates a new GL view on each call and asks for an OpenGL ES 2 context when the device
     * reports it; reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means
     * 2.0.
     */
    void generalActions() {
        mGLSurfaceView = new MyGLSurfaceView(this);
        ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        if (info.reqGlEsVersion >= 0x20000) {  // 0x20000 == 131072
            mGLSurfaceView.setEGLContextClientVersion(2);
        }
        else {
            showMessage("OpenGL ES 2.0 not supported");
        }
    }

    /**
     * Reruns the existing helper for coordMode; unlike coordActions it creates none, so the helper
     * must already exist.
     */
    void workAgain() {
        if (coordMode == CARTESIAN)
            cartesian.work();
        else if (coordMode == CYLINDRICAL)
            cyl.work();
        else if (coordMode == SPHERICAL)
            spherical.work();
        else if (coordMode == PARAMSURF)
            paramsurf.work();
    }

    /**
     * Creates a new helper for coordMode, replacing any earlier one, and runs its work.
     */
    void coordActions() {
        if (coordMode == CARTESIAN)
            (cartesian = new Cartes(this)).work();
        else if (coordMode == CYLINDRICAL)
            (cyl = new Cyl(this)).work();
        else if (coordMode == SPHERICAL)
            (spherical = new Spherical(this)).work();
        else if (coordMode == PARAMSURF)
            (paramsurf = new ParamSurf(this)).work();
    }

    /**
     * Called from the choice OK button: a new GL view first, then a new helper for the chosen
     * mode.
     */
    void doNormalWork() {
        generalActions();
        coordActions();
    }

    /**
     * Shows the coordinate choice screen and resets per-session state: undo stack, error flags and
     * the GL flags, so the next plot calls renderAction again.
     */
    void enableFunChoice() {
        setContentView(R.layout.funchoice);
        setActivityBackgroundColor(0xFFA0A0F0);
        setTitle("   FuncXY - Choice of coordinate type");
        redTextPresent = false;
        errorShown = false;
        st = new Stack<>();
        funchoiceScreen = true;
        invalidateOptionsMenu();
        choiceOK = findViewById(R.id.choiceok);
        choiceOK.setBackgroundResource(R.drawable.mybuttonstyle);
        // Text size in pixels from the display size; for a 2340 by 1080 landscape display px = (2
        // * 1080 + 2340) / 110 = 40.9 and px1 = 49.1.
        px = (2* displayHeight + displayWidth)/110.0f;
        px1 = 1.2f * px;
        choiceOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
        RadioButton rbCartes = findViewById(R.id.radio_cartesian);
        RadioButton rbCyl = findViewById(R.id.radio_cylindrical);
        RadioButton rbSphere = findViewById(R.id.radio_spherical);
        RadioButton rbParamSurf = findViewById(R.id.radio_paramsurf);
        rbCartes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
        rbCyl.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
        rbSphere.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
        rbParamSurf.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px1);
        TextView tvm = findViewById(R.id.quitmessage);
        tvm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
        surfaceCreated = false;
        gestureOrAngleButton = false;
        rendererCalled = false;
        choiceOKClicked = false;
        // Pre-selects the radio button of the current mode.
        if(coordMode == CARTESIAN)
            rbCartes.setChecked(true);
        if(coordMode == CYLINDRICAL)
            rbCyl.setChecked(true);
        if(coordMode == SPHERICAL)
            rbSphere.setChecked(true);
        if(coordMode == PARAMSURF)
            rbParamSurf.setChecked(true);

        cbShowAxes = findViewById(R.id.showaxes);
        cbShowAxes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) px);
        cbShowAxes.setChecked(showAxes);
        // Flips the field and then sets the box from it, so the box always mirrors showAxes.
        cbShowAxes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAxes = !showAxes;
                cbShowAxes.setChecked(showAxes);
            } });
        // Rebuilds the four serialized strings; each becomes empty when its helper or fields are
        // absent.
        makeFuncxyString();
        makeFuncCylString();
        makeFuncSphereString();
        makeFuncParamSurfString();
        choiceOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceOKClicked = true;
                doNormalWork();
            }
        });
    }

    /**
     * The color is packed ARGB, alpha in the top byte.
     */
    public void setActivityBackgroundColor(int color) {
        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(color);
    }

    /**
     * Accepts whatever Double.parseDouble accepts, including surrounding spaces, exponents such as
     * "1e3" and words like "Infinity"; simpleFactor relies on it to find the longest numeric
     * prefix.
     */
    static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog and returns at once; the caller continues before the user presses OK.
     */
    void showMessage(String message1) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle("Attention!");
        bld.setMessage(message1);
        bld.setPositiveButton("OK", null);
        bld.show();
    }

    /**
     * While the custom keyboard is shown, the scroll view is placed above the keyboard view and
     * scrolled to the touched field's baseline so the field stays visible.
     */
    @Override
    public void onDisplay(View view, KeyboardView csview) {
        ScrollView sv = findViewById(R.id.scroll_content);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, csview.getId());
            if (sv != null) {
                sv.setLayoutParams(params);
                sv.scrollTo(0, view.getBaseline());
            }
    }

    /**
     * Gives the scroll view its natural height back once the keyboard is hidden; both methods do
     * nothing when the layout has no scroll view.
     */
    @Override
    public void onHide(KeyboardView csview) {
        ScrollView sv = findViewById(R.id.scroll_content);
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(sv != null) {
            sv.setLayoutParams(params);
        }
    }

    /**
     * Needs at least two entries because the top entry is the current text; undo must have an
     * earlier state to return to.
     */
    void setUndoVisibility()  {
        if(btnUndo != null && st != null)
            btnUndo.setVisibility(st.size() >= 2 ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Keeps the current formula string, undo stack, title and MathJax preview in step with the
     * formula field that changed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String csLocalCopy;
        Markup markup = new Markup();
        mathjaxviewvisible = false;
        if (coordMode == CARTESIAN) {
            formulaCartesString = (s.toString());
            csLocalCopy = etFun.getText().toString();
            // Repeated callbacks with unchanged text do not add duplicate undo entries.
            if (st.empty() || !st.peek().equals(csLocalCopy))
                st.push(csLocalCopy);
            setUndoVisibility();
            cartesian.setTitleCartes();
            csMJ = markup.makeMathJax(this, formulaCartesString);
        }
        if (coordMode == CYLINDRICAL) {
            formulaCylString = (s.toString());
            csLocalCopy = cyl.etCylFun.getText().toString();
            if (st.empty() || !st.peek().equals(csLocalCopy))
                st.push(csLocalCopy);
            setUndoVisibility();
            cyl.setTitleCyl();
            csMJ = markup.makeMathJax(this, formulaCylString); // Enriched expression for MathJax
        }
        if (coordMode == SPHERICAL) {
            formulaSphereString = (s.toString());
            csLocalCopy = spherical.etSphereFun.getText().toString();
            if (st.empty() || !st.peek().equals(csLocalCopy))
                st.push(csLocalCopy);
            setUndoVisibility();
            spherical.setTitleSpherical();
            csMJ = markup.makeMathJax(this, formulaSphereString); // Enriched expression for MathJax
        }
        if (coordMode == PARAMSURF) {
            // Comparing with getEditableText by reference tells which of the three fields changed,
            // since this one method handles changes from all of them.
            if(paramsurf.etxuv != null && s == paramsurf.etxuv.getEditableText()) {
                formulaXUV = (s.toString());
                paramsurf.setTitleParamSurf();
                csxMJ = markup.makeMathJax(this, formulaXUV);
            }
            if(paramsurf.etyuv != null && s == paramsurf.etyuv.getEditableText()) {
                formulaYUV = (s.toString());
                paramsurf.setTitleParamSurf();
                csyMJ = markup.makeMathJax(this, formulaYUV);
            }
            if(paramsurf.etzuv != null && s == paramsurf.etzuv.getEditableText()) {
                formulaZUV = (s.toString());
                paramsurf.setTitleParamSurf();
                cszMJ = markup.makeMathJax(this, formulaZUV);
            }
            // One combined snapshot lets a single undo step restore all three formulas, e.g.
            // "#sin(u)#cos(v)#u".
            csLocalCopy = "#" + formulaXUV + "#" + formulaYUV + "#" + formulaZUV;
            if(st.empty() || !st.peek().equals(csLocalCopy ))
                st.push(csLocalCopy );
            setUndoVisibility();
        }
        // The MathJax label shows a mode-specific prefix, empty in parametric mode, followed by
        // the markup of the formula.
        if(lbFun != null) {
            lbFun.setInputText("\\color{white} {" + (coordMode == CARTESIAN ? "z = f(x, y) =" :
                    coordMode == CYLINDRICAL ? "z = f(\\theta, r) =" :
                            coordMode == SPHERICAL ? "\\rho = f(\\theta, \\phi) =" : "") + csMJ + "}");
        }
        // The first edit after an error was marked rebuilds the layout without the mark.
        if(redTextPresent) {
            redTextPresent = false;
            if (coordMode == CARTESIAN) {
                cartesian.errorPosition = -1;
                cartesian.makeEditLayout();
            }
            if (coordMode == CYLINDRICAL) {
                cyl.errorPosition = -1;
                cyl.makeEditLayout();
            }
            if (coordMode == SPHERICAL) {
                spherical.errorPosition = -1;
                spherical.makeEditLayout();
            }
        }
    } // afterTextChanged

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {} // Unused

    /**
     * Builds the Cartesian key=value block from the edit fields; newlines inside the formula
     * become '#' so the value stays on one line, e.g. "x+\ny" is stored as "x+#y".
     */
    void makeFuncxyString(){
        String cartesFunStr = "", emptyString = "", csLoc;
        // With no formula or no range fields the block is empty; if only some range or angle
        // fields are missing it keeps its previous value.
        if(formulaCartesString == null || etXMin == null) {
            funcxystring = emptyString;
            return;
        }
        csLoc = etFun.getText().toString();
        for(int i=0 ; i<csLoc.length() ; i++) {
            char c = csLoc.charAt(i);
            if(c == '\n') c = '#';
            cartesFunStr = cartesFunStr + c;
        }
        if(etXMin == null || etXMax == null || etYMin == null || etYMax == null ||
                    etPhiE == null || etThetaE == null) { }
        else {
            funcxystring = "zCartes=" + cartesFunStr + "\n"
                        + "xMin=" + etXMin.getText() + "\n"
                        + "xMax=" + etXMax.getText() + "\n"
                        + "yMin=" + etYMin.getText() + "\n"
                        + "yMax=" + etYMax.getText() + "\n"
                        + "phiECartes=" + etPhiE.getText() + "\n"
                        + "thetaECartes=" + etThetaE.getText() + "\n"
                        + "showAxes=" + showAxes + "\n";
        }
        return;
    } // makeFuncxyString

    /**
     * Cylindrical block, built the same way; empty when the helper or its fields are absent.
     */
    void makeFuncCylString(){
        String cylFunStr = "";
        if(cyl == null || cyl.etCylFun == null || cyl.etThetaMin == null) { 
            funccylstring = "";
            return;
        }
        String csLoc = cyl.etCylFun.getText().toString();
        for(int i=0 ; i<csLoc.length() ; i++) {
            char c = csLoc.charAt(i);
            if(c == '\n') c = '#';
            cylFunStr = cylFunStr + c;
        }
        funccylstring = "zCyl=" + cylFunStr + "\n"
                + "thetaMin=" + cyl.etThetaMin.getText() + "\n"
                + "thetaMax=" + cyl.etThetaMax.getText() + "\n"
                + "rMin=" + cyl.etRMin.getText() + "\n"
                + "rMax=" + cyl.etRMax.getText() + "\n"
                + "phiECyl=" + cyl.etCylPhiE.getText() + "\n"
                + "thetaECyl=" + cyl.etCylThetaE.getText() + "\n"
                + "showAxes=" + showAxes + "\n";
        return;
    } // makeFuncCylString

    /**
     * Spherical block with the same layout; the rho= key holds the formula.
     */
    void makeFuncSphereString(){
        String sphereFunStr = "";
        if(spherical == null || spherical.etSphereFun == null ||
                spherical.etSphereThetaMin == null) { 
            funcspherestring = "";
            return;
        }
        String csLoc = spherical.etSphereFun.getText().toString();
        for(int i=0 ; i<csLoc.length() ; i++) {
            char c = csLoc.charAt(i);
            if(c == '\n') c = '#';
            sphereFunStr = sphereFunStr + c;
        }
        funcspherestring = "rho=" + sphereFunStr + "\n"
                + "thetaMin=" + spherical.etSphereThetaMin.getText() + "\n"
                + "thetaMax=" + spherical.etSphereThetaMax.getText() + "\n"
                + "phiMin=" + spherical.etSpherePhiMin.getText() + "\n"
                + "phiMax=" + spherical.etSpherePhiMax.getText() + "\n"
                + "phiESphere=" + spherical.etSpherePhiE.getText() + "\n"
                + "thetaESphere=" + spherical.etSphereThetaE.getText() + "\n"
                + "showAxes=" + showAxes + "\n";
        return;
    } // makeFuncSphereString

    /**
     * Parametric block; String.replace swaps every newline for '#' in one call, giving the same
     * result as the loops above.
     */
    void makeFuncParamSurfString(){
        if(paramsurf == null || paramsurf.etxuv == null ||
                paramsurf.etyuv == null || paramsurf.etzuv == null) {
            funcparamsurfstring = "";
            return;
        }
        funcparamsurfstring = "xuv=" + paramsurf.etxuv.getText().toString().replace('\n', '#') + "\n"
                + "yuv=" + paramsurf.etyuv.getText().toString().replace('\n', '#') + "\n"
                + "zuv=" + paramsurf.etzuv.getText().toString().replace('\n', '#') + "\n"
                + "uMin=" + paramsurf.etUMin.getText().toString() + "\n"
                + "uMax=" + paramsurf.etUMax.getText().toString() + "\n"
                + "vMin=" + paramsurf.etVMin.getText().toString() + "\n"
                + "vMax=" + paramsurf.etVMax.getText().toString() + "\n"
                + "phiEParamSurf=" + paramsurf.etParamSurfPhiE.getText() + "\n"
                + "thetaEParamSurf=" + paramsurf.etParamSurfThetaE.getText() + "\n"
                + "showAxes=" + showAxes + "\n";
    } // makeFuncParamSurfString

    /**
     * Returns a File in the app's internal files folder, creating it when absent; on failure a
     * message is shown and the File is returned anyway.
     */
    private File createFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                showMessage("Creating file " + fileName + " failed");
            }
        }
        return file;
    }

    /**
     * openFileOutput in MODE_PRIVATE replaces any existing content; the text is encoded as UTF-8
     * and errors are only printed.
     */
    private void writeFile(Context context, String fileName, String data) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, MODE_PRIVATE);
            fos.write(data.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined with "\n", so a final line break is not kept; any failure while opening or
     * reading yields an empty string.
     */
    private String readFile(Context context, String fileName) {
        String line;
        String text = "";
        try {
            FileInputStream fis = context.openFileInput(fileName);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(fis, Charset.forName("UTF-8"));
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(inputStreamReader);
            for(line = reader.readLine() ; line != null ; line = reader.readLine()) {
                lines.add(line);
            }
            text = TextUtils.join("\n", lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
    
    /**
     * Asks before replacing an existing file and writes only on Yes; a new file is written at
     * once, using totalstring as it is at that moment.
     */
    private void doFuncOutputWork(File file, String name) {
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                writeFunProper(file, name);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Overwrite existing file " + name + "?").
                    setPositiveButton("Yes", dialogClickListener).
                    setNegativeButton("No", dialogClickListener).show();
        }
        else
            writeFunProper(file, name);
    }
    
    /**
     * Lists names ending in "funcxy" plus a "<New file>" entry; a typed new name gets ".pgn" added
     * when it lacks it.
     */
    void writeFuncFile(final File dir) {
        // listFiles gives null when the folder can't be read, which is reported here as missing
        // permission.
        File[] files = sortFileList(dir, "funcxy");
        if (files == null) {
            showMessage("No permission to write funcxy files.");
            return;
        }
        int ntotal = files.length;
        final String[] names = new String[ntotal + 1];
        for (int i = 0; i < ntotal; i++) {
            names[i] = files[i].getName();
        }
        names[ntotal] = "<New file>";
        final EditText editText = new EditText(this);
        final ListView listview = new ListView(this);
        Context context = this;
        listview.setAdapter(new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, android.R.id.text1, names));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long idx) {
                String name = listview.getItemAtPosition(position).toString();
                // The extra entry sits after the ntotal file names, so its index is ntotal.
                if (position == ntotal) { // <New file>
                    DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            String fname = editText.getText().toString();
                                            if (!fname.endsWith(".pgn"))
                                                fname += ".pgn"; // Not .funcxy here
                                            File file = new File(dir, fname);
                                            doFuncOutputWork(file, fname);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                    // The list closes before the name prompt opens.
                    alert.dismiss();
                    new AlertDialog.Builder(context).setMessage("Pgn file name").
                            setPositiveButton("OK", dialogClickListener).
                            setView(editText).
                            setNegativeButton("Cancel", dialogClickListener).show();
                } else {
                    // Picking an existing name goes through doFuncOutputWork, which asks before
                    // overwriting.
                    File file = new File(dir, name);
                    alert.dismiss();
                    doFuncOutputWork(file, name);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        alert = builder.create();
        alert.show();
    }

    /**
     * With save only, the current mode is written through a file picker. With neither save nor
     * backup, a picker is offered for reading (or deleting when delete is true). Otherwise the
     * backup file is read when save is false, and written under the same name when save is true.
     */
    public void saveOrOpenData(boolean save, boolean backup, boolean delete) {
        File file;
        // Save to a named file: builds totalstring from the current mode and lets writeFunFile
        // offer the file list of the internal folder; if the helper of the current mode is null,
        // totalstring keeps its earlier value.
        if(save && !backup && !delete) {
            if(coordMode == CARTESIAN && cartesian != null) {
                cartesian.errorPosition = -1;
                makeFuncxyString();
                totalstring = "Cartesian" + "\n" + funcxystring + "\n";
            }
            if(coordMode == CYLINDRICAL && cyl != null) {
                cyl.errorPosition = -1;
                makeFuncCylString();
                totalstring = "Cylindrical" + "\n" + funccylstring + "\n";
            }
            if(coordMode == SPHERICAL && spherical != null) {
                spherical.errorPosition = -1;
                makeFuncSphereString();
                totalstring = "Spherical" + "\n" + funcspherestring + "\n";
            }
            // No null check is needed here, as makeFuncParamSurfString yields an empty block when
            // the helper is missing.
            if(coordMode == PARAMSURF) {
                makeFuncParamSurfString();
                totalstring = "ParamSurf" + "\n" + funcparamsurfstring + "\n";
            }
            file = getFilesDir();
            writeFunFile(file);
        }
        else
        if(!save && !backup) {
            // Open or delete: readFunFile shows the .funcxy list, and a pick is read or, when
            // delete is true, removed.
            file = getFilesDir();
            readFunFile(file, false, delete); // No file name: list of options given
        }
        else {
            // Backup path, reading or writing the fixed backupfilename without any dialog.
            if(funcxyDirectory == null)
                funcxyDirectory = getApplicationContext().getFilesDir();
            if (save) {
                if (coordMode == CARTESIAN && cartesian != null) {
                    cartesian.errorPosition = -1;
                    makeFuncxyString();
                    totalstring = "Cartesian" + "\n" + funcxystring + "\n";
                }
                if (coordMode == CYLINDRICAL && cyl != null) {
                    cyl.errorPosition = -1;
                    makeFuncCylString();
                    totalstring = "Cylindrical" + "\n" + funccylstring + "\n";
                }
                if (coordMode == SPHERICAL && spherical != null) {
                    spherical.errorPosition = -1;
                    makeFuncSphereString();
                    totalstring = "Spherical" + "\n" + funcspherestring + "\n";
                }
                if (coordMode == PARAMSURF) {
                    makeFuncParamSurfString();
                    totalstring = "ParamSurf" + "\n" + funcparamsurfstring + "\n";
                }
                // Written directly through writeFunProper, skipping the overwrite question.
                writeFunProper(new File(funcxyDirectory, backupfilename), backupfilename);
            } else
                readFunFile(funcxyDirectory, backup, false); // No file name: list of options given
        }
    } // saveOrOpenData

    /**
     * Writes the version line, then totalstring, then a line break; FileWriter creates or
     * truncates the file. An empty totalstring writes nothing, so no empty file is produced here.
     */
    private void writeFunProper(File file, String name) {
        if(totalstring == null || totalstring.length() < 1)
            return;
        try {
            BufferedWriter outputWriter;
            outputWriter = new BufferedWriter(new FileWriter(file));
            outputWriter.write(appVersion + "\n" + totalstring); // Version line at the start of the file
            outputWriter.newLine();
            outputWriter.close();
         }
        catch (IOException x) {
            showMessage("Writing failed");
        }
    } // writeFunProper

    /**
     * For a backup the fixed file is read directly; otherwise the sorted .funcxy names are listed
     * and a tap reads or deletes that file.
     */
    private void readFunFile(final File dir, boolean backup, boolean delete) {
        if(backup) {
            readInputString(dir,backupfilename, null, delete);
            return;
        }
        final File[] files = sortFileList(dir, ".funcxy");
        if (files == null || files.length == 0) {
            showMessage("No funcxy files in storage");
            return;
        }
        int ntotal = files.length;
        final String[] names = new String[ntotal];
        for (int i = 0; i < ntotal; i++) {
            names[i] = files[i].getName();
        }
        final ListView listview = new ListView(this);
        listview.setAdapter(new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, android.R.id.text1, names));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long idx) {
                String name = listview.getItemAtPosition(position).toString();
                readInputString(dir, name, listview, delete);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        alert = builder.create();
        alert.show();
    } // readFunFile

    /**
     * Deletes the named file when delete is true; otherwise reads it line by line, appending "\n"
     * to each so findInfo always finds a terminating newline, and applies it through
     * processfuncxystring.
     */
    void readInputString(File dir, String name, ListView listview, boolean delete) {
        try {
            File file1 = new File(dir, name);
            if(delete){
                if(file1.exists()) {
                    file1.delete();
                    showMessage("File " + name + " has been deleted.");
                }
                else
                    showMessage("File " + name + " could not be deleted.");
                alert.dismiss();
                return;
            }
            BufferedReader in = new BufferedReader(new FileReader(file1));
            // Cleared only after the file opened, so a missing file leaves inputstring as it was;
            // on a first start it stays "" and onCreate shows the choice screen.
            inputstring = "";
            for ( ; ; ) {
                String line = in.readLine();
                if (line == null) break;
                inputstring = inputstring + line + "\n";
            }
            in.close();
            processfuncxystring(inputstring);
            // The backup path passes no list view and has no dialog to close.
            if(listview != null) {
                listview.setVisibility(View.GONE);
                alert.dismiss();
            }
         }
        catch (IOException x) {
            // A missing or unreadable file lands here and clears the Cartesian block.
            funcxystring = "";
        }
    } // readInputString

    /**
     * Returns the text after the first occurrence of searchStr up to the next newline, or null
     * when searchStr is absent; e.g. in "xMin=-6\nxMax=+6\n" the key "xMin=" gives "-6". A newline
     * must follow the value.
     */
    String findInfo(String str, String searchStr) {
        int s1len = searchStr.length();
        int pos1 = str.indexOf(searchStr);
        if(pos1 < 0) return null;
        int pos2 = str.indexOf("\n", pos1 + s1len);
        return str.substring(pos1 + s1len, pos2);
    }

    /**
     * Applies a saved text: picks the mode from its header word, switches to that layout and
     * helper, then copies every key it finds into the matching fields, leaving absent keys at
     * their current values.
     */
    boolean processfuncxystring(String fxy) {
        int n7 = fxy.indexOf("Version 2.");
        showAxes = true;
        // Without the version marker the text is treated as the older Cartesian-only format.
        if(n7 < 0)
            return legacyprocessfuncxystring(fxy);
        // The header checks run in order and each match overrides coordMode, so a text matching
        // several header words ends in the last one.
        int n1 = fxy.indexOf("Cartesian");
        boolean isCartesian = false, isCyl = false, isSpherical = false;
        if(n1 >= 0)
        {
            coordMode = CARTESIAN;
            setContentView(R.layout.activity_func_xy);
            if (cartesian == null)
                (cartesian = new Cartes(this)).work();
            isCartesian = true;
        }
        n1 = fxy.indexOf("Cylindrical");
        if(n1 >= 0)
        {
            coordMode = CYLINDRICAL;
            setContentView(R.layout.cylindrical);
            if (cyl == null)
                (cyl = new Cyl(this)).work();
            isCyl = true;
        }
        n1 = fxy.indexOf("Spherical");
        if(n1 >= 0)
        {
            coordMode = SPHERICAL;
            setContentView(R.layout.spherical);
            if (spherical == null)
                (spherical = new Spherical(this)).work();
            isSpherical = true;
        }
        n1 = fxy.indexOf("ParamSurf");
        if(n1 >= 0)
        {
            // Holds the whole text for now; makeFuncParamSurfString below replaces it with a block
            // built from the fields.
            funcparamsurfstring = fxy;
            coordMode = PARAMSURF;
            setContentView(R.layout.paramsurf);
            if (paramsurf == null)
                (paramsurf = new ParamSurf(this)).work();
        }
        else {
            // Without any header word nothing is loaded and false is returned; showAxes has
            // already been set to true.
            if (!(isCartesian || isCyl || isSpherical))
                return false;
        }
        String cartesKey = "zCartes=";
        String xFormula = findInfo(fxy, cartesKey);
        if(xFormula != null) {
            // Replaces each '#' with a newline one at a time, undoing the encoding of
            // makeFuncxyString; "a#b#c" becomes "a\nb\nc" after two passes.
            for (; ; ) {
                int hashPos = xFormula.indexOf('#');
                if (hashPos < 0) {
                    formulaCartesString = xFormula;
                    break;
                }
                xFormula = xFormula.substring(0, hashPos) + "\n" + xFormula.substring(hashPos + 1);
            }
        }
        String str = findInfo(fxy, "xMin=");
        if(str != null)
        xMin = str;
        str = findInfo(fxy, "xMax=");
        if(str != null)
        xMax = str;
        str = findInfo(fxy, "yMin=");
        if(str != null)
        yMin = str;
        str = findInfo(fxy, "yMax=");
        if(str != null)
        yMax = str;
        str = findInfo(fxy, "phiECartes=");
        if(str != null)
        phiECartes = str;
        str = findInfo(fxy, "thetaECartes=");
        if(str != null)
        thetaECartes = str;
        str = findInfo(fxy, "showAxes=");
        if(str != null) {
            showAxes = str.equals("true");
        }
        // cbShowAxes must already exist, which onCreate ensures by showing the choice screen
        // first.
        cbShowAxes.setChecked(showAxes);
        String cylFormula = findInfo(fxy, "zCyl=");
        if(cylFormula != null) {
            for (; ; ) {
                int hashPos = cylFormula.indexOf('#');
                if (hashPos < 0) {
                    formulaCylString = cylFormula;
                    break;
                }
                cylFormula = cylFormula.substring(0, hashPos) + "\n" + cylFormula.substring(hashPos + 1);
            }
        }
        str = findInfo(fxy, "thetaMin=");
        if( str != null)
        thetaMin = str;
        str = findInfo(fxy, "thetaMax=");
        if( str != null)
        thetaMax = str;
        str = findInfo(fxy, "rMin=");
        if(  str != null)
        rMin = str;
        str = findInfo(fxy, "rMax=");
        if(  str != null)
        rMax = str;
        str = findInfo(fxy, "phiECyl=");
        if(  str != null)
            phiECyl = str;
        str = findInfo(fxy, "thetaECyl=");
        if(  str != null)
            thetaECyl = str;
        String sphereFormula = findInfo(fxy, "rho=");
        if (sphereFormula != null) {
            for (; ; ) {
                int hashPos = sphereFormula.indexOf('#');
                if (hashPos < 0) {
                    formulaSphereString = sphereFormula;
                    break;
                }
                sphereFormula = sphereFormula.substring(0, hashPos) + "\n" + sphereFormula.substring(hashPos + 1);
            }
        }
        // The cylindrical and spherical blocks share the keys thetaMin= and thetaMax=, so both
        // sets of theta strings take the same value from a file.
        str = findInfo(fxy, "thetaMin=");
        if( str != null)
        thetaSphereMin = str;
        str = findInfo(fxy, "thetaMax=");
        if( str != null)
        thetaSphereMax = str;
        str = findInfo(fxy, "phiMin=");
        if(  str != null)
            phiSphereMin = str;
        str = findInfo(fxy, "phiMax=");
        if(  str != null)
        phiSphereMax = str;
        str = findInfo(fxy, "phiESphere=");
        if(  str != null)
            phiESphere = str;
        str = findInfo(fxy, "thetaESphere=");
        if(  str != null)
            thetaESphere = str;
        // The parametric keys are read only in parametric mode.
        if (coordMode == PARAMSURF) {
            str = findInfo(fxy, "xuv=");
            if(  str != null)
            formulaXUV = str.replace('#', '\n');
            str = findInfo(fxy, "yuv=");
            if(  str != null)
            formulaYUV = str.replace('#', '\n');
            str = findInfo(fxy, "zuv=");
            if(  str != null)
            formulaZUV = str.replace('#', '\n');
            makeFuncParamSurfString();
            str = findInfo(fxy, "uMin=");
            if(  str != null)
            uMin = str;
            str = findInfo(fxy, "uMax=");
            if(  str != null)
            uMax = str;
            str = findInfo(fxy, "vMin=");
            if(  str != null)
            vMin = str;
            str = findInfo(fxy, "vMax=");
            if(  str != null)
            vMax = str;
            str = findInfo(fxy, "phiEParamSurf=");
            if(  str != null)
            phiEParamSurf = str;
            str = findInfo(fxy, "thetaEParamSurf=");
            if(  str != null)
            thetaEParamSurf = str;
        }
        // Rebuilds the edit layout of the chosen mode so the loaded values appear.
        if (coordMode == CARTESIAN) cartesian.makeEditLayout();
        if (coordMode == CYLINDRICAL) cyl.makeEditLayout();
        if (coordMode == SPHERICAL) spherical.makeEditLayout();
        if (coordMode == PARAMSURF) paramsurf.makeEditLayout();
        return true;
    } // processfuncxystring

    /**
     * Reads the older format: always Cartesian, formula under "z=" and the four x and y limits;
     * angles keep their values.
     */
    boolean legacyprocessfuncxystring(String fxy) {
        coordMode = CARTESIAN;
        setContentView(R.layout.activity_func_xy);
        if (cartesian == null) (cartesian = new Cartes(this)).work();
        String xFormula = findInfo(fxy, "z=");
        if(xFormula != null) {
            for (; ; ) {
                int hashPos = xFormula.indexOf('#');
                if (hashPos < 0) {
                    formulaCartesString = xFormula;
                    break;
                }
                xFormula = xFormula.substring(0, hashPos) + "\n" + xFormula.substring(hashPos + 1);
            }
        }
        String str = findInfo(fxy, "xMin=");
        if(str != null)
        xMin = str;
        str = findInfo(fxy, "xMax=");
        if(str != null)
        xMax = str;
        str = findInfo(fxy, "yMin=");
        if(str != null)
        yMin = str;
        str = findInfo(fxy, "yMax=");
        if(str != null)
        yMax = str;
        cartesian.makeEditLayout();
        return true;
    } // legacyprocessfuncxystring

    /**
     * Offers the .funcxy files of dir plus "<New file>"; a typed name gets ".funcxy" added when
     * missing, and the write goes through doFuncOutputWork.
     */
    private void writeFunFile(final File dir) {
        File[] files = sortFileList(dir, ".funcxy");
        if (files == null) {
            showMessage("No permission to  write files.");
            return;
        }
        int ntotal = files.length;
        final String[] names = new String[ntotal + 1];
        for (int i = 0; i < ntotal; i++) {
            if(files[i].getName() != null)
                names[i] = files[i].getName();
        }
        names[ntotal] = "<New file>";
        final EditText editText = new EditText(this);
        final ListView listview = new ListView(this);
        Context context = this;
        listview.setAdapter(new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, android.R.id.text1, names));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long idx) {
                String name = listview.getItemAtPosition(position).toString();
                if (position == ntotal) { // <New file>
                    DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            String fname = editText.getText().toString();
                                            if (!fname.endsWith(".funcxy"))
                                                fname += ".funcxy";
                                            File file = new File(dir, fname);
                                            doFuncOutputWork(file, fname);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                    alert.dismiss();
                    new AlertDialog.Builder(context).setMessage("FuncXY file name").
                            setPositiveButton("OK", dialogClickListener).
                            setView(editText).
                            setNegativeButton("Cancel", dialogClickListener).show();
                } else {
                    File file = new File(dir, name);
                    alert.dismiss();
                    doFuncOutputWork(file, name);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(listview);
        alert = builder.create();
        alert.show();
    }

    /**
     * Returns the files of dir whose names end with ext, sorted by String.compareTo, an empty
     * array when none match, or null when dir can't be listed.
     */
    private File[] sortFileList(File dir, String ext) {
        File f[] = dir.listFiles();
        if(f == null)
            return null;
        int ncount = 0;
        for (int i=0; i < f.length; i++)
            if(f[i].getName().endsWith(ext))
                ncount++;
        File f1[] = new File[ncount];
        int newCount = 0;
        for (int i=0; i < f.length; i++) {
            if(f[i].getName().endsWith(ext)) {
                File n = f[i];
                // Walks the sorted prefix and swaps whenever a stored name is larger, carrying the
                // larger file on; inserting "b" into [a, c] swaps it with c at index 1 and puts c
                // at index 2. The order is case-sensitive, so "Z.funcxy" comes before "a.funcxy".
                for(int j = 0; j< newCount; j++) {
                    int c = f1[j].getName().compareTo(n.getName());
                    if(c > 0) {
                        File n1 = f1[j];
                        f1[j] = n;
                        n = n1;
                    }
                }
                f1[newCount++] = n;
            }
        }
        return f1;
    }

    /**
     * Shows the list of supported math functions as plain text in a dialog.
     */
    public void processAvailCommand() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tvx = new TextView(this);
        builder.setView(tvx);
        String helpString = "Available math functions:" +
                "\nsin(), cos(), tan(), asin(), acos(), atan(), sqrt()," +
                "\nabs(), floor(), ceil(), exp(), log(), max(), min()." +
                "\nThe constant pi (or PI) is also available." +
                "\n" +
                "\nYou can use conditional expressions as in the programming languages C and Java.\n\n" +
                "(Use the back button to close this window.)";
        tvx.setText(helpString);
        tvx.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Shows an HTML text with two links and the version strings; LinkMovementMethod makes the
     * links respond to taps.
     */
    public void processAboutCommand() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tvx = new TextView(this);
        builder.setView(tvx);
        String httpFuncXYString = "http://home.example/funcxy.html";
        String googlePlayString = "https://play.google.com/store/" +
                "apps/details?id=am.graphics.funcxy";
        String aboutString =
                "Use this link for help and more info:" +
                        "\n<a href=\"" + httpFuncXYString +
                        "\"><br>" + httpFuncXYString + "</a> " +
                        "\n<br>" + appVersion + ", " + dateVersion +
                        "<br>or visit Google Play:" + "\n" +
                        "<a href=\"" + googlePlayString + "\"><br>" +
                        googlePlayString + "</a> " +
                        "\n<br>Programmed by Alex Doe.<br";
        tvx.setText(Html.fromHtml(aboutString));
        tvx.setMovementMethod(LinkMovementMethod.getInstance());
        alert = builder.create();
        alert.show();
    }

    /**
     * Formats an angle for the edit fields. Rounding to four decimals first keeps values like
     * 19.9999999 or -29.9999999 from showing as 19.9 or -29.9, and 0 from showing in exponent form.
     * If the first decimal is nonzero one decimal is kept, otherwise the ".0" is dropped.
     * Example: 20.0 gives "20" and 75.5 gives "75.5".
     */
    String strNeat(double x) {
        // For 75.5 the text is "75.5000"; idx lands on the first decimal, which is nonzero, so it
        // moves past it and "75.5" is returned. For "20.0000" idx steps back onto the point and
        // "20" is returned.
        String strx = String.format(java.util.Locale.ROOT, "%.4f", x);
        int idx = strx.indexOf('.') + 1;
        if(strx.charAt(idx) != '0') idx++;
        else idx--;
        return strx.substring(0, idx);
    }

    /**
     * Truncates toward zero to one decimal: 19.96 becomes 19.9 and -29.97 becomes -29.9. Dividing
     * by the float 10.0f leaves float precision, which strNeat later rounds away.
     */
    double roundOneDec(double X) {
        return ((int) (X * 10.0))/10.0f;
    }

    /**
     * Non-positive values become 1; others are rounded to two decimals, so 1.234 gives
     * (int)(123.9) = 123, i.e. 1.23, and 144 stays 144.
     */
    void setScalePerc(double spc) {
        if (spc <= 0.0f) spc = 1.0f;
        int f = (int) (100 * spc + 0.5);
        scalePerc = f / 100.0f;
    }

    void setViewAngleDeg(double vad) {
    }

    /**
     * Clamps phi to 0..180, wraps theta into -180..180 (190 becomes -170), truncates both to one
     * decimal, stores degrees and radians, and writes the neat text into the angle fields of the
     * current mode.
     */
    void setAngles(double phi1, double theta1) {
        if(phi1 > 180.0) phi1 = 180.0;
        if(phi1 < 0.0) phi1 = 0.0;
        while(theta1 > 180.0) theta1 -= 360.0;
        while(theta1 < -180.0) theta1 += 360.0;
        // The radian conversion uses a float value of pi, so the radians carry float precision.
        phi = (phiDeg = roundOneDec(phi1)) * 3.141592f / 180.0;
        theta = (thetaDeg = roundOneDec(theta1)) * 3.141592f / 180.0;
        if(coordMode == CARTESIAN) {
            phiECartes = strNeat(phiDeg);
            thetaECartes = strNeat(thetaDeg);
            etPhiE.setText(phiECartes);
            etThetaE.setText(thetaECartes);
        }
        if(coordMode == CYLINDRICAL) {
            phiECyl = strNeat(phiDeg);
            thetaECyl = strNeat(thetaDeg);
            cyl.etCylPhiE.setText(phiECyl);
            cyl.etCylThetaE.setText(thetaECyl);
        }
        if(coordMode == SPHERICAL) {
            phiESphere = strNeat(phiDeg);
            thetaESphere = strNeat(thetaDeg);
            spherical.etSpherePhiE.setText(phiESphere);
            spherical.etSphereThetaE.setText(thetaESphere);
        }
        if(coordMode == PARAMSURF) {
            phiEParamSurf = strNeat(phiDeg);
            thetaEParamSurf = strNeat(thetaDeg);
            paramsurf.etParamSurfPhiE.setText(phiEParamSurf);
            paramsurf.etParamSurfThetaE.setText(thetaEParamSurf);
        }

    } // setAngles

    /**
     * Reads the two angle fields of the current mode into its angle strings; if either is not
     * numeric it shows one message and returns false, otherwise setAngles normalizes them and
     * writes them back, so "370" for theta comes back as "10".
     */
    boolean checkSetPhiTheta() {
        int wrongvalues = 0;
        if(coordMode == CARTESIAN) {
            phiECartes = etPhiE.getText().toString();
            thetaECartes = etThetaE.getText().toString();
            if(!(isNumeric(phiECartes) && isNumeric(thetaECartes)))
                wrongvalues++;
        }
        if(coordMode == CYLINDRICAL) {
            phiECyl = cyl.etCylPhiE.getText().toString();
            thetaECyl = cyl.etCylThetaE.getText().toString();
            if(!(isNumeric(phiECyl) && isNumeric(thetaECyl)))
                wrongvalues++;
        }
        if(coordMode == SPHERICAL) {
            phiESphere = spherical.etSpherePhiE.getText().toString();
            thetaESphere = spherical.etSphereThetaE.getText().toString();
            if(!(isNumeric(phiESphere) && isNumeric(thetaESphere)))
                wrongvalues++;
        }
        if(coordMode == PARAMSURF) {
            phiEParamSurf = paramsurf.etParamSurfPhiE.getText().toString();
            thetaEParamSurf = paramsurf.etParamSurfThetaE.getText().toString();
            if(!(isNumeric(phiEParamSurf) && isNumeric(thetaEParamSurf)))
                wrongvalues++;
        }
        if (wrongvalues > 0) {
            showMessage("Incorrect angles given");
            return false;
        }
        if(coordMode == CARTESIAN)
            setAngles(Float.valueOf(phiECartes).floatValue(), Float.valueOf(thetaECartes).floatValue());
        if(coordMode == CYLINDRICAL)
            setAngles(Float.valueOf(phiECyl).floatValue(), Float.valueOf(thetaECyl).floatValue());
        if(coordMode == SPHERICAL)
            setAngles(Float.valueOf(phiESphere).floatValue(), Float.valueOf(thetaESphere).floatValue());
        if(coordMode == PARAMSURF)
            setAngles(Float.valueOf(phiEParamSurf).floatValue(), Float.valueOf(thetaEParamSurf).floatValue());
        return true;
    } // checkSetPhiTheta

    /**
     * Loads the object's data and marks it ready.
     */
    void prepareView(int w, int h) {
        obj.read();
        objReady = true;
    }
    
    /**
     * Keeps scalePerc positive before a plot.
     */
    void checkSomeData() {
        if (scalePerc <= 0.0) setScalePerc(1.0);
        if (viewAngleDeg <= 2.0) setViewAngleDeg(10.0);
    }

    /**
     * Plot pipeline: parse ranges and evaluate formulas, then build Obj3D, set the viewpoint,
     * attach the renderer once and switch to the draw layout. A false result from generateImage
     * leaves the current screen unchanged.
     */
    void backgroundTaskFromEdit() {
        messageString = null;
        checkSomeData();
        if (generateImage()) {
            if (messageString == null) {
                obj = new Obj3D(this);
                // The view gets 85 percent of the width, matching the drawing area in
                // makeDrawLayout; the rest holds the button column.
                int width = displayWidth * 85 / 100;
                int height = displayHeight;
                prepareView(width, height);
                initViewpointEtc();
                // renderAction is called once per GL view; later plots skip it.
                if(!rendererCalled) {
                    mGLSurfaceView.renderAction(this, width, height);
                    rendererCalled = true;
                }
                makeDrawLayout(true);
                editviewvisible = false;
                mathjaxviewvisible = false;
            }
        }
    }

    /**
     * Starts a new MyThread for this activity on each call.
     */
    void drawingDone() {
        new MyThread(this).start();
    }

    /**
     * Places the viewer at 1.5 times the object's smallest distance and derives the viewing angle
     * as twice atan(1 / rho) in degrees, truncated and capped at 60; rho = 2 gives 2 * 26.57 = 53,
     * and scalePerc becomes 4 * 53 = 212.
     */
    void initViewpointEtc() {
        rho = obj.rhoMin * 1.5;
        rhoMin = obj.rhoMin;
        rhoMax = obj.rhoMax;
        viewAngleDeg = (int) (360.0 * Math.atan(1.0 / rho) / Math.PI);
        if (viewAngleDeg > 60.0)
            viewAngleDeg = 60.0;
        setViewAngleDeg(viewAngleDeg);
        setScalePerc(4.0 * viewAngleDeg);
        gestureOrAngleButton = true;
    }

    /**
     * Replaces the screen with the GL view on the left and a column of eight buttons on the right,
     * each a weighted eighth of the display height; the handlers change angles, distance or axes
     * and set gestureOrAngleButton.
     */
    void makeDrawLayout(boolean noerrors) {
        gestureOrAngleButton = false;
        editviewvisible = false;
        mathjaxviewvisible = false;
        llScreen = new LinearLayout(this);
        llScreen.setOrientation(LinearLayout.HORIZONTAL);
        llView = new LinearLayout(this);
        llButtons = new LinearLayout(this);
        drawWidth = displayWidth * 85 / 100;
        drawHeight = displayHeight;
        LinearLayout.LayoutParams lpView =
                new LinearLayout.LayoutParams(drawWidth, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        llView.setLayoutParams(lpView);
        mGLSurfaceView.setLayoutParams(lpView);
        LinearLayout.LayoutParams lpButtons =
                new LinearLayout.LayoutParams(displayWidth * 15 / 100, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        llButtons.setLayoutParams(lpButtons);
        llButtons.setOrientation(LinearLayout.VERTICAL);
        vpDefault = new Button(this);
        vpDown = new Button(this);
        vpUp = new Button(this);
        vpLeft = new Button(this);
        vpRight = new Button(this);
        distIncr = new Button(this);
        distDecr = new Button(this);
        axesShow = new Button(this);
        vpDefault.setBackgroundResource(R.drawable.mybuttonstyle);
        vpDown.setBackgroundResource(R.drawable.mybuttonstyle);
        vpUp.setBackgroundResource(R.drawable.mybuttonstyle);
        vpLeft.setBackgroundResource(R.drawable.mybuttonstyle);
        vpRight.setBackgroundResource(R.drawable.mybuttonstyle);
        distIncr.setBackgroundResource(R.drawable.mybuttonstyle);
        distDecr.setBackgroundResource(R.drawable.mybuttonstyle);
        axesShow.setBackgroundResource(R.drawable.mybuttonstyle);
        vpDefault.setText("default");
        vpDown.setText("down");
        vpUp.setText("up");
        vpLeft.setText("left");
        vpRight.setText("right");
        distIncr.setText("far");
        distDecr.setText("near");
        axesShow.setText(showAxes ? "no axes" : "axes");
        LinearLayout.LayoutParams lp1 =
            new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        displayHeight/8, 1f);
        vpDefault.setLayoutParams(lp1);
        vpDown.setLayoutParams(lp1);
        vpUp.setLayoutParams(lp1);
        vpLeft.setLayoutParams(lp1);
        vpRight.setLayoutParams(lp1);
        distIncr.setLayoutParams(lp1);
        distDecr.setLayoutParams(lp1);
        axesShow.setLayoutParams(lp1);
        llButtons.addView(vpDefault);
        llButtons.addView(vpDown);
        llButtons.addView(vpUp);
        llButtons.addView(vpLeft);
        llButtons.addView(vpRight);
        llButtons.addView(distIncr);
        llButtons.addView(distDecr);
        llButtons.addView(axesShow);
        vpDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same angles as the start values of phiDeg and thetaDeg, plus the starting
                // distance.
                setAngles(75.0f, 20.0f);
                initViewpointEtc();
            }
        });
        vpDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps of 15 degrees; down raises phi, and setAngles stops it at 180, as up stops
                // at 0.
                setAngles(phiDeg + 15.0f, thetaDeg);
                gestureOrAngleButton = true;
            }
        });
        vpUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAngles(phiDeg - 15.0f, thetaDeg);
                gestureOrAngleButton = true;
            }
        });
        vpLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAngles(phiDeg, thetaDeg - 15.0f);
                gestureOrAngleButton = true;
            }
        });
        vpRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setAngles wraps theta, so pressing right at 170 gives -175.
                setAngles(phiDeg, thetaDeg + 15.0f);
                gestureOrAngleButton = true;
            }
        });
        distIncr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves away by a factor 1.3 up to obj.rhoMax and recomputes the angle; rho 10
                // becomes 13, atan(1/13) is 4.40 degrees, so viewAngleDeg is 8 and scalePerc 32.
                rho = rho * 1.3f;
                if(rho > obj.rhoMax) rho = obj.rhoMax;
                double rhoAngleRad = Math.atan(1.0/rho);
                viewAngleDeg = (int)(360.0*rhoAngleRad/Math.PI);
                setViewAngleDeg(viewAngleDeg);
                setScalePerc(4.0 * viewAngleDeg);
                gestureOrAngleButton = true;
            }
        });
        distDecr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves closer only when the result stays at or above obj.rhoMin; with rhoMin 8,
                // rho 10 is below 10.4 and stays unchanged.
                if(rho >= 1.3f * obj.rhoMin) {
                    rho = rho / 1.3f;
                    double rhoAngleRad = Math.atan(1.0 / rho);
                    viewAngleDeg = (int) (360.0 * rhoAngleRad / Math.PI);
                    setViewAngleDeg(viewAngleDeg);
                    setScalePerc(4.0 * viewAngleDeg);
                    gestureOrAngleButton = true;
                }
            }
        });
        axesShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAxes = ! showAxes;
                // The label names the action the next press performs.
                axesShow.setText(showAxes ? "no axes" : "axes");
                gestureOrAngleButton = true;
            }
        });

        // A view may have only one parent, so the GL view is detached from the previous draw
        // layout before being added again.
        if (surfaceCreated && mGLSurfaceView != null &&
                mGLSurfaceView.getParent() != null)
            ((ViewGroup) mGLSurfaceView.getParent()).removeView(mGLSurfaceView);
        llView.addView(mGLSurfaceView);
        llScreen.addView(llView);
        llScreen.addView(llButtons);
        surfaceCreated = true;
        setContentView(llScreen);
        funchoiceScreen = false;
    } // makeDrawLayout

    /**
     * Reads and checks the four range fields of the current mode, saves their text, then builds
     * and evaluates the formula over a 100 by 100 interval grid. Returns false on any failure;
     * range errors show a message naming the field.
     */
    boolean generateImage() {
        if(coordMode == CARTESIAN) {
            min1 = etXMin;
            max1 = etXMax;
            min2 = etYMin;
            max2 = etYMax;
        }
        if(coordMode == CYLINDRICAL) {
            min1 = cyl.etThetaMin;
            max1 = cyl.etThetaMax;
            min2 = cyl.etRMin;
            max2 = cyl.etRMax;
        }
        if(coordMode == SPHERICAL) {
            min1 = spherical.etSphereThetaMin;
            max1 = spherical.etSphereThetaMax;
            min2 = spherical.etSpherePhiMin;
            max2 = spherical.etSpherePhiMax;
        }
        if(coordMode == PARAMSURF) {
            min1 = paramsurf.etUMin;
            max1 = paramsurf.etUMax;
            min2 = paramsurf.etVMin;
            max2 = paramsurf.etVMax;
        }
        // Each limit is parsed with simpleExpr, whose failure value is myNaN; empty text also
        // fails.
        sxa = min1.getText().toString();
        xa = simpleExpr(sxa);
        if(xa == myNaN) {
            String msgText = ( coordMode == CARTESIAN ? "xMin" :
                    (coordMode == PARAMSURF ? "uMin" : "thetaMin")) + " incorrect.";
            showMessage(msgText);
            return false;
        }
        setScalePerc(scalePerc);
        sxb = max1.getText().toString();
        xb = simpleExpr(sxb);

        if(xb == myNaN) {
            String msgText = ( coordMode == CARTESIAN ? "xMax" :
                    coordMode == PARAMSURF ? "uMax" : "thetaMax") + " incorrect.";
            showMessage(msgText);
            return false;
        }
        sya = min2.getText().toString();
        ya = simpleExpr(sya);
        if(ya == myNaN) {
            String msgText = ( coordMode == CARTESIAN ? "yMin"
                    : coordMode == CYLINDRICAL ? "rMin"
                    : coordMode == SPHERICAL ? "phiMin" :
                    coordMode == PARAMSURF ? "vMin" : "yMin" ) + " incorrect.";
            showMessage(msgText);
            return false;
        }
        if (viewAngleDeg <= 0.0) viewAngleDeg = 30.0;
        setViewAngleDeg(viewAngleDeg);
        syb = max2.getText().toString();
        yb = simpleExpr(syb);
        if(yb == myNaN) {
            String msgText = ( coordMode == CARTESIAN ? "yMax"
                    : coordMode == CYLINDRICAL ? "rMax"
                    : coordMode == SPHERICAL ? "phiMax" :
                    coordMode == PARAMSURF ? "vMax" : "yMax" ) + " incorrect.";
            showMessage(msgText);
            return false;
        }
        // Equal limits pass, giving a step of 0; "-6" and "+6" pass with xa = -6 and xb = 6.
        if (xa > xb || ya > yb) {
            showMessage("Range error: xa=" + xa + " xb=" + xb + " ya=" + ya + " yb=" + yb);
            return false;
        }
        // Range texts are stored only now, after all four parsed and the order check passed.
        if (coordMode == CARTESIAN) {
            xMin = sxa;
            xMax = sxb;
            yMin = sya;
            yMax = syb;
        }
        if (coordMode == CYLINDRICAL) {
            thetaMin = sxa;
            thetaMax = sxb;
            rMin = sya;
            rMax = syb;
        }
        if (coordMode == SPHERICAL) { // hor. and vert. angle
            thetaSphereMin = sxa;
            thetaSphereMax = sxb;
            phiSphereMin = sya;
            phiSphereMax = syb;
        }
        if (coordMode == PARAMSURF) {
            uMin = sxa;
            uMax = sxb;
            vMin = sya;
            vMax = syb;
        }
 
        nSteps = 100;
        // With nSteps = 100 and limits -pi..pi the step is 2pi/100, about 0.0628.
        dx = (xb - xa) / nSteps;
        dy = (yb - ya) / nSteps;
        String formulaString = "";
        if(coordMode == CARTESIAN) {
            formulaString = etFun.getText().toString();
            formulaCartesString = formulaString;
        }
        if(coordMode == CYLINDRICAL) {
            formulaString = cyl.etCylFun.getText().toString();
            formulaCylString = formulaString;
        }
        if(coordMode == SPHERICAL) {
            formulaString = spherical.etSphereFun.getText().toString();
            formulaSphereString = formulaString;
        }
        // The three parametric formulas must all parse before UVevaluate fills the grid, and its
        // result is returned directly.
        if(coordMode == PARAMSURF) {
            formulaXUV = paramsurf.etxuv.getText().toString();
            xUVexpr = new UVexpression(this, formulaXUV, "x");
            formulaYUV = paramsurf.etyuv.getText().toString();
            yUVexpr = new UVexpression(this, formulaYUV, "y");
            formulaZUV = paramsurf.etzuv.getText().toString();
            zUVexpr = new UVexpression(this, formulaZUV, "z");
            if(!(xUVexpr.OK && yUVexpr.OK && zUVexpr.OK))
                return false;
            uvEval = new UVevaluate(this, xUVexpr, yUVexpr, zUVexpr);
            return uvEval.generate(xa, dx, nSteps, ya, dy, nSteps);
        }
        else {
            // The other modes evaluate one formula through XYexpression.
            xyE = new XYexpression(this, formulaString);
            if(!xyE.OK) return false;
        }
        if(coordMode != PARAMSURF)
            return xyE.generate(xa, dx, nSteps, ya, dy, nSteps);
        else return false;
    } // generateImage

    /**
     * Shows the formula text from pos onward under a title naming the error; pos must lie within
     * the text, or substring throws.
     */
    void showErrorMessage(EditText et, int pos, String messageStr){
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        String formulaStr = et.getText().toString();
        formulaStr = formulaStr.substring(pos);
        bld.setTitle(messageStr + " found near the start of");
        bld.setMessage(formulaStr);
        bld.setPositiveButton("OK", null);
        bld.show();
    }

    /**
     * Treats the soft keyboard as shown when the root view is more than 100 pixels taller than the
     * visible frame; each call adds another layout listener.
     */
    void checkSoftKeyboardPresent()
    {
        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().
            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);
                    int heightdiff =
                            activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                    keyboardshows = (heightdiff > 100);
                }
            }
        );
    }

    /**
     * On each touch release in the field, builds the custom keyboard for the current mode,
     * registers the field and passes the event on; release events are consumed, others return
     * false so the field handles them normally.
     */
    void setTouchListener(final EditText et) {
        if(!customKeyboardUsed)
            return;
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                errorShown = false;
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    EditText edittext = (EditText) v;
                    Layout layout = edittext.getLayout();
                    mFuncKeyboard = new CustomKeyboard(basic, R.id.keyboardview,
                            coordMode == CARTESIAN ? R.xml.funckbd :
                            coordMode == CYLINDRICAL ? R.xml.funccylkbd :
                            coordMode == SPHERICAL? R.xml.funcspherekbd :
                                    R.xml.funcparamsurfkbd);
                    mFuncKeyboard.registerEditText(et);
                    mFuncKeyboard.furtherOnTouchActions(et, event, layout);
                    return true;
                }
                return false;
            }
        });
    } // setTouchListener

    /**
     * Steps over the current character and any spaces after it.
     */
    void advance(String s) {
        simplePtr++;
        simpleSkip(s);
    }
    
    /**
     * Parses the whole string as sums and differences of terms, e.g. "-pi / 2 + 1" gives about
     * -0.571; text left over, such as the "x" in "6 x", makes it return myNaN.
     */
    double simpleExpr(String s) { // expr = term {'+' term | '-' term }
        simplePtr = 0;
        double value1 = simpleTerm(s);
        if(value1 == myNaN)
            return myNaN;
        simpleSkip(s);
        while(true) {
            if(simplePtr < s.length() && s.charAt(simplePtr) == '+') {
                advance(s);
                double value2 = simpleTerm(s);
                if(value2 == myNaN)
                    return myNaN;
                value1 += value2;
                continue;
            }
            if(simplePtr < s.length() && s.charAt(simplePtr) == '-') {
                advance(s);
                double value2 = simpleTerm(s);
                if(value2 == myNaN)
                    return myNaN;
                value1 -= value2;
                continue;
            }
            break;
        }
        // The whole text must be consumed.
        if(simplePtr != s.length())
            return myNaN;
        return value1;
    } // simpleExpr

    void simpleSkip(String s) {
        for(; simplePtr < s.length() && s.charAt(simplePtr) == ' ' ; )
            simplePtr++;
    }

    /**
     * Applies * and / left to right, so "3pi/8" gives 3pi and then 1.178; a zero divisor returns
     * myNaN.
     */
    double simpleTerm(String s) { // term = factor {'*' factor | '/' factor }
        simpleSkip(s);
        double value1 = simpleFactor(s);
        if(value1 == myNaN)
            return myNaN;
        while(true) {
            simpleSkip(s);
            if(simplePtr < s.length() && s.charAt(simplePtr) == '*') {
                advance(s);
                double value2 = simpleFactor(s);
                if(value2 == myNaN)
                    return myNaN;
                value1 *= value2;
                continue;
            }
            if (simplePtr < s.length() && s.charAt(simplePtr) == '/') {
                advance(s);
                double value2 = simpleFactor(s);
                if(value2 == 0.0)
                    return myNaN;
                if(value2 == myNaN)
                    return myNaN;
                value1 /= value2;
                continue;
            }
            break;
        }
        return value1;
    } // simpleTerm

    /**
     * Reads an optional sign, then either pi or the longest prefix that Double.parseDouble
     * accepts, optionally followed by pi as a multiplier: "2pi" tries "2pi" and "2p" before "2",
     * then multiplies by pi.
     */
    double simpleFactor(String s) {
        simpleSkip(s);
        double value1;
        int factorSign = +1;
        if(simplePtr < s.length()) {
            char c = s.charAt(simplePtr);
            // One leading sign is taken here; a second sign belongs to the number, so "--3" reads
            // -3 and negates it to 3.
            if (c == '+' || c == '-') {
                simplePtr++;
                simpleSkip(s);
                if(c == '-')
                factorSign = -1;
            }
        }
        if(simplePtr+1 < s.length() && s.charAt(simplePtr) == 'p' && s.charAt(simplePtr + 1) == 'i') {
            simplePtr += 2;
            return factorSign == -1 ? -Math.PI : Math.PI;
        }
        // Longest numeric prefix starting at simplePtr
        int p1 = s.length();
        String subS;
        // Shrinks the candidate from the end until it parses; nothing left to read, as in "" or a
        // trailing "+", yields myNaN.
        while(true) {
            if(p1 <= simplePtr)
                return myNaN;
            subS = s.substring(simplePtr, p1);
            if(Basic.isNumeric(subS))
                break;
            p1--;
        }
        value1 = Double.parseDouble(subS);
        simplePtr = p1;
        simpleSkip(s);
        if(simplePtr+1 < s.length() && s.charAt(simplePtr) == 'p' && s.charAt(simplePtr + 1) == 'i') {
            simplePtr += 2;
            value1 *= Math.PI;
        }
        if(factorSign == -1)
            value1 = -value1;
        return value1;
    } // simpleFactor

    /**
     * Shows the message with the position, marks that position in the current mode's edit layout
     * while rebuilding it, then resets errorPosition to -1 so later rebuilds carry no mark; in
     * parametric mode only the layout is rebuilt.
     */
    void syntaxError(String ident, int pos1, int parentheses){
        String msg = ident + pos1 + ".";
        if(parentheses != 0)
            msg += "\nCheck parentheses.";
        showMessage(msg);
        if(coordMode == CARTESIAN) {
            cartesian.errorPosition = pos1;
            cartesian.makeEditLayout();
            cartesian.errorPosition = -1;
        }
        if(coordMode == CYLINDRICAL) {
            cyl.errorPosition = pos1;
            cyl.makeEditLayout();
            cyl.errorPosition = -1;
        }
        if(coordMode == SPHERICAL) {
            spherical.errorPosition = pos1;
            spherical.makeEditLayout();
            spherical.errorPosition = -1;
        }
        if(coordMode == PARAMSURF) {
            paramsurf.makeEditLayout();
        }
    }

    /**
     * Shows the parametric formula from pos1 on, with the parentheses hint added when the count is
     * nonzero, then rebuilds the parametric layout.
     */
    void paramSurfSyntaxError(EditText et, String ident, int pos1, int parentheses){
        String msg = ident;
        if(parentheses != 0)
            msg = msg + "Check parentheses. ";
        showErrorMessage(et,pos1,msg + "Error");
        paramsurf.makeEditLayout();
    }

}
