package am.graphics.funcxy;

/**
 * A point in space; Obj3D moves its coordinates in place.
 */
class Point3D {
	/**
	 * The fields stay mutable so a point can be moved without making a new one.
	 */
	double x, y, z;

	Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
