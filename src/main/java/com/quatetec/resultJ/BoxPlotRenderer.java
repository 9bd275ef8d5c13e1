/*
 * Renders JFreeChart box-and-whisker categories, with per-series styles kept in maps keyed by
 * series index. CategoryPlot calls drawItem for every item on each of two passes. Pass 0 draws the
 * item through drawItemOrientation: violin, whiskers, box, median, points or outliers, and mean.
 * Pass 1, at the last row in rendering order, draws the category's p-value brackets, so they lie
 * over every box. findRangeBounds widens the range axis to hold all raw values plus the bracket
 * stack that drawPValues later places with the same step. getItemWidth and getItemCenter position
 * both boxes and brackets.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.SortOrder;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * Draws box items in one of five modes: 0 box, 1 violin (the values' density around a narrow
 * box), 2 notched box (notch = median +/- 1.58 IQR / sqrt(n)), 3 jitter (every value as a point,
 * spread within the density), 4 SuperPlot (SuperPlotRenderer). Series sit side by side in a
 * category unless they overlap. When the dataset holds p-values (StatBoxAndWhiskerCategoryDataset),
 * each pair of series in a category gets a bracket labelled with its p-value above the boxes.
 * Per-series styles: mean shape and stroke, whisker, median and violin strokes, median and
 * outlier shapes; a series shape (setSeriesShape) that is an active ShapePoint also draws the
 * values as points.
 */
public class BoxPlotRenderer extends BoxAndWhiskerRenderer {

    private static final long serialVersionUID = 1L;
    public static final int MODE_BOX = 0;
    public static final int MODE_VIOLIN = 1;
    public static final int MODE_NOTCHED = 2;
    public static final int MODE_JITTER = 3;

    /**
     * Fixed at construction; drawItemOrientation compares it with the MODE_ constants to choose
     * box width, fill, caps and default markers.
     */
    protected final int mode;
    /**
     * True draws every series of a category at its centre across the full width; false splits the
     * width among the series.
     */
    protected final boolean overlap;
    private final Map<Integer, Shape> meanShapes = new HashMap<>();
    private final Map<Integer, Shape> medianShapes = new HashMap<>();
    private final Map<Integer, Shape> outliersShapes = new HashMap<>();
    private final Map<Integer, Stroke> meanStrokes = new HashMap<>();
    private final Map<Integer, Stroke> whiskerStrokes = new HashMap<>();
    private final Map<Integer, Stroke> medianStrokes = new HashMap<>();
    private final Map<Integer, Stroke> violinStrokes = new HashMap<>();
    /**
     * Used only for the p-value labels; the graphics font is restored after them.
     */
    private final Font pvalueFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    public BoxPlotRenderer(int mode, boolean overlap) {
        super();
        this.mode = mode;
        this.overlap = overlap;
    }

    public int getMode() {
        return mode;
    }

    public void setSeriesMeanShape(int series, Shape shape) { meanShapes.put(series, shape); }
    public Shape getSeriesMeanShape(int series) { return meanShapes.get(series); }
    public void setSeriesMedianShape(int series, Shape shape) { medianShapes.put(series, shape); }
    public Shape getSeriesMedianShape(int series) { return medianShapes.get(series); }
    public void setSeriesOutliersShape(int series, Shape shape) { outliersShapes.put(series, shape); }
    public Shape getSeriesOutliersShape(int series) { return outliersShapes.get(series); }
    public void setSeriesMeanStroke(int series, Stroke stroke) { meanStrokes.put(series, stroke); }
    public Stroke getSeriesMeanStroke(int series) { return meanStrokes.get(series); }
    public void setSeriesWhiskerStroke(int series, Stroke stroke) { whiskerStrokes.put(series, stroke); }
    public void setSeriesMedianStroke(int series, Stroke stroke) { medianStrokes.put(series, stroke); }
    public void setSeriesViolinStroke(int series, Stroke stroke) { violinStrokes.put(series, stroke); }

    /**
     * The whisker stroke; one line wide when none is set.
     */
    public Stroke getSeriesWhiskerStroke(int series) {
        Stroke s = whiskerStrokes.get(series);
        return s != null ? s : new BasicStroke(1f);
    }

