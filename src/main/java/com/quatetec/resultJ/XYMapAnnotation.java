/*
 * Paints one Map2D as an image over its data area on an XY plot. The constructor widens the
 * collection's first scale axis to the map's range. Every draw maps the area's corners to screen
 * space, rebuilds the image through the current paint scale, and draws it scaled into that
 * rectangle, clipped to the data area.
 */
package com.quatetec.resultJ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.GrayPaintScale;

/**
 * A map (density, channel intensity) painted over its area of the plot through the collection's
 * first colour scale; cells outside the map's mask, and NaN cells, stay clear. The scale
 * is widened to the map's range, so the whole map shows on it. Without a scale the map is grey.
 */
public class XYMapAnnotation extends AbstractXYAnnotation {

    private static final long serialVersionUID = 1L;
    private final transient XYScaleSeriesCollection collection;
    private final transient Map2D map;

    public XYMapAnnotation(XYScaleSeriesCollection collection, Map2D map) {
        this.collection = collection;
        this.map = map;
        // Widening the axis here, before any draw, lets the scale cover every map added to the
        // chart. An empty range leaves the axis unchanged.
        PaintScaleAxis axis = collection != null ? collection.getScaleAxes().get(0) : null;
        if (axis != null && map != null && !map.getRange().isEmpty()) {
            axis.updateDataRange(map.getRange());
        }
    }

    public Map2D getMap() {
        return map;
    }

    private PaintScale getPaintScale() {
        PaintScale scale = collection != null ? collection.getScaleAxes().get(0) : null;
        if (scale == null) {
            Range r = map.getRange().getScaleRange();
            // The grey fallback spans the map's scale range. When that range has zero amplitude,
            // GrayPaintScale's default range of 0 to 1 is used.
            scale = r.getAmplitude() > 0 ? new GrayPaintScale(r.min, r.max) : new GrayPaintScale();
        }
        return scale;
    }

    /**
     * The map as an image, row 0 at the top: x to the right and y upwards, or (horizontal plot) y
     * to the right and x upwards.
     */
    public BufferedImage getImage(PlotOrientation orientation) {
        double[][] values = map.getMap();
        float[][] mask = map.getMapMask();
        // values[i][j] is column i along x and row j along y. Its width comes from the outer
        // array, and the height from its first inner array.
        int w = values.length, h = values[0].length;
        boolean horizontal = orientation == PlotOrientation.HORIZONTAL;
        // In a horizontal plot the image is transposed, so its width is the map's height.
        BufferedImage image = new BufferedImage(horizontal ? h : w, horizontal ? w : h, BufferedImage.TYPE_INT_ARGB);
        PaintScale scale = getPaintScale();
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                double v = values[i][j];
                // NaN cells are skipped, as are cells outside the mask array or with a mask value
                // of 0 or less. These pixels stay fully transparent in the ARGB image.
                if (Double.isNaN(v) || (mask != null && (i >= mask.length || j >= mask[i].length || mask[i][j] <= 0))) continue;
                Paint p = scale.getPaint(v);
                // Only Color paints can be written as a pixel. Any other paint leaves the cell
                // clear.
                if (!(p instanceof Color)) continue;
                // Image rows run downwards, so y is flipped. In a 3 × 2 map, cell (0,0) lands on
                // pixel (0,1), the bottom-left corner. Horizontally, cell (i,j) goes to (j,
                // w−1−i).
                if (horizontal) image.setRGB(j, w - 1 - i, ((Color) p).getRGB());
                else image.setRGB(i, h - 1 - j, ((Color) p).getRGB());
            }
        }
        return image;
    }

    @Override
    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
            int rendererIndex, PlotRenderingInfo info) {
        // Nothing is drawn without a map, an area or at least one cell. getImage relies on these
        // checks.
        if (map == null || map.getArea() == null || map.getMap().length == 0 || map.getMap()[0].length == 0) return;
        Rectangle2D a = map.getArea();
        double x1 = domainAxis.valueToJava2D(a.getMinX(), dataArea, plot.getDomainAxisEdge());
        double x2 = domainAxis.valueToJava2D(a.getMaxX(), dataArea, plot.getDomainAxisEdge());
        double y1 = rangeAxis.valueToJava2D(a.getMinY(), dataArea, plot.getRangeAxisEdge());
        double y2 = rangeAxis.valueToJava2D(a.getMaxY(), dataArea, plot.getRangeAxisEdge());
        // In a horizontal plot the domain axis runs vertically, so the range-axis coordinates give
        // the rectangle's x and the domain-axis coordinates its y. Min and abs handle axes that
        // grow toward smaller screen coordinates.
        Rectangle2D target = plot.getOrientation() == PlotOrientation.HORIZONTAL
                ? new Rectangle2D.Double(Math.min(y1, y2), Math.min(x1, x2), Math.abs(y2 - y1), Math.abs(x2 - x1))
                : new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        Shape clip = g2.getClip();
        Object hint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        // Clipping keeps the parts of the map outside the visible axes from being painted over the
        // plot's borders.
        g2.clip(dataArea);
        // Interpolation method 0 keeps cells as hard-edged blocks. Any other value smooths them
        // bilinearly when the image is stretched.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, map.getInterpolationMethod() == 0
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(getImage(plot.getOrientation()), (int) Math.round(target.getX()), (int) Math.round(target.getY()),
                (int) Math.round(target.getWidth()), (int) Math.round(target.getHeight()), null);
        // The previous hint is restored only when one was set. Otherwise the hint set here stays
        // on the Graphics2D.
        if (hint != null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g2.setClip(clip);
        // An entity, and with it a tooltip, is added only when tooltip text is set.
        if (getToolTipText() != null) addEntity(info, target, rendererIndex, getToolTipText(), getURL());
    }
}
