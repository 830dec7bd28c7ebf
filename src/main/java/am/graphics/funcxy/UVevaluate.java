/*
 * Turns three parametric expressions x(u,v), y(u,v) and z(u,v), each held as postfix code, into a
 * triangulated surface mesh. generate walks a regular (u,v) grid and calls eval for each node.
 * eval runs interpret once per coordinate on a shared value stack, with divide and power as
 * helpers. generate then recentres and rescales the points and builds the face list. The mesh
 * lives in the static Data d, while bounds, centre, scale and objReady are written back to funcxy.
 * Errors are reported through funcxy.showMessage and the OK flag, which eval resets for each node
 * and failing operations clear.
 */
package am.graphics.funcxy;

public class UVevaluate {

	/**
	 * messageGiven limits reporting to the first error; nothing in this class sets it back to
	 * false, so later errors on the same object are not shown, though OK is still cleared.
	 */
	boolean messageGiven=false, warningGiven=false;
	int pfn=0;
	double u, v;
	double lastNum, value;
	/**
	 * Operand stack for interpret; tvalues counts the used slots, so the top is values[tvalues-1].
	 */
	double [] values=new double[200];
	/**
	 * xyz names the coordinate being evaluated ('x', 'y' or 'z') and prefixes messages through
	 * extend.
	 */
	char lastChar, type, xyz;
	int tvalues, pos;
	String buf;
	Basic funcxy;
	/**
	 * Static, so one mesh is shared by all instances; each generate call replaces it.
	 */
	static Data d;
	UVexpression uvExpr, xUVexpr, yUVexpr, zUVexpr;
	boolean OK;

	UVevaluate(Basic funcxy, UVexpression xUVexpr, UVexpression yUVexpr, UVexpression zUVexpr) {
		this.funcxy = funcxy;
		this.xUVexpr = xUVexpr;
		this.yUVexpr = yUVexpr;
		this.zUVexpr = zUVexpr;
	}

