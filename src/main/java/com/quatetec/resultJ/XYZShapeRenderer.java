/*
 * Draws XY points with JFreeChart's line-and-shape renderer and adds three steps around each
 * drawItem call. drawItem first stores the dataset in current, which getPaintScale and
 * getItemPaint read to colour points from the dataset's first scale axis. It may then swap the
 * item index for one taken from a cached z-sorted order, draws the point, and on pass 0 draws the
 * item's polygons. drawPrimaryLine drops segments between points that belong to different objects.
 * The sort orders are cached per dataset identity and series, and are rebuilt only when the series
 * count or that series' item count changes.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.XYScatter;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * Draws the points of an XYScaleSeriesCollection:
 * <ul>
 * <li>lines, shapes: whether lines and point shapes are shown (the series styles may turn them
 * off); a line joins the points of one object (row) only;</li>
 * <li>zPaint: a point takes the colour of its z on the collection's first colour scale (the
 * series colour when z is NaN or there is no scale);</li>
 * <li>polygons: the shapes an item carries (XYZObjectItem.getPolygons: segments, outlines) are
 * drawn with it, in its colour and the series stroke;</li>
 * <li>zOrder: without lines, the points of a series are drawn from low to high z, so the points
 * of largest z (the densest) lie on top.</li>
 * </ul>
 */
public class XYZShapeRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;
    private boolean zPaint;
    private final boolean polygons;
    private final boolean zOrder;
    /**
     * Set at the start of every drawItem; before the first call it is null, so getItemPaint falls
     * back to the series paint.
     */
    private transient XYDataset current;
    /**
     * Keyed by identity, with one int[][] per dataset holding one sort order per series; it is
     * created lazily because it is transient and null after deserialization.
     */
    private transient Map<XYDataset, int[][]> orders;

    public XYZShapeRenderer(boolean lines, boolean shapes, boolean zPaint, boolean polygons, boolean zOrder) {
        super(lines, shapes);
        this.zPaint = zPaint;
        this.polygons = polygons;
        this.zOrder = zOrder;
        setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
    }

    public boolean isZPaint() {
        return zPaint;
    }

    public void setZPaint(boolean zPaint) {
        this.zPaint = zPaint;
    }

    public PaintScale getPaintScale() {
        // Only an XYScaleSeriesCollection carries scale axes, and its first one colours the
        // points; any other dataset gives null.
        if (current instanceof XYScaleSeriesCollection) {
            return ((XYScaleSeriesCollection) current).getScaleAxes().get(0);
        }
        return null;
    }

    @Override
    public Paint getItemPaint(int row, int column) {
        // row and column are series and item; z is read at the index drawItem passed on, so a
        // reordered point still gets its own colour.
        if (zPaint && current instanceof XYZDataset) {
            double z = ((XYZDataset) current).getZValue(row, column);
            PaintScale scale = getPaintScale();
            if (!Double.isNaN(z) && scale != null) return scale.getPaint(z);
        }
        return super.getItemPaint(row, column);
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        current = dataset;
        int i = item;
        // The line check uses the position item, not the reordered index; while lines are shown
        // the order is kept, so segments still join neighbours in data order.
        if (zOrder && dataset instanceof XYZDataset && !getItemLineVisible(series, item)) {
            int[] order = getOrder((XYZDataset) dataset, series);
            if (item < order.length) i = order[item];
        }
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, i, crosshairState, pass);
        // Pass 0 is JFreeChart's line pass, so the polygons are drawn once per item and under the
        // point shapes drawn on pass 1.
        if (polygons && pass == 0 && getItemVisible(series, i)) {
            drawPolygons(g2, dataArea, plot, domainAxis, rangeAxis, dataset, series, i);
        }
    }

    /**
     * Lines join the points of one object only (a profile is not joined to the next row's).
     */
    @Override
    protected void drawPrimaryLine(XYItemRendererState state, Graphics2D g2, XYPlot plot, XYDataset dataset, int pass,
            int series, int item, ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
        // The segment for item joins item - 1 to item, so both items are compared; objects are
        // compared by identity, and item 0 has no segment.
        if (item > 0 && dataset instanceof XYSeriesCollection) {
            XYDataItem a = ((XYSeriesCollection) dataset).getSeries(series).getDataItem(item - 1);
            XYDataItem b = ((XYSeriesCollection) dataset).getSeries(series).getDataItem(item);
            if (a instanceof XYObjectItem && b instanceof XYObjectItem
                    && ((XYObjectItem) a).getObject() != ((XYObjectItem) b).getObject()) {
                return;
            }
        }
        super.drawPrimaryLine(state, g2, plot, dataset, pass, series, item, domainAxis, rangeAxis, dataArea);
    }

    private int[] getOrder(final XYZDataset dataset, final int series) {
        if (orders == null) orders = new IdentityHashMap<XYDataset, int[][]>();
        int[][] all = orders.get(dataset);
        // A change in series count drops every cached order of this dataset; below, one series is
        // re-sorted only when its item count changes.
        if (all == null || all.length != dataset.getSeriesCount()) {
            all = new int[dataset.getSeriesCount()][];
            orders.put(dataset, all);
        }
        int n = dataset.getItemCount(series);
        if (all[series] == null || all[series].length != n) {
            Integer[] index = new Integer[n];
            for (int k = 0; k < n; k++) index[k] = k;
            Arrays.sort(index, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    double za = dataset.getZValue(series, a), zb = dataset.getZValue(series, b);
                    // NaN counts as negative infinity, so it sorts first and is drawn under
                    // everything; for z values 5, NaN, 2 the order is 1, 2, 0, and the point with
                    // z 5 is drawn last, on top.
                    return Double.compare(Double.isNaN(za) ? Double.NEGATIVE_INFINITY : za, Double.isNaN(zb) ? Double.NEGATIVE_INFINITY : zb);
                }
            });
            all[series] = new int[n];
            for (int k = 0; k < n; k++) all[series][k] = index[k];
        }
        return all[series];
    }

    private void drawPolygons(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis,
            ValueAxis rangeAxis, XYDataset dataset, int series, int item) {
        if (!(dataset instanceof XYSeriesCollection)) return;
        XYDataItem dataItem = ((XYSeriesCollection) dataset).getSeries(series).getDataItem(item);
        // Only XYZObjectItem carries shapes; other items, or items with none set, draw nothing
        // extra.
        ShapePolygon[] shapes = dataItem instanceof XYZObjectItem ? ((XYZObjectItem) dataItem).getPolygons() : null;
        if (shapes == null) return;
        // Uses the same paint as the point itself (the z colour when active) and the series
        // stroke.
        g2.setPaint(getItemPaint(series, item));
        g2.setStroke(getItemStroke(series, item));
        for (ShapePolygon shape : shapes) {
            DoublePolygon p = shape.getShapePolygon();
            Path2D.Double path = new Path2D.Double();
            for (int k = 0; k < p.npoints; k++) {
                Point2D pt = XYScatter.toJava2D(p.xpoints[k], p.ypoints[k], plot, dataArea, domainAxis, rangeAxis);
                if (k == 0) path.moveTo(pt.getX(), pt.getY());
                else path.lineTo(pt.getX(), pt.getY());
            }
            // Only polygons are closed back to the first vertex; other shapes stay open polylines,
            // and with no points the path is empty.
            if (p.isPolygon() && p.npoints > 0) path.closePath();
            g2.draw(path);
        }
    }
}
