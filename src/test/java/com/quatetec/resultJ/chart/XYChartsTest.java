/*
 * Builds XY and cell-shape charts from small results of coordinates, outlines, spots and profiles.
 * It checks the plotted values, the colour scale, density peaks, mean outlines and what a click
 * selects. The chart helper is the shared path for this file and CategoryChartsTest: it builds
 * through ResultWindow.createCharts, insists on one chart and draws it once into an off-screen
 * image. Rods are synthetic cell outlines with their axis along x, and spots carry a relative
 * position within such a rod.
 */
package com.quatetec.resultJ.chart;

import static org.junit.Assert.*;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImShapeChannel;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RelativePolygon;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultItem;
import com.quatetec.resultJ.ResultModel;
import com.quatetec.resultJ.ResultWindow;
import com.quatetec.resultJ.ShapeItem;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.value.CoordinateValue;
import com.quatetec.resultJ.value.PolarCoordinateValue;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;

public class XYChartsTest {

    private static ResultItem row(List<ResultItem> rows, Object... kv) {
        // Takes alternating column names and values; the ids run r0, r1, and so on, in the order
        // the rows are added.
        ResultItem item = new ResultItem("r" + rows.size(), null);
        for (int i = 0; i < kv.length; i += 2) item.put((String) kv[i], kv[i + 1]);
        rows.add(item);
        return item;
    }

    private static Property param(String... kv) {
        Property p = new Property();
        for (int i = 0; i < kv.length; i += 2) p.set(kv[i], kv[i + 1]);
        return p;
    }

    /** Builds the chart as the result window does and draws it once, headless. */
    static JFreeChart chart(Class<? extends ResultChart> type, Result r, Property p, ResultChart[] out) throws Exception {
        List<JFreeChart> list = new ArrayList<>();
        ResultChart c = ResultWindow.createCharts(type, r, p, list);
        if (out != null) out[0] = c;
        // Every caller expects a single chart, with no grouping into panels.
        assertEquals(1, list.size());
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Drawing once runs the rendering path, so a fault there fails the test even when only the
        // dataset is checked.
        list.get(0).draw(g, new Rectangle2D.Double(0, 0, 400, 300), new ChartRenderingInfo());
        g.dispose();
        return list.get(0);
    }

    /** A rod of the given length and width, its axis along x. */
    private static ContourShape rod(double length, double width) {
        DoublePolygon p = new DoublePolygon(Roi.POLYGON);
        // 21 points run along the lower edge from -length/2 to length/2, and 21 more run back
        // along the upper edge; for length 4 they are 0.2 apart.
        for (int i = 0; i <= 20; i++) p.addPoint(-length / 2 + length * i / 20, -width / 2);
        for (int i = 0; i <= 20; i++) p.addPoint(length / 2 - length * i / 20, width / 2);
        return new ContourShape(p, null, null);
    }

    /** A spot at orth (along, across) in a cell of that length and outline. */
    private static PolarCoordinateValue spot(double along, double across, double length, ContourShape cell) {
        RelativePosition rp = new RelativePosition();
        rp.rel = new FloatPoint(along, across);
        rp.length = (float) length;
        // The position is the distance along the axis divided by the half-length: a spot 1 from
        // the centre of a cell of length 4 sits at 0.5.
        rp.position = along / (length / 2);
        PolarCoordinateValue v = new PolarCoordinateValue(rp, new RelativePolygon[0]);
        v.shape = cell;
        return v;
    }

    private static DoublePolygon polygon(XYDataset d, String name) {
        for (DoublePolygon p : XYScatter.getPolygons(d)) if (name.equals(p.getName())) return p;
        // Returns null when the dataset holds no polygon of that name.
        return null;
    }

    @Test
    public void everyOptionAChartReadsIsABoxOfTheWindow() {
        Object[][] read = {{BoxAndWhisker.class, "OverlapSeries"}, {BoxNotched.class, "OverlapSeries"}, {BoxViolin.class, "OverlapSeries"},
            {BoxShape.class, "IQR"}, {BoxShape.class, "Filled"}, {XYShapeCellSize.class, "Normalize"}};
        for (Object[] o : read) {
            // Each option a chart reads must be among the check boxes its class declares under
            // CHECKBOXES.
            assertTrue(o[1] + "", java.util.Arrays.asList(ResultChart.getStaticStrings((Class<?>) o[0], "CHECKBOXES")).contains(o[1]));
        }
    }

