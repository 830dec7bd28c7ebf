/*
 * Compiles a text formula in x and y (also r, theta, phi) into a postfix opcode array with a
 * recursive-descent parser, then runs that array on a value stack to evaluate the formula at a
 * point and to build a triangle mesh of its surface. The constructor parses once, from
 * expression() down through the precedence levels to pfactor() and number(), with readChar and
 * nextIs moving a shared cursor pos over buf and storepf appending opcodes to pfchar. eval() sets
 * the point and calls interpret(), which walks pfchar and takes constants from pffloat; generate()
 * calls eval() at every grid node and writes nodes and faces into the static Data d. The OK flag
 * is shared by parsing and evaluation: a step that meets an error clears it, and funcxy.errorShown
 * keeps most messages to one.
 */
package am.graphics.funcxy;

// use of objects of this class
//============================
// XYexpression ep = new XYexpression(this, fx); // parse the infix expression and translate it to postfix
// double f = ep.eval(x, y);			// execute the postfix string
// boolean b = ep.generate(x1, dx, nx, y1, dy, ny);		// generate 3D mesh and node coordinates x, y, z in d

// Execution of the function takes place in the interpret() function
public class XYexpression {

  /**
   * Mesh output shared by all instances because it is static; each generate() call replaces it
   * with a new Data sized for its grid.
   */
  static Data d;

  /**
   * Owner that supplies coordMode and the coordinate-mode constants, shows messages and syntax
   * errors, and receives the 3D bounds, center and scale that generate() computes.
   */
  Basic funcxy;
  /**
   * Formula text being parsed, indexed by pos.
   */
  String buf;

  /**
   * Set true when parsing starts and at each eval() call, and cleared by any parse or evaluation
   * error; callers read it afterward to know whether the parse or the value is valid.
   */
  boolean OK;

  /**
   * Cursor into buf; readChar moves it forward past blanks, while nextIs, nextIs2, number and the
   * default case of pfactor move it back when a match fails.
   */
  int pos;
  /**
   * Net count of opening minus closing brackets of all three kinds, passed to every syntaxError
   * call; e.g. "sin(x" gives 1.
   */
  int openextra;
  /**
   * Point at which interpret() evaluates: opcodes x and h push x, and y, r and i push y.
   */
  double x, y;

  /**
   * Last non-blank character consumed by readChar; nextIs and nextIs2 restore it when they step
   * back.
   */
  char lastChar;
  /**
   * Value of the last literal read by number(), copied into pffloat by pfactor.
   */
  double lastNum;

  /**
   * Opcode currently being executed by interpret().
   */
  char type;
  double value;
  // postfix expression and execution stack
  char[] pfchar = new char[1000];
  /**
   * Constant operand for each 'V' opcode, stored at the same index as that opcode in pfchar; other
   * indices are not read.
   */
  double[] pffloat = new double[1000];
  /**
   * Besides storepf, the parser advances this directly to reserve the two jump-target slots that
   * follow '?', ':', 'O' and 'A'.
   */
  int pfn = 0;									 		// card(pfchar)

  /**
   * interpret() only shows a warning above 190 entries and keeps going.
   */
  double[] values = new double[200];    		// local stack while executing expression
  /**
   * Stack height; binary opcodes read the two top entries at tvalues-2 and tvalues-1, write the
   * result into the lower one and decrement this.
   */
  int tvalues;   // number of values on the stack

//=================================================================================================
//
// constructor that parses and translates a function expression written infix into postfix

//===========================================================================================

  XYexpression(Basic m, String s) {
    funcxy = m;
    funcxy.objReady = false;      		// true in generate, we cannot 3D rotations before generate

    // buf is still null when the constructor runs, so for any non-null s this test is true and the
    // text is parsed.
    if (!s.equals(buf)) {
      buf = s;
      OK = true;
      // Bracket balance is computed before parsing so every error message from the parse can
      // include it.
      parenDifferenceCheck();
      // Parses the whole formula, filling pfchar, pffloat and pfn; on failure OK is false and a
      // message has been shown.
      expression();
      // readChar returns false only at the end of buf, so any remaining non-blank character, such
      // as the ')' in "x+1)", counts as trailing text.
      if (readChar()) {								// error, parsing expressions further stops at an incorrect character or operator
        if (!funcxy.errorShown)
          funcxy.syntaxError("After a valid expression, some possibly unintended characters follow at position ", pos - 1, openextra);
        OK = false;
        funcxy.errorShown = true;
      }
    }
  }


//--------------------------------------------------------------------------------------

  void parenDifferenceCheck() {
// check for difference in parentheses    ( and )
    openextra = 0;
    // Counts over the whole text without regard to order and mixes the bracket kinds, so ")("
    // gives 0 and so does "(]".
    for (int i = 0; i < buf.length(); i++) {
      char ch = buf.charAt(i);
      if (ch == '(' || ch == '{' || ch == '[') openextra++;
      if (ch == ')' || ch == '}' || ch == ']') openextra--;
    }
  }


//====================================================================================
// the next functions are used in parsing
//=====================================================================================
//  read a character past spaces


  boolean readChar() {
    // Only spaces and newlines are skipped; tabs and other whitespace come back as ordinary
    // characters, with pos left just past the returned one.
    char c;
    do {
      // At the end of buf pos stays at buf.length() and lastChar keeps its old value.
      if (pos == buf.length()) return false;
      c = buf.charAt(pos++);
    } while (c == ' ' || c == '\n');
    lastChar = c;
    return true;
  }

//--------------------------------------------------------------------------------------
// c == lastChar read another character
// c != lastChar restore pos and lastChar


