/*
 * Exposes the points of several series as an XYZ dataset for colour-scaled scatter plots. Each
 * point's z comes from its item type. The collection keeps the list of scale axes that map
 * annotations paint through. It also gathers each series' polygons, and merges the series' first
 * maps into one map when more than one series has a map.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.chart.AbstractMap2D;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * The series of a scatter chart whose points carry a z value, with the colour scales that paint
 * z (and the maps of the series). The z of a point is that of its XYZObjectItem, NaN for other
 * items.
 */
public class XYScaleSeriesCollection extends XYSeriesCollection implements XYZDataset {

    private static final long serialVersionUID = 1L;
    private final transient ListOfScaleAxis scaleAxes;

    public XYScaleSeriesCollection(ListOfScaleAxis scaleAxes) {
        // Never null, so callers such as XYMapAnnotation can query the list without a check.
        this.scaleAxes = scaleAxes != null ? scaleAxes : new ListOfScaleAxis();
    }

    public ListOfScaleAxis getScaleAxes() {
        return scaleAxes;
    }

    @Override
    public Number getZ(int series, int item) {
        // Boxes the double from getZValue, so items other than XYZObjectItem give NaN here too.
        return getZValue(series, item);
    }

    @Override
    public double getZValue(int series, int item) {
        XYDataItem dataItem = getSeries(series).getDataItem(item);
        return dataItem instanceof XYZObjectItem ? ((XYZObjectItem) dataItem).getZ() : Double.NaN;
    }

    /**
     * The polygons of every series, in series order.
     */
    public DoublePolygon[] getPolygons() {
        List<DoublePolygon> list = new ArrayList<DoublePolygon>();
        for (int s = 0; s < getSeriesCount(); s++) {
            XYSeries series = getSeries(s);
            if (series instanceof XYPolygonSeries) {
                for (DoublePolygon p : ((XYPolygonSeries) series).getPolygons()) list.add(p);
            }
        }
        return list.toArray(new DoublePolygon[0]);
    }

    /**
     * The first map of every series that has one (a density, or the first channel), summed over
     * the series into one map: the map itself when one series has one, null when none has.
     */
    public Map2D getMap2D() {
        List<Map2D> maps = new ArrayList<Map2D>();
        for (int s = 0; s < getSeriesCount(); s++) {
            XYSeries series = getSeries(s);
            Map2D m = series instanceof XYDensitySeries ? ((XYDensitySeries) series).getMap2D(0) : null;
            // A map is merged only if it has an area and at least one column. Other maps are
            // ignored.
            if (m != null && m.getArea() != null && m.getMap().length > 0) maps.add(m);
        }
        if (maps.isEmpty()) return null;
        if (maps.size() == 1) return maps.get(0);
        Rectangle2D area = null;
        int w = 0, h = 0;
        for (Map2D m : maps) {
            // The first area is cloned because Rectangle2D.add changes the rectangle in place.
            // Without the clone, that series' own map area would grow to the union.
            if (area == null) area = (Rectangle2D) m.getArea().clone();
            else area.add(m.getArea());
            w = Math.max(w, m.getMap().length);
            // The merged grid takes the largest width and height of the maps, spread over the
            // union of their areas.
            h = Math.max(h, m.getMap()[0].length);
        }
        double[][] sum = new double[w][h];
        for (int i = 0; i < w; i++) {
            // Grid points span the area including both edges. With a union width of 15 and w = 21,
            // x steps by 0.75 from the minimum.
            double x = area.getMinX() + (w > 1 ? i * area.getWidth() / (w - 1) : 0);
            for (int j = 0; j < h; j++) {
                double y = area.getMinY() + (h > 1 ? j * area.getHeight() / (h - 1) : 0);
                for (Map2D m : maps) {
                    Rectangle2D a = m.getArea();
                    // Each point adds the value of every map whose area contains it. Overlapping
                    // maps add together, and points outside all maps stay 0.
                    if (x >= a.getMinX() && x <= a.getMaxX() && y >= a.getMinY() && y <= a.getMaxY()) sum[i][j] += m.getValue(x, y);
                }
            }
        }
        return new AbstractMap2D(area, sum);
    }
}
