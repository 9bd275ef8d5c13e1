/*
 * Builds and styles the JFreeChart XYPlot shared by the x/y result charts, and turns clicks on
 * points into row selections. getChart builds the dataset from getDataset and getPoints and builds
 * the plot with getRenderer's renderer. setPolygons then adds the dataset's polygons and the
 * collected markers as annotations. Last, setPolygonRangeDataset may widen the axes through a
 * hidden bounds dataset, then applies the axis mode, the uniform span and the background.
 * updateSeriesColor copies the SeriesLabel styles and the "Shape", "Line" and "Scale" checkboxes
 * onto the renderer. chartMouseClicked maps the clicked item back to its row object through
 * XYObjectItem.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.DensityParameters;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatObjectPoint;
import com.quatetec.resultJ.JChart;
import com.quatetec.resultJ.NumberAxisExtended;
import com.quatetec.resultJ.PlotMarker;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.XYObjectItem;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.XYZShapeRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Base of the x/y charts: one series of points per data series (x from column 0, y from column 1,
 * z from column 2 when there is one), drawn with the chart's renderer, with the outlines the
 * dataset carries (XYPolygonSeries, XYSeriesPolygonCollection) and the chart's guide lines
 * (PlotMarker). A click on a point selects its row, Ctrl adds to the selection, Shift takes the
 * whole series.
 * <ul>
 * <li>Axis mode ("AXIS_MODE", default getDefaultAxisMode): 0 each axis fits its data, 1 the
 * vertical value axis is centred on 0.</li>
 * <li>isUniformActive: both axes get the same span, so outlines keep their proportions.</li>
 * <li>Background mode (getDefaultBackgroundMode) 0 light, 1 dark.</li>
 * <li>Polygons: an inactive one does not widen the axes (polygon range mode 1); one with axis mode
 * 2 has its y along the domain axis. getPolygonStyle gives a polygon the style kept under its name:
 * "POLYGON_VISIBLE_"+name, "POLYGON_COLOR_"+name.</li>
 * <li>Checkboxes "Shape" and "Line", where a chart declares them, show the point shapes and join
 * the points of a series; "Scale" colours the points by z.</li>
 * </ul>
 */