  boolean nextIs(char c) {
    // Peeks at the next non-blank character and consumes it only if it equals c; at end of text
    // nothing is consumed.
    char last = lastChar;
    if (!readChar()) return false;
    if (c == lastChar) return true;
    // Steps back one position onto the unmatched character; blanks skipped before it are simply
    // skipped again on the next read.
    pos--;
    lastChar = last;
    return false;
  }

//--------------------------------------------------------------------------------------


  boolean nextIs2(char c1, char c2) {
    // Both characters must follow, e.g. '<' and '=' for "<="; if only the first matches, as in
    // "<x", pos and lastChar return to their state before the call so '<' can then be tried alone.
    int p = pos;
    char last = lastChar;
    if (nextIs(c1) && nextIs(c2)) return true;
    pos = p;
    lastChar = last;
    return false;
  }


//--------------------------------------------------------------------------------------
//  entry for execution of the already parsed string,
//  used to generate the mesh data


  double eval(double x, double y) {
    this.x = x;
    this.y = y;
    pos = 0;
    // OK is reset before each evaluation so an error at an earlier point does not carry over to
    // this one.
    OK = true;
    return interpret();
  }

//=================================================================================

  boolean generate(double x1, double dx, int nx,
                   double y1, double dy, int ny) {
// generates node data in d (x, y, z) and the triangle faces of the mesh

    double value;

    double x, y, xRange, yRange, range, range2, xc, yc, zc;
    double xmax, ymax, valU, xpolar, ypolar, zpolar;
    double xpomin, xpomax, ypomin, ypomax, zpomin, zpomax;
    int nr, iFilled, maxi, width;

    // Grid of (nx+1) by (ny+1) nodes starting at (x1, y1) in steps dx and dy; e.g. nx = ny = 2
    // gives width 3 and maxi 9, with node (ix, iy) at index iy*width+ix.
    xRange = nx * dx;
    xmax = x1 + xRange;
    yRange = ny * dy;
    ymax = y1 + yRange;
    width = nx + 1;
    maxi = (ny + 1) * width;

    d = new Data(maxi);

// default center
    xc = x1 + xRange / 2;
    yc = y1 + yRange / 2;
    // Plane coordinates are later divided by range2, half the larger side, which puts them in
    // about [-1, 1]; e.g. x over 0..4 and y over 0..2 gives range = 4 and range2 = 2.
    range = Math.max(xRange, yRange);
    range2 = range / 2;


// might change
    xpomin = 1E7;
    xpomax = -1E7;
    ypomin = 1E7;
    ypomax = -1E7;

    // In cylindrical mode x is an angle and y a radius; the plane box is taken from 100 points on
    // the circle of the largest radius ymax over the angle range, and its middle replaces the grid
    // center.
    if (funcxy.coordMode == funcxy.CYLINDRICAL) {   // polar
      int maxpar = 100;
      double dthetapol = (xmax - x1) / maxpar;
      for (int itheta = 0; itheta < maxpar; itheta++) {
        x = itheta * dthetapol + x1;
        xpolar = ymax * Math.cos(x);
        ypolar = ymax * Math.sin(x);
        if (xpolar < xpomin) xpomin = xpolar;
        if (xpolar > xpomax) xpomax = xpolar;
        if (ypolar < ypomin) ypomin = ypolar;
        if (ypolar > ypomax) ypomax = ypolar;
      }
      xc = (xpomin + xpomax) / 2;
      yc = (ypomin + ypomax) / 2;
    }

    // The z bounds are collected in the node loop below.
    zpomin = 1E30f;
    zpomax = -1E30f;

    // In spherical mode x is the azimuth theta, y the polar angle phi and the formula gives the
    // radius; a coarse 50 by 50 sample of the surface gives the box whose middle becomes the
    // center.
    if (funcxy.coordMode == funcxy.SPHERICAL) {   // spherical
      double dthetapol, dphipol;
      int maxpar = 50;
      dthetapol = (xmax - x1) / maxpar;
      dphipol = (ymax - y1) / maxpar;

      for (int itheta = 0; itheta < maxpar; itheta++) {
        x = itheta * dthetapol + x1;
        double cosx = Math.cos(x);
        double sinx = Math.sin(x);
        for (int iphi = 0; iphi < maxpar; iphi++) {
          y = iphi * dphipol + y1;
          double siny = Math.sin(y);
          // OK is not checked in this pre-pass; the main loop below checks it at every node.
          double r = eval(x, y);
          xpolar = r * siny * cosx;
          ypolar = r * siny * sinx;
          zpolar = r * Math.cos(y);
          if (zpolar < zpomin) zpomin = zpolar;
          if (zpolar > zpomax) zpomax = zpolar;
          if (xpolar < xpomin) xpomin = xpolar;
          if (xpolar > xpomax) xpomax = xpolar;
          if (ypolar < ypomin) ypomin = ypolar;
          if (ypolar > ypomax) ypomax = ypolar;
        }
      }
      xc = (xpomin + xpomax) / 2;
      yc = (ypomin + ypomax) / 2;
    }

//================================================

    d.nx = nx;
    d.ny = ny;
    iFilled = 0;				// still empty mesh, nothing generated

    // Nodes are visited row by row, so iFilled equals nr for every node stored.
    for (int iy = 0; iy <= ny; iy++) {
      y = iy * dy + y1;
      for (int ix = 0; ix <= nx; ix++) {
        x = ix * dx + x1;
        nr = iy * width + ix;
// default
        valU = x;
        zc = y;
// might change
        if (funcxy.coordMode == funcxy.CYLINDRICAL) {
          xpolar = y * Math.cos(x);
          ypolar = y * Math.sin(x);
          valU = xpolar;
          zc = ypolar;
        }
        // Spherical: the formula value is the radius r, converted to r sin(phi) cos(theta), r
        // sin(phi) sin(theta) and r cos(phi); the last one, not the formula value, becomes the
        // mesh height.
        if (funcxy.coordMode == funcxy.SPHERICAL) {
          value = eval(x, y);
          double xoszc = value * Math.sin(y);
          xpolar = xoszc * Math.cos(x);
          ypolar = xoszc * Math.sin(x);
          zpolar = value * Math.cos(y);
          valU = xpolar;
          zc = ypolar;
        } else {
          // Cartesian and cylindrical: the formula value is the height.
          zpolar = eval(x, y);
        }

        // The first failing node stops generation with a message; if an error was already
        // reported, the node is still stored and the check after storing returns false.
        if (!OK && !funcxy.errorShown) {
          funcxy.showMessage("Incorrect value in subexpression");
          funcxy.errorShown = true;
          return false;
        }

        if (!(funcxy.coordMode == funcxy.SPHERICAL && funcxy.coordMode == funcxy.PARAMSURF)) {
          if (zpolar < zpomin) zpomin = zpolar;
          if (zpolar > zpomax) zpomax = zpolar;
        }

        // Keeps writes within the maxi nodes Data was sized for; the break leaves only the inner
        // loop.
        if (iFilled >= maxi) {
          funcxy.showMessage("Program error: iFilled = " + iFilled + " nx=" + nx + " ny=" + ny);
          break;
        }
        d.nr[iFilled] = nr;
// default the valU is x  and  zc  is y
        d.x[iFilled] = (valU - xc) / range2;
        d.y[iFilled] = (zc - yc) / range2;
        // z is stored raw because its center is known only after every node; it is centered and
        // scaled in the loop below.
        d.z[iFilled++] = zpolar;
        if (!OK) return false;
      }
    }
    // Center of the collected z range; z is divided by the same range2 as x and y so the surface
    // keeps its proportions.
    double zc1 = (zpomin + zpomax) / 2;
    for (int i = 0; i < iFilled; i++)
      d.z[i] = (d.z[i] - zc1) / range2;


    // Hands the owner the box in formula coordinates: the grid limits in Cartesian mode, the
    // sampled polar bounds in the other two modes.
    if (funcxy.coordMode == funcxy.CARTESIAN) {
      funcxy.xa3D = x1;
      funcxy.ya3D = y1;
      funcxy.za3D = zpomin;
      funcxy.xb3D = xmax;
      funcxy.yb3D = ymax;
      funcxy.zb3D = zpomax;
    }

    if (funcxy.coordMode == funcxy.CYLINDRICAL) {
      funcxy.xa3D = xpomin;
      funcxy.ya3D = ypomin;
      funcxy.za3D = zpomin;
      funcxy.xb3D = xpomax;
      funcxy.yb3D = ypomax;
      funcxy.zb3D = zpomax;
    }


    if (funcxy.coordMode == funcxy.SPHERICAL) {
      funcxy.xa3D = xpomin;
      funcxy.ya3D = ypomin;
      funcxy.za3D = zpomin;
      funcxy.xb3D = xpomax;
      funcxy.yb3D = ypomax;
      funcxy.zb3D = zpomax;
    }

    // These are the center and divisor used above, so an original coordinate equals the stored one
    // times scale3D plus the matching center.
    funcxy.xav3D = xc;
    funcxy.yav3D = yc;
    funcxy.zav3D = zc1;
    funcxy.scale3D = range2;

    if (!OK) return false;

//--------------------------------------------------------------------------------------------
// basic face (triangles) data, four triangles per mesh cell

    d.nFaces = nx * 4 * ny;
    d.faces = new int[d.nFaces][3];

    int jFace = 0;

    // Loops over cells, so ix and iy stop one short of nx and ny.
    for (int iy = 0; iy < ny; iy++)
      for (int ix = 0; ix < nx; ix++) {
        // Corners of the cell: a at (ix, iy), c at (ix+1, iy), and b and d the same two in the
        // next row; e.g. nx = 2, cell (0,0) gives a = 0, c = 1, b = 3, d = 4.
        int index = iy * width + ix;
        int a = index;
        int b = index + nx + 1;									// a in the next row
        int c = index + 1;
        // This local int hides the static field, which is why the calls below name XYexpression.d.
        int d = index + nx + 2;									// c in the next row
        // The four triangles are the two halves of the cell split on diagonal a-d, each listed in
        // both vertex orders (c,d,a with a,d,c and a,d,b with b,d,a), so each half appears with
        // both windings.
        XYexpression.d.fillFace(jFace, c, d, a);
        XYexpression.d.fillFace(jFace + 1, a, d, b);
        XYexpression.d.fillFace(jFace + 2, a, d, c);
        XYexpression.d.fillFace(jFace + 3, b, d, a);
        jFace += 4;
      }
    // jFace grows by four per cell, so it must equal nx*ny*4 here.
    if (jFace != d.nFaces) {
      funcxy.showMessage("Problem with nFaces in Obj3D.java");
      return false;
    }

    // objReady turns true only after a complete mesh; the constructor clears it.
    funcxy.objReady = true;
    return OK;
  }


