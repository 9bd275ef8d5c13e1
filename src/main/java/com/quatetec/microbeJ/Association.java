/*
 * Links a child particle to its parent particle and works out where the child sits relative to
 * that parent: anchor points, a link polygon and its length, pole and side indices, a polar,
 * midcell or betwixt class and, optionally, the intersection with the parent and its coverage. The
 * constructor runs setRelativePosition, which reads its settings from the child's parameters
 * through getAssociationParameters. Location, distance and localization value objects are built on
 * first request and cached in transient fields, and getProperties gathers them according to the
 * same settings. Static helpers work on lists of associations: they count localisation types, sort
 * and number associations by reference distance, and flag the midcell association nearest the
 * center.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.value.AssociationDistanceValue;
import com.quatetec.microbeJ.value.AssociationLocalizationValue;
import com.quatetec.microbeJ.value.AssociationLocationValue;
import com.quatetec.microbeJ.value.AssociationValue;
import com.quatetec.microbeJ.value.LocalizationTypeCountValue;
import com.quatetec.resultJ.Channel;
import com.quatetec.resultJ.ColoredLabel;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.SafeRoi;
import com.quatetec.resultJ.value.StringValue;

import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Association
        implements Serializable
{
    /**
     * Both ROIs are set only in setRelativePosition and stay null when the link has fewer than two
     * points or the intersection has no more than two points.
     */
    private SafeRoi linkRoi;
    private SafeRoi intersectionRoi;

    /**
     * Stays NaN unless an intersection with more than two points was found; otherwise it holds the
     * fraction of the parent's area that the intersection covers.
     */
    public double coverage;
    public Channel intersectionSignal;

    private final Particle parentParticle;
    private final Particle childParticle;
    private Property properties;
    /**
     * Transient caches: after deserialization they are null again and the lazy getters rebuild
     * them.
     */
    private transient AssociationLocationValue location;
    private transient AssociationDistanceValue distance;
    private transient AssociationLocalizationValue localization;
    public ParentAssociation parentAssociation;
    public DoublePolygon link;

    public double dist;
    /**
     * NaN means unset, and then getDistCorrelation falls back to dist.
     */
    public double distT = Double.NaN;

    public int aClass;
    private int localisationType;
    private boolean isMidMost;
    public int indicePole;
    public int indiceSide;
    public int axisId;
    public boolean above = true;
    public int type = 1;
    public FloatPoint abs;
    public FloatPoint ref;
    private RelativePosition position;
    private RelativePolygon[] polygons;
    public ColoredLabel typeLabel;

    /**
     * These values are used as indices into LOCALISATION_NAME and into the count array of
     * getLocalisationTypeCount, so they must stay 0 to 3 in this order.
     */
    public static final int POLAR = 0;
    public static final int MIDCELL = 1;
    public static final int BETWIXT = 2;
    public static final int UNDEFINED = 3;

    public static final String[] LOCALISATION_NAME =
            {
                    "polar", "midcell", "betwixt", "undefined"
            };

    /**
     * Indices into POINT_REFERENCE.
     */
    public static final int REF_MIDCELL = 0;
    public static final int REF_POLE1 = 1;
    public static final int REF_POLE2 = 2;
    public static final String[] POINT_REFERENCE =
            {"Center", "Pole1", "Pole2"};

    private static final long serialVersionUID = 1L;


    public Association(Particle parentParticle, Particle childParticle, ParentAssociation parentAssociation)
    {
        coverage = Double.NaN;
        this.parentParticle = parentParticle;
        this.childParticle = childParticle;
        localisationType = UNDEFINED;
        this.parentAssociation = parentAssociation;
        setRelativePosition();
    }


    /**
     * Recomputes anchors, link, distance, localisation class and coverage from the current parent
     * association and settings; when the parent is not relevant, only abs and ref are set, to the
     * child's coordinates, and position stays as it was (null on first construction).
     */
    public final void setRelativePosition()
    {
        // Reset first so that an irrelevant parent leaves the association UNDEFINED.
        localisationType = UNDEFINED;
        AssociationParameter params = getAssociationParameters();
        if (parentParticle.isRelevant())
        {
            // With a parent anchor, abs and ref are two separate points and the link is bent
            // through the parent's Bezier anchor; otherwise both equal the child anchor and the
            // link ends at the projected reference point.
            if (parentAssociation.useParentAnchor())
            {
                abs = parentAssociation.getParentAnchor();
                ref = parentAssociation.getChildAnchor();
                position = parentParticle.getRelativePosition(abs, params.getLocationOrigin());
                link = childParticle.getLinkPolygon(parentAssociation.getParentAnchor(),
                        parentAssociation.getParentBezierAnchor());
            }
            else
            {
                abs = ref = parentAssociation.getChildAnchor();
                position = parentParticle.getRelativePosition(abs, params.getLocationOrigin());
                link = childParticle.getLinkPolygon(position.ref);
            }

            position.setPivotAngle(childParticle.getPivot());

            // dist is the length of the link polygon, so it follows the Bezier path when one is
            // used.
            dist = link.getLength(true);
            if (parentParticle instanceof Bacteria)
            {
                // Pole index is 0 for a non-negative distCenter and 1 otherwise; the side index
                // follows the sign of rel.y in the same way.
                indicePole = (position.distCenter >= 0) ? 0 : 1;
                indiceSide = (position.rel.y >= 0) ? 0 : 1;
                axisId = position.axisId;
            }
            // Inside associations reuse the position just computed, while outside ones classify
            // the child anchor (ref) against the parent instead.
            RelativePosition rp = (parentAssociation.isInside()) ? position :
                    parentParticle.getRelativePosition(ref, params.getLocationOrigin());
            double d = Math.abs(rp.position);
            // For example, width 1 and length 4 give a band of 1.1 * 1 / 4 = 0.275, so in
            // automatic mode d = 0.2 is MIDCELL and d = 0.5 is BETWIXT.
            double midCellBand = 1.1 * rp.width / rp.length;

            // automatic localisation unless localisation is active with user-defined polar ranges
            boolean auto = !(params.isLocalizationActive() && !params.polarLocalisationAuto);
            // Polar is tested first, so a point that fits both the polar and the midcell range is
            // POLAR.
            if ((auto && rp.isPolar()) || (!auto && params.polarLocalisation.contains(d)))
                localisationType = POLAR;
            else if ((auto && d <= midCellBand) || (!auto && params.midCellLocalisation.contains(d)))
                localisationType = MIDCELL;
            else
                localisationType = BETWIXT;
            link.setStrokeWidth(0);
            // A one-point link gives no linker ROI.
            linkRoi = (link.npoints > 1) ? new SafeRoi(link.getRoi()) : null;
            if (childParticle.getShapeFilter().isIntersectionActive() || params.isCoverageActive())
            {
                DoublePolygon p1 = parentParticle.getPolygon();
                DoublePolygon p2 = childParticle.getPolygon();
                if (p1 != null && p2 != null)
                {
                    DoublePolygon pa = p1.intersection(p2);
                    if (pa != null && pa.npoints > 2)
                    {
                        intersectionRoi = new SafeRoi(pa.getRoi());
                        // For example, an intersection of area 2 over a parent of area 8 gives a
                        // coverage of 0.25.
                        coverage = pa.getArea() / p1.getArea();
                    }
                }
            }
        }
        else
            abs = ref = new FloatPoint(childParticle.getX(), childParticle.getY());
    }

    public boolean hasParent()
    {
        return (parentParticle != null);
    }

    public Particle getParent()
    {
        return parentParticle;
    }

    public Particle getChild()
    {
        return childParticle;
    }

    public Roi getLinkerRoi()
    {
        return (linkRoi != null) ? linkRoi.getRoi() : null;
    }

    public Roi getIntersectionRoi()
    {
        return (intersectionRoi != null) ? intersectionRoi.getRoi() : null;
    }

    public RelativePosition getRelativePosition()
    {
        return position;
    }

    /**
     * Builds the relative polygons once, on the first call made while the polygon option is on,
     * and caches them; when the option is off it returns a new empty array and caches nothing.
     */
    public RelativePolygon[] getRelativePolygons()
    {
        AssociationParameter params = getAssociationParameters();
        if (params.isPolygonActive())
        {
            if (polygons == null)
            {
                ArrayList<RelativePolygon> l = new ArrayList<RelativePolygon>();
                for (DoublePolygon poly : childParticle.getPolygons())
                    l.add(parentParticle.getRelativePolygon(poly, params.getLocationOrigin()));
                polygons = l.toArray(new RelativePolygon[0]);
            }
            return polygons;
        }
        return new RelativePolygon[0];
    }

    public AssociationLocationValue getLocationValue()
    {
        if (location == null) location = new AssociationLocationValue(this);
        return location;
    }

    public AssociationDistanceValue getDistanceValue()
    {
        // Built from position at the first call and kept after that.
        if (distance == null) distance = new AssociationDistanceValue(position);
        return distance;
    }

    public AssociationLocalizationValue getLocalizationValue()
    {
        if (localization == null) localization = new AssociationLocalizationValue(this);
        return localization;
    }

    /**
     * Starts from the parent's label for the child, or from an empty value when there is no
     * parent, then attaches each active value group and any custom properties. It reads the
     * child's parameters directly, so these and their association settings must be non-null here.
     */
    public StringValue getProperties()
    {
        AssociationValue associationValue = (parentParticle != null) ?
                parentParticle.getParentLabel(childParticle) : new AssociationValue("");
        AssociationParameter params = childParticle.getParameters().getAssociation();
        if (params.isLocationActive()) associationValue.setLocation(getLocationValue());
        if (params.isDistanceActive()) associationValue.setDistance(getDistanceValue());
        if (params.isLocalizationActive()) associationValue.setLocalization(getLocalizationValue());
        if (properties != null) associationValue.add(properties);
        if (typeLabel != null)
        {
        }

        return associationValue;
    }

    /**
     * Needs position to be set, which happens only when the parent was relevant in
     * setRelativePosition.
     */
    public void setZPosition(boolean isAbove)
    {
        above = isAbove;
        position.setZPosition(above);
    }

    public void switchZPosition()
    {
        setZPosition(!above);
    }

    public void setType(int type, String typeName, Color color)
    {
        typeLabel = new ColoredLabel(typeName, color);
        this.type = type;
    }

    public double getDistCorrelation()
    {
        return (Double.isNaN(distT)) ? dist : distT;
    }

    public void setProperty(String key, Object o)
    {
        if (properties == null) properties = new Property();
        properties.set(key, o);
    }

    /**
     * Relative mode measures between the position.rel points and absolute mode between the abs
     * points; NaN when a is null or either side lacks the needed point.
     */
    public double getDist(Association a, boolean relative)
    {
        if (a != null)
            if (relative)
                return (position != null && a.position != null) ? Geometry
                        .getDist(position.rel.x, position.rel.y, a.position.rel.x, a.position.rel.y) :
                        Double.NaN;
            else
                return (abs != null && a.abs != null) ?
                        Geometry.getDist(abs.x, abs.y, a.abs.x, a.abs.y) : Double.NaN;
        return Double.NaN;
    }

    public boolean isPolar()
    {
        return (localisationType == POLAR);
    }

    public boolean isMidCell()
    {
        return (localisationType == MIDCELL);
    }

    public boolean isBetwixt()
    {
        return (localisationType == BETWIXT);
    }

    public boolean isUndefined()
    {
        return (localisationType == UNDEFINED);
    }

    public boolean isInside()
    {
        return (parentAssociation != null) ? parentAssociation.isInside() : false;
    }

    public int getLocalisation()
    {
        return localisationType;
    }

    /**
     * Every key gets the "PARENT." prefix, so "distance.pole1" becomes "PARENT.distance.pole1".
     */
    public static ArrayList<String> getListProperty()
    {
        String[] keys = new String[]{"name", "id",
                "location",
                "location.cartesian",
                "location.cartesian.x",
                "location.cartesian.y",
                "location.orthogonal",
                "location.orthogonal.x",
                "location.orthogonal.y",
                "location.orthogonal.z",
                "location.normalized",
                "location.normalized.x",
                "location.normalized.y",
                "location.normalized.z",
                "location.cylindrical",
                "location.cylindrical.a",
                "location.cylindrical.p",
                "location.cylindrical.r",
                "location.cylindrical.b",
                "location.cylindrical.l",
                "location.cylindrical.t",
                "distance",
                "distance.center",
                "distance.pole1",
                "distance.pole2",
                "distance.side1",
                "distance.side2",
                "distance.axis",
                "distance.linker",
                "localization",
                "localization.title",
                "localization.index",
                "localization.side",
                "localization.center",
                "localization.inside",
                "localization.outside",
                "localization.axis",
                "localization.pole",
                "localization.midcell",
                "localization.polar",
                "localization.betwixt",
                "localization.tip"};

        ArrayList<String> l = new ArrayList<String>();
        for (String s : keys)
            l.add("PARENT." + s);
        return l;
    }

    /**
     * Counts per localisation index; two polar and one undefined association give [2, 0, 0, 1].
     * Entries must be non-null.
     */
    public static LocalizationTypeCountValue getLocalisationTypeCount(ArrayList<Association> associations)
    {
        int[] locs = new int[LOCALISATION_NAME.length];
        Arrays.fill(locs, 0);
        for (Association a : associations)
            locs[a.getLocalisation()]++;
        return new LocalizationTypeCountValue(locs);
    }

    /**
     * True as soon as one non-null association has a class other than UNDEFINED; an empty list
     * gives false.
     */
    public static boolean isLocalizationActive(ArrayList<Association> associations)
    {
        for (Association a : associations)
            if (a != null && !a.isUndefined()) return true;
        return false;
    }

    /**
     * Sorts the list in place by ascending reference distance, then numbers the associations that
     * have a position from 1 upward, passing the full list size, nulls included, as the total.
     */
    public static void setAssociationIndex(ArrayList<Association> associations)
    {
        Collections.sort(associations, new Comparator<Association>()
        {
            @Override
            public int compare(Association association0, Association association1)
            {

                // Entries without a relative position (or null) sort last, equal to each other.
                RelativePosition rel0 = (association0 != null) ? association0.getRelativePosition() : null;
                RelativePosition rel1 = (association1 != null) ? association1.getRelativePosition() : null;
                if (rel0 != null && rel1 != null)
                    return Double.compare(rel0.getDistRef(), rel1.getDistRef());
                return (rel0 != null) ? -1 : (rel1 != null) ? 1 : 0;

            }
        });
        int index = 1;
        int n = associations.size();
        for (Association a : associations)
        {
            if (a != null)
            {
                RelativePosition rp = a.getRelativePosition();
                if (rp != null)
                {
                    rp.setIndex(index++, n);
                    // Clears the cached location value so the next getLocationValue call rebuilds
                    // it after the index change.
                    a.location = null;
                }
            }
        }
    }

    /**
     * Clears the flag on every non-null association, then sets it on the midcell one with the
     * smallest absolute distCenter; of distCenter -0.3 and 0.1 the second wins, and on a tie the
     * earlier one in the list is kept.
     */
    public static void setMidMostAssociation(ArrayList<Association> associations)
    {
        Association bestA = null;
        double bestD = Double.NaN;
        double current = 0;
        int n = 1;
        for (Association a : associations)
            if (a != null)
            {
                RelativePosition rp = a.getRelativePosition();
                a.setMidmost(false);
                if (rp != null)
                {
                    current = Math.abs(rp.distCenter);
                    n++;
                    if (rp.isMidcell)
                        if (Double.isNaN(bestD) || current < bestD)
                        {
                            bestA = a;
                            bestD = current;
                        }
                }
            }
        if (bestA != null) bestA.setMidmost(true);
    }

    public void setMidmost(boolean midmost)
    {
        isMidMost = midmost;
    }

    public boolean isMidmost()
    {
        return isMidMost;
    }

    /**
     * Falls back to a new all-defaults AssociationParameter, so callers always receive a non-null
     * object.
     */
    public AssociationParameter getAssociationParameters()
    {
        if (childParticle != null)
        {
            Parameter parameters = childParticle.getParameters();
            if (parameters != null)
            {
                AssociationParameter associationParameter = parameters.getAssociation();
                if (associationParameter != null) return associationParameter;
            }
        }
        return new AssociationParameter();
    }
}
