/*
 * Tracks the bounding box of the points passed to add. The no-argument constructor sets inverted
 * extremes so that the first point sets all four edges, and each later point only widens them.
 * Width and height are the differences between opposite edges.
 */
package com.fenlavik.testtools.hidetext;

/**
 * Extent of a GOCA picture
 */
class HtGOCAExtent {
	public int xleft;
	public int xright;
	public int ybottom;
	public int ytop;

	HtGOCAExtent() {
		xleft = Integer.MAX_VALUE;
		ybottom = Integer.MAX_VALUE;
		xright = Integer.MIN_VALUE;
		ytop = Integer.MIN_VALUE;
	}

	HtGOCAExtent(int left, int right, int bottom, int top) {
		xleft = left;
		ybottom = bottom;
		xright = right;
		ytop = top;
	}

	void add(int x, int y) {
		if (x < xleft) xleft = x;
		if (x > xright) xright = x;
		if (y < ybottom) ybottom = y;
		if (y > ytop) ytop = y;
	}

	int getWidth() {
		return xright - xleft;
	}

	int getHeight() {
		return ytop - ybottom;
	}

	@Override
	public String toString() {
		return "Extent[" + xleft + "," + xright + ";" + ybottom + "," + ytop + "]";
	}
}
