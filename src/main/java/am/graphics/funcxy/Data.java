package am.graphics.funcxy;

/*
 * Storage of the drawing data.
 */
public class Data {
  /**
   * Holds vertex coordinates and faces for one drawing; x, y, z and nr are sized together, and one
   * index addresses the same point in each.
   */
  int nx,ny; // number of x and y points
  int originnr; // the drawing position of the origin
  int xposnr,yposnr,zposnr; // the drawing positions of the end points 
                            // of the x, y and z axis
  double[] x,y,z; // the x,y,z coordinates
  /**
   * Never allocated here; it must be assigned before fillFace, or that call throws.
   */
  int[][] faces; // the faces which are drawn for every polygon
  int nFaces;
  int[] nr; // the drawing position

  Data(int size) {
	nr = new int[size];
  	x = new double[size];
  	y = new double[size];
  	z = new double[size];
  }

  /**
   * Stores one triangle as three point indices into the coordinate arrays; n must be below the
   * length of faces.
   */
  void fillFace( int n, int point0, int point1, int point2) {
    faces[n][0] = point0;
    faces[n][1] = point1;
    faces[n][2] = point2;

  }
}