	/**
	 * Samples u from u0 to u0+nu*du and v from v0 to v0+nv*dv, storing nodes row by row. For
	 * example nu=2, nv=1 gives 6 nodes and 8 faces. Returns false on the first evaluation error.
	 */
	boolean generate(double u0, double du, int nu, double v0, double dv, int nv) {
	
		int i, j, k, nNodes=(nu+1)*(nv+1); // Total number of free nodes.
		d = new Data(nNodes);
		d.nx = nu; d.ny = nv;
		
    double xMin=1e30f, yMin=1e30f, zMin=1e30f, xMax=-1e30f, yMax=-1e30f, zMax=-1e30f,
    x=0, y=0, z=0;
    
    int iFilled=0;
    for(j=0; j<=nv; j++) { 
    	v = v0 + j*dv; 
      for(i=0; i<=nu; i++) { 
      	u = u0 + i*du;
      	k = j*(nu+1) + i; // node index grouped by j.
      	Point3D p3D = eval(u, v); 
      	x = p3D.x; y = p3D.y; z = p3D.z;
      	// The message is shown only if none was given earlier; otherwise the node is still stored
      	// and the check below returns false.
      	if(!OK && !messageGiven) {
      	  funcxy.showMessage("Incorrect value in subexpression");
       	  messageGiven=true;
      	  return false;
      	}
        if(x< xMin) xMin = x;   if(x> xMax) xMax = x;
        if(y< yMin) yMin = y;   if(y> yMax) yMax = y;
        if(z< zMin) zMin = z;   if(z> zMax) zMax = z;
        if(iFilled>= nNodes) {
          funcxy.showMessage("Program error: iFilled = "+iFilled+" nu="+nu+" nv="+nv);
          break;
        }
        d.nr[iFilled] = k; // Node index.
        d.x[iFilled] = x; d.y[iFilled] = y; d.z[iFilled++] = z;
      	if(!OK) return false; // If this fails, we exit immediately.
      }
    }
    
    // Normalizing coordinates:
    double xC=(xMin+xMax)/2, yC=(yMin+yMax)/2, zC=(zMin+zMax)/2,
  	scale=Math.max(xMax-xMin, Math.max(yMax-yMin, zMax-zMin));
    // The bounding-box centre moves to the origin and the longest extent becomes 1. For example,
    // if x spans [2, 6] and is the longest, xC=4 and scale=4, so 6 maps to 0.5.
    for(i=0; i<iFilled; i++) {
      d.x[i]=(d.x[i]-xC)/scale;
      d.y[i]=(d.y[i]-yC)/scale;
      d.z[i]=(d.z[i]-zC)/scale;
    }
  	// funcxy keeps the unnormalized centre, scale and bounds.
  	funcxy.xav3D=xC; funcxy.yav3D=yC; funcxy.zav3D=zC; funcxy.scale3D=scale;
    funcxy.xa3D=xMin; funcxy.ya3D=yMin; funcxy.za3D=zMin; 
    funcxy.xb3D= xMax; funcxy.yb3D= yMax; funcxy.zb3D= zMax;   
    
	  if(!OK) return false;
	   
	  d.nFaces= 4*nu*nv; // Four triangles per grid cell.
	  d.faces= new int[d.nFaces][3]; 
	  int iFace;
	  // For a cell with lower-left node k, the corners are k, k+1, k+nu+1 and k+nu+2. Faces 0 and
	  // 2 are the triangle k, k+1, k+nu+2 in opposite windings, and faces 1 and 3 are the triangle
	  // k, k+nu+1, k+nu+2 likewise, so each half of the cell is listed in both orientations.
	  for(iFace=j=0; j<nv; j++) { 
	    for(i=0; i<nu; i++) { 
	      k = j*(nu+1) + i;
	      d.fillFace(iFace, k+1, k+nu+2, k);
	      d.fillFace(iFace+1, k, k+nu+2, k+nu+1);
	      d.fillFace(iFace+2, k, k+nu+2, k+1);
	      d.fillFace(iFace+3, k+nu+1, k+nu+2, k);
	      iFace+=4;
	    }
	  }
	  if(iFace!=d.nFaces) {
	    funcxy.showMessage("Problem with nFaces in Obj3D.java");
	    return false;
	  }
	  
		funcxy.objReady = true;
		return OK;
	}
  
	              
  /**
   * Pops two operands and replaces the lower one with lower/upper. A zero divisor clears OK, but
   * the division still runs, leaving an infinite or NaN value on the stack.
   */
  void divide() {
    double a=values[tvalues-2], b=values[tvalues-1];
    if(b==0) {
      if(!messageGiven) {
        funcxy.showMessage(extend(xyz)+"division by zero.");
      }
      OK=false; messageGiven=true;
    }
    values[tvalues-2] = a/b ;
    tvalues--;
    if(tvalues<0) {
      funcxy.showMessage("Values stack underflow");
      OK=false; messageGiven=true;
    }
  }
  
  /**
   * Integer exponents use repeated multiplication: for 2 ^ -3, z goes 2, 4, 8 and the negative
   * sign gives 1/8. 0 ^ 0 and zero to a negative integer are errors. For other exponents, a zero
   * base with a positive exponent leaves z=0, a positive base uses Math.pow, and any other case is
   * an error with result 0.
   */
  void power() {
    double x=values[tvalues-2], y=values[tvalues-1], z=0;
    int i=(int)y;
    if(i==y) { 
      if(i==0) {
        if(x==0) { // This is a singularity point of "indeterminate form" type,
          if(!messageGiven) funcxy.showMessage(extend(xyz)+"exponentiation 0 ^ 0 is undefined");
          messageGiven=true;
          OK=false; 
        } else z=1;
      }
      else {
        z=x; i=Math.abs(i);
        for(int j=2; j<=i; j++) z*=x;
        if(y<0) { 
          if(z!=0) z=1/z;
          else {
            if(!messageGiven) funcxy.showMessage(extend(xyz)
            +"exponentiation (base ^ exponent) is not allowed "
            +"if base = 0 and exponent < 0");
            messageGiven=true;
            OK=false;
          }
        }
      }
    }
    else if(x==0 && y>0);
    else if(!(x<=0)) z=Math.pow(x, y);
    else {
      if(!messageGiven) funcxy.showMessage(extend(xyz)+
      "in exponentiation (base ^ exponent), the base must be positive "
      + "or the exponent must be integer.");
      messageGiven=true;
      OK=false;
    }
    values[tvalues-2]=z;
    if(--tvalues < 0) funcxy.showMessage(extend(xyz)+"values stack underflow"); 
  }
  
