/*
 * Records how a child object is linked to a parent: anchor points on the parent (plain and Bezier)
 * and on the child, the distance between them, whether the child lies inside, and a validity flag.
 * Validity starts false and the distance starts as NaN until they are set. The two-argument
 * setDistance works out validity from a limit; all the other setters store their values without
 * any checks.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.FloatPoint;

import java.io.Serializable;

public class ParentAssociation implements Serializable {

    /**
     * Starts as a default point rather than null, so isParentAnchorActive depends on
     * FloatPoint.isEmpty.
     */
    private FloatPoint parentAnchor = new FloatPoint();
    private FloatPoint parentBezierAnchor = new FloatPoint();
    /**
     * Null until setChildAnchor is called.
     */
    private FloatPoint childAnchor;
    private boolean valid = false;
    private double distance = Double.NaN;
    private boolean inside;
    private boolean useParentAnchor;
    private static final long serialVersionUID = 1L;

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Valid only when the distance is strictly below the limit. Example: distance 5 with limit 5
     * is invalid, and a NaN distance is always invalid.
     */
    public void setDistance(double distance, double distanceMax) {
        this.distance = distance;
        this.valid = distance < distanceMax;
    }

    public double getDistance() {
        return this.distance;
    }

    public FloatPoint getParentAnchor() {
        return this.parentAnchor;
    }

    public void setParentAnchor(FloatPoint parentAnchor) {
        this.parentAnchor = parentAnchor;
    }

    public void setParentAnchor(double x, double y) {
        this.parentAnchor = new FloatPoint(x, y);
    }

    public void setParentAnchor(float x, float y) {
        this.parentAnchor = new FloatPoint(x, y);
    }

    /**
     * False for a null point or an empty one.
     */
    public boolean isParentAnchorActive() {
        return parentAnchor != null && !parentAnchor.isEmpty();
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public void setChildAnchor(FloatPoint childAnchor) {
        this.childAnchor = childAnchor;
    }

    public FloatPoint getChildAnchor() {
        return childAnchor;
    }

    public boolean isInside() {
        return inside;
    }

    public boolean useParentAnchor(){
        return useParentAnchor;
    }

    public void setUseParentAnchor(boolean useParentAnchor){
        this.useParentAnchor = useParentAnchor;
    }

    public FloatPoint getParentBezierAnchor(){
        return parentBezierAnchor;
    }
    public void setParentBezierAnchor(FloatPoint parentBezierAnchor){
        this.parentBezierAnchor = parentBezierAnchor;
    }

}