  /**
   * Pops two values and puts their quotient in their place. On a zero divisor OK is cleared and
   * the message shown once, but the division still runs and its floating-point result is stored.
   */
  void divide() {
    double leftOp = values[tvalues - 2];
    double rightOp = values[tvalues - 1];

    if (rightOp == 0.0) {
      if (!funcxy.errorShown) funcxy.showMessage("Division by zero.");
      OK = false;
      funcxy.errorShown = true;
    }

    values[tvalues - 2] = leftOp / rightOp;
    // Shrinks the stack by one; the underflow check only shows a message.
    if (--tvalues < 0) funcxy.showMessage("Values stack underflow");
  }

  /**
   * Replaces the top two values with left ^ right. Whole exponents use repeated multiplication so
   * negative bases work, e.g. (-2)^3 goes -2, 4, -8; a negative whole exponent inverts the
   * product, e.g. 2^-3 gives 8 and then 1/8.
   */
  void power() {
    double leftOp = values[tvalues - 2];
    double rightOp = values[tvalues - 1];
    double holdOp = leftOp;
    // The int cast equals the value only for whole exponents within int range.
    if ((int) rightOp == rightOp) {
      if ((int) rightOp != 0) {
        // Multiplies |exponent| - 1 more times, starting from the base itself.
        for (int k = 2; k <= Math.abs((int) rightOp); k++) leftOp *= holdOp;
        if ((int) rightOp < 0) {
          if (leftOp == 0.0) {
            if (!funcxy.errorShown) {
              funcxy.showMessage("Exponentiation (base ^ exponent) is not allowed if base = 0 and exponent < 0");
              funcxy.errorShown = true;
            }
            OK = false;
          } else leftOp = 1 / leftOp;
        }
      } else {
        // Any nonzero base to the power 0 gives 1; 0^0 is reported and clears OK.
        if (holdOp != 0) leftOp = 1;
        else {
          if (!funcxy.errorShown) {
            funcxy.showMessage("Exponentiation 0 ^ 0 is undefined");
            funcxy.errorShown = true;
          }
          OK = false;
        }
      }
    } else {
      // Fractional exponent: 0 to a positive power gives 0, a positive base uses Math.pow, and any
      // other base, such as (-8)^0.5 or 0^-0.5, clears OK and gives 0.
      if (leftOp == 0 && rightOp > 0) leftOp = 0;
      else {
        if (leftOp > 0) {
          leftOp = Math.pow(leftOp, rightOp);
        } else {
          if (!funcxy.errorShown) {
            funcxy.showMessage("In exponentiation (base ^ exponent), the base must be positive or the exponent must be integer.");
            funcxy.errorShown = true;
          }
          OK = false;
          leftOp = 0;
        }
      }
    }
    values[tvalues - 2] = leftOp;
    if (--tvalues < 0) funcxy.showMessage("Values stack underflow");
  }

//=====================================================================
// execution of the postfix string
//====================================================================

