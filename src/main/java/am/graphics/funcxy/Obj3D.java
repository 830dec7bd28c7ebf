package am.graphics.funcxy;

import java.util.Vector;

/**
 * It builds objects of the type Obj3D and sets the angles from the graphical
 * interface. Its method read initializes the vertex (point) data.
 */

class Obj3D {
	/* Rendering parameters */
	int centerX, centerY; // coordinates of view center in local coordinate
	// system
	double rho; // distance from zero point to
	// invisible observer
	double rhoMin, rhoMax, objSize;
	
	int xendxaxis, yendxaxis, // screen coordinate of the end of the OX axis
	xendyaxis, yendyaxis, // screen coordinate of the end of the OY axis
	xendzaxis, yendzaxis; // screen coordinate of the end of the OZ axis
	double theta, phi;
    double v11,
    v12,
    v13,
    v21,
    v22,
    v23,
    v32,
    v33,
    v43,
    xe, ye, ze;

    double d;

    private Vector<Point3D> vertices = new Vector<>();
	int maxX, maxY;

	int maxX0 = -1;
	int maxY0 = -1;

	Basic funcxy;
	Data myd;
	Point2D imgCenter;

	Obj3D(Basic myXZY) {
		funcxy = myXZY;
		setAngles();
		 funcxy.objReady = false;
	}

	int iX(double x1){
		return (int)Math.round(centerX + x1 - imgCenter.x);
	}

	int iY(double y1){
		return (int)Math.round(centerY - y1 + imgCenter.y);
	}

	void setAngles() {
		theta = funcxy.theta;
		phi = funcxy.phi;
	}
	
	// The main method of this class
	boolean read() {
			// Bounds start inverted so the first vertex sets both minimum and maximum.
			zMin=yMin=xMin=1.e30f; zMax=yMax=xMax=-1.e30f;

		return readObject();
	}

	/*
	 * Copies the vertices of the current mesh data into this object and
	 * centers them at the origin
	 */
	private boolean readObject() {
		int q=0;
		
		
			// Mode 4 takes the mesh from UVevaluate; every other mode from XYexpression.
			if(funcxy.coordMode==funcxy.PARAMSURF){
				myd = UVevaluate.d;
			}
			else{
				myd = XYexpression.d; 
			}
			
			
			if(myd==null){
				funcxy.showMessage("myd==0");
				return false;
			}

			if(myd.nr == null){
				funcxy.showMessage(" myd.nr == null");
				return false;
			}
			while(q<myd.nr.length){
				
				int nr = myd.nr[q];
				
				// Vertices are stored at the index given by nr, so the vector grows to fit the
				// largest index and unused slots stay null.
				vertices.ensureCapacity(nr+1);
				
				addVertex(nr,myd.x[q], myd.y[q], myd.z[q]);
				
				q++;
			}
		
		shiftToOrigin();
		
		return true;
	}

	double xMin, xMax,
			yMin, yMax,
			zMin, zMax;
	/*
	 * This method is used to add a single vertex (or point) and update the
	 * bounding box
	 */
	private void addVertex(int nr, double x, double y, double z) {
		if (x < xMin)
			xMin = x;
		if (x > xMax)
			xMax = x;
		if (y < yMin)
			yMin = y;
		if (y > yMax)
			yMax = y;
		if (z < zMin)
			zMin = z;
		if (z > zMax)
			zMax = z;
		
		if(nr >= vertices.size()){
			vertices.setSize(nr+1);
		}
		
		vertices.setElementAt(new Point3D(x, y, z), nr);
	}
	

	/*
	 * This method moves the object so that the center of its bounding box is
	 * at the origin and derives the viewing distances from its size
	 */

	private void shiftToOrigin() {
		double xCenter = 0.5* (xMin+xMax);
		double yCenter = 0.5* (yMin+yMax);
		double zCenter = 0.5* (zMin+zMax);

		// Index 0 is skipped and null gaps are left as they are.
		for (int i = 1, size=vertices.size(); i<size; i++) {
			if(vertices.elementAt(i)!= null){
				vertices.elementAt(i).x -= xCenter;
				vertices.elementAt(i).y -= yCenter;
				vertices.elementAt(i).z -= zCenter;
			}
		}

		double xg = xMax-xMin; double yg = yMax-yMin; double zg = zMax-zMin;
		
		// rhoMin is half the bounding box diagonal; a 2 by 2 by 1 box gives 1.5, rhoMax 22.5 and
		// rho 2.25.
		rhoMin = 0.5*Math.sqrt(xg*xg+yg*yg+zg*zg);

		// A single point or empty mesh gives zero size; the small floor keeps rho and rhoMax
		// above zero.
		if(rhoMin == 0)
			rhoMin = 0.0001;
		rhoMax = 15.*rhoMin;
		rho = 1.5* rhoMin;
	}




	double getD() {
		return d;
	}

	Point2D getImgCenter() {
		return imgCenter;
	}


	double getRho() {
		return rho;
	}
}
