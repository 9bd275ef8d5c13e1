/*
 * Holds the per-series options of a chart in an ordered map keyed by field label. The accessors
 * resolve each option against the series colour, so an AutoColor, a coloured stroke or a point is
 * returned ready to draw. The stored options are never modified: the stroke and point accessors
 * return resolved copies, and a missing or mistyped field falls back to null or to an inactive
 * stroke or shape.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style of one chart series: its dataset row index, title, colour, visibility and the values
 * of the chart's series fields (getSeriesFields), by field label. A field value that holds an
 * AutoColor is given in the series colour.
 */
public class SeriesLabel extends CategoryLabel implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A LinkedHashMap keeps the fields in the order they were first set. Setting a label again
     * replaces its value but keeps its position.
     */
    private final Map<String, Object> options = new LinkedHashMap<>();

    public SeriesLabel(int index, String title, Color color) {
        super(index, title, color);
    }

    public void setOption(String label, Object value) {
        options.put(label, value);
    }

    public Object getOption(String label) {
        return options.get(label);
    }

    /**
     * This is the live map, so changes made through it reach the label.
     */
    public Map<String, Object> getOptions() {
        return options;
    }

    /**
     * The colour of the field: a colour, or the colour of a coloured stroke or point. An AutoColor
     * gives the series colour with its alpha; a field the chart does not declare gives null.
     */
    public Color getOptionColor(String label) {
        Object o = options.get(label);
        // A null option, or one of any other type, leaves c null.
        Color c = null;
        if (o instanceof Color) {
            c = (Color) o;
        } else if (o instanceof StrokeLineColor) {
            c = ((StrokeLineColor) o).getColor();
        } else if (o instanceof ShapePoint) {
            c = ((ShapePoint) o).getColor();
        }
        // An AutoColor stands for the series colour, carrying the AutoColor's own alpha.
        return (c instanceof AutoColor) ? ((AutoColor) c).getColorAlpha(getColor()) : c;
    }

    /**
     * The stroke of the field, its colour resolved against the series colour. A field the chart
     * does not declare, or one that is not a stroke, gives an inactive line.
     */
    public Stroke getOptionStroke(String label) {
        Object o = options.get(label);
        if (o instanceof StrokeLineColor) {
            StrokeLineColor s = (StrokeLineColor) o;
            // The copy keeps the stored stroke unchanged by setColors. The constructor takes a
            // rounded int width, and setValue then restores the exact one, so a width of 1.5 is
            // built as 2 and set back to 1.5.
            StrokeLineColor copy = new StrokeLineColor((int) Math.round(s.getValue()), s.getColor());
            copy.setValue(s.getValue());
            copy.setColors(getColor());
            return copy;
        } else if (o instanceof Stroke) {
            // A plain Stroke is returned as stored, not copied.
            return (Stroke) o;
        }
        return new StrokeLine(0);
    }

    /**
     * The point shape of the field, its AutoColor resolved against the series colour. A field the
     * chart does not declare gives an inactive shape.
     */
    public ShapePoint getOptionShapePoint(String label) {
        Object o = options.get(label);
        if (o instanceof ShapePoint) {
            ShapePoint s = (ShapePoint) o;
            ShapePointColor copy = new ShapePointColor(s.getValue(), s.getColor());
            // setColors on the copy resolves its colour against the series colour, leaving the
            // stored ShapePoint unchanged.
            copy.setColors(getColor());
            return copy;
        }
        // -1 is the index of the inactive shape, as ShapeSwatch also shows.
        return new ShapePoint(-1);
    }

    /**
     * True for a stroke that leaves a mark when it strokes a line.
     */
    public static boolean isStrokeActive(Stroke stroke) {
        if (stroke == null) return false;
        if (stroke instanceof StrokeLine) return ((StrokeLine) stroke).isActive();
        Shape s = stroke.createStrokedShape(new Line2D.Double(0, 0, 10, 0));
        return s != null && s.getBounds2D().getHeight() > 0;
    }

    /**
     * The colour a stroke carries, or the given colour when it carries none.
     */
    public static Paint getStrokePaint(Stroke stroke, Color color) {
        // A StrokeLineColor with a null colour falls back to the given colour, like any other
        // stroke.
        if (stroke instanceof StrokeLineColor && ((StrokeLineColor) stroke).getColor() != null) {
            return ((StrokeLineColor) stroke).getColor();
        }
        return color;
    }
}