    /**
     * Like the whisker stroke, this is a fresh 1-px stroke when none is set; the violin stroke
     * below works the same way.
     */
    public Stroke getSeriesMedianStroke(int series) {
        Stroke s = medianStrokes.get(series);
        return s != null ? s : new BasicStroke(1f);
    }

    public Stroke getSeriesViolinStroke(int series) {
        Stroke s = violinStrokes.get(series);
        return s != null ? s : new BasicStroke(1f);
    }

    /**
     * The paint of the median marks and points: the series paint.
     */
    public Paint getItemMedianPaint(int row, int column) {
        return getItemPaint(row, column);
    }

    @Override
    public int getPassCount() {
        // Pass 0 draws the items and pass 1 only the p-value brackets, so the brackets land above
        // every box of the plot.
        return 2;
    }

    /**
     * The data item (with its values) behind a box, or null.
     */
    public BoxAndWhiskerDataItem getDataItem(BoxAndWhiskerCategoryDataset dataset, int row, int column) {
        // Only items of a DefaultBoxAndWhiskerCategoryDataset can carry values. For other
        // datasets, violins, notches, points and outliers are all skipped.
        if (dataset instanceof DefaultBoxAndWhiskerCategoryDataset) {
            BoxAndWhiskerItem item = ((DefaultBoxAndWhiskerCategoryDataset) dataset).getItem(row, column);
            if (item instanceof BoxAndWhiskerDataItem) return (BoxAndWhiskerDataItem) item;
        }
        return null;
    }

    public double getCategoryWidth(Rectangle2D dataArea, CategoryPlot plot, CategoryAxis axis, int column) {
        RectangleEdge edge = plot.getDomainAxisEdge();
        // The column count, floored at 1, is what the axis divides the area by, so a renderer with
        // no columns still yields one category.
        int n = Math.max(1, getColumnCount());
        return axis.getCategoryEnd(column, n, dataArea, edge) - axis.getCategoryStart(column, n, dataArea, edge);
    }

    public double getCategoryCenter(Rectangle2D dataArea, CategoryPlot plot, CategoryAxis axis, int column) {
        return axis.getCategoryMiddle(column, Math.max(1, getColumnCount()), dataArea, plot.getDomainAxisEdge());
    }

    /**
     * The width given to one item: the category, or its share among side-by-side series.
     */
    public double getItemWidth(Rectangle2D dataArea, CategoryPlot plot, CategoryAxis axis, int column) {
        double w = getCategoryWidth(dataArea, plot, axis, column);
        // For example, a 90-px category with three series gives 30 px per item, unless overlap
        // keeps the full 90.
        return (overlap || getRowCount() <= 1) ? w : w / getRowCount();
    }

    public double getItemCenter(Rectangle2D dataArea, CategoryPlot plot, CategoryAxis axis, int row, int column) {
        if (overlap || getRowCount() <= 1) return getCategoryCenter(dataArea, plot, axis, column);
        RectangleEdge edge = plot.getDomainAxisEdge();
        double start = axis.getCategoryStart(column, Math.max(1, getColumnCount()), dataArea, edge);
        // Items sit left to right in row order: with a category starting at 100 and 30-px items,
        // row 1 is centred at 100 + 30 * 1.5 = 145.
        return start + getItemWidth(dataArea, plot, axis, column) * (row + 0.5);
    }

    /**
     * Draws points whose x is an offset in widths from xx and whose y is in Java2D space.
     */
    public void plotScatterPoint(Graphics2D g2, double xx, ScatterPoint[] points, double width,
            PlotOrientation orientation) {
        for (ScatterPoint p : points) {
            // An offset of 0.18 widths on a 30-px item lands 5.4 px from the centre.
            double x = xx + p.x * width;
            ScatterPoint s = (orientation == PlotOrientation.HORIZONTAL)
                    ? new ScatterPoint(p.y, x, p.shape, p.paint) : new ScatterPoint(x, p.y, p.shape, p.paint);
            s.draw(g2);
        }
    }

