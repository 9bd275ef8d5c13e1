/*
 * Draws one box per category from contour shapes rather than from plain values. getItem merges a
 * category's shapes into one contour, takes the box statistics from the y coordinates of that
 * contour's outline, and builds an intensity map for each chosen image channel. getRangeItem first
 * gathers one intensity range per channel across all shapes, and getItem passes it in when
 * building the maps so they share a scale; setDefaultScaleAxes adds the matching paint-scale axes.
 * The Straighten checkbox fixes shapeMode once in the constructor.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.AutoColor;
import com.quatetec.resultJ.CellPolygon;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImShapeChannel;
import com.quatetec.resultJ.ListOfScaleAxis;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.PaintScaleAxis;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapeItem;
import com.quatetec.resultJ.StrokeLineColor;

import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.BoxAndWhiskerItem;

public class BoxShape extends BoxAndWhisker implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = {"ShapePlot", "", "Data", "Category","Series", "Grid", "Criteria", "Legend",
        "Colors", "", "", "", "", "", "", "", "Channels"};
    public static String[] CHECKBOXES = {"GridSeries", "Straighten", "OverlapSeries", "Normalize", "GridNorm", "IQR", "Filled"};
    public static boolean[] CHECKBOXES_DEFAULT = {true, true, false, false, false, false, false};
    public static String[] OPTIONS = {"xOffset", "yOffset"};
    public static String[] OPTIONS_DEFAULT = {"0", "0"};
    public static String ICON = "BoxShape_icon";
    public static final int CATEGORY = 2;
    /**
     * Transient, so it is not written out with the chart and is null after deserialization.
     */
    public transient JFreeChart chart;
    private int shapeMode = 0;


    public BoxShape(Property parameters) {
        this(null, parameters);
    }

    public BoxShape(Result result, Property parameters) {
        super(result, parameters);
        // Straighten selects the straightened outline, otherwise the raw one. The same mode picks
        // the polygon and the channel maps and is passed to the renderer, so they always agree.
        shapeMode = isActive("Straighten") ? ContourShape.STRAIGHT : ContourShape.RAW;
    }

    public ResultChart duplicate() {
        return new BoxShape(result, parameters);
    }

    @Override
    public String getDefaultLut() {
        return "fire";
    }

    @Override
    public boolean isGridSeriesActive() {
        // Grid series are on for this chart whatever the GridSeries checkbox says.
        return true;
    }

    @Override
    public RangeItem getRangeItem(Object[] shapes) {
        RangeItem rangeItem = super.getRangeItem(shapes);
        // Builds one Range per chosen channel from all shapes together, so every shape's map can
        // share one intensity scale; it reads the image the map reads (channel number - 1). Shapes
        // with no channel data or no such image add nothing, and a channel with no data keeps an
        // empty Range.
        if(isChannelActive()) {
            ContourShape[] contourShapes = ContourShape.toContourShape(shapes);
            rangeItem.channels = new Range[channels.length];
            for(int iChannel = 0; iChannel < channels.length; iChannel++) {
                rangeItem.channels[iChannel] = new Range();
                for (ContourShape contourShape : contourShapes) {
                    ImShapeChannel shapeChannel = contourShape.getShapeChannel();
                    if(shapeChannel != null) {
                        ImageProcessor ip = shapeChannel.getProcessor(channels[iChannel] - 1);
                        if(ip != null) {
                            rangeItem.channels[iChannel].update(ip.getFloatArray());
                        }
                    }
                }
            }
        }
        return rangeItem;
    }

    public BoxAndWhiskerItem getItem(Object[] shapes, RangeItem rangeItem) {
        ContourShape contourShape = ContourShape.getContourStat(17, ContourShape.toContourShape(shapes));
        CellPolygon polygon = contourShape.getPolygon(shapeMode);
        DoublePolygon errorPolygon = polygon != null ? polygon.getErrorPolygon() : null;
        // When the merged contour has an error polygon, it replaces the plain outline as the
        // source of the statistics.
        DoublePolygon polygonToUse = errorPolygon != null ? errorPolygon : polygon;
        // The statistics use only the y coordinates of the first npoints vertices; with no polygon
        // the array is empty.
        float[] values = polygonToUse != null ? Arrays.copyOf(polygonToUse.ypoints, polygonToUse.npoints) : new float[0];
        double mean = Geometry.mean(values);
        double median = Geometry.median(values);
        double lowerQuartile = Geometry.lowerQuartile(values);
        double upperQuartile = Geometry.higherQuartile(values);
        // For an empty array, min and max fall back to 0 instead of calling the helpers.
        double min = values.length > 0 ? Geometry.min(values) : 0;
        double max = values.length > 0 ? Geometry.max(values) : 0;
        // The outlier bounds equal the extremes, so no value lies beyond the whiskers.
        double minOutlier = min;
        double maxOutlier = max;
        // The xOffset option (OPTION_1) is negated and yOffset (OPTION_2) is not, so xOffset 5 and
        // yOffset 2 shift each map by (-5, 2).
        FloatPoint offset = new FloatPoint(-parameters.getD("OPTION_1", 0), parameters.getD("OPTION_2", 0));
        Map2D[] channelMaps;
        if (isChannelActive()) {
            channelMaps = new Map2D[channels.length];
            for(int i = 0; i < channels.length; i++) {
                // Each map reads image channels[i] - 1, the same index getRangeItem reads, and is
                // normalized when either Normalize or GridNorm is checked; a null rangeItem passes
                // a null range.
                channelMaps[i] = contourShape.getMap2D(shapeMode,  channels[i] - 1, isActive("Normalize") || isActive("GridNorm"),
                                    (rangeItem != null ? rangeItem.getRangeChannel(i) : null));
                channelMaps[i].translate(offset.x, offset.y);
            }
        } else {
            // An empty array, not null, stands for no channels.
            channelMaps = new Map2D[0];
        }
        return (new ShapeItem(contourShape, channelMaps, mean, median, lowerQuartile, upperQuartile,
                min, max, minOutlier, maxOutlier, null));
    }

    @Override
    public void setDefaultScaleAxes(ListOfScaleAxis scaleAxes) {
        if(isChannelActive()) {
            // With several channels, each one gets its own axis, label and default LUT; channels
            // {1, 3} give axis Intensity_ch1 at index 0 and Intensity_ch3 at index 1. A single
            // channel gets one Intensity axis built on the chart's own parameters, and nothing is
            // set when channels are off.
            if (channels.length > 1) {
                for (int iChannel = 0; iChannel < channels.length; iChannel++) {
                    // SCALE_LUT is set on the object returned by duplicate(), not directly on the
                    // chart's parameters, and each channel's axis receives its own such object.
                    Property scaleParameters = parameters.duplicate();
                    scaleParameters.set("SCALE_LUT", getDefaultLut(iChannel));
                    scaleAxes.set(iChannel, new PaintScaleAxis("Intensity_ch" + channels[iChannel], this, scaleParameters));
                }
            } else {
                scaleAxes.set(0, new PaintScaleAxis("Intensity", this, parameters));
            }
            scaleAxes.setActive(true);
        }
    }

    @Override
    public BoxAndWhiskerRenderer getRenderer() {
        // The renderer takes the same shapeMode as the polygons and maps, plus the states of the
        // IQR, Filled and overlap-series checkboxes.
        return new ShapeBoxRenderer(shapeMode, isActive("IQR"),  isActive("Filled"),
                                    new Color(0, 0, 0), 3.0, 20, isActive(OPTIONS_OVERLAP_SERIES));
    }

    public SeriesField[] getSeriesFields() {
        List<SeriesField> seriesFields = new ArrayList<SeriesField>();
        seriesFields.add(new SeriesField("color", new AutoColor()));
        seriesFields.add(new SeriesField("box", new StrokeLineColor(1, new AutoColor())));
        seriesFields.add(new SeriesField("fill", new AutoColor(100)));
        return seriesFields.toArray(new SeriesField[0]);
    }
}