  double interpret() {
// do the actual calculation from the postfix string

    double arg, value;
    int val, numerator, i;

    if (pfn == 0) funcxy.showMessage("Expression missing.");

    // Each run starts with an empty stack; pfchar itself is never changed here.
    tvalues = 0;
    // i is the program counter, which the jump opcodes reassign.
    for (i = 0; i < pfn; i++) {

      if (tvalues > 190) funcxy.showMessage("Values stack overflow");
      type = pfchar[i];
      // Leaf opcodes push, unary ones rewrite the top entry, and binary ones combine the two top
      // entries into the lower one and drop the top.
      switch (type) {
        case 'x':
          values[tvalues++] = x;
          break;
        // r (radius in cylindrical mode) and y both read the second coordinate.
        case 'r':
        case 'y':
          values[tvalues++] = y;
          break;
        case '+':
          values[tvalues - 2] += values[tvalues - 1];
          --tvalues;
          break;
        case '-':
          // The deeper entry is the left operand because it was pushed first; e.g. the program V5
          // V2 - leaves 3.
          values[tvalues - 2] -= values[tvalues - 1];
          --tvalues;
          break;
        // Unary minus, emitted by unary_exp.
        case 'U':
          values[tvalues - 1] = -values[tvalues - 1];
          break;
        case '/':
          divide();                                   // separated in a function
          break;
        case '^':
          power();                                      // ditto
          break;
        case '*':
          values[tvalues - 2] *= values[tvalues - 1];
          --tvalues;
          break;
        case 'V':
          // Constant that pfactor stored at this same index.
          values[tvalues++] = pffloat[i];
          break;
        case 'q':
          arg = values[tvalues - 1];
          // A negative argument clears OK and is replaced by 1 so a number is still produced.
          if (arg < 0.) {
            funcxy.showMessage("Negative argument of sqrt.");
            OK = false;
            arg = 1.0;
          }
          values[tvalues - 1] = Math.sqrt(arg);
          break;

////     ------   relational operations   ------

        case '<':
          // Comparisons push 1.0 for true and 0 for false; '%' is <= and '$' is >=, as emitted by
          // relational_exp.
          values[tvalues - 2] = values[tvalues - 2] < values[tvalues - 1] ? 1.0 : 0;
          --tvalues;
          break;
        case '=':
          values[tvalues - 2] = values[tvalues - 2] == values[tvalues - 1] ? 1.0 : 0;
          --tvalues;
          break;
        case '>':
          values[tvalues - 2] = values[tvalues - 2] > values[tvalues - 1] ? 1.0 : 0;
          --tvalues;
          break;
        case '%':
          values[tvalues - 2] = values[tvalues - 2] <= values[tvalues - 1] ? 1.0 : 0;
          --tvalues;
          break;
        case '$':
          values[tvalues - 2] = values[tvalues - 2] >= values[tvalues - 1] ? 1.0 : 0;
          --tvalues;
          break;

////      -------  logical operations  -------
// jumps: the two following characters hold the target position (100 * high + low)

        case '!':
          // Logical not: 0 becomes 1 and every other value becomes 0.
          values[tvalues - 1] = values[tvalues - 1] == 0.0 ? 1 : 0;
          break;
        case '@':  // !=
          values[tvalues - 2] = values[tvalues - 2] != values[tvalues - 1] ? 1 : 0;
          --tvalues;
          break;
        case '&':
          // Any nonzero value counts as true.
          values[tvalues - 2] = values[tvalues - 2] != 0.0 && values[tvalues - 1] != 0.0 ? 1 : 0;
          --tvalues;
          break;
        case '|':
          values[tvalues - 2] = values[tvalues - 2] == 0.0 && values[tvalues - 1] == 0.0 ? 0 : 1;
          --tvalues;
          break;
        case '?':   // jump if condition is FALSE, else skip the target; the condition is popped anyway
          // The target is kept in the next two slots as 100*high + low; e.g. target 237 is stored
          // as 2 and 37. Setting i one below the target lets the loop increment land on it.
          if (values[--tvalues] == 0.0) {  // FALSE
            numerator = 100 * pfchar[++i];
            i++;
            numerator += pfchar[i];
            i = numerator - 1;
          } else i += 2;
          break;
        case 'O':  // ||
          val = (int) values[tvalues - 1];
          // A true left value jumps past the right side and the trailing '|', and that value,
          // still on the stack, becomes the result; otherwise both sides are computed and '|'
          // combines them.
          if (val != 0) {  // TRUE
            numerator = 100 * pfchar[++i];
            i++;
            numerator += pfchar[i];
            i = numerator - 1;
          } else i += 2;
          break;
        case 'A':  //  &&
          // A false left value jumps past the right side and the trailing '&', leaving that 0 as
          // the result; otherwise both sides are computed and '&' combines them.
          if (values[tvalues - 1] == 0.0) {  // FALSE
            numerator = 100 * pfchar[++i];
            i++;
            numerator += pfchar[i];
            i = numerator - 1;
          } else i += 2;
          break;
        case ':':  	// unconditional jump over the else part
          // Reached at the end of the then-part; jumps past the else-part.
          numerator = 100 * pfchar[++i];
          i++;
          numerator += pfchar[i];
          i = numerator - 1;
          break;

////    -------------  functions    ---------------------
        case 's':
          values[tvalues - 1] = Math.sin(values[tvalues - 1]);
          break;
        case 't':                                      // tan 90-degrees singularity control
          arg = values[tvalues - 1];
          value = Math.abs(arg);
          // Reduces |arg| modulo the constant approximating pi; e.g. arg = 4.712 reduces to about
          // 1.5708 and is caught by the test below.
          value = value - Math.floor(value / 3.14159265358979) * 3.14159265358979;
          if (value > 1.5707 && value < 1.5709) {
            funcxy.showMessage("Argument of tan function invalid.");
            // Moves the argument off the singularity; OK stays set, so the value is still used.
            arg -= 0.001;
          }
          values[tvalues - 1] = Math.tan(arg);
          break;
        case 'T':
          values[tvalues - 1] = Math.atan(values[tvalues - 1]);
          break;
        case 'c':                                      // Math.cos
          values[tvalues - 1] = Math.cos(values[tvalues - 1]);
          break;
        case 'C':
          arg = values[tvalues - 1];
          if (arg < -1 || arg > 1) {
            funcxy.showMessage("Argument of acos outside [-1, +1].");
            OK = false;
            arg = 1.0;
          }
          values[tvalues - 1] = Math.acos(arg);
          break;
        case 'l':                                      // log
          arg = values[tvalues - 1];
          if (arg <= 0.) {
            funcxy.showMessage("Non-positive argument of log function found.");
            // A non-positive argument is replaced by 0.001 and, unlike sqrt, OK stays set.
            arg = 0.001f;
          }
          values[tvalues - 1] = Math.log(arg);
          break;
        case 'e':                                      // exponential function
          values[tvalues - 1] = Math.exp(values[tvalues - 1]);
          break;
        case 'i':                                     // phi
          // phi and theta are names for y and x in spherical mode.
          values[tvalues++] = y;
          break;

        case 'h':                                     // theta
          values[tvalues++] = x;
          break;

        case 'S':                                      // arcsine
          arg = values[tvalues - 1];
          if (arg < -1 || arg > 1) {
            funcxy.showMessage("Argument of asin outside [-1, +1].");
            OK = false;
            arg = 1.0;
          }
          values[tvalues - 1] = Math.asin(arg);
          break;

        case 'z':                                      // ceil round up
          values[tvalues - 1] = Math.ceil(values[tvalues - 1]);
          break;
        case 'a':                                      // absolute value
          values[tvalues - 1] = Math.abs(values[tvalues - 1]);
          break;
        case 'f':
          values[tvalues - 1] = Math.floor(values[tvalues - 1]);
          break;
        case 'm':                                      // minimum
          // min and max pop the second argument and keep the smaller or larger value in place of
          // the first.
          values[tvalues - 2] = Math.min(values[tvalues - 2], values[tvalues - 1]);
          --tvalues;
          break;
        case 'M':                                      // maximum
          values[tvalues - 2] = Math.max(values[tvalues - 2], values[tvalues - 1]);
          --tvalues;
          break;
      }
    }
    // A well-formed program leaves exactly one value, at the bottom of the stack.
    return (values[0]);  //top of stack
  }


//------------------------------------------------------------------

