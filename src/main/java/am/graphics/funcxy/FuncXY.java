/*
 * Handles the options menu and the Back button for the function plotter activity, working on
 * shared state inherited from Basic. The menu offers ten example surfaces, saving, reading and
 * deleting function data, a list of available functions, an about screen, and a switch between the
 * custom and system keyboards. Each example picks a coordinate mode, shows that mode's layout and
 * creates the mode's helper on first use. It then loads formulas, ranges and view angles into the
 * shared fields and rebuilds the edit layout. Back moves between the function choice screen, the
 * editor, the MathJax view and other views, and saves usage data before leaving from the choice
 * screen.
 */
package am.graphics.funcxy;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;

public class FuncXY extends Basic {

    /**
     * Item ids are distinct offsets from Menu.FIRST, and onOptionsItemSelected switches on them,
     * so a new item needs an offset not used here.
     */
    private static final int EXAMPLE1_ID = Menu.FIRST + 2;
    private static final int EXAMPLE2_ID = Menu.FIRST + 3;
    private static final int EXAMPLE3_ID = Menu.FIRST + 4;
    private static final int EXAMPLE4_ID = Menu.FIRST + 5;
    private static final int EXAMPLE5_ID = Menu.FIRST + 6;
    private static final int EXAMPLE6_ID = Menu.FIRST + 7;
    private static final int EXAMPLE7_ID = Menu.FIRST + 8;
    private static final int EXAMPLE8_ID = Menu.FIRST + 9;
    private static final int EXAMPLE9_ID = Menu.FIRST + 10;
    private static final int EXAMPLE10_ID = Menu.FIRST + 11;
    private static final int FUNC_AVAIL_ID = Menu.FIRST + 12;
    private static final int SAVE_ID = Menu.FIRST + 13;
    private static final int OPEN_ID = Menu.FIRST + 14;
    private static final int DELETE_ID = Menu.FIRST + 15;
    private static final int INFO_ID = Menu.FIRST + 16;
    private static final int KEYBOARD_ID = Menu.FIRST + 17;
    /**
     * These are kept from onCreateOptionsMenu so later code can reach the items without a lookup;
     * keyboardMenuItem gets its title swapped when the keyboard choice changes.
     */
    MenuItem keyboardMenuItem;
    MenuItem saveMenuItem;
    MenuItem openMenuItem;
    MenuItem deleteMenuItem;

