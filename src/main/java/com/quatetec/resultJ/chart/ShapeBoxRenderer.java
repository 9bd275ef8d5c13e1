/*
 * Replaces JFreeChart's box-and-whisker drawing with a drawing of cell outlines, for both plot
 * orientations. Each item comes from the dataset as a ShapeItem. Its polygon is built with the
 * renderer's shapeMode, and a Transform converts it into Java2D paths. The Transform is built from
 * the item's centre (getItemCenter) and the pixel size of one value unit. The layers go in a fixed
 * order: error band, fill, clipped channel images, outline, quartile bar, and last the entity used
 * for tooltips and clicks. getImage turns each Map2D into an ARGB image through its PaintScale
 * before the image is stretched into the map's area.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.CellPolygon;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.ScaleBoxAndWhiskerCategoryDataset;
import com.quatetec.resultJ.SeriesLabel;
import com.quatetec.resultJ.ShapeItem;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

/**
 * Draws each box item of a shape chart as its mean cell outline (ShapeItem), at the centre of its
 * category, with the cell axis along the value axis and the same scale across it, so the outline
 * keeps its proportions. Its channel maps are painted inside the outline through the dataset's
 * colour scales (one per channel, later channels half transparent over the first), its error band
 * is shaded in the series colour (alpha errorAlpha), and with filled the outline is filled with the
 * series fill paint. With iqr a bar of the given width and colour marks the quartiles and the median
 * beside the outline. Without overlap the series of a category sit side by side.
 */
public class ShapeBoxRenderer extends BoxAndWhiskerRenderer {

    private static final long serialVersionUID = 1L;
    /**
     * Passed to ContourShape.getPolygon to choose which outline of the item is drawn.
     */
    private final int shapeMode;
    private final boolean iqr;
    private final boolean filled;
    private final Color statColor;
    private final double statWidth;
    /**
     * Clamped to 0..255 when the error band is painted.
     */
    private final int errorAlpha;
    private final boolean overlap;

    public ShapeBoxRenderer(int shapeMode, boolean iqr, boolean filled, Color statColor, double statWidth,
            int errorAlpha, boolean overlap) {
        this.shapeMode = shapeMode;
        this.iqr = iqr;
        this.filled = filled;
        this.statColor = statColor;
        this.statWidth = statWidth;
        this.errorAlpha = errorAlpha;
        this.overlap = overlap;
    }