  void storepf(char c) {
// save symbols for later interpretation; past 990 slots the expression is too complex: nothing more
// is stored and the parse fails
    if (pfn > 990) {
      if (!funcxy.errorShown)
        funcxy.showMessage("Expression too complex");
      funcxy.errorShown = true;
      // The limit sits below the 1000-entry arrays, leaving room for the jump slots that the
      // parser reserves with pfn++ outside this method.
      OK = false;
    } else
      pfchar[pfn++] = c;
  }

//===================================================================================================
// recursive descent parser
//===================================================================================================

  void expression() {
// save for reporting error
    int p = pos;

    // Grammar: expression := logical_or [ '?' logical_or ':' expression ]; because the else-part
    // recurses into expression, a ? b : c ? d : e groups to the right.
    logical_or_exp();

    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p, openextra);
      funcxy.errorShown = true;
      return;
    }

// conditional expression  condition ? a : b
    if (nextIs('?')) {

      int p1 = pos;

      // Emits '?' followed by two placeholder slots for the else-part address, filled once that
      // address is known.
      storepf('?');
      int jmppos1 = pfn++;
      int jmppos2 = pfn++;

      logical_or_exp();

      if (!OK) {
        if (!funcxy.errorShown)
          funcxy.syntaxError("Error in conditional expression after '?', position ", p1, openextra);
        funcxy.errorShown = true;
        return;
      }

      if (nextIs(':')) {
        int p2 = pos;
        storepf(':'); // jump over the else part

        // Two more placeholders, for the address past the else-part.
        int jmpfrm1 = pfn++;
        int jmpfrm2 = pfn++;
        pfn = jmpfrm2 + 1;

        // The else-part starts here. E.g. "x>0?x:0" gives x V > ? _ _ x : _ _ V, with the else V
        // at index 10, so the '?' slots get 0 and 10 and, once the else-part is done, the ':'
        // slots get 0 and 11, the end.
        pfchar[jmppos1] = (char) (pfn / 100);
        pfchar[jmppos2] = (char) (pfn % 100);
        expression();

        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in conditional expression after ':', position ", p2, openextra);
          funcxy.errorShown = true;
          return;
        }
        // pfn is now the end of the else-part, the target of the ':' jump.
        pfchar[jmpfrm1] = (char) (pfn / 100);
        pfchar[jmpfrm2] = (char) (pfn % 100);
      } else { //error
        // A '?' without a matching ':' fails the parse.
        OK = false;
        if (!funcxy.errorShown)
          funcxy.syntaxError("Error in conditional expression, missing ':', position ", p1, openextra);

        funcxy.errorShown = true;
      }
    }
  }