    @Override
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
            CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset,
            int row, int column, int pass) {
        if (!(dataset instanceof BoxAndWhiskerCategoryDataset)) {
            throw new IllegalArgumentException("BoxPlotRenderer.drawItem() : the data should be of type BoxAndWhiskerCategoryDataset only.");
        }
        // Hidden items are skipped, but the p-value check below still runs for them.
        if (getItemVisible(row, column)) {
            drawItemOrientation(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
        }
        // Brackets are drawn once per category, on the last pass and at the row rendered last: row
        // 0 when rows render in descending order, otherwise the highest row.
        int last = plot.getRowRenderingOrder() == SortOrder.DESCENDING ? 0 : dataset.getRowCount() - 1;
        if (pass == getPassCount() - 1 && row == last && dataset instanceof StatBoxAndWhiskerCategoryDataset) {
            drawPValues(g2, dataArea, plot, domainAxis, rangeAxis, (StatBoxAndWhiskerCategoryDataset) dataset, column);
        }
    }

    /**
     * Lines and rectangles are given in category/value terms and swapped into screen x/y for
     * horizontal plots.
     */
    private static Line2D line(PlotOrientation o, double x1, double y1, double x2, double y2) {
        return o == PlotOrientation.HORIZONTAL ? new Line2D.Double(y1, x1, y2, x2) : new Line2D.Double(x1, y1, x2, y2);
    }

    private static Rectangle2D rect(PlotOrientation o, double x, double y1, double w, double y2) {
        // The two value positions may come in either order, because Java2D y grows downward; the
        // rectangle always starts at the smaller one.
        double top = Math.min(y1, y2);
        double h = Math.abs(y1 - y2);
        return o == PlotOrientation.HORIZONTAL ? new Rectangle2D.Double(top, x, h, w) : new Rectangle2D.Double(x, top, w, h);
    }

    private static void drawShape(Graphics2D g2, PlotOrientation o, double x, double y, Shape shape, Paint paint) {
        if (o == PlotOrientation.HORIZONTAL) new ScatterPoint(y, x, shape, paint).draw(g2);
        else new ScatterPoint(x, y, shape, paint).draw(g2);
    }

    /**
     * Draws one item in modes 0 to 3 (pass 0: everything; pass 1: nothing).
     */
    public void drawItemOrientation(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
            CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset,
            int row, int column, int pass) {
        if (pass != 0) return;
        BoxAndWhiskerCategoryDataset bd = (BoxAndWhiskerCategoryDataset) dataset;
        PlotOrientation o = plot.getOrientation();
        RectangleEdge edge = plot.getRangeAxisEdge();
        Number q1 = bd.getQ1Value(row, column);
        Number q3 = bd.getQ3Value(row, column);
        Number median = bd.getMedianValue(row, column);
        Number mean = bd.getMeanValue(row, column);
        Number minReg = bd.getMinRegularValue(row, column);
        Number maxReg = bd.getMaxRegularValue(row, column);
        // Without quartiles there is no box, so nothing of the item is drawn.
        if (q1 == null || q3 == null) return;
        BoxAndWhiskerDataItem item = getDataItem(bd, row, column);
        double width = getItemWidth(dataArea, plot, domainAxis, column);
        double xx = getItemCenter(dataArea, plot, domainAxis, row, column);
        // A violin gets a narrow box of 12% of the item width and other modes get 60%. Both are
        // capped by the maximum bar width, taken as a fraction of the data area, so a 90-px item
        // gives 10.8 or 54 px. A violin box is kept at least 3 px wide.
        double boxWidth = Math.min(width * (mode == MODE_VIOLIN ? 0.12 : 0.6),
                getMaximumBarWidth() * (o == PlotOrientation.HORIZONTAL ? dataArea.getHeight() : dataArea.getWidth()));
        if (mode == MODE_VIOLIN) boxWidth = Math.max(boxWidth, 3);
        double x0 = xx - boxWidth / 2.0;
        double yQ1 = rangeAxis.valueToJava2D(q1.doubleValue(), dataArea, edge);
        double yQ3 = rangeAxis.valueToJava2D(q3.doubleValue(), dataArea, edge);
        Paint paint = getItemPaint(row, column);
        Paint outline = getItemOutlinePaint(row, column);
        Paint fill = getSeriesFillPaint(row);
        Stroke boxStroke = getItemStroke(row, column);
        Stroke t = g2.getStroke();

        // violin
        if (mode == MODE_VIOLIN && item != null && item.getValues().length > 1) {
            // A density needs at least two values. The value span is mapped to Java2D and ordered,
            // because larger values lie at smaller y on a vertical plot.
            double lo = rangeAxis.valueToJava2D(min(item.getValues()), dataArea, edge);
            double hi = rangeAxis.valueToJava2D(max(item.getValues()), dataArea, edge);
            DoublePolygon polygon = item.getPolygon(rangeAxis, dataArea, edge, xx, width,
                    new Range(Math.min(lo, hi), Math.max(lo, hi)), o);
            Stroke vs = getSeriesViolinStroke(row);
            if (polygon != null) {
                // An inactive violin stroke passes a null outline paint. The fill is the series
                // fill paint, or the series paint when no fill is set.
                polygon.draw(g2, SeriesLabel.isStrokeActive(vs) ? SeriesLabel.getStrokePaint(vs, outlineColor(paint)) : null,
                        vs, fill != null ? fill : paint);
            }
        }

        // whiskers
        Stroke ws = getSeriesWhiskerStroke(row);
        if (SeriesLabel.isStrokeActive(ws) && minReg != null && maxReg != null) {
            double yMax = rangeAxis.valueToJava2D(maxReg.doubleValue(), dataArea, edge);
            double yMin = rangeAxis.valueToJava2D(minReg.doubleValue(), dataArea, edge);
            g2.setStroke(ws);
            g2.setPaint(SeriesLabel.getStrokePaint(ws, outlineColor(outline)));
            // Caps span half the box width, a quarter on each side, so a 54-px box gets caps
            // reaching 13.5 px each way. Violins draw no caps.
            double cap = (mode == MODE_VIOLIN) ? 0 : boxWidth / 4.0;
            // Each whisker runs from its regular extreme to the nearer quartile, so it never
            // crosses the box.
            g2.draw(line(o, xx, yMax, xx, yQ3));
            g2.draw(line(o, xx, yMin, xx, yQ1));
            if (cap > 0) {
                g2.draw(line(o, xx - cap, yMax, xx + cap, yMax));
                g2.draw(line(o, xx - cap, yMin, xx + cap, yMin));
            }
        }

        // box
        Shape box;
        double notch = 0;
        if (mode == MODE_NOTCHED && median != null && item != null && item.getValues().length > 0) {
            double n = item.getValues().length;
            // The notch half-height is 1.58 IQR / sqrt(n). Q1 2, Q3 6 and n 16 give 1.58 * 4 / 4 =
            // 1.58, so a median of 4 spans 2.42 to 5.58, clamped to the box.
            double half = 1.58 * (q3.doubleValue() - q1.doubleValue()) / Math.sqrt(n);
            double m = median.doubleValue();
            double yUp = rangeAxis.valueToJava2D(Math.min(m + half, Math.max(q1.doubleValue(), q3.doubleValue())), dataArea, edge);
            double yDown = rangeAxis.valueToJava2D(Math.max(m - half, Math.min(q1.doubleValue(), q3.doubleValue())), dataArea, edge);
            double yM = rangeAxis.valueToJava2D(m, dataArea, edge);
            notch = boxWidth / 4.0;
            double x1 = x0 + boxWidth;
            // The outline starts at the Q3 corner and goes down the right edge. It steps in by the
            // notch depth at the median and back out, runs across the Q1 edge, and climbs the left
            // edge with the mirrored notch.
            double[][] pts = {{x0, yQ3}, {x1, yQ3}, {x1, yUp}, {x1 - notch, yM}, {x1, yDown}, {x1, yQ1},
                {x0, yQ1}, {x0, yDown}, {x0 + notch, yM}, {x0, yUp}};
            Path2D path = new Path2D.Double();
            for (int i = 0; i < pts.length; i++) {
                // Points are listed in vertical-plot order and swapped for horizontal plots.
                double px = o == PlotOrientation.HORIZONTAL ? pts[i][1] : pts[i][0];
                double py = o == PlotOrientation.HORIZONTAL ? pts[i][0] : pts[i][1];
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
            }
            path.closePath();
            box = path;
        } else {
            box = rect(o, x0, yQ1, boxWidth, yQ3);
        }
        // Box and notched modes fill with the fill paint when one is set. A violin's narrow box is
        // filled dark with the outline colour, which is why its median is drawn white below.
        if (mode != MODE_VIOLIN && fill != null) {
            g2.setPaint(fill);
            g2.fill(box);
        } else if (mode == MODE_VIOLIN) {
            g2.setPaint(outlineColor(outline));
            g2.fill(box);
        }
        if (SeriesLabel.isStrokeActive(boxStroke)) {
            g2.setStroke(boxStroke);
            g2.setPaint(SeriesLabel.getStrokePaint(boxStroke, outlineColor(outline)));
            g2.draw(box);
        }

        // median
        Stroke ms = getSeriesMedianStroke(row);
        // The median line is inset by the notch depth on each side, so on a notched box it spans
        // only the pinched part; notch is 0 otherwise.
        if (median != null && SeriesLabel.isStrokeActive(ms)) {
            double yM = rangeAxis.valueToJava2D(median.doubleValue(), dataArea, edge);
            g2.setStroke(ms);
            g2.setPaint(mode == MODE_VIOLIN ? Color.WHITE : SeriesLabel.getStrokePaint(ms, outlineColor(outline)));
            g2.draw(line(o, x0 + notch, yM, x0 + boxWidth - notch, yM));
        }
        Shape medianShape = getSeriesMedianShape(row);
        if (median != null && ShapePoint.isShapeActive(medianShape)) {
            drawShape(g2, o, xx, rangeAxis.valueToJava2D(median.doubleValue(), dataArea, edge), medianShape,
                    ShapePoint.getPaint(medianShape, getItemMedianPaint(row, column)));
        }

        // values as points (jitter), or the outliers alone
        Shape pointShape = getSeriesShape(row);
        // A ShapePoint series shape decides by its own active flag. Any other shape leaves the
        // choice to jitter mode, which then draws a 5-px circle.
        boolean points = (pointShape instanceof ShapePoint) ? ShapePoint.isShapeActive(pointShape) : mode == MODE_JITTER;
        if (points && !(pointShape instanceof ShapePoint)) pointShape = new Ellipse2D.Double(-2.5, -2.5, 5, 5);
        if (item != null && points) {
            double[] values = item.getValues();
            double[] positions = item.getPositions();
            List<ScatterPoint> list = new ArrayList<>();
            Paint pp = ShapePoint.getPaint(pointShape, getItemMedianPaint(row, column));
            for (int i = 0; i < values.length; i++) {
                // Positions are indexed like the values, and a value without a position sits on
                // the centre line.
                double pos = i < positions.length ? positions[i] : 0;
                list.add(new ScatterPoint(pos, rangeAxis.valueToJava2D(values[i], dataArea, edge), pointShape, pp));
            }
            plotScatterPoint(g2, xx, list.toArray(new ScatterPoint[0]), width, o);
        } else if (item != null && minReg != null && maxReg != null) {
            Shape os = getSeriesOutliersShape(row);
            // Box and notched modes fall back to a 4-px circle; violin and jitter modes use only a
            // shape set for the series.
            if (os == null && (mode == MODE_BOX || mode == MODE_NOTCHED)) os = new Ellipse2D.Double(-2, -2, 4, 4);
            if (ShapePoint.isShapeActive(os)) {
                Paint op = ShapePoint.getPaint(os, outlineColor(outline));
                for (double v : item.getValues()) {
                    if (v < minReg.doubleValue() || v > maxReg.doubleValue()) {
                        drawShape(g2, o, xx, rangeAxis.valueToJava2D(v, dataArea, edge), os, op);
                    }
                }
            }
        }

        // mean
        Shape meanShape = getSeriesMeanShape(row);
        // A NaN mean draws no marker.
        if (mean != null && !Double.isNaN(mean.doubleValue()) && ShapePoint.isShapeActive(meanShape)) {
            drawShape(g2, o, xx, rangeAxis.valueToJava2D(mean.doubleValue(), dataArea, edge), meanShape,
                    ShapePoint.getPaint(meanShape, outlineColor(outline)));
        }
        // Restores the stroke the caller had before this item was drawn.
        g2.setStroke(t);

        // Tooltip and click entities use the box shape as their area, and are added only when the
        // chart collects rendering info.
        if (state.getInfo() != null) {
            EntityCollection entities = state.getEntityCollection();
            if (entities != null) addItemEntity(entities, dataset, row, column, box);
        }
    }

    private static Color outlineColor(Paint p) {
        // Paints that are not colours, such as gradients, fall back to black for outlines and
        // markers.
        return (p instanceof Color) ? (Color) p : Color.BLACK;
    }

    /**
     * An empty array gives positive or negative infinity; the only caller passes at least two
     * values.
     */
    private static double min(double[] v) {
        double m = Double.POSITIVE_INFINITY;
        for (double d : v) if (d < m) m = d;
        return m;
    }

    private static double max(double[] v) {
        double m = Double.NEGATIVE_INFINITY;
        for (double d : v) if (d > m) m = d;
        return m;
    }

    /**
     * The range of what an item draws: its regular range and all its values.
     */
    private static double[] getItemRange(BoxAndWhiskerCategoryDataset dataset, int row, int column) {
        // Starts from empty bounds, so an item with no regular range and no values returns [+inf,
        // -inf], which the lo <= hi test later rejects.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        Number minReg = dataset.getMinRegularValue(row, column);
        Number maxReg = dataset.getMaxRegularValue(row, column);
        if (minReg != null) lo = Math.min(lo, minReg.doubleValue());
        if (maxReg != null) hi = Math.max(hi, maxReg.doubleValue());
        if (dataset instanceof DefaultBoxAndWhiskerCategoryDataset) {
            BoxAndWhiskerItem item = ((DefaultBoxAndWhiskerCategoryDataset) dataset).getItem(row, column);
            if (item instanceof BoxAndWhiskerDataItem) {
                for (double v : ((BoxAndWhiskerDataItem) item).getValues()) {
                    // NaN values are skipped, because Math.min and Math.max would turn the bounds
                    // into NaN.
                    if (!Double.isNaN(v)) {
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                }
            }
        }
        return new double[]{lo, hi};
    }

    /**
     * The range of every item's values; null without items.
     */
    private static org.jfree.data.Range getDataRange(BoxAndWhiskerCategoryDataset dataset) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int r = 0; r < dataset.getRowCount(); r++) {
            for (int c = 0; c < dataset.getColumnCount(); c++) {
                double[] range = getItemRange(dataset, r, c);
                lo = Math.min(lo, range[0]);
                hi = Math.max(hi, range[1]);
            }
        }
        // When no item has a finite bound, lo stays above hi and the result is null.
        return lo <= hi ? new org.jfree.data.Range(lo, hi) : null;
    }

    private static double getBracketStep(org.jfree.data.Range data) {
        // The step is BRACKET_STEP times the data span, or BRACKET_STEP itself when all values are
        // equal and the span is 0.
        return StatBoxAndWhiskerCategoryDataset.BRACKET_STEP * (data.getLength() > 0 ? data.getLength() : 1);
    }

    /**
     * Every value of the items, and the room for the p-value brackets above them.
     */
    @Override
    public org.jfree.data.Range findRangeBounds(CategoryDataset dataset) {
        org.jfree.data.Range r = super.findRangeBounds(dataset);
        if (dataset instanceof BoxAndWhiskerCategoryDataset) {
            org.jfree.data.Range data = getDataRange((BoxAndWhiskerCategoryDataset) dataset);
            if (data != null) {
                r = org.jfree.data.Range.combine(r, data);
                if (dataset instanceof StatBoxAndWhiskerCategoryDataset) {
                    int n = ((StatBoxAndWhiskerCategoryDataset) dataset).getMaxPValueCount();
                    // Brackets sit at top + (level + 0.5) steps, so n levels reach top + (n - 0.5)
                    // steps, and n + 0.6 leaves 1.1 steps for the last label. For example, n = 2
                    // ends the axis 2.6 steps above the highest value, with brackets at 0.5 and
                    // 1.5 steps. The lower bound is kept.
                    if (n > 0) r = new org.jfree.data.Range(r.getLowerBound(), data.getUpperBound() + (n + 0.6) * getBracketStep(data));
                }
            }
        }
        return r;
    }

    /**
     * The p-value brackets of one category, stacked above its highest value.
     */
    protected void drawPValues(Graphics2D g2, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
            ValueAxis rangeAxis, StatBoxAndWhiskerCategoryDataset dataset, int column) {
        List<PValue> pvalues = dataset.getPValues(column);
        if (pvalues.isEmpty()) return;
        // The step comes from the whole dataset, as in findRangeBounds, so the brackets fit the
        // room reserved there.
        org.jfree.data.Range data = getDataRange(dataset);
        if (data == null) return;
        double step = getBracketStep(data);
        double top = Double.NEGATIVE_INFINITY;
        // Brackets start above the highest value in this category, taken over all series.
        for (int r = 0; r < dataset.getRowCount(); r++) {
            top = Math.max(top, getItemRange(dataset, r, column)[1]);
        }
        if (Double.isInfinite(top)) return;
        PlotOrientation o = plot.getOrientation();
        RectangleEdge edge = plot.getRangeAxisEdge();
        Stroke t = g2.getStroke();
        Font f = g2.getFont();
        g2.setFont(pvalueFont);
        FontMetrics fm = g2.getFontMetrics();
        int level = 0;
        for (PValue p : pvalues) {
            int r1 = findRow(dataset, p.getCategoryLabel(0));
            int r2 = findRow(dataset, p.getCategoryLabel(1));
            // Hidden p-values, NaN values, unknown labels and hidden series are skipped without
            // using up a level, so the remaining brackets stack with no gaps.
            if (!p.isVisible() || Double.isNaN(p.getValue()) || r1 < 0 || r2 < 0
                    || !isSeriesVisible(r1) || !isSeriesVisible(r2)) continue;
            double x1 = getItemCenter(dataArea, plot, domainAxis, r1, column);
            double x2 = getItemCenter(dataArea, plot, domainAxis, r2, column);
            if (Math.abs(x1 - x2) < 1) continue; // overlapping series: no room for a bracket
            // Level 0 lies half a step above the top and each further bracket one step higher; the
            // end ticks drop a quarter step toward the boxes.
            double value = top + (level + 0.5) * step;
            double y = rangeAxis.valueToJava2D(value, dataArea, edge);
            double yTick = rangeAxis.valueToJava2D(value - step * 0.25, dataArea, edge);
            g2.setPaint(p.getColor());
            g2.setStroke(p.getStroke());
            g2.draw(line(o, x1, yTick, x1, y));
            g2.draw(line(o, x1, y, x2, y));
            g2.draw(line(o, x2, y, x2, yTick));
            String label = p.getLabel();
            g2.setPaint(Color.BLACK);
            float tx, ty;
            // Horizontal plots put the label 2 px past the bracket line, centred across it;
            // vertical plots centre it 2 px above the line.
            if (o == PlotOrientation.HORIZONTAL) {
                tx = (float) (y + 2);
                ty = (float) ((x1 + x2) / 2 + fm.getAscent() / 2.0);
            } else {
                tx = (float) ((x1 + x2) / 2 - fm.stringWidth(label) / 2.0);
                ty = (float) (y - 2);
            }
            g2.drawString(label, tx, ty);
            level++;
        }
        // Restores the font and stroke for whatever is drawn next.
        g2.setFont(f);
        g2.setStroke(t);
    }

    private static int findRow(CategoryDataset dataset, String label) {
        for (int r = 0; r < dataset.getRowCount(); r++) {
            // Matches series by the string form of their row keys; the first match wins, and no
            // match gives -1.
            if (dataset.getRowKey(r).toString().equals(label)) return r;
        }
        return -1;
    }
}
