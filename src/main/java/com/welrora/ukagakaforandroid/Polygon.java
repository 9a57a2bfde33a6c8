package com.welrora.ukagakaforandroid;

/**
 * Closed polygon of a collisionex area. Points are kept as given; scale sets the factor that
 * contains applies to them, so repeated calls do not compound.
 */
class Polygon {
	int npoints = 0;
	int[] xpoints = new int[4];
	int[] ypoints = new int[4];
	float scale = 1.0f;

	void addPoint(int x, int y) {
		if (npoints == xpoints.length) {
			xpoints = java.util.Arrays.copyOf(xpoints, npoints * 2);
			ypoints = java.util.Arrays.copyOf(ypoints, npoints * 2);
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
	}

	void scale(float factor) {
		scale = factor;
	}

	/**
	 * Even-odd test of a point given in scaled coordinates; fewer than three points contain nothing.
	 */
	boolean contains(float x, float y) {
		if (npoints < 3) return false;
		boolean inside = false;
		for (int i = 0, j = npoints - 1; i < npoints; j = i++) {
			float xi = xpoints[i] * scale, yi = ypoints[i] * scale;
			float xj = xpoints[j] * scale, yj = ypoints[j] * scale;
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