//--------------------------------------------------------------------------------

  void logical_or_exp() {
    int p, p2, jmp;

    p = pos;

    // Grammar: logical_or := logical_and { ('||' | '|') logical_and }, read left to right.
    logical_and_exp();

    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p, openextra);
      funcxy.errorShown = true;
      return;
    }

    for (; ; ) {
      // Checked before each operator because the reserved jump slots bypass storepf's own limit.
      if (pfn > 990) {
        if (!funcxy.errorShown) {
          funcxy.showMessage("Expression too complex");
        }
        funcxy.errorShown = true;
        OK = false;
        return;
      }

      // The two-character form is tried first; both spellings give the same code.
      if (nextIs2('|', '|') || nextIs('|')) {
        p2 = pos;

        // Emits O with two slots, then the right operand, then '|'; the slots are then set to the
        // index just past '|', where a true left value jumps.
        storepf('O');
        jmp = pfn++;
        pfn++;

        logical_and_exp();

        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in logical expression after position ", p2, openextra);
          funcxy.errorShown = true;
          return;
        }
        storepf('|');

        pfchar[jmp] = (char) (pfn / 100);
        jmp++;
        pfchar[jmp] = (char) (pfn % 100);
      } else return;
    }
  }

//--------------------------------------------------------------------------------------
// logical AND

  void logical_and_exp() {
    int p, p2, jmp;

    p = pos;

    // Same scheme as logical_or with 'A' and '&', where a false left value jumps past the trailing
    // '&'; unlike logical_or, an error here does not return at once.
    relational_exp();

    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p, openextra);
      funcxy.errorShown = true;
    }

    for (; ; ) {
      if (pfn > 990) {
        if (!funcxy.errorShown) {
          funcxy.showMessage("Expression too complex");
        }
        funcxy.errorShown = true;
        OK = false;
        return;
      }

      if (nextIs2('&', '&') || nextIs('&')) {
        p2 = pos;

        storepf('A');
        jmp = pfn++;
        pfn++;

        relational_exp();

        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in logical term after position ", p2, openextra);
          funcxy.errorShown = true;
        }
        storepf('&');

        pfchar[jmp] = (char) (pfn / 100);
        jmp++;
        pfchar[jmp] = (char) (pfn % 100);
      } else return;
    }
  }

//-------------------------------------------------------------------------------------

  void relational_exp() {
    int p, p2;

    p = pos;
    // At most one comparison is parsed, so in "a<b<c" the second "<c" is left unread and the
    // constructor reports it as trailing characters.
    additive_exp();

    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p, openextra);
      funcxy.errorShown = true;
    }
    p2 = pos;
    // Two-character operators are tried before '<' and '>' alone so "<=" is not split into '<' and
    // a stray '='; a single '=' is also accepted as equality.
    if (nextIs2('=', '=') || nextIs('=')) {
      additive_exp(); //rhs
      // Each operator is emitted after both operands, in postfix order.
      storepf('=');
    } else if (nextIs2('!', '=')) {
      additive_exp();
      storepf('@');
    } else if (nextIs2('<', '=')) {
      additive_exp();
      storepf('%');
    } else if (nextIs2('>', '=')) {
      additive_exp();
      storepf('$');
    } else if (nextIs('<')) {
      additive_exp();
      storepf('<');
    } else if (nextIs('>')) {
      additive_exp();
      storepf('>');
    }

    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p2, openextra);
      funcxy.errorShown = true;
    }
  }

