/*
 * Represents an immutable point that extends FloatPoint in one of three modes: empty, Cartesian,
 * or polar. Empty mode has NaN extras; Cartesian mode has x and y plus a second absolute pair abs;
 * polar mode adds phi, theta, r, p, radius and segment on a body made of a middle part and two
 * pole caps. Distances, angles and arithmetic dispatch on mode. The Cartesian cases delegate to
 * Geometry and build new Coordinates, while unsupported combinations return NaN or an empty
 * Coordinate. parent is the only field that can change after construction.
 */
package com.quatetec.resultJ;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Coordinate extends FloatPoint implements Serializable
{
	/**
	 * These are NaN unless the polar constructor set them.
	 */
	public final double phi, theta, r, p;
	public final int mode;
	public final double radius, segment;
	/**
	 * getCenter, add and substract transform this pair the same way as x and y.
	 */
	public final FloatPoint abs;

	public static final int MODE_EMPTY = 0;
	public static final int MODE_CARTESIAN_COORDINATE = 1;
	public static final int MODE_POLAR_COORDINATE = 2;

	private Object parent;

	public Coordinate()
	{
		super();
		this.mode = MODE_EMPTY;
		this.abs = new FloatPoint();
		this.phi = Double.NaN;
		this.theta = Double.NaN;
		this.r = Double.NaN; 
		this.p = Double.NaN;
		this.radius = Double.NaN;
		this.segment = Double.NaN;
	}

	public Coordinate(FloatPoint p)
	{
		this(p.x, p.y);
	}

	public Coordinate(double x, double y)
	{
		// The absolute pair defaults to the same values as x and y.
		this(x, y, x, y);
	}

	public Coordinate(double x, double y, double absX, double absY)
	{
		super(x, y);
		this.abs = new FloatPoint(absX, absY);
		this.phi = Double.NaN;
		this.theta = Double.NaN;
		this.r = Double.NaN;
		this.p = Double.NaN;
		this.radius = Double.NaN;
		this.segment = Double.NaN;
		this.mode = MODE_CARTESIAN_COORDINATE;
	}

	public Coordinate(double x, double y, double z, double phi, double theta, double r, double p, double radius, double segment, double absX, double absY)
	{
		super(x, y, z);
		this.abs = new FloatPoint(absX, absY);
		this.phi = phi;
		this.theta = theta;
		this.r = r;
		this.p = p;
		this.radius = radius;
		this.segment = segment;
		this.mode = MODE_POLAR_COORDINATE;
	}

	public void setParent(Object parent)
	{
		this.parent = parent;
	}

	public Object getParent()
	{
		return parent;
	}

	/**
	 * Returns NaN when c is null, when the two modes differ or when either coordinate is empty.
	 */
	public double getDist(Coordinate c)
	{
		if (c != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE && c.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				return Geometry.getDist(super.x, super.y, c.x, c.y);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE && c.mode == Coordinate.MODE_POLAR_COORDINATE) {
				// Both points must lie on the same pole, with p equal to 1 or to -1 in both, for
				// the distance to be a pure arc.
				if (this.p == c.p && Math.abs(this.p) == 1d) {
					// same body pole 
					return Geometry.getArc(this.radius, this.theta, this.phi, c.theta, c.phi);
				} else if (Math.abs(this.p) != 1d && Math.abs(c.p) != 1d) {
					// coordinate on the body
					double arcDist = Geometry.getArc(this.radius, this.theta, this.phi, c.theta, c.phi);
					// The p difference is scaled by half the segment length, so a full span from
					// -1 to 1 equals the segment. For example, p values 0.2 and -0.4 with segment
					// 10 give 3, and with an arc of 4 the result is 5.
					double depthDist = Math.abs(this.p - c.p) * (this.segment / 2d);
					return Math.sqrt(Math.pow(arcDist, 2) + Math.pow(depthDist, 2));
				} else {
					// coordinate on the cap
					Coordinate c0 = (this.p < c.p) ? this : c;
					Coordinate c1 = (this.p < c.p) ? c : this;
					
					double dist = 0d;
					
					double theta = c1.theta;
					double phi = c1.phi;
					// The theta of a point on the p == 1 cap is mirrored: 0.3 becomes PI - 0.3 and
					// -0.3 becomes -PI + 0.3.
					if(c1.p == 1) {
						// opposed end cap : theta is getting back to 0
						theta = (theta >= 0) ? Math.PI - theta : -(Math.PI + theta);
					}
					dist += Geometry.getArc(this.radius, c0.theta, c0.phi, theta, phi);
					dist += Math.abs(c1.p - c0.p) * (this.segment / 2d);
					
					return dist;
				}
			}
		}

		return Double.NaN;
	}

	public double getDist()
	{
		// 0d binds the mode-aware getDist(double, double), not FloatPoint's planar (int, int).
		return getDist(0d, 0d);
	}

	@Override
	public double getDist(double x, double y)
	{
		// Only Cartesian mode is handled; every other mode gives NaN.
		if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
			return Geometry.getDist(super.x, super.y, x, y);
		} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
			
		}

		return Double.NaN;
	}

	public double getSignedAngle()
	{
		if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
			// Measures the angle of this point as seen from the origin, against the reference
			// point (1, 0).
			return Geometry.getSignedAngle(1d, 0d, 0d, 0d, super.x, super.y);
		} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
			
		}

		return Double.NaN;
	}

	public double getSignedAngle(Coordinate c1)
	{
		 if (c1 != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				// The reference point lies one unit to the right of this point, so the result is
				// the direction of c1 from this point relative to the x axis.
				return Geometry.getSignedAngle(super.x + 1f, super.y, super.x, super.y, c1.x, c1.y);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}
		
		return Double.NaN;
	}

	public double getAngle(Coordinate center, Coordinate c1)
	{
		// Unsigned form of the angle at center between this point and c1.
		return Math.abs(getSignedAngle(center, c1));
	}

	public double getSignedAngle(Coordinate center, Coordinate c1)
	{
		if (center != null && c1 != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				return Geometry.getSignedAngle(super.x, super.y, center.x, center.y, c1.x, c1.y);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}

		return Double.NaN;
	}

	public static double getAngle(Coordinate c0a, Coordinate c0b, Coordinate c1a, Coordinate c1b)
	{
		return Math.abs(getSignedAngle(c0a, c0b, c1a, c1b));
	}

	public static double getSignedAngle(Coordinate c0a, Coordinate c0b, Coordinate c1a, Coordinate c1b)
	{
		if (c0a != null && c0b != null && c1a != null && c1b != null) {
			if (c0a.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				// Moves c0a by the offset that carries c0b onto c1a, so the angle at c1a lies
				// between the directions c0b→c0a and c1a→c1b. For example, c0a (0,0), c0b (1,0)
				// and c1a (5,5) give (4,5). Only c0a's mode is checked.
				double xC = c0a.x - (c0b.x - c1a.x);
				double yC = c0a.y - (c0b.y - c1a.y);
				return Geometry.getSignedAngle(xC, yC, c1a.x, c1a.y, c1b.x, c1b.y);
			} else if (c0a.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}

		return Double.NaN;
	}

	public Coordinate getCenter(Coordinate c)
	{
		return getCenter(c, 0.5);
	}

	public Coordinate getCenter(Coordinate c, double ratio)
	{
		if (c != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				// Interpolates linearly: ratio 0 gives this point, 1 gives c, and values outside
				// that range extrapolate. For example, (0,0) and (10,4) with ratio 0.25 give
				// (2.5,1).
				return new Coordinate(super.x * (1 - ratio) + c.x * ratio, super.y * (1 - ratio) + c.y * ratio, this.abs.x * (1 - ratio) + c.abs.x * ratio, this.abs.y * (1 - ratio) + c.abs.y * ratio);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}

		return new Coordinate();
	}

	public Coordinate add(Coordinate c)
	{
		if (c != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				// The two points are added component by component, and only this point's mode is
				// checked; the result is always Cartesian.
				return new Coordinate(super.x + c.x, super.y + c.y, this.abs.x + c.abs.x, this.abs.y + c.abs.y);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}

		return new Coordinate();
	}

	public Coordinate substract(Coordinate c)
	{
		if (c != null) {
			if (this.mode == Coordinate.MODE_CARTESIAN_COORDINATE) {
				return new Coordinate(super.x - c.x, super.y - c.y, this.abs.x - c.abs.x, this.abs.y - c.abs.y);
			} else if (this.mode == Coordinate.MODE_POLAR_COORDINATE) {
				
			}
		}

		return new Coordinate();
	}

	@Override
	public String toString()
	{
		// Prints one decimal in the default locale's format; an empty coordinate prints "".
		DecimalFormat df = new DecimalFormat("0.0");
		String s = "";
		
		switch(this.mode) {
			case Coordinate.MODE_CARTESIAN_COORDINATE:
				s += "[x=" + df.format(super.x) + " y=" + df.format(super.y) + "]";
				break;
			case Coordinate.MODE_POLAR_COORDINATE:
				s += "[x=" + df.format(super.x) + " y=" + df.format(super.y) + " z=" + df.format(super.z) + "] - ";
				s += "[phi=" + df.format(this.phi) + " theta=" + df.format(this.theta) + " r=" + df.format(this.r) + " p=" + df.format(this.p) + "]";
				break;
		}
		return s;
	}

	private static final long serialVersionUID = 1L;
}
