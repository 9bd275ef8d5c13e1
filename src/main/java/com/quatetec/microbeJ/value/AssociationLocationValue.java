/*
 * Expresses an association's relative position in five coordinate systems (cartesian, orthogonal,
 * normalized, cylindrical and index), together with its length, width and angle, and serves them
 * by name. When a relative position exists and the association has relative polygons, the first
 * three coordinates also carry the range covered by every polygon point; otherwise they are plain
 * coordinates. With no relative position, all five slots stay null and the three measures are NaN.
 * get(name) first answers the fixed scalar names, then matches a coordinate by its long or short
 * prefix, with an optional ".component" suffix passed on to that coordinate.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.microbeJ.Association;
import com.quatetec.microbeJ.Particle;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.XYCoord;
import com.quatetec.resultJ.value.AbstractValue;
import com.quatetec.resultJ.value.CoordinateValue;
import com.quatetec.resultJ.value.IndexValue;
import com.quatetec.resultJ.value.PolarCoordinateValue;
import com.quatetec.resultJ.value.RangeCoordinateValue;
import com.quatetec.resultJ.value.ShapeValue;
import com.quatetec.resultJ.value.StringValue;

import java.io.Serializable;

public class AssociationLocationValue extends StringValue implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * These constants index the coord slots and also the first five entries of LABELS and
     * LABELS_SHORT, so all three must keep the same order.
     */
    public static final int ASSOCIATION_CART = 0;
	public static final int ASSOCIATION_ORTH = 1;
	public static final int ASSOCIATION_NORM = 2;
	public static final int ASSOCIATION_POLAR = 3;
	public static final int ASSOCIATION_INDEX = 4;
	/**
	 * Only the first five names map to coord slots; the rest are scalar names answered directly in
	 * get(String).
	 */
	public static final String LABELS[] = new String[]{
		"cartesian",
		"orthogonal",
		"normalized",
		"cylindrical",
                "index",
                "length",
                "width",
                "relative_position",
                "relative_position_abs",
                "angle"
	};
	public static final String LABELS_SHORT[] = new String[]{
		"cart",
		"orth",
		"norm",
		"cyl",
                "index"
        };
	
	/**
	 * Holds one value per ASSOCIATION_* slot; every slot is null when there is no relative
	 * position.
	 */
	final public AbstractValue[] coord;
	final public float length;
	final public float width;
	final public float angle;
	
	public AssociationLocationValue(Association association) {
		RelativePosition relativePosition = association.getRelativePosition();
		coord = new AbstractValue[5];

		if (relativePosition != null) {
			RelativePolygon[] polygon = association.getRelativePolygons();
			if (polygon.length > 0) {
				// Each range is updated with one component from every non-null point of every
				// polygon.
				Range rangeCartX = new Range();
				Range rangeCartY = new Range();
				Range rangeOrthX = new Range();
				Range rangeOrthY = new Range();
				Range rangeOrthZ = new Range();
				Range rangeNormX = new Range();
				Range rangeNormY = new Range();
				Range rangeNormZ = new Range();

				for (RelativePolygon p : polygon) {
					for (RelativePosition rel : p.toArray()) {
						if (rel != null) {
							rangeCartX.update(rel.cart.x);
							rangeCartY.update(rel.cart.y);
							rangeOrthX.update(rel.rel.x);
							rangeOrthY.update(rel.rel.y);
							rangeOrthZ.update(rel.rel.z);
							rangeNormX.update(rel.norm.x);
							rangeNormY.update(rel.norm.y);
							rangeNormZ.update(rel.norm.z);
						}
					}
				}
				// Each component of the association's own position is paired with the range of
				// that component over the polygons.
				coord[ASSOCIATION_CART] = new RangeCoordinateValue(relativePosition.cart.x, rangeCartX, relativePosition.cart.y, rangeCartY);
				coord[ASSOCIATION_ORTH] = new RangeCoordinateValue(relativePosition.rel.x, rangeOrthX, relativePosition.rel.y, rangeOrthY, relativePosition.rel.z, rangeOrthZ);
				coord[ASSOCIATION_NORM] = new RangeCoordinateValue(relativePosition.norm.x, rangeNormX, relativePosition.norm.y, rangeNormY, relativePosition.norm.z, rangeNormZ);
			} else {
				coord[ASSOCIATION_CART] = new CoordinateValue(relativePosition.cart.x, relativePosition.cart.y);
				coord[ASSOCIATION_ORTH] = new CoordinateValue(relativePosition.rel.x, relativePosition.rel.y, relativePosition.rel.z);
				coord[ASSOCIATION_NORM] = new CoordinateValue(relativePosition.norm.x, relativePosition.norm.y, relativePosition.norm.z);
			}
			// polygon may be empty here; both polar and index are built in either branch.
			PolarCoordinateValue polar = new PolarCoordinateValue(relativePosition, polygon);
			// The cell charts place the position on the outline of its cell.
			Object shape = association.getParent() != null ? association.getParent().getProperty(Particle.SHAPE) : null;
			// The instanceof test also rejects a null shape, so a missing parent or shape leaves
			// polar.shape unset.
			if (shape instanceof ShapeValue) polar.shape = ((ShapeValue) shape).getShape();
			coord[ASSOCIATION_POLAR] = polar;
			coord[ASSOCIATION_INDEX] = new IndexValue(relativePosition.index, relativePosition.indexTotal);
			// Every slot has been filled by this point, so naming each one cannot hit a null.
			for (int i = 0; i < coord.length; i++) {
				coord[i].setName(LABELS[i]);
			}
			length = relativePosition.length;
			width = relativePosition.width;
			angle = relativePosition.angle;
		} else {
			// NaN marks the measures as absent when the association has no relative position.
			length = Float.NaN;
			width = Float.NaN;
			angle = Float.NaN;
		}
	}

	@Override
    public Object get() {
        // The bare value is the cartesian coordinate, or null when there is no relative position.
        return coord[ASSOCIATION_CART] != null ? coord[ASSOCIATION_CART].get() : null;
    }
	
	@Override
	public Object get(String name) {
		// The slots are all null together when there is no relative position.
		if (coord[ASSOCIATION_CART] != null) {
			if ("length".equals(name)) {
				return length;
			} else if ("width".equals(name)) {
				return width;
			} else if ("angle".equals(name)) {
				return angle;
			} else if ("relative_position".equals(name)) {
                // relative_position is the normalized x; relative_position_abs is its absolute
                // value, so -0.4 becomes 0.4.
                return coord[ASSOCIATION_NORM].get("x");
            } else if ("relative_position_abs".equals(name)) {
                return Math.abs(Property.toDouble(coord[ASSOCIATION_NORM].get("x")));
            } else {
				// Slots are tried in order and the first prefix match wins. For example, "cart.x"
				// matches slot 0 and asks it for "x", while a bare "cyl" returns the whole
				// cylindrical value.
				for (int i = 0; i < 5; i++) {
					if (name.startsWith(LABELS[i]) || name.startsWith(LABELS_SHORT[i])) {
						if (name.contains(".")) {
							return coord[i].get(name.substring(name.indexOf(".") + 1));
						} else {
							return coord[i];
						}
					}
				}
			}
		}
		// Unmatched names, and every name when there is no position, fall back to the superclass.
		return super.get(name);
	}
	
	public float getLength() { return length; }
	public float getWidth() { return width; }
	public float getAngle() { return angle; }
	public AbstractValue getCoordinateValue(int type) {
		// A type outside 0 to 4 returns null instead of throwing.
		return type >= 0 && type < coord.length ? coord[type] : null; 
	}
	public XYCoord getXYCoord(int type) {
		AbstractValue value = getCoordinateValue(type);
		return value instanceof XYCoord ? (XYCoord) value : null;
	}
	public CoordinateValue getOrthogonalCoordinate() {		
		// Returns null when the slot is empty or is not a CoordinateValue.
		return coord[ASSOCIATION_ORTH] instanceof CoordinateValue ? (CoordinateValue) coord[ASSOCIATION_ORTH] : null;
	}	
	public PolarCoordinateValue getPolarCoordinate() {
		return coord[ASSOCIATION_POLAR] instanceof PolarCoordinateValue ? (PolarCoordinateValue) coord[ASSOCIATION_POLAR] : null;
	}
	
	@Override
    public String[] getLabels() {
        return LABELS;
    }
	public boolean isPolygonActive() {
		// Returns false when there is no relative position; otherwise the answer comes from the
		// polar value.
		return coord[ASSOCIATION_POLAR]!=null 
				&& coord[ASSOCIATION_POLAR] instanceof PolarCoordinateValue
				&& ((PolarCoordinateValue) coord[ASSOCIATION_POLAR]).isPolygonActive();
	}
}