//--------------------------------------------------------------------------------------

  void additive_exp() {
    int p, p2;
    p = pos;

    // Grammar: additive := mult { ('+' | '-') mult }; each operator is emitted after its right
    // operand, so a-b-c becomes a b - c -, grouping to the left.
    mult_exp();
    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error in expression after position ", p, openextra);
      funcxy.errorShown = true;
    }

    for (; ; ) {
      if (pfn > 990) {
        if (!funcxy.errorShown) {
          funcxy.showMessage("Expression too complex");
        }
        funcxy.errorShown = true;
        OK = false;
        return;
      }

      p2 = pos;
      if (nextIs('+')) {
        mult_exp();
        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in expression after position ", p2, openextra);
          funcxy.errorShown = true;
        }
        storepf('+');
      } else if (nextIs('-')) {
        mult_exp();
        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in expression after position ", p2, openextra);
          funcxy.errorShown = true;
        }
        storepf('-');
      } else return;
    }
  }

//----------------------------------------------------------------------------------------

  void mult_exp() {
    int p2, p = pos;

    // Grammar: mult := unary { ('*' | '/') unary }, left to right like additive; operands are
    // unary_exp, so 2*-x is accepted.
    unary_exp();
    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error after position ", p, openextra);
      funcxy.errorShown = true;
      return;
    }

    while (true) {
      p2 = pos;
      if (nextIs('*')) {
        unary_exp();
        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error after position ", p2, openextra);
          funcxy.errorShown = true;
          return;
        }
        storepf('*');
      } else if (nextIs('/')) {
        unary_exp();
        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error after position ", p2, openextra);
          funcxy.errorShown = true;
          return;
        }
        storepf('/');
      } else return;
    }
  }

//--------------------------------------------------------------------------------------

  void unary_exp() {
    // Prefix '-', '!' and '+' recurse, so "--x" gives x U U, and '+' emits nothing.
    if (nextIs('-')) {
      unary_exp();
      storepf('U');
      return;
    }
    if (nextIs('!')) {
      unary_exp();
      storepf('!');
      return;
    }
    if (nextIs('+')) {
      unary_exp();
      return;
    }  //additional sugar

    int p = pos;
    pfactor();
    if (!OK) {
      if (!funcxy.errorShown)
        funcxy.syntaxError("Error after position ", p, openextra);
      funcxy.errorShown = true;
      return;
    }

    // The exponent is parsed by unary_exp again, so ^ groups to the right (2^3^2 is 2^9) and 2^-1
    // is allowed; because prefix minus wraps this whole rule, -x^2 means -(x^2).
    if (nextIs('^')) {
      unary_exp();
      storepf('^');
    }
  }

