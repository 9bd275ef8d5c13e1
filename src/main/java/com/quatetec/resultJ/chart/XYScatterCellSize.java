/*
 * Plots each polar coordinate's length on the horizontal axis against its orthogonal x offset,
 * folded to positive values when Abs is on. getDataset first gathers the polar values read under
 * the key "all" to find the length range, which sizes both the guide lines and the optional binned
 * median contours. It then builds each series with getPoints, where a point can carry vertical
 * bars from its polygon values. The same guide and contour polygons are added to every series, and
 * the point count and z range are totalled across all series.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatObjectPoint;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.PlotMarker;
import com.quatetec.resultJ.PolarCoordinateValueContainer;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.ShapePolygon;
import com.quatetec.resultJ.StrokeLine;
import com.quatetec.resultJ.XYPolygonSeries;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.value.PolarCoordinateValue;
import com.quatetec.resultJ.value.PolarPolygonValue;

import ij.gui.Roi;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class XYScatterCellSize extends XYZScatter implements Serializable {

    public static String[] FIELDS = new String[]{"XYCellSize", "", "Data", "", "Series", "Grid", "Criteria", "Legend", "Colors", "", "", "", "Shape"};
    public static String[] CHECKBOXES = new String[]{"Abs"};
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{false};
    public static String[] OPTIONS = new String[]{"bin#"};
    public static String[] OPTIONS_DEFAULT = new String[]{"0"};
    public static String ICON = "XSizeCell_icon";
    public static final int CATEGORY = 1;
    private static final long serialVersionUID = 1L;

    public XYScatterCellSize(Property parameters) {
        this(null, parameters);
    }

    public XYScatterCellSize(Result result, Property parameters) {
        super(result, parameters);
        // Adds a light gray marker at value 0.
        addMarker(new PlotMarker(0, 0, 0d, Color.LIGHT_GRAY));
    }

    @Override
    public boolean isScaleActive() {
        return false;
    }

    @Override
    public ResultChart duplicate() {
        return new XYScatterCellSize(getResult(), getParameters());
    }

    @Override
    public String getLabelXAxis() {
        return "Length";
    }

    @Override
    public String getLabelYAxis() {
        return "Longitudinal Position";
    }

    @Override
    public boolean isRenderingUniform() {
        return true;
    }

    @Override
    public boolean isUniformActive() {
        return true;
    }

    @Override
    public SeriesField[] getSeriesFields() {
        ArrayList<SeriesField> list = new ArrayList<SeriesField>();
        list.add(new SeriesField("color", new AutoColor()));
        list.add(new SeriesField("shape", new ShapePoint(1)));
        list.add(new SeriesField("line", new StrokeLine()));
        return list.toArray(new SeriesField[0]);
    }

    @Override
    public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection collection, ResultData data, Object selection) {

        // clear the existing collection, or create a new one
        if (collection != null) {
            collection.removeAllSeries();
        } else {
            collection = getDataset();
        }

        // Abs is read once and passed to the contour and point builders; getAnnotationPolygons
        // reads it on its own.
        boolean abs = isActive("Abs");

        setCount(0);

        if (data != null) {

            // get data
            Object[] coords = data.getO(1, "all", selection);

            // get polar coordinate values and their length range
            ArrayList<PolarCoordinateValue> list = new ArrayList<PolarCoordinateValue>();
            Range rangeLength = new Range();
            for (int i = 0; i < coords.length; i++) {
                if (coords[i] instanceof PolarCoordinateValueContainer) {
                    PolarCoordinateValue[] valueList = ((PolarCoordinateValueContainer) coords[i]).getPolarCoordinates();
                    for (PolarCoordinateValue value : valueList) {
                        rangeLength.update(value.length);
                        list.add(value);
                    }
                }
            }

            // get contour annotation polygons
            DoublePolygon[] annotationPolygons = getAnnotationPolygons(rangeLength);

            // The bin count comes from OPTION_1 with default 0; zero or a negative value skips the
            // contour polygons.
            int bin = parameters.getI("OPTION_1", 0);
            DoublePolygon[] polygonList = bin > 0 ? getSortedContourPolygon(list.toArray(new PolarCoordinateValue[0]), bin, rangeLength, abs) : new DoublePolygon[0];

            // for each series
            Range rangeZ = new Range();
            int count = 0;
            for (Object seriesKey : data.series()) {

                // get point array
                FloatObjectPoint[] pointList = getPoints(data.getO(1, seriesKey, selection), data.getP(seriesKey, selection), abs);

                // get density
                Map2D density = setDensity(pointList);

                // add the points to the series
                XYPolygonSeries series = new XYPolygonSeries(data.getCategoryHeading(seriesKey, pointList.length), false);
                series.addMap2D(density);
                for (FloatObjectPoint point : pointList) {
                    count++;
                    // rangeZ spans all series and is applied to the scale axis once after the
                    // loop.
                    rangeZ.update(point.z);
                    series.add(point.getItem());
                }

                // add contour polygon to each series
                for (DoublePolygon polygon : polygonList) {
                    // The same polygon instances are added to every series rather than copies.
                    series.addPolygon(polygon);
                }
                for (DoublePolygon polygon : annotationPolygons) {
                    series.addPolygon(polygon);
                }
                collection.addSeries(series);
            }

            collection.getScaleAxes().updateDataRange(0, rangeZ);
            setCount(count);
        }
        return collection;
    }

    /**
     * Draws a line from (min, min/2) to (max, max/2) and, when Abs is off, its mirror below the
     * axis; for lengths 10..30 the lines run (10,5)-(30,15) and (10,-5)-(30,-15), so points whose
     * offset is at most half their length fall between them.
     */
    public DoublePolygon[] getAnnotationPolygons(Range range) {
        ArrayList<DoublePolygon> list = new ArrayList<DoublePolygon>();
        DoublePolygon polygon = new DoublePolygon(Roi.POLYLINE);
        polygon.addPoint(range.min, range.min / 2);
        polygon.addPoint(range.max, range.max / 2);
        polygon.setColor(Color.DARK_GRAY);
        polygon.setStrokeWidth(1);
        polygon.setName("UpperLine");
        polygon.setStyle(getPolygonStyle(polygon.getName()));
        list.add(polygon);

        if (!isActive("Abs")) {
            polygon = new DoublePolygon(Roi.POLYLINE);
            polygon.addPoint(range.min, -range.min / 2);
            polygon.addPoint(range.max, -range.max / 2);
            polygon.setColor(Color.DARK_GRAY);
            polygon.setStrokeWidth(1);
            polygon.setName("LowerLine");
            polygon.setStyle(getPolygonStyle(polygon.getName()));
            list.add(polygon);
        }
        return list.toArray(new DoublePolygon[0]);
    }

    /**
     * Groups shapes into bin equal-width length bins and returns one median outline per bin,
     * scaled so its height follows the bin length and placed at that length on the horizontal
     * axis. bin must be at least 1.
     */
    public DoublePolygon[] getSortedContourPolygon(PolarCoordinateValue[] coords, int bin, Range range, boolean abs) {

        // Each bin row is as long as coords so one bin can hold every shape; shapeStacksIndex
        // tracks how full each row is.
        ContourShape[][] shapeStacks = new ContourShape[bin][coords.length];
        int[] shapeStacksIndex = new int[bin];

        for (PolarCoordinateValue coord : coords) {
            // For bin 3 and lengths 10..30, a length of 22 gives round(2 * 12 / 20) = round(1.2) =
            // 1. If all lengths are equal the division gives NaN, which rounds to 0, so every
            // shape lands in the first bin.
            int index = (int) Math.round((bin - 1) * (coord.length - range.min) / (range.max - range.min));
            // Values without a shape still get an index but are not stacked.
            if (coord.shape != null) {
                shapeStacks[index][shapeStacksIndex[index]] = coord.shape;
                shapeStacksIndex[index]++;
            }
        }

        DoublePolygon[] cellPolygons = new DoublePolygon[bin];
        for (int i = 0; i < bin; i++) {
            // copyOf trims the unused null tail, so only filled entries reach the median; an empty
            // bin passes an empty array.
            ContourShape shape = ContourShape.getContourStat(Geometry.MEDIAN, Arrays.copyOf(shapeStacks[i], shapeStacksIndex[i]));
            // Abs uses a quarter-cell outline to match the folded points; otherwise a half-cell
            // outline spans both signs.
            cellPolygons[i] = abs ? shape.getQuarterCellPolygon(ContourShape.STRAIGHT) : shape.getHalfCellPolygon(ContourShape.STRAIGHT);

            // reverse x coordinates
            cellPolygons[i] = cellPolygons[i].getReversedXPolygon();

            // set polygon height and translate
            String name;
            double length;
            // First and last bins are pinned to the range ends and inner bins are evenly spaced;
            // for bin 3 and 10..30, bin 1 gets length 20 and the name Contour_2.
            if (i == 0) {
                name = "Contour_First";
                length = range.min;
            } else if (i == bin - 1) {
                name = "Contour_Last";
                length = range.max;
            } else {
                name = "Contour_" + (i + 1);
                length = range.min + i * ((range.max - range.min) / (bin - 1));
            }

            Rectangle2D.Float rec = cellPolygons[i].getFloatBounds();
            // Outline height becomes the bin length, or half of it with Abs; a height of 4 at
            // length 20 scales by 5, or by 2.5 with Abs.
            double scale = abs ? length / (rec.height * 2) : length / rec.height;
            cellPolygons[i].scale(scale);
            // Bounds are measured again because scaling moved the outline.
            rec = cellPolygons[i].getFloatBounds();
            // Without Abs the outline is centered on 0 vertically; with Abs it keeps its scaled
            // vertical position. It is then shifted right by its length.
            double translateY = abs ? 0 : -(rec.getMinY() + rec.getMaxY()) / 2;
            cellPolygons[i].translate(length, translateY);
            cellPolygons[i].setColor(Color.LIGHT_GRAY);
            cellPolygons[i].setStrokeWidth(1);
            cellPolygons[i].setName(name);
            cellPolygons[i].setStyle(getPolygonStyle(name));
        }
        return cellPolygons;
    }

    /**
     * Each polar value becomes a point at (length, orthogonal x) with z NaN and its row's item;
     * Abs takes the absolute offset. When polygons are active, each polygon value adds a vertical
     * bar at the same length from its smallest to its largest orthogonal x, which Abs leaves
     * unfolded.
     */
    public FloatObjectPoint[] getPoints(Object[] coords, Object[] items, boolean abs) {

        ArrayList<FloatObjectPoint> pointList = new ArrayList<FloatObjectPoint>();
        for (int i = 0; i < coords.length; i++) {
            if (coords[i] instanceof PolarCoordinateValueContainer) {
                PolarCoordinateValue[] polarCoordinates = ((PolarCoordinateValueContainer) coords[i]).getPolarCoordinates();
                for (PolarCoordinateValue value : polarCoordinates) {
                    double xValue = abs ? Math.abs(value.orth.x) : value.orth.x;
                    FloatObjectPoint point = new FloatObjectPoint(value.length, xValue, Double.NaN, items[i]);

                    // set dist polygons to point
                    if (value.isPolygonActive()) {
                        PolarPolygonValue[] polygonValues = value.getPolygonValues();
                        ShapePolygon[] shapePolygons = new ShapePolygon[polygonValues.length];
                        for (int j = 0; j < polygonValues.length; j++) {
                            Range range = new Range();
                            for (PolarCoordinateValue polygonValue : polygonValues[j].toArray()) {
                                // Null entries are skipped so they do not enter the bar's range.
                                if (polygonValue != null) {
                                    range.update(polygonValue.orth.x);
                                }
                            }
                            FloatObjectPoint[] polygonPoints = new FloatObjectPoint[2];
                            polygonPoints[0] = new FloatObjectPoint(value.length, range.min, Double.NaN, items[i]);
                            polygonPoints[1] = new FloatObjectPoint(value.length, range.max, Double.NaN, items[i]);
                            shapePolygons[j] = new ShapePolygon(1, polygonPoints);
                        }
                        point.setPolygons(shapePolygons);
                    }
                    pointList.add(point);
                }
            }
        }
        return pointList.toArray(new FloatObjectPoint[0]);
    }
}