public abstract class XYScatter extends ResultChart implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String[] FIELDS = new String[]{"XYPlot", "X axis", "Y axis", "", "Series", "Grid", "Criteria", "Legend", "Colors"};
    public static String ICON = "XY_icon";
    public static final String AXIS_MODE = "AXIS_MODE";
    /**
     * Value of the AXIS_MODE parameter that makes setAxisRanges centre the vertical value axis on
     * 0.
     */
    public static final int AXIS_CENTERED = 1;
    /**
     * A polygon axis mode that makes its x and y trade places in bounds and drawing.
     */
    public static final int POLYGON_SWAPPED = 2;
    /**
     * Background and grid colours for background mode 0, used by setBackground.
     */
    private static final Color LIGHT = new Color(236, 236, 236);
    private static final Color LIGHT_GRID = new Color(212, 212, 212);

    /**
     * Built from the chart parameters in the constructor, with normalize taken from the
     * "Normalize" checkbox.
     */
    public DensityParameters density;
    /**
     * Filled through addMarker and added to every plot by setPolygons. This class never clears it,
     * so each marker also goes into every chart built later.
     */
    private final ArrayList<PlotMarker> markers = new ArrayList<PlotMarker>();

    protected XYScatter(Result result, Property parameters) {
        super(result, parameters);
        density = new DensityParameters(this.parameters);
        density.normalize = isActive("Normalize");
    }

    @Override
    public JFreeChart getChart(ResultData resultData, Object group) {
        // Outside multi-chart mode the last dataset is cleared and reused.
        XYSeriesCollection collection = getDataset(!multiChart && dataset instanceof XYSeriesCollection
                ? (XYSeriesCollection) dataset : null, resultData, group);
        dataset = collection;
        NumberAxis xAxis = new NumberAxisExtended(getLabelXAxis());
        // Keeps each axis fitted to the data instead of stretching it to reach 0.
        xAxis.setAutoRangeIncludesZero(false);
        NumberAxis yAxis = new NumberAxisExtended(getLabelYAxis());
        yAxis.setAutoRangeIncludesZero(false);
        XYPlot plot = new XYPlot(collection, xAxis, yAxis, getRenderer());
        plot.setOrientation(orientation);
        JChart chart = new JChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        // The theme is applied before the polygons and the background, so setBackground's colours
        // are not overwritten by it.
        ChartUtils.applyCurrentTheme(chart);
        setPolygons(plot);
        // Mode 0 leaves the axes to the points, then applies the axis mode, the uniform span and
        // the background.
        setPolygonRangeDataset(plot, 0);
        return chart;
    }

    public XYSeriesCollection getDataset() {
        return new XYSeriesCollection();
    }

    /**
     * One series per data series, with the points of getPoints; the count is the number of points.
     */
    public XYSeriesCollection getDataset(XYSeriesCollection collection, ResultData data, Object group) {
        // A reused collection is emptied, so the old series do not mix with the new ones.
        if (collection != null) collection.removeAllSeries();
        else collection = getDataset();
        // Reset first, so null data leaves the count at 0.
        setCount(0);
        if (data != null) {
            int count = 0;
            for (Object key : data.series()) {
                FloatObjectPoint[] points = getPoints(data, key, group);
                // No auto-sort keeps the points in row order, so an item index matches its point.
                // Duplicate x values are allowed, and the name is the category heading for that
                // number of points.
                XYSeries series = new XYSeries(data.getCategoryHeading(key, points.length), false, true);
                for (FloatObjectPoint p : points) {
                    series.add(p.getItem());
                    count++;
                }
                collection.addSeries(series);
            }
            setCount(count);
        }
        return collection;
    }

    /**
     * The points of a series in a group: x and y from columns 0 and 1, z from column 2 (NaN without
     * a z heading), each with its row. Rows without a number for x or y are left out.
     */
    public FloatObjectPoint[] getPoints(ResultData data, Object key, Object group) {
        double[] x = data.getD(0, key, group);
        double[] y = data.getD(1, key, group);
        // z may be shorter than x and y, or empty. Rows beyond its length get NaN.
        double[] z = data.getD(2, key, group);
        Object[] items = data.getP(key, group);
        List<FloatObjectPoint> list = new ArrayList<FloatObjectPoint>();
        // Only as many rows as the shorter of x and y are read. For example, 5 x values and 4 y
        // values give at most 4 points.
        for (int i = 0; i < x.length && i < y.length; i++) {
            if (Double.isNaN(x[i]) || Double.isNaN(y[i])) continue;
            list.add(new FloatObjectPoint(x[i], y[i], i < z.length ? z[i] : Double.NaN, i < items.length ? items[i] : null));
        }
        return list.toArray(new FloatObjectPoint[0]);
    }

    public XYItemRenderer getRenderer() {
        // Shapes only, no lines; updateSeriesColor builds on these defaults.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(false, true);
        renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
        return renderer;
    }

    public void addMarker(PlotMarker marker) {
        if (marker != null) markers.add(marker);
    }

    /**
     * The style kept for the polygons of a name: visible unless "POLYGON_VISIBLE_"+name is false,
     * in the colour "POLYGON_COLOR_"+name (null: the polygon's own colour).
     */
    public SeriesLabel getPolygonStyle(String name) {
        String n = name != null ? name : "";
        // A null name uses the keys with an empty suffix, and a missing colour stays null.
        SeriesLabel style = new SeriesLabel(-1, n, parameters.getC("POLYGON_COLOR_" + n, null));
        style.setActive(parameters.getB("POLYGON_VISIBLE_" + n, true));
        return style;
    }

    /**
     * The polygons a dataset carries.
     */
    public static DoublePolygon[] getPolygons(XYDataset dataset) {
        // An XYScaleSeriesCollection is checked first, and any other dataset carries no polygons.
        if (dataset instanceof XYScaleSeriesCollection) return ((XYScaleSeriesCollection) dataset).getPolygons();
        if (dataset instanceof XYSeriesPolygonCollection) return ((XYSeriesPolygonCollection) dataset).getPolygons();
        return new DoublePolygon[0];
    }

    private static boolean isVisible(DoublePolygon p) {
        // A polygon with no SeriesLabel style always counts as visible.
        return !(p.getStyle() instanceof SeriesLabel) || ((SeriesLabel) p.getStyle()).isActive();
    }

    /**
     * Adds the dataset's visible polygons to the plot (filled ones behind the points, outlines in
     * front) and the chart's guide lines behind the points.
     */
    public void setPolygons(XYPlot plot) {
        XYItemRenderer renderer = plot.getRenderer();
        for (DoublePolygon p : getPolygons(plot.getDataset())) {
            if (!isVisible(p) || p.npoints == 0) continue;
            PolygonAnnotation annotation = new PolygonAnnotation(p);
            // Filled polygons go into the renderer's background layer, behind the points. Without
            // a renderer they fall back to plot annotations like the outlines.
            if (p.getFillColor() != null && renderer != null) renderer.addAnnotation(annotation, Layer.BACKGROUND);
            else plot.addAnnotation(annotation);
        }
        for (PlotMarker m : markers) {
            // Whether a marker sits on the domain or range axis depends on the plot orientation.
            if (m.isDomainMarker(plot.getOrientation())) plot.addDomainMarker(m.getMarker(), Layer.BACKGROUND);
            else plot.addRangeMarker(m.getMarker(), Layer.BACKGROUND);
        }
    }

    /**
     * With mode 1 the active visible polygons widen the axes (through an invisible dataset of their
     * bounds); mode 0 leaves the axes to the points. Then applies the axis mode and the uniform
     * scale.
     */
    public void setPolygonRangeDataset(XYPlot plot, int mode) {
        if (mode == 1) {
            // Holds two opposite corners per polygon. For example, x 2..6 and y 1..3 give (2,1)
            // and (6,3), or (1,2) and (3,6) when swapped.
            XYSeries bounds = new XYSeries("polygons", false, true);
            for (DoublePolygon p : getPolygons(plot.getDataset())) {
                if (!p.isActive() || !isVisible(p) || p.npoints == 0) continue;
                Rectangle2D.Float b = p.getFloatBounds();
                boolean swap = p.getAxisMode() == POLYGON_SWAPPED;
                bounds.add(swap ? b.getMinY() : b.getMinX(), swap ? b.getMinX() : b.getMinY());
                bounds.add(swap ? b.getMaxY() : b.getMaxX(), swap ? b.getMaxX() : b.getMaxY());
            }
            if (bounds.getItemCount() > 0) {
                // Appended after the existing datasets. Its renderer draws neither lines nor
                // shapes and hides it from the legend, yet its values still count in the axes'
                // auto range.
                int index = plot.getDatasetCount();
                XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(false, false);
                r.setDefaultSeriesVisibleInLegend(false);
                plot.setDataset(index, new XYSeriesCollection(bounds));
                plot.setRenderer(index, r);
            }
        }
        // Runs after the bounds dataset is set, so centring and the uniform span start from the
        // widened ranges.
        setAxisRanges(plot);
        setBackground(plot);
    }

    /**
     * Background mode 0 (light): a pale grey, on which both white and light grey outlines show;
     * 1 (dark, under a heat map): black.
     */
    private void setBackground(XYPlot plot) {
        boolean dark = getDefaultBackgroundMode() == 1;
        plot.setBackgroundPaint(dark ? Color.BLACK : LIGHT);
        plot.setDomainGridlinePaint(dark ? Color.DARK_GRAY : LIGHT_GRID);
        plot.setRangeGridlinePaint(dark ? Color.DARK_GRAY : LIGHT_GRID);
    }

    private void setAxisRanges(XYPlot plot) {
        ValueAxis domain = plot.getDomainAxis();
        ValueAxis range = plot.getRangeAxis();
        if (domain == null || range == null) return;
        int axisMode = parameters.getI(AXIS_MODE, getDefaultAxisMode());
        Range r = range.getRange();
        if (axisMode == AXIS_CENTERED) {
            // For example, -2..5 gives m = 5 and a range of -5..5. If both bounds are 0, the range
            // stays.
            double m = Math.max(Math.abs(r.getLowerBound()), Math.abs(r.getUpperBound()));
            if (m > 0) range.setRange(-m, m);
        }
        if (isUniformActive()) {
            Range d = domain.getRange();
            r = range.getRange();
            // Both axes keep their centre and take the larger length. For example, domain 0..10
            // and range 2..4 give a span of 10, so the range becomes -2..8. Setting a range this
            // way turns off the axis' auto range.
            double span = Math.max(d.getLength(), r.getLength());
            if (span > 0) {
                domain.setRange(d.getCentralValue() - span / 2, d.getCentralValue() + span / 2);
                range.setRange(r.getCentralValue() - span / 2, r.getCentralValue() + span / 2);
            }
        }
    }

    private boolean isDeclared(String checkbox) {
        // Compares the checkbox with the strings getStaticStrings gives for CHECKBOXES of the
        // runtime class.
        for (String s : getStaticStrings(getClass(), "CHECKBOXES")) {
            if (s.equals(checkbox)) return true;
        }
        return false;
    }

    /**
     * The series styles: colour, visibility, "shape" (point shape), "line" (the stroke of lines and
     * of point outlines) and "fill".
     */
    @Override
    public void updateSeriesColor(JFreeChart chart) {
        if (chart == null || !(chart.getPlot() instanceof XYPlot)) return;
        XYItemRenderer renderer = chart.getXYPlot().getRenderer();
        if (renderer == null) return;
        // Shapes stay on when a chart has no "Shape" checkbox, but lines need a declared and
        // active "Line".
        boolean shapes = !isDeclared("Shape") || isActive("Shape");
        boolean lines = isDeclared("Line") && isActive("Line");
        if (renderer instanceof XYZShapeRenderer && isDeclared("Scale")) {
            XYZShapeRenderer z = (XYZShapeRenderer) renderer;
            // Keeps z colouring only when it is already on and "Scale" is active.
            z.setZPaint(z.isZPaint() && isActive("Scale"));
        }
        for (SeriesLabel sl : getSeries()) {
            int i = sl.getIndex();
            renderer.setSeriesVisible(i, sl.isActive());
            renderer.setSeriesPaint(i, sl.getColor());
            Color fill = sl.getOptionColor("fill");
            if (fill != null) renderer.setSeriesFillPaint(i, fill);
            // Without a "line" option the current series stroke is kept, and a null stroke is
            // never set.
            Stroke line = sl.getOption("line") != null ? sl.getOptionStroke("line") : renderer.getSeriesStroke(i);
            if (line != null) renderer.setSeriesStroke(i, line);
            // Density renderers are left out of the shape and line settings.
            if (renderer instanceof XYLineAndShapeRenderer && !(renderer instanceof com.quatetec.resultJ.XYDensityRenderer)) {
                XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) renderer;
                // A chart without a "shape" field keeps the renderer's shapes.
                ShapePoint shape = sl.getOption("shape") != null ? sl.getOptionShapePoint("shape") : null;
                if (shape != null && shape.isActive()) r.setSeriesShape(i, shape);
                // A shape shows only if the renderer's defaults, the checkbox and the shape (when
                // one is given) all allow it.
                r.setSeriesShapesVisible(i, r.getDefaultShapesVisible() && shapes && (shape == null || shape.isActive()));
                // Also needs the renderer's default lines, which the renderer of getRenderer has
                // off, and an active stroke.
                r.setSeriesLinesVisible(i, r.getDefaultLinesVisible() && lines && SeriesLabel.isStrokeActive(line));
            }
        }
    }

    @Override
    public void chartMouseClicked(ChartMouseEvent cme) {
        MouseEvent mouseEvent = cme.getTrigger();
        if (!(cme.getEntity() instanceof XYItemEntity)) {
            // Clicks outside a point go to the base handling.
            super.chartMouseClicked(cme);
            return;
        }
        // Double clicks and charts without a result model select nothing.
        if (resultModel == null || (mouseEvent != null && mouseEvent.getClickCount() != 1)) return;
        XYItemEntity entity = (XYItemEntity) cme.getEntity();
        if (!(entity.getDataset() instanceof XYSeriesCollection)) return;
        XYSeriesCollection collection = (XYSeriesCollection) entity.getDataset();
        // Guards against an entity whose series index is past the collection's end.
        if (entity.getSeriesIndex() >= collection.getSeriesCount()) return;
        XYSeries series = collection.getSeries(entity.getSeriesIndex());
        boolean whole = mouseEvent != null && mouseEvent.isShiftDown();
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < series.getItemCount(); i++) {
            // Without Shift only the clicked item is taken, and with it every item of the series.
            if (!whole && i != entity.getItem()) continue;
            XYDataItem item = series.getDataItem(i);
            // Only XYObjectItem entries with an object carry a row, so other items add nothing to
            // the selection.
            if (item instanceof XYObjectItem && ((XYObjectItem) item).getObject() != null) items.add(((XYObjectItem) item).getObject());
        }
        // Ctrl adds to the current selection instead of replacing it.
        resultModel.selectItem(items.toArray(), mouseEvent != null && mouseEvent.isControlDown());
    }

    /**
     * A polygon drawn in data coordinates: its fill (holes left open), then its outline in its own
     * colour (or its style's) and stroke; a stroke width of 0 or no colour draws no outline.
     */
    public static class PolygonAnnotation extends AbstractXYAnnotation {

        private static final long serialVersionUID = 1L;
        private final DoublePolygon polygon;

        public PolygonAnnotation(DoublePolygon polygon) {
            this.polygon = polygon;
        }

        public DoublePolygon getPolygon() {
            return polygon;
        }

        @Override
        public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
                int rendererIndex, PlotRenderingInfo info) {
            Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            append(path, polygon, plot, dataArea, domainAxis, rangeAxis);
            if (polygon.containsHoles()) {
                for (DoublePolygon hole : polygon.getHoles()) append(path, hole, plot, dataArea, domainAxis, rangeAxis);
            }
            // A colour set in the polygon's style overrides the polygon's own colour.
            Color color = polygon.getStyle() instanceof SeriesLabel && ((SeriesLabel) polygon.getStyle()).getColor() != null
                    ? ((SeriesLabel) polygon.getStyle()).getColor() : polygon.getColor();
            // Only closed polygons are filled, so an open line is just stroked.
            if (polygon.getFillColor() != null && polygon.isPolygon()) {
                g2.setPaint(polygon.getFillColor());
                g2.fill(path);
            }
            if (color != null && polygon.getStrokeWidth() > 0) {
                g2.setPaint(color);
                g2.setStroke(polygon.getStroke());
                g2.draw(path);
            }
        }

        private void append(Path2D.Double path, DoublePolygon p, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis,
                ValueAxis rangeAxis) {
            // The outer polygon's axis mode is used for its holes as well.
            boolean swap = polygon.getAxisMode() == POLYGON_SWAPPED;
            for (int i = 0; i < p.npoints; i++) {
                Point2D pt = toJava2D(swap ? p.ypoints[i] : p.xpoints[i], swap ? p.xpoints[i] : p.ypoints[i], plot, dataArea,
                        domainAxis, rangeAxis);
                if (i == 0) path.moveTo(pt.getX(), pt.getY());
                else path.lineTo(pt.getX(), pt.getY());
            }
            // Only polygons are closed, and other point lists stay open polylines.
            if (p.npoints > 0 && p.isPolygon()) path.closePath();
        }
    }

    /**
     * The screen point of a data point, in either plot orientation.
     */
    public static Point2D toJava2D(double x, double y, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis,
            ValueAxis rangeAxis) {
        RectangleEdge domainEdge = plot.getDomainAxisEdge();
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double jx = domainAxis.valueToJava2D(x, dataArea, domainEdge);
        double jy = rangeAxis.valueToJava2D(y, dataArea, rangeEdge);
        // A horizontal plot puts the domain value on screen y and the range value on screen x.
        return plot.getOrientation() == PlotOrientation.HORIZONTAL ? new Point2D.Double(jy, jx) : new Point2D.Double(jx, jy);
    }
}
