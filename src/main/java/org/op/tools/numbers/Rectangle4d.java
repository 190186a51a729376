package org.op.tools.numbers;

import java.io.Serializable;

/**
 * Rectangle with double coordinates, e.g. a crop in frame fractions 0..1.
 */
public class Rectangle4d implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;
	public double w;
	public double h;

	public Rectangle4d(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
