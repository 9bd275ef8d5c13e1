/*
 * Holds one scatter point with a z value for the colour scale, the object it came from, and
 * optional shapes that XYZShapeRenderer draws with the point.
 */
package com.quatetec.resultJ;

/**
 * A chart point with a z value (drawn through the chart's colour scale), the object it stands for
 * and, optionally, the shapes drawn with it (segments or outlines of the same object).
 */
public class XYZObjectItem extends XYObjectItem {

    private static final long serialVersionUID = 1L;
    private final double z;
    /**
     * Transient, so after deserialization it is null, which getPolygons reports as no shapes and
     * the renderer then skips.
     */
    private transient ShapePolygon[] polygons;

    public XYZObjectItem(double x, double y, double z, Object object) {
        super(x, y, object);
        this.z = z;
    }

    public double getZ() {
        return z;
    }

    public void setPolygons(ShapePolygon[] polygons) {
        this.polygons = polygons;
    }

    /**
     * Null when there are none.
     */
    public ShapePolygon[] getPolygons() {
        return polygons;
    }
}
