package am.graphics.funcxy;

/**
 * A point in the image plane.
 */
class Point2D {
	/**
	 * Plain mutable coordinates with no constructor, so both start at 0.
	 */
	double x, y;
}