    @Test
    public void scatterShowsThePointsColouredByZAndAClickSelectsTheRow() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        row(rows, "X", 1.0, "Y", 2.0, "Z", 0.0, "S", "a");
        row(rows, "X", 3.0, "Y", 5.0, "Z", 10.0, "S", "a");
        row(rows, "X", 7.0, "Y", -1.0, "Z", 5.0, "S", "b");
        Result r = new Result("t", rows);
        ResultChart[] c = new ResultChart[1];
        JFreeChart jfc = chart(XYZScatter.class, r, param("X_AXIS", "X", "Y_AXIS", "Y", "Z_AXIS", "Z", "SERIES", "S"), c);
        XYPlot plot = jfc.getXYPlot();
        XYScaleSeriesCollection d = (XYScaleSeriesCollection) plot.getDataset();
        // S splits the rows into series a and b.
        assertEquals(2, d.getSeriesCount());
        assertEquals(3.0, d.getXValue(0, 1), 1e-9);
        assertEquals(5.0, d.getYValue(0, 1), 1e-9);
        assertEquals(-1.0, d.getYValue(1, 0), 1e-9);
        // Series a holds rows 0 and 1, and b holds row 2; the count covers all three rows.
        assertEquals(3, c[0].getCount());
        // z 10 is the top of the scale, z 0 its bottom: they get the LUT's two ends.
        Color top = (Color) plot.getRenderer().getItemPaint(0, 1);
        Color bottom = (Color) plot.getRenderer().getItemPaint(0, 0);
        Color[] lut = ResultChart.getLutColors("fire", 256);
        assertEquals(lut[255], top);
        // Z runs from 0 to 10 here, so its extremes take the first and last of the 256 colours of
        // the fire table.
        assertEquals(lut[0], bottom);
        XYItemEntity entity = new XYItemEntity(new Rectangle(0, 0, 1, 1), d, 1, 0, "", "");
        // Series 1, item 0 is b's only point, row r2; the event has no mouse trigger.
        c[0].chartMouseClicked(new ChartMouseEvent(jfc, null, entity));
        assertArrayEquals(new int[]{2}, ResultModel.get(r).getSelectedRows());
    }

    @Test
    public void densityPeaksWhereThePointsCluster() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        java.util.Random random = new java.util.Random(3);
        for (int i = 0; i < 40; i++) row(rows, "X", 10 + random.nextGaussian() * 0.5, "Y", 20 + random.nextGaussian() * 0.5);
        for (int i = 0; i < 10; i++) row(rows, "X", random.nextDouble() * 40, "Y", random.nextDouble() * 40);
        // Seed 3 fixes the data: 40 points clustered around (10, 20), 10 spread over 0..40, and
        // one lone point at (38, 2), which is row 50.
        row(rows, "X", 38.0, "Y", 2.0);
        Result r = new Result("t", rows);
        for (String rendering : new String[]{"1", "2"}) {
            JFreeChart jfc = chart(XYScatterDensity.class, r, param("X_AXIS", "X", "Y_AXIS", "Y", "RENDERING", rendering), null);
            XYScaleSeriesCollection d = (XYScaleSeriesCollection) jfc.getXYPlot().getDataset();
            Map2D map = d.getMap2D();
            double[][] m = map.getMap();
            int bi = 0, bj = 0;
            // Finds the grid cell with the largest density.
            for (int i = 0; i < m.length; i++) for (int j = 0; j < m[i].length; j++) if (m[i][j] > m[bi][bj]) { bi = i; bj = j; }
            Rectangle2D a = map.getArea();
            // A grid index maps to a coordinate as min + index * size / (cells - 1), so the first
            // and last cells sit on the edges of the area.
            assertEquals(10, a.getMinX() + bi * a.getWidth() / (m.length - 1), 1.0);
            assertEquals(20, a.getMinY() + bj * a.getHeight() / (m[0].length - 1), 1.0);
            // Normalize (on by default): the peak is 1, and a clustered point is denser than a lone one.
            assertEquals(1, m[bi][bj], 1e-9);
            // Row 0 lies in the cluster and row 50 is the lone point, so row 50's density must be
            // under half of row 0's.
            assertTrue(d.getZValue(0, 0) > 2 * d.getZValue(0, 50));
        }
    }

    @Test
    public void shapeProfileDrawsEachBinsMeanOutlineAtItsLength() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        // There are two rods per length band, each of width 1; their lengths average to 2.1, 4.1
        // and 5.9.
        for (double length : new double[]{2, 2.2, 4, 4.2, 6, 5.8}) row(rows, "SHAPE", rod(length, 1));
        Result r = new Result("t", rows);
        ResultChart[] c = new ResultChart[1];
        // OPTION_1 asks for 3 bins and OPTION_2 spans 1..7, so each bin is 2 wide and the bins
        // centre on 2, 4 and 6.
        JFreeChart jfc = chart(XYShapeCellSize.class, r, param("X_AXIS", "SHAPE", "OPTION_1", "3", "OPTION_2", "1-7"), c);
        XYDataset d = jfc.getXYPlot().getDataset();
        assertEquals(6, c[0].getCount());
        double[] lengths = {2.1, 4.1, 5.9};
        for (int k = 0; k < 3; k++) {
            Rectangle2D b = polygon(d, Integer.toString(k + 1)).getFloatBounds();
            // Each bin's outline is drawn with its length upright and its width of 1 across, at
            // its bin's centre on x.
            assertEquals(lengths[k], b.getHeight(), 0.05);
            assertEquals(1, b.getWidth(), 0.05);
            assertEquals(2 + 2 * k, b.getCenterX(), 0.05);
        }
        assertNotNull(polygon(d, "UpperLine"));
        // a channel no cell has an image of: the outlines without a map
        d = chart(XYShapeCellSize.class, r, param("X_AXIS", "SHAPE", "OPTION_1", "3", "OPTION_2", "1-7", "CHANNELS", "1"), null).getXYPlot().getDataset();
        assertNotNull(polygon(d, "1"));
    }

    @Test
    public void boxShapeDrawsTheMeanCellOfEachCategoryAndOverlapsSeriesOnlyWhenAsked() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Series a has only short rods of length 3 and b only long ones of length 5, so each
            // category has one filled series.
            row(rows, "SHAPE", rod(3, 1), "CAT", "short", "S", "a");
            row(rows, "SHAPE", rod(5, 1), "CAT", "long", "S", "b");
        }
        Result r = new Result("t", rows);
        // Each overlap setting builds its own chart from fresh parameters.
        for (boolean overlap : new boolean[]{false, true}) {
            Property p = param("Y_AXIS", "SHAPE", "Z_AXIS", "CAT", "SERIES", "S");
            p.set("OverlapSeries", overlap);
            JFreeChart jfc = chart(BoxShape.class, r, p, null);
            CategoryPlot plot = jfc.getCategoryPlot();
            DefaultBoxAndWhiskerCategoryDataset d = (DefaultBoxAndWhiskerCategoryDataset) plot.getDataset();
            int a = d.getRowIndex(d.getRowKey(0)), b = d.getRowIndex(d.getRowKey(1));
            int shortCol = d.getColumnIndex("short"), longCol = d.getColumnIndex("long");
            // The short item is in whichever dataset row holds series a.
            ShapeItem item = (ShapeItem) d.getItem(a, shortCol) != null ? (ShapeItem) d.getItem(a, shortCol) : (ShapeItem) d.getItem(b, shortCol);
            assertEquals(3, item.getShape().getLength(), 0.05);
            // The largest regular value, 1.5, is the far end of a rod of length 3 centred on 0.
            assertEquals(1.5, item.getMaxRegularValue().doubleValue(), 0.05);
            ShapeBoxRenderer renderer = (ShapeBoxRenderer) plot.getRenderer();
            Rectangle2D area = new Rectangle2D.Double(0, 0, 300, 200);
            double ca = renderer.getItemCenter(area, plot, plot.getDomainAxis(), d, a, longCol);
            double cb = renderer.getItemCenter(area, plot, plot.getDomainAxis(), d, b, longCol);
            // The two series share a centre in the column only when OverlapSeries is on.
            assertEquals(overlap, Math.abs(ca - cb) < 1e-9);
        }
        // GridNorm on channel 2 alone: its map is scaled by channel 2's range (0-50), not channel 1's (0-200)
        FloatProcessor c1 = new FloatProcessor(20, 6), c2 = new FloatProcessor(20, 6);
        c1.setRoi(1, 0, 19, 6);
        // Both channels are 20 by 6 and filled from column 1 on, so column 0 stays 0 and each
        // channel's range runs from 0 to its fill value.
        c1.add(200);
        c2.setRoi(1, 0, 19, 6);
        c2.add(50);
        c1.resetRoi();
        c2.resetRoi();
        // Every rod gets the same two-channel image.
        for (ResultItem row : rows) ((ContourShape) row.getValue("SHAPE")).setShapeChannel(new ImShapeChannel(new ImageProcessor[]{c1, c2}, null));
        Property p = param("Y_AXIS", "SHAPE", "Z_AXIS", "CAT", "CHANNELS", "2");
        p.set("GridNorm", true);
        DefaultBoxAndWhiskerCategoryDataset d = (DefaultBoxAndWhiskerCategoryDataset) chart(BoxShape.class, r, p, null).getCategoryPlot().getDataset();
        Map2D map = ((ShapeItem) d.getItem(0, d.getColumnIndex("short"))).getMaps()[0];
        assertEquals(1, map.getValue(map.getArea().getCenterX(), map.getArea().getCenterY()), 1e-6);
    }

    @Test
    public void cellChartsPlaceSpotsOnTheMeanCell() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        for (double length : new double[]{4, 4, 6, 6}) {
            ContourShape cell = rod(length, 1);
            // Each spot lies a quarter of its cell's length from the centre, on the axis, so its
            // position is 0.5 for both lengths 4 and 6.
            row(rows, "SPOT", spot(length / 4, 0, length, cell), "LEN", length);
        }
        Result r = new Result("t", rows);
        Property p = param("Y_AXIS", "SPOT");
        JFreeChart polar = chart(XYScatterCellPolar.class, r, p, null);
        XYDataset d = polar.getXYPlot().getDataset();
        // What the chart panel finds under a click on a point inside the outline: the point.
        ChartRenderingInfo info = new ChartRenderingInfo();
        polar.draw(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).createGraphics(), new Rectangle2D.Double(0, 0, 400, 300), info);
        XYPlot pp = polar.getXYPlot();
        Point2D at = XYScatter.toJava2D(0, 1.25, pp, info.getPlotInfo().getDataArea(), pp.getDomainAxis(), pp.getRangeAxis());
        // A point at (0, 1.25) inside the outline must be found as an item entity rather than
        // being hidden by the outline.
        assertTrue(info.getEntityCollection().getEntity(at.getX(), at.getY()) instanceof XYItemEntity);
        DoublePolygon contour = polygon(d, "Contour");
        // The mean outline is 5 long, the mean of 4, 4, 6 and 6.
        assertEquals(5, contour.getFloatBounds().getHeight(), 0.05);
        // Half way from the centre to the pole of the mean cell (length 5), on its axis.
        for (int i = 0; i < 4; i++) {
            assertEquals(1.25, d.getYValue(0, i), 0.05);
            assertEquals(0, d.getXValue(0, i), 0.05);
        }
        JFreeChart size = chart(XYScatterCellSize.class, r, param("Y_AXIS", "SPOT", "OPTION_1", "2"), null);
        d = size.getXYPlot().getDataset();
        // In the size chart, row 2, of length 6, is plotted at its length on x and at its distance
        // of 1.5 from the centre on y.
        assertEquals(6, d.getXValue(0, 2), 1e-6);
        assertEquals(1.5, d.getYValue(0, 2), 1e-6);
        // With 2 bins over lengths 4 and 6, the first bin's outline is 4 long.
        assertEquals(4, polygon(d, "Contour_First").getFloatBounds().getHeight(), 0.05);
        JFreeChart density = chart(DensityCell.class, r, p, null);
        XYPlot plot = density.getXYPlot();
        // The density chart spans relative positions, with its axis starting at -1.5. Its curve
        // peaks at the shared position 0.5, and its outline is 2 high.
        assertEquals(-1.5, plot.getDomainAxis().getLowerBound(), 1e-9);
        int peak = 0;
        for (int i = 0; i < 100; i++) if (plot.getDataset().getYValue(0, i) > plot.getDataset().getYValue(0, peak)) peak = i;
        assertEquals(0.5, plot.getDataset().getXValue(0, peak), 0.05);
        assertEquals(2, polygon(plot.getDataset(), "Contour").getFloatBounds().getHeight(), 0.01);
    }

    @Test
    public void coordinateAndProfileChartsPlotTheValuesOfEachRow() throws Exception {
        List<ResultItem> rows = new ArrayList<>();
        CoordinateValue coord = new CoordinateValue(2, 3);
        coord.setName("orth");
        row(rows, "C", coord, "PROFILE_X", new float[]{1, 2, 3}, "PROFILE_Y", new float[]{4, 6, 8}, "PROFILE", new float[]{0, 1, Float.NaN});
        Result r = new Result("t", rows);
        ResultChart[] c = new ResultChart[1];
        // COORD_AXIS alone supplies both axes, from the coordinate's x and y.
        JFreeChart jfc = chart(XYScatterCoord.class, r, param("COORD_AXIS", "C"), c);
        assertEquals(2, jfc.getXYPlot().getDataset().getXValue(0, 0), 1e-9);
        assertEquals(3, jfc.getXYPlot().getDataset().getYValue(0, 0), 1e-9);
        // The axis label joins the coordinate's name with its x component.
        assertEquals("orth.x", c[0].getLabelXAxis());
        // As drawn first in a new window: the profile reads its own columns.
        Property p = param();
        p.set("Relative", true);
        XYDataset d = chart(XYZScatterProfile.class, r, p, null).getXYPlot().getDataset();
        // The NaN z drops the third point; Relative centres the row on its mean (2, 6).
        assertEquals(2, d.getItemCount(0));
        assertEquals(-1, d.getXValue(0, 0), 1e-6);
        // The first point (1, 4) minus the mean (2, 6) gives (-1, -2), so the mean also takes in
        // the dropped third point.
        assertEquals(-2, d.getYValue(0, 0), 1e-6);
    }
}