//--------------------------------------------------------------------------------------

  void pfactor() {
    int val;
    // Start position and last character, restored by the default case when no operand matches.
    int p = pos;
    char last = lastChar;
    char ch, sub;

    // Any of the three opening brackets is accepted, and the closing one need not be of the same
    // kind.
    if (nextIs('(') || nextIs('{') || nextIs('[')) {
      expression();
      if (!OK) {
        if (!funcxy.errorShown)
          funcxy.syntaxError("Error in expression after position ", p, openextra);
        funcxy.errorShown = true;
        return;
      }

      if (!nextIs(')') && !nextIs('}') && !nextIs(']')) OK = false;
      return;
    }

    // number() puts pos back when no literal starts here.
    if (number()) {
      // The constant goes into pffloat at the index the 'V' is about to occupy.
      pffloat[pfn] = lastNum;
      storepf('V');
      return;
    }

    int p2 = pos;
    // Reached when the text ends where an operand was expected, e.g. "x+".
    if (!readChar()) {
      if (pos == buf.length()) {
        if (!funcxy.errorShown)
          funcxy.showMessage("Expression for " + ((funcxy.coordMode == funcxy.CARTESIAN) ? "f(x, y)" : ((funcxy.coordMode == funcxy.CYLINDRICAL) ? "f(theta, r)" : "f(theta, phi)")) + " is incorrect");
        funcxy.errorShown = true;
        OK = false;
      }
      return;
    }

// variables and the constant pi
    ch = lastChar;
    // Each of these variables is stored as its own letter, which is also its opcode.
    if (ch == 'x' || ch == 'y' || ch == 'r') {
      storepf(ch);
      return;
    }
    // "theta" becomes opcode 'h'; when the character after 't' is not 'h', lastChar is still 't'
    // and the switch below tries "tan".
    if (ch == 't' && nextIs('h') && nextIs('e') && nextIs('t') && nextIs('a')) {
      storepf('h');
      return;
    }
    // "phi" is tested before "pi"; when 'h' does not follow, lastChar is back to 'p' for the pi
    // test.
    if (lastChar == 'p' && nextIs('h') && nextIs('i')) {  // careful of 'phi' and 'pi'
      storepf('i');
      return;
    }
    if (lastChar == 'p' || lastChar == 'P') {
      if (!readChar()) {
        OK = false;
        return;
      }
      if (lastChar == 'i' || lastChar == 'I') {
        // pi, in either case, is stored as a constant.
        pffloat[pfn] = Math.PI; //send to string
        storepf('V');
        return;
      }
      OK = false;
    }

// functions
    switch (ch = lastChar) {
      // Each function name is matched letter by letter, including its '(', and its argument is a
      // full expression, so conditionals are allowed inside it; the opcode follows the argument's
      // code.
      case 'a':
        if (!readChar()) OK = false;
        sub = lastChar;
        // abs becomes opcode 'a'.
        if (sub == 'b' && nextIs('s') && nextIs('(')) {
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) {
            OK = false;
          }
          storepf('a');
          return;
        }
        // asin, acos, atan
        if (sub == 's' && nextIs('i') && nextIs('n') && nextIs('(')) val = 'S';
        else if ((sub == 's' || sub == 'c') && nextIs('o') && nextIs('s') && nextIs('(')) val = 'C';
        else if ((sub == 's' || sub == 'c' || sub == 't') && nextIs('a') && nextIs('n') && nextIs('(')) val = 'T';
        else val = 'X';

        // 'X' marks a name after 'a' that matched none of the functions.
        if (val == 'X') {
          OK = false;
          return;
        }

        expression();
        if (!OK) {
          if (!funcxy.errorShown)
            funcxy.syntaxError("Error in expression after position ", p2, openextra);
          funcxy.errorShown = true;
          return;
        }
        if (!nextIs(')')) {
          OK = false;
        }
        storepf((char) val);
        return;
      // cos gives opcode 'c' and ceil gives 'z'.
      case 'c':
        if (!readChar()) OK = false;
        sub = lastChar;
        if (sub == 'o' && nextIs('s') && nextIs('(')) {
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) {
            OK = false;
          }
          storepf('c');
          return;
        }
        if (sub == 'e' && nextIs('i') && nextIs('l') && nextIs('(')) {
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) {
            OK = false;
          }
          storepf('z');
          return;
        }
        OK = false;
        return;
      case 'e':
      case 'l':
      case 't':               // exp, log, tan
        // For these three, ch itself is the opcode interpret uses: 'e' exp, 'l' log and 't' tan.
        // The name must be followed by '('.
        if ((ch == 't' ? nextIs('a') && nextIs('n') : ch == 'e' ? nextIs('x') && nextIs('p') : nextIs('o') && nextIs('g'))
            && nextIs('(')) {
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          storepf(ch);
          if (!nextIs(')')) {
            OK = false;
          }
        } else OK = false;
        return;
      case 'f':
        // floor becomes opcode 'f'.
        if (nextIs('l') && nextIs('o') && nextIs('o') && nextIs('r') && nextIs('(')) {
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) OK = false;
          storepf('f');
          return;
        }
        // no floor: continue with the max and min checks
      case 'm':
        // max and min take two comma-separated expressions and emit 'M' or 'm' after both.
        if (nextIs('a') && nextIs('x') && nextIs('(')) {
          expression();
          if (nextIs(',')) {
            expression();
            if (!OK) {
              if (!funcxy.errorShown)
                funcxy.syntaxError("Error in expression after position ", p2, openextra);
              funcxy.errorShown = true;
              return;
            }
            if (!nextIs(')')) OK = false;
            storepf('M');
          } else OK = false;
          return;
        }
        if (nextIs('i') && nextIs('n') && nextIs('(')) {
          expression();
          if (nextIs(',')) {
            expression();
            if (!OK) {
              if (!funcxy.errorShown)
                funcxy.syntaxError("Error in expression after position ", p2, openextra);
              funcxy.errorShown = true;
              return;
            }
            if (!nextIs(')')) OK = false;
            storepf('m');
          } else OK = false;
          return;
        }
        OK = false;
        return;
      // sin gives opcode 's' and sqrt gives 'q'.
      case 's':
        if (!readChar()) OK = false;
        sub = lastChar;
        if (sub == 'i' && nextIs('n') && nextIs('(')) {      // Math.sin
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) OK = false;
          storepf('s');
          return;
        }
        if (sub == 'q' && nextIs('r') && nextIs('t') && nextIs('(')) {      // Math.sqrt
          expression();
          if (!OK) {
            if (!funcxy.errorShown)
              funcxy.syntaxError("Error in expression after position ", p2, openextra);
            funcxy.errorShown = true;
            return;
          }
          if (!nextIs(')')) OK = false;
          storepf('q');
          return;
        }
        OK = false;
        return;
      default:
        // No operand starts here: the cursor goes back to where pfactor began so the caller's
        // message points there.
        pos = p;
        lastChar = last;
        OK = false;
    }
  }

//===========================================================================
// read number substring, export double value lastNum
//===========================================================================

  boolean number() {
    // dps stays -1 until a decimal point is seen, then counts the digits after it.
    int p, dps = -1;
    double num = 0;
    p = pos;

// skip spaces until 0..9 or error (keeping in mind the decimal separator)
    do {
      // Blanks here are tested with Character.isWhitespace, wider than readChar's space and
      // newline, so a tab before a number is skipped.
      if (!readChar()) {
        pos = p;
        return false;
      }
    } while (Character.isWhitespace(lastChar));

    // A leading point is allowed, as in ".5", but a digit must follow it.
    if (lastChar == '.') {
      dps = 0;
      if (!readChar()) {
        pos = p;
        return false;
      }
    }

    if (!Character.isDigit(lastChar)) {
      pos = p;
      return false;
    }

// read a whole number
    do {
      // Only the first point is taken; a second one, as in "1.2.3", ends the number like any other
      // non-digit and is left for the caller.
      if (lastChar == '.' && dps < 0) dps = 0;
      else {
        if (!Character.isDigit(lastChar)) {
          // Unreads the character that ended the number so the caller sees it.
          pos--;
          break;
        }
        // Digits accumulate as a whole number, and the point's position is applied afterward.
        num = 10 * num + (lastChar - '0');
        if (dps >= 0) dps++;
      }
    } while (readChar());

// adjust the value according to dps (digits after the decimal point)
    while (dps > 0) {
      // E.g. "3.25" gives num = 325 and dps = 2, then 32.5 and 3.25; repeated multiplication by
      // 0.1 can leave a small rounding difference.
      num *= .1;
      dps--;
    }
    lastNum = num;

    return true;
  }

}