    public void onRadioButtonClicked(View v) {
        // Only a button that is now checked changes coordMode; the layout is not switched here.
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            case R.id.radio_cartesian:
                if (checked) coordMode = CARTESIAN;
                break;
            case R.id.radio_cylindrical:
                if (checked) coordMode = CYLINDRICAL;
                break;
            case R.id.radio_spherical:
                if (checked) coordMode = SPHERICAL;
                break;
            case R.id.radio_paramsurf:
                if (checked) coordMode = PARAMSURF;
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // All items share order 0, so they appear in the order they are added.
        menu.add(Menu.NONE, EXAMPLE1_ID, 0, textEx1);
        menu.add(Menu.NONE, EXAMPLE2_ID, 0, textEx2);
        menu.add(Menu.NONE, EXAMPLE3_ID, 0, textEx3);
        menu.add(Menu.NONE, EXAMPLE4_ID, 0, textEx4);
        menu.add(Menu.NONE, EXAMPLE5_ID, 0, textEx5);
        menu.add(Menu.NONE, EXAMPLE6_ID, 0, textEx6);
        menu.add(Menu.NONE, EXAMPLE7_ID, 0, textEx7);
        menu.add(Menu.NONE, EXAMPLE8_ID, 0, textEx8);
        menu.add(Menu.NONE, EXAMPLE9_ID, 0, textEx9);
        menu.add(Menu.NONE, EXAMPLE10_ID, 0, textEx10);
        menu.add(Menu.NONE, SAVE_ID, 0, "Save function data");
        menu.add(Menu.NONE, OPEN_ID, 0, "Read function data");
        menu.add(Menu.NONE, DELETE_ID, 0, "Delete data file");
        menu.add(Menu.NONE, FUNC_AVAIL_ID, 0, "Available math functions");
        menu.add(Menu.NONE, INFO_ID, 0, "About");
        // The keyboard item offers the keyboard that is not in use now.
        menu.add(Menu.NONE, KEYBOARD_ID, 0,
                customKeyboardUsed ? "Use standard keyboard" : "Use customKeyboard");
        keyboardMenuItem = menu.findItem(KEYBOARD_ID);
        saveMenuItem = menu.findItem(SAVE_ID);
        openMenuItem = menu.findItem(OPEN_ID);
        deleteMenuItem = menu.findItem(DELETE_ID);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false keeps the options menu from showing while the function choice screen is
        // up.
        return !funchoiceScreen;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Any menu choice first clears the red error marking and the error-shown flag.
        redTextPresent = false;
        errorShown = false;

        switch (itemId) {
            case SAVE_ID:
                // From the menu items: the first flag true saves, the third flag true deletes, and
                // all flags false reads.
                saveOrOpenData(true, false, false);
                return true;
            case DELETE_ID:
                saveOrOpenData(false, false, true);
                return true;
            case OPEN_ID:
                // Reading needs an edit layout for the current mode, so when the editor is not
                // showing it is built first. Any mode value other than the three named ones falls
                // back to the Cartesian layout.
                if (!editviewvisible) {
                    setContentView(R.layout.activity_func_xy);
                    if (coordMode == CYLINDRICAL) cyl.makeEditLayout();
                    else if (coordMode == SPHERICAL) spherical.makeEditLayout();
                    else if (coordMode == PARAMSURF) paramsurf.makeEditLayout();
                    else cartesian.makeEditLayout();

                }
                saveOrOpenData(false, false, false);
                st.clear();
                return true;
            case EXAMPLE10_ID: {
                // Every example case follows one pattern: set coordMode, clear st, show the mode's
                // layout, create the helper only if missing, fill the fields, and call
                // makeEditLayout after all of them are set.
                coordMode = PARAMSURF;
                st.clear();
                setContentView(R.layout.paramsurf);
                // work() runs only when the helper is first created; later examples in the same
                // mode reuse the existing instance.
                if (paramsurf == null) {
                    paramsurf = new ParamSurf(this);
                    paramsurf.work();
                }
                nSteps = 100;
                formulaXUV = formula10XParamSurf;
                formulaYUV = formula10YParamSurf;
                formulaZUV = formula10ZParamSurf;
                // The formulas go straight into the edit boxes, while ranges and view angles are
                // only stored as strings such as "2*pi" and are not parsed here.
                paramsurf.etxuv.setText(formulaXUV);
                paramsurf.etyuv.setText(formulaYUV);
                paramsurf.etzuv.setText(formulaZUV);

                uMin = "0";
                uMax = "2*pi";
                vMin = "0";
                vMax = "2*pi";
                phiEParamSurf = "75";
                thetaEParamSurf = "20";
                // The axes flag and its checkbox are set together so the checkbox matches the
                // showAxes value that FuncRenderer reads when drawing.
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                rho = 0.0;
                makeFuncParamSurfString();
                paramsurf.makeEditLayout();
                return true;
            }
            case EXAMPLE9_ID: {
                coordMode = PARAMSURF;
                st.clear();
                setContentView(R.layout.paramsurf);
                if (paramsurf == null) {
                    paramsurf = new ParamSurf(this);
                    paramsurf.work();
                }
                nSteps = 100;
                formulaXUV = formula9XParamSurf;
                formulaYUV = formula9YParamSurf;
                formulaZUV = formula9ZParamSurf;
                paramsurf.etxuv.setText(formulaXUV);
                paramsurf.etyuv.setText(formulaYUV);
                paramsurf.etzuv.setText(formulaZUV);

                uMin = "-8";
                uMax = "+8";
                vMin = "-pi";
                vMax = "+pi";
                phiEParamSurf = "75";
                thetaEParamSurf = "180";
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                rho = 0.0;
                makeFuncParamSurfString();
                paramsurf.makeEditLayout();
                return true;
            }
            case EXAMPLE8_ID: {
                coordMode = PARAMSURF;
                st.clear();
                setContentView(R.layout.paramsurf);
                if (paramsurf == null) {
                    paramsurf = new ParamSurf(this);
                    paramsurf.work();
                }
                nSteps = 100;
                formulaXUV = formula8XParamSurf;
                formulaYUV = formula8YParamSurf;
                formulaZUV = formula8ZParamSurf;
                paramsurf.etxuv.setText(formulaXUV);
                paramsurf.etyuv.setText(formulaYUV);
                paramsurf.etzuv.setText(formulaZUV);


                // Example 8 restores the default values held in the fields ending in 0 instead of
                // using literals.
                uMin = uMin0;
                uMax = uMax0;
                vMin = vMin0;
                vMax = vMax0;
                phiEParamSurf = phiEParamSurf0;
                thetaEParamSurf = thetaEParamSurf0;
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                rho = 0.0;
                makeFuncParamSurfString();
                paramsurf.makeEditLayout();
                return true;
            }
            case EXAMPLE7_ID: {
                coordMode = SPHERICAL;
                st.clear();
                setContentView(R.layout.spherical);
                if (spherical == null) {
                    spherical = new Spherical(this);
                    spherical.work();
                }

                // Examples 5, 6 and 7 set neither nSteps, scalePerc nor the view angle, so all
                // three keep whatever the previous example or edit left.
                formulaSphereString = formula7Sphere;
                spherical.etSphereFun.setText(formulaSphereString);
                thetaSphereMin = "0";
                thetaSphereMax = "6pi";
                phiSphereMin = "0.9";
                phiSphereMax = "1";
                phiESphere = "100";
                thetaESphere = "-45";
                showAxes = true;
                cbShowAxes.setChecked(showAxes);
                rho = 0.0;
                spherical.makeEditLayout();
                return true;
            }
            case EXAMPLE6_ID: {
                coordMode = SPHERICAL;
                st.clear();
                setContentView(R.layout.spherical);
                if (spherical == null) {
                    spherical = new Spherical(this);
                    spherical.work();
                }
                formulaSphereString = formula6Sphere;
                spherical.etSphereFun.setText(formulaSphereString);
                thetaSphereMin = thetaSphereMin0;
                thetaSphereMax = thetaSphereMax0;
                phiSphereMin = phiSphereMin0;
                phiSphereMax = phiSphereMax0;
                phiESphere = phiESphere0;
                thetaESphere = thetaESphere0;
                rho = 0.0;
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                spherical.makeEditLayout();
                return true;
            }
            case EXAMPLE5_ID: {
                coordMode = CYLINDRICAL;
                st.clear();
                setContentView(R.layout.cylindrical);
                if (cyl == null) {
                    cyl = new Cyl(this);
                    cyl.work();
                }
                formulaCylString = formula5Cyl;
                cyl.etCylFun.setText(formulaCylString);

                thetaMin = "0";
                thetaMax = "3pi";
                rMin = "3.8";
                rMax = "4";
                phiECyl = "85";
                thetaECyl = "-65";
                rho = 0.0;
                showAxes = true;
                cbShowAxes.setChecked(showAxes);
                cyl.makeEditLayout();
                return true;
            }
            case EXAMPLE4_ID: {
                coordMode = CYLINDRICAL;
                st.clear();
                setContentView(R.layout.cylindrical);
                if (cyl == null) {
                    cyl = new Cyl(this);
                    cyl.work();
                }
                // Examples 1 to 4 also set scalePerc to 160 and the view angle to 40 degrees;
                // examples 8 to 10 set only nSteps.
                nSteps = 70;
                formulaCylString = formula4Cyl;
                cyl.etCylFun.setText(formulaCylString);

                thetaMin = thetaMin0;
                scalePerc = 160.0;
                thetaMax = thetaMax0;
                rMin = rMin0;
                setViewAngleDeg(40.0);
                rMax = rMax0;
                phiECyl = phiECyl0;
                thetaECyl = thetaECyl0;
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                rho = 0.0;
                cyl.makeEditLayout();
                return true;
            }
            case EXAMPLE3_ID: {
                coordMode = CARTESIAN;
                st.clear();
                setContentView(R.layout.activity_func_xy);
                if (cartesian == null) {
                    cartesian = new Cartes(this);
                    cartesian.work();
                }
                nSteps = 100;
                formulaCartesString = formula3Cartes;
                // Cartesian mode writes its formula through the activity's etFun field rather than
                // through the helper.
                etFun.setText(formulaCartesString);

                xMin = "-6pi";
                scalePerc = 160.0;
                xMax = "+6pi";
                yMin = "-6pi";
                setViewAngleDeg(40.0);
                yMax = "+6pi";
                phiECartes = "60";
                thetaECartes = "-30";
                rho = 0.0;
                if (!editviewvisible) setContentView(R.layout.activity_func_xy);
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                cartesian.makeEditLayout();
                return true;
            }
            case EXAMPLE2_ID: {
                coordMode = CARTESIAN;
                st.clear();
                setContentView(R.layout.activity_func_xy);
                if (cartesian == null) {
                    cartesian = new Cartes(this);
                    cartesian.work();
                }
                nSteps = 70;
                formulaCartesString = formula2Cartes;
                etFun.setText(formulaCartesString);

                xMin = "-6";
                scalePerc = 160.0;
                xMax = "+6";
                yMin = "-6";
                setViewAngleDeg(40.0);
                yMax = "+6";
                phiECartes = "75";
                thetaECartes = "50";
                rho = 0.0;
                showAxes = true;
                cbShowAxes.setChecked(showAxes);
                if (!editviewvisible) setContentView(R.layout.activity_func_xy);
                cartesian.makeEditLayout();
                return true;
            }

            case EXAMPLE1_ID: {
                coordMode = CARTESIAN;
                st.clear();
                setContentView(R.layout.activity_func_xy);
                if (cartesian == null) {
                    cartesian = new Cartes(this);
                    cartesian.work();
                }
                nSteps = 70;
                formulaCartesString = formula1Cartes;
                etFun.setText(formulaCartesString);

                xMin = xMin0;
                scalePerc = 160.0;
                xMax = xMax0;
                yMin = yMin0;
                setViewAngleDeg(40.0);
                yMax = yMax0;
                phiECartes = phiECartes0;
                thetaECartes = thetaECartes0;
                rho = 0.0;
                showAxes = false;
                cbShowAxes.setChecked(showAxes);
                if (!editviewvisible) setContentView(R.layout.activity_func_xy);
                cartesian.makeEditLayout();
                return true;
            }

            case FUNC_AVAIL_ID:
                processAvailCommand();
                return true;

            case INFO_ID:
                processAboutCommand();
                return true;

            case KEYBOARD_ID:
                // Switching to the system keyboard hides the custom keyboard and drops the
                // reference, so later null checks treat it as absent.
                if (customKeyboardUsed) {
                    customKeyboardUsed = false;
                    keyboardMenuItem.setTitle("Use customKeyboard");
                    if (mFuncKeyboard != null) {
                        mFuncKeyboard.hideCustomKeyboard();
                        mFuncKeyboard = null;
                    }
                // Both branches rebuild the parametric formula string before workAgain, but only
                // in PARAMSURF mode.
                if (coordMode == PARAMSURF) makeFuncParamSurfString();
                workAgain();


                } else {
                    // Switching to the custom keyboard hides the system soft keyboard first; the
                    // menu title is only changed after workAgain returns.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The system keyboard can only be hidden through a view that has focus.
                    if (getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    customKeyboardUsed = true;
                if (coordMode == PARAMSURF) makeFuncParamSurfString();
                workAgain();
                    keyboardMenuItem.setTitle("Use standard keyboard");
            }
            // Both keyboard branches reach this line, so the event counts as handled either way.
            return true;// consume this event

        }

        // Unknown ids return false so the default menu handling can still process them.
        return false;
    }

    @Override
    public void onBackPressed() {
        if (funchoiceScreen) {
            // Leaving the choice screen saves with the second flag set, but only when the four
            // usage counters sum to more than zero; super.onBackPressed then runs as usual.
            if ((cartesUsed + cylUsed + sphericalUsed + paramsurfUsed) > 0)
                saveOrOpenData(true, true, false);
            super.onBackPressed();
        } else if (mathjaxviewvisible) {
            // In the MathJax view, Back calls paramsurf.work() instead of leaving the activity.
            paramsurf.work();
        } else if (editviewvisible) {
            // In the editor, a first Back only hides a visible custom keyboard; the next one goes
            // to the function choice screen.
            if ((mFuncKeyboard != null) && (mFuncKeyboard.isCustomKeyboardVisible())) {
                mFuncKeyboard.hideCustomKeyboard();
                mFuncKeyboard = null;
            } else {
                // Clearing the red marking resets errorPosition to -1 for the Cartesian,
                // cylindrical and spherical helpers; PARAMSURF gets no reset here.
                if (redTextPresent) {
                    redTextPresent = false;
                    if (coordMode == CARTESIAN) cartesian.errorPosition = -1;
                    else if (coordMode == CYLINDRICAL) cyl.errorPosition = -1;
                    else if (coordMode == SPHERICAL) spherical.errorPosition = -1;
                }
                enableFunChoice();
            }

        } else {
            // From any other view, Back returns to the current mode's editor. Each of the four
            // blocks rebuilds one mode's editor and clears funchoiceScreen.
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
    }
}
