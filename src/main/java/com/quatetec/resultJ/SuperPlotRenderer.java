/*
 * Draws a category plot where each item combines scattered data points, a violin outline, a
 * quartile box, a cross-row mean with SEM bars and a median marker, in either plot orientation.
 * Drawing is split into two passes: pass 0 paints the points, mean and SEM, violin and box and
 * registers the item entity, and pass 1 adds the median shapes on top. Per-column statistics come
 * from a BoxAndWhiskerCategoryDataset, while raw values and point offsets come from the
 * BoxAndWhiskerDataItem for the same row and column. Every pixel coordinate comes from
 * rangeAxis.valueToJava2D, and horizontal orientation swaps the x and y arguments of each shape.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;

public class SuperPlotRenderer extends BoxPlotRenderer {

    public SuperPlotRenderer() {
        super(4, true);
    }

    /**
     * Two passes let the median markers from pass 1 be painted after the pass-0 layers, because
     * JFreeChart's CategoryPlot runs every item through one pass before starting the next.
     */
    @Override
    public int getPassCount() {
        return 2;
    }

    @Override
    public void drawItemOrientation(Graphics2D g2, CategoryItemRendererState state,
                                    Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
                                    ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {

        PlotOrientation orientation = plot.getOrientation();
        // The cast throws ClassCastException for any other dataset type; a null dataset gets
        // through the cast and is caught by the check below.
        BoxAndWhiskerCategoryDataset boxDataset = (BoxAndWhiskerCategoryDataset) dataset;
        if (boxDataset == null) {
            return;
        }
        BoxAndWhiskerDataItem dataItem = getDataItem(boxDataset, row, column);
        Rectangle2D.Double box = null;

        if (pass == 0) {
            double categoryWidth = getCategoryWidth(dataArea, plot, domainAxis, column);
            // The box, mean bar and SEM caps are a quarter of the category width; a category 80
            // pixels wide gives 20-pixel bars that span xx - 10 to xx + 10.
            double boxWidth = categoryWidth / 4.0;
            double xx = getCategoryCenter(dataArea, plot, domainAxis, column);
            double startX = xx - (categoryWidth / 2.0);
            RectangleEdge location = plot.getRangeAxisEdge();

            Number q1 = boxDataset.getQ1Value(row, column);
            Number q3 = boxDataset.getQ3Value(row, column);
            Number maxRegularValue = boxDataset.getMaxRegularValue(row, column);
            Number minRegularValue = boxDataset.getMinRegularValue(row, column);

            // Points are drawn only when the series has a shape and a data item exists, and only
            // values within the regular min/max range are kept, so values beyond the whiskers are
            // left out.
            Shape pointShape = getSeriesShape(row);
            if ((dataItem != null) && (pointShape != null)) {
                Paint pointPaint = ShapePoint.getPaint(pointShape, getItemMedianPaint(row, column));
                double[] values = dataItem.getValues();
                double[] positions = dataItem.getPositions();
                ArrayList<ScatterPoint> points = new ArrayList<>();
                Number minReg = boxDataset.getMinRegularValue(row, column);
                Number maxReg = boxDataset.getMaxRegularValue(row, column);
                // A missing bound becomes NaN, and every comparison with NaN is false, so in that
                // case no point passes the filter.
                double min = (minReg == null) ? Double.NaN : minReg.doubleValue();
                double max = (maxReg == null) ? Double.NaN : maxReg.doubleValue();
                for (int i = 0; i < values.length; i++) {
                    if (values[i] >= min && values[i] <= max) {
                        // A value with no matching entry in positions gets offset 0; the offsets
                        // are handed, with the center xx and categoryWidth, to plotScatterPoint.
                        double pos = 0;
                        if (i < positions.length) {
                            pos = positions[i];
                        }
                        points.add(new ScatterPoint(pos, rangeAxis.valueToJava2D(values[i], dataArea, location),
                                pointShape, pointPaint));
                    }
                }
                plotScatterPoint(g2, xx, points.toArray(new ScatterPoint[0]), categoryWidth, orientation);
            }
            // mean
            if (row == getRowCount() - 1) {
                double[] rows = new double[getRowCount()];
                for (int i = 0; i < getRowCount(); i++) {
                    Number nb = boxDataset.getMeanValue(i, column);
                    double value = (nb != null) ? nb.doubleValue() : Double.NaN;
                    rows[i] = value;
                }
                double meanValue = Geometry.mean(rows);
                double semValue = Geometry.sem(rows);
                double yMean = rangeAxis.valueToJava2D(meanValue, dataArea, location);
                Stroke meanStroke = getSeriesMeanStroke(row);
                if (SeriesLabel.isStrokeActive(meanStroke)) {
                    g2.setPaint(SeriesLabel.getStrokePaint(meanStroke, Color.BLACK));
                    // Saving and restoring the stroke keeps meanStroke from affecting later
                    // drawing on the shared Graphics2D.
                    Stroke stroke = g2.getStroke();
                    g2.setStroke(meanStroke);
                    if (orientation == PlotOrientation.HORIZONTAL) {
                        g2.draw(new Line2D.Double(yMean, xx - boxWidth / 2.0, yMean, xx + boxWidth / 2.0));
                    } else {
                        g2.draw(new Line2D.Double(xx - boxWidth / 2.0, yMean, xx + boxWidth / 2.0, yMean));
                    }
                    g2.setStroke(stroke);
                }
                // The SEM bars reuse the series whisker stroke and are skipped when that stroke is
                // inactive, independently of the mean bar.
                Stroke semStroke = getSeriesWhiskerStroke(row);
                if (SeriesLabel.isStrokeActive(semStroke)) {
                    Stroke stroke = g2.getStroke();
                    g2.setPaint(SeriesLabel.getStrokePaint(semStroke, Color.BLACK));
                    g2.setStroke(semStroke);
                    double x1 = xx - boxWidth / 2.0;
                    double x2 = xx + boxWidth / 2.0;
                    // Caps sit at mean ± semValue, each joined to the mean by a stem; e.g. mean 4
                    // and semValue 0.5 put caps at 4.5 and 3.5.
                    double yMeanPlusSem = rangeAxis.valueToJava2D(meanValue + semValue, dataArea, location);
                    double yMeanMinusSem = rangeAxis.valueToJava2D(meanValue - semValue, dataArea, location);
                    if (orientation == PlotOrientation.HORIZONTAL) {
                        g2.draw(new Line2D.Double(yMeanPlusSem, x1, yMeanPlusSem, x2));
                        g2.draw(new Line2D.Double(yMean, xx, yMeanPlusSem, xx));
                        g2.draw(new Line2D.Double(yMeanMinusSem, x1, yMeanMinusSem, x2));
                        g2.draw(new Line2D.Double(yMean, xx, yMeanMinusSem, xx));
                    } else {
                        g2.draw(new Line2D.Double(x1, yMeanPlusSem, x2, yMeanPlusSem));
                        g2.draw(new Line2D.Double(xx, yMean, xx, yMeanPlusSem));
                        g2.draw(new Line2D.Double(x1, yMeanMinusSem, x2, yMeanMinusSem));
                        g2.draw(new Line2D.Double(xx, yMean, xx, yMeanMinusSem));
                    }
                    g2.setStroke(stroke);
                }
            }
            // The violin and box need all four quartile and regular bounds; if any is missing, box
            // stays null and no entity is added below.
            if (q1 != null && q3 != null && maxRegularValue != null && minRegularValue != null) {
                double yMax = rangeAxis.valueToJava2D(maxRegularValue.doubleValue(), dataArea, location);
                double yMin = rangeAxis.valueToJava2D(minRegularValue.doubleValue(), dataArea, location);
                double yQ1 = rangeAxis.valueToJava2D(q1.doubleValue(), dataArea, location);
                double yQ3 = rangeAxis.valueToJava2D(q3.doubleValue(), dataArea, location);

                if (dataItem != null) {
                    // draw the violin plot
                    if (row == 0) {
                        BoxAndWhiskerItem parent = dataItem.getParent();
                        BoxAndWhiskerDataItem violinItem;
                        if (parent != null && parent instanceof BoxAndWhiskerDataItem) {
                            violinItem = (BoxAndWhiskerDataItem) parent;
                        } else {
                            violinItem = dataItem;
                        }
                        // The range is ordered low to high because the pixel for the max regular
                        // value can be smaller than the pixel for the min, as on an upright axis.
                        DoublePolygon polygon = violinItem.getPolygon(rangeAxis, dataArea, location, xx, categoryWidth,
                                new Range(Math.min(yMin, yMax), Math.max(yMin, yMax)), orientation);
                        Paint violinPaint = SeriesLabel.getStrokePaint(getSeriesViolinStroke(row), Color.BLACK);
                        if (polygon != null && polygon.npoints > 0) {
                            polygon.draw(g2, violinPaint, getSeriesViolinStroke(row), getSeriesFillPaint(row));
                        }
                        if (orientation == PlotOrientation.HORIZONTAL) {
                            // The box spans Q1 to Q3 in pixels; Math.min and Math.abs keep its
                            // width and height positive whichever quartile maps to the smaller
                            // coordinate.
                            box = new Rectangle2D.Double(Math.min(yQ1, yQ3), xx - boxWidth / 2.0, Math.abs(yQ1 - yQ3), boxWidth);
                        } else {
                            box = new Rectangle2D.Double(xx - boxWidth / 2.0, Math.min(yQ1, yQ3), boxWidth, Math.abs(yQ1 - yQ3));
                        }
                        Stroke stroke = getSeriesStroke(row);
                        if (SeriesLabel.isStrokeActive(stroke)) {
                            Stroke t = g2.getStroke();
                            g2.setStroke(stroke);
                            g2.setPaint(getItemOutlinePaint(row, column));
                            g2.draw(box);
                            g2.setStroke(t);
                        }
                    }
                }
            }
            // The box rectangle is the entity area, so only rows that built a box (row 0 with all
            // four statistics) register an entity, and only when rendering collects info.
            if (state.getInfo() != null && box != null) {
                EntityCollection entities = state.getEntityCollection();
                if (entities != null) {
                    addItemEntity(entities, dataset, row, column, box);
                }
            }
        } else if (pass == 1) {
            // Pass 1 marks the median of each row that has a median shape, a data item and a
            // non-NaN median; the marker paint is resolved from the shape through
            // ShapePoint.getPaint.
            Shape itemMedianShape = getSeriesMedianShape(row);
            Paint medianPaint = ShapePoint.getPaint(itemMedianShape, getItemMedianPaint(row, column));
            if (itemMedianShape != null) {
                if (dataItem != null) {
                    Number median = boxDataset.getMedianValue(row, column);
                    double mValue = (median != null) ? median.doubleValue() : Double.NaN;
                    if (!Double.isNaN(mValue)) {
                        double xx = getCategoryCenter(dataArea, plot, domainAxis, column);
                        double yMedian = rangeAxis.valueToJava2D(mValue, dataArea, plot.getRangeAxisEdge());
                        ScatterPoint shape;
                        // Horizontal plots put the value on x and the category on y.
                        if (orientation == PlotOrientation.HORIZONTAL) {
                            shape = new ScatterPoint(yMedian, xx, itemMedianShape, medianPaint);
                        } else {
                            shape = new ScatterPoint(xx, yMedian, itemMedianShape, medianPaint);
                        }
                        shape.draw(g2);
                    }
                }
            }
        }
    }
}
