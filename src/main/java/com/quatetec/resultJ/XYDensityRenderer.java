/*
 * Replaces JFreeChart's line drawing in pass 0 with one filled shape for each series. The whole
 * shape is built and drawn when item 0 is reached, and every later item is skipped in that pass.
 * Data coordinates become screen points through XYScatter.toJava2D. The fill, the outline and one
 * tooltip entity for the whole area all use the same path.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.XYScatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Draws each series as one filled area: the points in their order, closed down to y = 0 at both
 * ends (a density curve over its baseline, or an outline that is already closed), filled with the
 * series fill paint (the series colour, translucent, when it has none) and outlined with the series
 * stroke when that leaves a mark.
 */
public class XYDensityRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    public XYDensityRenderer() {
        // Lines on and shapes off. The shape setting matters only in passes other than 0, which
        // are left to the parent class.
        super(true, false);
        setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        // Passes other than 0 keep the parent's behaviour.
        if (pass != 0) {
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
            return;
        }
        // The whole series is drawn once, at item 0. If item 0 is hidden, the entire area is
        // hidden.
        if (item != 0 || !getItemVisible(series, item)) return;
        int n = dataset.getItemCount(series);
        Path2D.Double path = new Path2D.Double();
        boolean started = false;
        double firstX = Double.NaN, lastX = Double.NaN;
        for (int i = 0; i < n; i++) {
            double x = dataset.getXValue(series, i), y = dataset.getYValue(series, i);
            // Points with a NaN coordinate are skipped, and the path continues from the previous
            // valid point.
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            if (!started) {
                firstX = x;
                // The path opens on the baseline below the first valid point. For points (1,2),
                // (2,5) and (3,1) it runs (1,0), (1,2), (2,5), (3,1), (3,0) and closes back to
                // (1,0).
                Point2D base = XYScatter.toJava2D(x, 0, plot, dataArea, domainAxis, rangeAxis);
                path.moveTo(base.getX(), base.getY());
                started = true;
            }
            Point2D p = XYScatter.toJava2D(x, y, plot, dataArea, domainAxis, rangeAxis);
            path.lineTo(p.getX(), p.getY());
            lastX = x;
        }
        // A series with no valid point draws nothing and adds no entity.
        if (!started) return;
        Point2D end = XYScatter.toJava2D(lastX, 0, plot, dataArea, domainAxis, rangeAxis);
        path.lineTo(end.getX(), end.getY());
        path.closePath();
        Paint fill = getSeriesFillPaint(series);
        if (fill == null) {
            Paint paint = lookupSeriesPaint(series);
            // Without a fill paint, a Color series paint is reused at alpha 100 of 255. A paint
            // that is not a Color is used as it is.
            fill = paint instanceof Color ? new Color(((Color) paint).getRed(), ((Color) paint).getGreen(), ((Color) paint).getBlue(), 100) : paint;
        }
        g2.setPaint(fill);
        g2.fill(path);
        Stroke stroke = lookupSeriesStroke(series);
        if (SeriesLabel.isStrokeActive(stroke)) {
            // SeriesLabel decides whether the stroke leaves a mark and picks its paint. The colour
            // it gets is the series paint when that is a Color, otherwise black.
            g2.setPaint(SeriesLabel.getStrokePaint(stroke, (Color) (lookupSeriesPaint(series) instanceof Color ? lookupSeriesPaint(series) : Color.BLACK)));
            g2.setStroke(stroke);
            g2.draw(path);
        }
        EntityCollection entities = info != null ? info.getOwner().getEntityCollection() : null;
        // One entity covers the whole area and is registered as item 0, so a tooltip or click
        // anywhere in the shape refers to the series.
        if (entities != null && !Double.isNaN(firstX)) addEntity(entities, path, dataset, series, 0, 0, 0);
    }
}