  /**
   * Builds the message prefix, e.g. "x = x(u, v): " for xyz='x'.
   */
  String extend(char xyz) {
	  return xyz+" = "+xyz+"(u, v): ";
	}

  /**
   * Runs one expression's postfix code against the current u and v and returns the bottom stack
   * slot, which holds the result once the code has reduced the stack to one value. pffloat is read
   * only at 'V' positions, at the operator's own index.
   */
  double interpret(UVexpression expr) {

    uvExpr = expr;
    int pfn = uvExpr.pfn;
    char [] pfchar = uvExpr.pfchar;
    double [] pffloat = uvExpr.pffloat;
  	if(pfn ==0) {
  	  funcxy.showMessage(extend(xyz)+"expression missing.");	
  	}
  	
  	tvalues=0;
  	
		double x, y;
    for(int i=0; i<pfn; i++) {
      // Only warns; the array has 200 slots, leaving 10 beyond depth 190.
      if(tvalues > 190) {
        funcxy.showMessage(extend(xyz)+"values stack overflow");
      }
    	type=pfchar[i];
      switch (type) {
        case 'u': values[tvalues++] = u; break; 
        case 'v': values[tvalues++] = v; break;
        case 'V': values[tvalues++] = pffloat[i]; break; // Constant.
        // Jump operators carry a target index in the next two chars as high*100+low. i is set one
        // less because the loop's i++ follows, so chars 1 and 5 jump to position 105. 'A' jumps
        // when the top is zero and otherwise skips the two chars; the tested value stays on the
        // stack either way.
        case 'A': if(values[tvalues-1]==0) {i=pfchar[i+1]*100+pfchar[i+2]-1; break;}
                  else {i+=2; break;}
        // 'O' tests the value truncated to int, so 0.5 counts as zero here and does not jump,
        // unlike in 'A'.
        case 'O': if((int)values[tvalues-1]!=0) {i=pfchar[i+1]*100+pfchar[i+2]-1; break;}
                  else {i+=2; break;}
        case '+': values[tvalues-2] += values[tvalues-1]; tvalues--; break; // Binary ops.
        case '-': values[tvalues-2] -= values[tvalues-1]; tvalues--; break;
        case '*': values[tvalues-2] *= values[tvalues-1]; tvalues--; break;
        case '/': divide(); break;
        case '^': power(); break;       // Exponentiation.
        case 'U': values[tvalues-1] = -values[tvalues-1]; break;
        // Comparison and logical operators replace two operands with 1 or 0.
        case '>': values[tvalues-2] = values[tvalues-2]> values[tvalues-1]? 1 : 0; tvalues--; break;
        case '<': values[tvalues-2] = values[tvalues-2]< values[tvalues-1]? 1 : 0; tvalues--; break;
        case '=': values[tvalues-2] = values[tvalues-2]==values[tvalues-1]? 1 : 0; tvalues--; break;
        case '$': values[tvalues-2] = values[tvalues-2]>=values[tvalues-1]? 1 : 0; tvalues--; break;
        case '%': values[tvalues-2] = values[tvalues-2]<=values[tvalues-1]? 1 : 0; tvalues--; break;
        case '@': values[tvalues-2] = values[tvalues-2]!=values[tvalues-1]? 1 : 0; tvalues--; break;
        case '&': values[tvalues-2] = values[tvalues-2]!= 0 && values[tvalues-1]!= 0? 1 : 0; tvalues--; break;
        case '|': values[tvalues-2] = values[tvalues-2]== 0 && values[tvalues-1]== 0? 0 : 1; tvalues--; break;
        case '!': values[tvalues-1] = values[tvalues-1] == 0? 1 : 0; break;
        case 'm': values[tvalues-2] = Math.min(values[tvalues-2], values[tvalues-1]); tvalues--; break; // Functions.
        case 'M': values[tvalues-2] = Math.max(values[tvalues-2], values[tvalues-1]); tvalues--; break;
        case 'a': values[tvalues-1] = Math.abs(values[tvalues-1]); break;
        case 's': values[tvalues-1] = Math.sin(values[tvalues-1]); break;
        case 'c': values[tvalues-1] = Math.cos(values[tvalues-1]); break;
        case 'T': values[tvalues-1] = Math.atan(values[tvalues-1]); break;
        // x-y is |argument| reduced modulo pi. A remainder within about 0.0001 of pi/2 is flagged,
        // yet tan is still evaluated.
        case 't': final double pi = 3.14159265358979;
                  x = Math.abs(values[tvalues-1]);
                  y = Math.floor(x/pi)*pi; 
                  if((x-y)>1.5707 && (x-y)<1.5709) {
                    funcxy.showMessage(extend(xyz)+"argument of tan function invalid.");
                    messageGiven=true;
                    OK=false;
                  }
                  values[tvalues-1] = Math.tan(values[tvalues-1]); break;
        case 'S': x = 1;
                  // An out-of-range argument is replaced by 1, so asin returns pi/2 alongside the
                  // cleared OK.
                  if(values[tvalues-1] < -1 || values[tvalues-1] > 1) {
                    funcxy.showMessage(extend(xyz)+"argument of asin outside [-1, +1].");
                    messageGiven=true;
                    OK=false;
                  } else x=values[tvalues-1];
                  values[tvalues-1] = Math.asin(x); break;
        case 'C': x = 1;
                  if(values[tvalues-1] < -1 || values[tvalues-1] > 1) {
                  	funcxy.showMessage(extend(xyz)+"argument of acos outside [-1, +1].");
                    messageGiven=true;
                    OK=false;
                  } else x=values[tvalues-1];
                  values[tvalues-1] = Math.acos(x); break;
        // Unlike the neighbouring cases, the argument reaches Math.log unchanged, so 0 gives
        // negative infinity and a negative value gives NaN.
        case 'l': x = values[tvalues-1];
                  if(x <= 0) {
                  	funcxy.showMessage(extend(xyz)+"non-positive argument of log function found.");
                    OK=false; messageGiven=true;
                  }
                  values[tvalues-1] = Math.log(x); break;
        // A negative argument is replaced by 1, so sqrt yields 1 with OK cleared.
        case 'q': x = 1;
                  if(values[tvalues-1] < 0) {
                  	funcxy.showMessage(extend(xyz)+"negative argument of sqrt.");
                    messageGiven=true;
                    OK=false;
                  } else x=values[tvalues-1];
                  values[tvalues-1] = Math.sqrt(x); break;
        // '?' pops the condition. If it is true, it skips the two target chars and runs the
        // then-part; if false, it falls through into ':' and jumps using the same two chars.
        case '?': if(values[--tvalues]!=0) { i+=2; break; } // if(expr) ...
        case ':': i=pfchar[i+1]*100+pfchar[i+2]-1; break; // else ...
        case 'e': values[tvalues-1] = Math.exp(values[tvalues-1]); break;
        case 'f': values[tvalues-1] = Math.floor(values[tvalues-1]); break;
        case 'z': values[tvalues-1] = Math.ceil(values[tvalues-1]); break;
        default:
          if(!messageGiven) {
          	funcxy.showMessage(extend(xyz)+"unknown operator:"+(int)type+
          			" postfix position: "+i);
            messageGiven=true;
            OK=false;
          }
      }
    }
    return values[0];
  }
  
  Point3D eval(double u, double v) {
  	
  	// OK is reset for each point, so it reflects only this point's errors. xyz is set before each
  	// interpret so that messages name the right coordinate.
  	this.u=u; this.v=v; pos=0; OK=true;
  	xyz='x'; double x=interpret(xUVexpr); 
  	xyz='y'; double y=interpret(yUVexpr);
  	xyz='z'; double z=interpret(zUVexpr);
  	return new Point3D(x, y, z);
  }
  

}