    /**
     * Both orientations share one routine, and Transform swaps the screen axes for the horizontal
     * case.
     */
    @Override
    public void drawVerticalItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
            CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column) {
        drawShapeItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
    }

    @Override
    public void drawHorizontalItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
            CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column) {
        drawShapeItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column);
    }

    /**
     * The centre of the item across the category axis, in Java2D.
     */
    public double getItemCenter(Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, CategoryDataset dataset,
            int row, int column) {
        RectangleEdge edge = plot.getDomainAxisEdge();
        int columns = dataset.getColumnCount();
        double start = domainAxis.getCategoryStart(column, columns, dataArea, edge);
        double end = domainAxis.getCategoryEnd(column, columns, dataArea, edge);
        int rows = dataset.getRowCount();
        // Otherwise the category is split into one slot per row, and the item sits in the middle
        // of its slot. For example, start 100, end 160 and 3 rows give slots of 20, so row 1 is
        // centred at 130.
        if (overlap || rows <= 1) return (start + end) / 2;
        double slot = (end - start) / rows;
        return start + slot * (row + 0.5);
    }

    private void drawShapeItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot,
            CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column) {
        // Items of any other dataset type are not drawn and get no entity.
        if (!(dataset instanceof DefaultBoxAndWhiskerCategoryDataset)) return;
        Object o = ((DefaultBoxAndWhiskerCategoryDataset) dataset).getItem(row, column);
        if (!(o instanceof ShapeItem) || ((ShapeItem) o).getShape() == null) return;
        ShapeItem item = (ShapeItem) o;
        CellPolygon polygon = item.getShape().getPolygon(shapeMode);
        if (polygon == null || polygon.npoints == 0) return;
        boolean horizontal = plot.getOrientation() == PlotOrientation.HORIZONTAL;
        RectangleEdge rangeEdge = plot.getRangeAxisEdge();
        double center = getItemCenter(dataArea, plot, domainAxis, dataset, row, column);
        double zero = rangeAxis.valueToJava2D(0, dataArea, rangeEdge);
        // Pixels per value unit along the value axis, for example 0→300 and 1→250 give 50. The
        // same factor is used across the axis, so the outline keeps its proportions.
        double unit = Math.abs(rangeAxis.valueToJava2D(1, dataArea, rangeEdge) - zero);
        Transform t = new Transform(center, unit, rangeAxis, dataArea, rangeEdge, horizontal);
        Paint paint = getItemPaint(row, column);
        Path2D.Double outline = t.path(polygon);

        // Saved so that each map's clipping and transparency can be undone before the next layer.
        Shape clip = g2.getClip();
        Composite composite = g2.getComposite();
        DoublePolygon error = polygon.getErrorPolygon();
        // The band needs a Color to take its RGB from, so other paint types skip it. It is filled
        // first, so the fill, the maps and the outline lie on top of it.
        if (error != null && error.npoints > 0 && paint instanceof Color) {
            Color c = (Color) paint;
            g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, errorAlpha))));
            g2.fill(t.path(error));
        }
        if (filled) {
            // Without a series fill paint the outline is filled with the item paint.
            Paint fill = getSeriesFillPaint(row);
            g2.setPaint(fill != null ? fill : paint);
            g2.fill(outline);
        }
        Map2D[] maps = item.getMaps();
        for (int k = 0; k < maps.length; k++) {
            Map2D map = maps[k];
            // Maps with no area, or with an empty grid, are skipped.
            if (map == null || map.getArea() == null || map.getMap().length == 0 || map.getMap()[0].length == 0) continue;
            // The k-th colour scale of the dataset belongs to the k-th map, and without a scale
            // the map is skipped.
            PaintScale scale = dataset instanceof ScaleBoxAndWhiskerCategoryDataset
                    ? ((ScaleBoxAndWhiskerCategoryDataset) dataset).getScaleAxes().get(k) : null;
            if (scale == null) continue;
            // Intersects the current clip with the outline, so the image shows only inside the
            // cell. The clip is restored after each map.
            g2.clip(outline);
            // The first map is opaque, and later channels are blended at half opacity over it.
            if (k > 0) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            Rectangle2D target = t.rectangle(map.getArea());
            // Stretches the map image to the pixel rectangle of the map's area, rounded to whole
            // pixels.
            g2.drawImage(getImage(map, scale, horizontal), (int) Math.round(target.getX()), (int) Math.round(target.getY()),
                    (int) Math.round(target.getWidth()), (int) Math.round(target.getHeight()), null);
            g2.setComposite(composite);
            g2.setClip(clip);
        }
        Stroke stroke = getItemStroke(row, column);
        // An inactive item stroke would hide the outline, so a 1-pixel stroke is used instead.
        g2.setStroke(SeriesLabel.isStrokeActive(stroke) ? stroke : new BasicStroke(1f));
        g2.setPaint(paint);
        g2.draw(outline);
        if (iqr) {
            // Puts the bar beyond the outline's greatest x, plus twice statWidth in pixels. For
            // example, centre 130, maxX 0.5, unit 50 and statWidth 3 give 161 in the vertical
            // case.
            double side = t.across(polygon.getFloatBounds().getMaxX()) + statWidth * 2;
            g2.setPaint(statColor);
            g2.setStroke(new BasicStroke((float) statWidth));
            // The bar runs along the value axis from Q1 to Q3.
            g2.draw(t.line(side, item.getQ1().doubleValue(), item.getQ3().doubleValue()));
            double m = rangeAxis.valueToJava2D(item.getMedian().doubleValue(), dataArea, rangeEdge);
            // The median tick crosses the bar and spans 4×statWidth.
            g2.draw(horizontal ? new Line2D.Double(m, side - statWidth * 2, m, side + statWidth * 2)
                    : new Line2D.Double(side - statWidth * 2, m, side + statWidth * 2, m));
        }
        EntityCollection entities = state.getEntityCollection();
        // The outline is used as the entity area, so tooltips and clicks hit the cell shape
        // itself.
        if (entities != null) addItemEntity(entities, dataset, row, column, outline);
    }

    /**
     * Builds one pixel per map cell, with map index i along the outline's x and j along its y.
     */
    private static BufferedImage getImage(Map2D map, PaintScale scale, boolean horizontal) {
        double[][] values = map.getMap();
        float[][] mask = map.getMapMask();
        int w = values.length, h = values[0].length;
        // In the horizontal case width and height are swapped, because the outline's y then runs
        // along the screen's x.
        BufferedImage image = new BufferedImage(horizontal ? h : w, horizontal ? w : h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // NaN values and masked cells (missing, or at most 0) are left as unset pixels,
                // which are transparent in an ARGB image.
                if (Double.isNaN(values[i][j]) || (mask != null && (i >= mask.length || j >= mask[i].length || mask[i][j] <= 0))) continue;
                Paint p = scale.getPaint(values[i][j]);
                if (!(p instanceof Color)) continue;
                // Java2D y grows downward, so the map's axis is flipped. For example, with w=4 and
                // h=3 in the vertical case, value [0][0] lands at pixel (0,2), the bottom row.
                if (horizontal) image.setRGB(j, w - 1 - i, ((Color) p).getRGB());
                else image.setRGB(i, h - 1 - j, ((Color) p).getRGB());
            }
        }
        return image;
    }

    /**
     * Outline coordinates to Java2D: y along the value axis, x across it at the value axis' scale,
     * about the item's centre.
     */
    private static class Transform {
        /**
         * center is the item's pixel position across the value axis, and unit is the pixel length
         * of one value unit.
         */
        final double center, unit;
        final ValueAxis axis;
        final Rectangle2D area;
        final RectangleEdge edge;
        final boolean horizontal;

        Transform(double center, double unit, ValueAxis axis, Rectangle2D area, RectangleEdge edge, boolean horizontal) {
            this.center = center;
            this.unit = unit;
            this.axis = axis;
            this.area = area;
            this.edge = edge;
            this.horizontal = horizontal;
        }

        double across(double x) {
            // In the horizontal case screen y grows downward, so a positive x is subtracted to
            // place it above the centre.
            return horizontal ? center - x * unit : center + x * unit;
        }

        double along(double y) {
            // Goes through the axis, so positions follow the axis mapping, while across uses the
            // fixed unit.
            return axis.valueToJava2D(y, area, edge);
        }

        Path2D.Double path(DoublePolygon p) {
            // The even-odd rule makes the hole sub-paths appended after the outline cut openings
            // in it when filled.
            Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            append(path, p);
            if (p.containsHoles()) for (DoublePolygon hole : p.getHoles()) append(path, hole);
            return path;
        }

        private void append(Path2D.Double path, DoublePolygon p) {
            for (int i = 0; i < p.npoints; i++) {
                double a = across(p.xpoints[i]), b = along(p.ypoints[i]);
                // The horizontal case swaps the screen coordinates, so the outline's y runs left
                // to right.
                if (i == 0) path.moveTo(horizontal ? b : a, horizontal ? a : b);
                else path.lineTo(horizontal ? b : a, horizontal ? a : b);
            }
            if (p.npoints > 0) path.closePath();
        }

        Line2D line(double side, double y1, double y2) {
            return horizontal ? new Line2D.Double(along(y1), side, along(y2), side) : new Line2D.Double(side, along(y1), side, along(y2));
        }

        Rectangle2D rectangle(Rectangle2D r) {
            double a1 = across(r.getMinX()), a2 = across(r.getMaxX()), b1 = along(r.getMinY()), b2 = along(r.getMaxY());
            double x1 = horizontal ? b1 : a1, x2 = horizontal ? b2 : a2, y1 = horizontal ? a1 : b1, y2 = horizontal ? a2 : b2;
            // Takes the minimum and the absolute size, so the rectangle is valid even where the
            // transform reverses a direction.
            return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        }
    }
}
