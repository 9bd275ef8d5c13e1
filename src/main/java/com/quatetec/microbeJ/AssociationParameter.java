/*
 * Holds the association settings read from a Property by key, each with its own default, in final
 * fields that are set once in the constructor. The no-argument constructor reads an empty Property
 * and so yields the defaults alone, which is what Association falls back on when a child has no
 * settings. Association reads the location origin, the active flags and the polar and midcell
 * ranges from it.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Criteria;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;

import java.io.Serializable;

public class AssociationParameter implements Serializable
{
    public final boolean active;
    public final boolean displayed;

    public final int index;

    public final boolean inside;
    public final int insideMode;
    public final float insideTolerance;
    public final float insideZscore;
    /**
     * The angle ranges are converted to radians when read; the inside range defaults to 0 to 0 and
     * the outside range to 0 to 180 before that conversion.
     */
    public final Range insideAngle;
    public final Float insideDistMax;
    public final Criteria insideFilter;
    public final boolean insideExclusive;
    public final boolean insideOverlap;

    public final boolean outside;
    public final int outsideMode;
    public final float outsideDistMax;
    public final Criteria outsideFilter;
    public final Range outsideAngle;
    public final boolean outsideExclusive;
    public final boolean outsideOverlap;

    public final boolean filter;
    public final boolean bezierLinker;
    public final double bezierLinkerFactor;

    public final int filterMaxCount;
    public final int filterMode;
    public final String filterProperty;

    public final boolean distance;
    public final boolean coverage;
    public final boolean location;
    public final boolean localisation;
    public final boolean polarLocalisationAuto;
    public final Range polarLocalisation;
    public final boolean midCellLocalisationAuto;
    public final Range midCellLocalisation;
    public final double midCellThreshold;
    public final int locationOrigin;
    public final boolean result;
    public final boolean polygon;
    public final boolean spacing;
    public final boolean spacingList;
    public final int spacingMode;
    public final int resultMode;
    public final boolean setCenter;
    private static final long serialVersionUID = 1L;


    /**
     * Defaults from an empty Property include: association inactive, location on, distance,
     * coverage, polygon and localisation off, a filter count of 1 and a midcell threshold of 0.1.
     */
    public AssociationParameter()
    {
        this(new Property());
    }


    public AssociationParameter(Property properties)
    {
        active = properties.getB("ASSOCIATION", false);
        displayed = properties.getB("ASSOCIATION_DISPLAYED", false);

        index = properties.getI("ASSOCIATION_INDEX", 0);
        resultMode = properties.getI("ASSOCIATION_RESULT_MODE", 0);

        inside = properties.getB("INSIDE_ASSOCIATION", false);
        insideTolerance = properties.getF("INSIDE_TOLERANCE", 0);
        insideZscore = properties.getF("INSIDE_ZSCORE", 0);
        insideDistMax = properties.getF("INSIDE_DISTMAX", 0);
        insideMode = properties.getI("INSIDE_MODE", 0);
        insideFilter = new Criteria(properties.getS("INSIDE_CRITERIUM", ""));
        insideExclusive = properties.getB("INSIDE_EXCLUSIVE", true);
        insideOverlap = properties.getB("INSIDE_OVERLAP", true);
        insideAngle = Geometry.toRadian(
                properties.getRange("INSIDE_ANGLE_MIN", "INSIDE_ANGLE_MAX", 0., 0.));

        outside = properties.getB("OUTSIDE_ASSOCIATION");
        outsideDistMax = properties.getF("OUTSIDE_DISTMAX", 0);
        outsideMode = properties.getI("OUTSIDE_MODE");
        outsideExclusive = properties.getB("OUTSIDE_EXCLUSIVE", false);
        outsideOverlap = properties.getB("OUTSIDE_OVERLAP", true);
        outsideFilter = new Criteria(properties.getS("OUTSIDE_CRITERIUM", ""));
        outsideAngle = Geometry.toRadian(
                properties.getRange("OUTSIDE_ANGLE_MIN", "OUTSIDE_ANGLE_MAX", 0., 180.));

        bezierLinker = properties.getB("OUTSIDE_BEZIER_LINK");
        bezierLinkerFactor = properties.getD("OUTSIDE_BEZIER_FACTOR", 1.);

        filter = properties.getB("FILTER_ASSOCIATION");
        filterMaxCount = properties.getI("NB_MAX_ASSOCIATION", 1);
        filterMode = properties.getI("NB_MAX_ASSOCIATION_MODE");
        filterProperty = properties.getS("NB_MAX_ASSOCIATION_PROPERTY");
        result = properties.getB("ASSOCIATION_RESULT_LIST");

        localisation = properties.getB("LOCALISATION", false);

        // The value "auto" turns on automatic polar classification, and Association then ignores
        // the range and uses isPolar instead; any other value is parsed as the range that the
        // absolute position must fall in.
        String polarLoc = properties.getS("POLAR_LOCALISATION", "auto");
        polarLocalisationAuto = "auto".equals(polarLoc);
        // In auto mode the range is a placeholder "0-max" range.
        polarLocalisation = (polarLocalisationAuto) ? new Range("0-max") : new Range(polarLoc);

        // Handled the same way as the polar setting, but Association tests the midcell range only
        // when polar localisation is not automatic.
        String midCellLoc = properties.getS("MIDCELL_LOCALISATION", "auto");
        midCellLocalisationAuto = "auto".equals(midCellLoc);
        midCellLocalisation = (midCellLocalisationAuto) ? new Range("0-max") : new Range(midCellLoc);

        midCellThreshold = properties.getD("MIDCELL_THRESHOLD", 0.1);

        distance = properties.getB("ASSOCIATION_DISTANCE", false);
        coverage = properties.getB("ASSOCIATION_COVERAGE", false);
        location = properties.getB("ASSOCIATION_LOCATION", true);
        polygon = properties.getB("ASSOCIATION_POLYGON", false);
        spacing = properties.getB("ASSOCIATION_SPACING", false);
        // The list option counts only when spacing itself is on.
        spacingList = spacing && properties.getB("ASSOCIATION_SPACING_LIST", false);
        spacingMode = properties.getI("ASSOCIATION_SPACING_MODE", 0);
        // Passed on to getRelativePosition and getRelativePolygon as the origin for relative
        // coordinates.
        locationOrigin = properties.getI("ASSOCIATION_LOCATION_ORIGIN", 0);
        setCenter = properties.getB("ASSOCIATION_SET_CENTER", false);
    }

    public int getLocationOrigin()
    {
        return locationOrigin;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isDisplayed()
    {
        return displayed;
    }

    public boolean isLocationActive()
    {
        return location;
    }

    public boolean isCoverageActive()
    {
        return coverage;
    }

    public boolean isLocalizationActive()
    {
        return localisation;
    }

    public boolean isDistanceActive()
    {
        return distance;
    }

    public boolean isSpacingActive()
    {
        return spacing;
    }

    public boolean isSpacingListActive()
    {
        return spacingList;
    }

    public int getSpacingMode()
    {
        return spacingMode;
    }

    public boolean isPolygonActive()
    {
        return polygon;
    }

    public boolean isResultActive()
    {
        return result;
    }

    public boolean isInsideActive()
    {
        return inside;
    }

    public boolean isInsideExclusive()
    {
        return insideExclusive;
    }

    public boolean isOutsideActive()
    {
        return outside;
    }

    public boolean isFilterActive()
    {
        return filter;
    }

    public boolean isSetCenterActive()
    {
        return setCenter;
    }
}
