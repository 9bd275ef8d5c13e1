/*
 * Builds category charts from small in-memory results: box plots and their variants, bar charts,
 * mean bars and a pairwise grid. It checks their datasets, what they draw, and how they respond to
 * clicks and to the series option panel. Each row holds a series, a category and a length. The
 * charts are built through ResultWindow.createCharts, as the window does, and drawn into an image,
 * whose rendering info gives the data area and the entities. Kernel density, per-chart parameter
 * storage and mean correction are checked on the same kind of data.
 */
package com.quatetec.resultJ.chart;

import static org.junit.Assert.*;

import com.quatetec.resultJ.BoxAndWhiskerDataItem;
import com.quatetec.resultJ.BoxPlotRenderer;
import com.quatetec.resultJ.ColorEvent;
import com.quatetec.resultJ.ColorSelector;
import com.quatetec.resultJ.CorrectedTableModel;
import com.quatetec.resultJ.CorrectionParameters;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.KernelDensity1D;
import com.quatetec.resultJ.PValue;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultItem;
import com.quatetec.resultJ.ResultModel;
import com.quatetec.resultJ.ResultWindow;
import com.quatetec.resultJ.ShapeColorPanel;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.ShapeSelector;
import com.quatetec.resultJ.StatBoxAndWhiskerCategoryDataset;
import com.quatetec.resultJ.panels.SeriesOptionPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.junit.Test;

public class CategoryChartsTest {

    /** Rows {series, category, value}. */
    private static Result result(Object[][] rows) {
        // Each row gets the id "r" plus its index and the columns ser, cat and len, in the order
        // given.
        List<ResultItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            ResultItem item = new ResultItem("r" + i, null);
            item.put("ser", rows[i][0]);
            item.put("cat", rows[i][1]);
            item.put("len", rows[i][2]);
            items.add(item);
        }
        return new Result("test", items);
    }

    private static Object[][] rows(String series, String cat, double... values) {
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++) rows[i] = new Object[]{series, cat, values[i]};
        return rows;
    }

    private static Object[][] concat(Object[][]... parts) {
        List<Object[]> list = new ArrayList<>();
        for (Object[][] p : parts) for (Object[] r : p) list.add(r);
        return list.toArray(new Object[0][]);
    }

    /**
     * Length is the plotted value, cat gives the categories and ser the series.
     */
    private static Property boxParameters() {
        Property p = new Property();
        p.set("Y_AXIS", "len");
        p.set("Z_AXIS", "cat");
        p.set("SERIES", "ser");
        return p;
    }

    private static JFreeChart chart(Class<? extends ResultChart> type, Result r, Property p, ResultChart[] out) throws Exception {
        // Shared with XYChartsTest, this helper asserts that a single chart is built and draws it
        // once before returning it.
        return XYChartsTest.chart(type, r, p, out);
    }

    /**
     * Draws into the whole image and returns the rendering info, which holds the data area and the
     * entities used for tooltips and clicks.
     */
    private static ChartRenderingInfo draw(JFreeChart chart, BufferedImage image) {
        ChartRenderingInfo info = new ChartRenderingInfo();
        Graphics2D g2 = image.createGraphics();
        chart.draw(g2, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()), info);
        g2.dispose();
        return info;
    }

    @Test
    public void boxStatisticsMatchTheDrawnBox() throws Exception {
        JFreeChart chart = chart(BoxAndWhisker.class, result(rows("A", "c", 1, 2, 3, 4, 5, 6, 7, 8)), boxParameters(), null);
        CategoryPlot plot = chart.getCategoryPlot();
        BoxAndWhiskerDataItem item = (BoxAndWhiskerDataItem) ((StatBoxAndWhiskerCategoryDataset) plot.getDataset()).getItem(0, 0);
        // For 1..8 the median is 4.5. Q1 and Q3 are the medians of 1..4 and 5..8, that is 2.5 and
        // 6.5, and the mean is 36/8 = 4.5.
        assertEquals(4.5, item.getMedian().doubleValue(), 1e-9);
        assertEquals(2.5, item.getQ1().doubleValue(), 1e-9);
        assertEquals(6.5, item.getQ3().doubleValue(), 1e-9);
        assertEquals(4.5, item.getMean().doubleValue(), 1e-9);
        ChartRenderingInfo info = draw(chart, new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB));
        Rectangle2D area = info.getPlotInfo().getDataArea();
        double yQ1 = plot.getRangeAxis().valueToJava2D(2.5, area, plot.getRangeAxisEdge());
        double yQ3 = plot.getRangeAxis().valueToJava2D(6.5, area, plot.getRangeAxisEdge());
        Rectangle2D box = null;
        for (Object e : info.getEntityCollection().getEntities()) {
            if (e instanceof CategoryItemEntity) {
                box = ((ChartEntity) e).getArea().getBounds2D();
                assertNotNull("the box has a tooltip", ((ChartEntity) e).getToolTipText());
            }
        }
        assertNotNull("the box has an entity (clicks)", box);
        // The drawn box must span Q1 to Q3 in screen pixels, within one pixel; screen y grows
        // downward, hence the abs and min.
        assertEquals(Math.abs(yQ1 - yQ3), box.getHeight(), 1.0);
        assertEquals(Math.min(yQ1, yQ3), box.getMinY(), 1.0);
    }

    private static double pvalue(Object[][] rows) throws Exception {
        Property p = boxParameters();
        p.set("PVALUE", PValue.STAT_MANN_WHITNEY);
        JFreeChart chart = chart(BoxAndWhisker.class, result(rows), p, null);
        StatBoxAndWhiskerCategoryDataset d = (StatBoxAndWhiskerCategoryDataset) chart.getCategoryPlot().getDataset();
        // Two series in one category give exactly one pair to test.
        assertEquals(1, d.getPValues(0).size());
        // room for the bracket above the highest value
        double top = 0;
        for (Object[] row : rows) top = Math.max(top, (Double) row[2]);
        // The upper bound must leave room above the highest value, where the bracket for the
        // p-value goes.
        assertTrue(d.getRangeUpperBound(true) > top);
        draw(chart, new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB));
        return d.getPValues(0).get(0).getValue();
    }

    private static <T> List<T> components(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        // Only direct children are searched, not nested containers.
        for (Component k : c.getComponents()) if (type.isInstance(k)) list.add(type.cast(k));
        return list;
    }

    @Test
    public void colorsRowsAndLegendStyleTheDrawnChart() throws Exception {
        Result r = result(concat(rows("A", "c", 1, 2, 3, 4), rows("B", "c", 5, 6, 7, 8)));
        Property p = boxParameters();
        p.set("GROUPS", "ser"); // one panel per series: the rows list those of both panels
        List<JFreeChart> drawn = new ArrayList<>();
        ResultChart c = ResultWindow.createCharts(BoxAndWhisker.class, r, p, drawn);
        SeriesOptionPanel colors = new SeriesOptionPanel();
        colors.setSeries(c, drawn, p);
        // B hidden, A green with a diamond (23) for its mean, and the legend off
        components(colors, JCheckBox.class).get(1).doClick();
        components(colors, ColorSelector.class).get(0).handleColor(new ColorEvent(Color.GREEN, null));
        components(components(colors, ShapeColorPanel.class).get(0), ShapeSelector.class).get(0).handleShape(23);
        p.set("LEGEND", false);
        drawn.clear();
        // The charts are built again after the panel's changes; drawn.get(0) is A's panel and
        // drawn.get(1) is B's.
        ResultWindow.createCharts(BoxAndWhisker.class, r, p, drawn);
        BoxPlotRenderer a = (BoxPlotRenderer) drawn.get(0).getCategoryPlot().getRenderer();
        assertEquals(Color.GREEN, a.getSeriesPaint(0));
        // The fill is the series colour with alpha 100.
        assertEquals(new Color(0, 255, 0, 100), a.getSeriesFillPaint(0));
        assertEquals(23, ((ShapePoint) a.getSeriesMeanShape(0)).getValue());
        assertEquals(Boolean.FALSE, drawn.get(1).getCategoryPlot().getRenderer().getSeriesVisible(0));
        assertFalse(drawn.get(0).getLegend().isVisible());
    }

    @Test
    public void eachChartTypeKeepsItsOwnSettings() {
        ResultModel model = ResultModel.get(result(rows("A", "c", 1)));
        model.getChartParameters(XYScatterCellSize.class).set("OPTION_1", "5");
        assertEquals("5", model.getChartParameters(XYScatterCellSize.class).getS("OPTION_1"));
        // An option never set for a chart type reads as an empty string, not as another type's
        // value.
        assertEquals("", model.getChartParameters(BoxShape.class).getS("OPTION_1"));
    }

    @Test
    public void pValueBetweenSeries() throws Exception {
        // All of A lies below all of B, so the rank test finds them apart; in the second case the
        // odd and even values interleave.
        double separated = pvalue(concat(rows("A", "c", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
                rows("B", "c", 21, 22, 23, 24, 25, 26, 27, 28, 29, 30)));
        double alike = pvalue(concat(rows("A", "c", 1, 3, 5, 7, 9, 11, 13, 15, 17, 19),
                rows("B", "c", 2, 4, 6, 8, 10, 12, 14, 16, 18, 20)));
        assertTrue(separated < 0.05);
        assertTrue(alike > 0.05);
    }

    @Test
    public void eachBoxModeDraws() throws Exception {
        Result r = result(concat(rows("A", "c", 1, 2, 2, 3, 3, 3, 4, 4, 5, 9), rows("B", "c", 2, 3, 3, 4, 4, 4, 5, 5, 6),
                rows("A", "d", 5, 6, 6, 7, 8), rows("B", "d", 4, 6, 7, 7, 8)));
        for (Class<? extends ResultChart> type : new Class[]{BoxViolin.class, BoxNotched.class, BoxJitter.class,
                BoxSuperPlot.class}) {
            JFreeChart chart = chart(type, r, boxParameters(), null);
            BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            ChartRenderingInfo info = draw(chart, image);
            Rectangle2D area = info.getPlotInfo().getDataArea();
            int series = 0;
            // Pixels are compared without alpha. Any pixel in the data area that is neither the
            // plot background nor white counts as drawn, and more than 200 such pixels pass.
            int background = ((Color) chart.getCategoryPlot().getBackgroundPaint()).getRGB() & 0xffffff;
            for (int x = (int) area.getMinX() + 1; x < area.getMaxX() - 1; x++) {
                for (int y = (int) area.getMinY() + 1; y < area.getMaxY() - 1; y++) {
                    int rgb = image.getRGB(x, y) & 0xffffff;
                    if (rgb != background && rgb != 0xffffff) series++;
                }
            }
            assertTrue(type.getSimpleName() + " draws", series > 200);
        }
        // A duplicate of a BoxAndWhisker built with 1 as its last argument must still report
        // violin mode.
        assertTrue("a copy of a violin plot", ((BoxAndWhisker) new BoxAndWhisker(r, boxParameters(), 1).duplicate()).isViolinMode());
    }

    @Test
    public void superPlotPoolsReplicatesAndKeepsPointsInTheViolin() throws Exception {
        // Three replicates of 4, 3 and 2 values, 9 in all, share one category.
        Result r = result(concat(rows("R1", "c", 1, 2, 3, 4), rows("R2", "c", 5, 6, 7), rows("R3", "c", 2, 9)));
        JFreeChart chart = chart(BoxSuperPlot.class, r, boxParameters(), null);
        StatBoxAndWhiskerCategoryDataset d = (StatBoxAndWhiskerCategoryDataset) chart.getCategoryPlot().getDataset();
        assertEquals(3, d.getRowCount());
        for (int row = 0; row < 3; row++) {
            BoxAndWhiskerDataItem item = (BoxAndWhiskerDataItem) d.getItem(row, 0);
            // Every replicate's item has a parent that pools all 9 values, and the positions of
            // its points stay within half the box width.
            assertEquals(9, ((BoxAndWhiskerDataItem) item.getParent()).getValues().length);
            for (double pos : item.getPositions()) assertTrue(Math.abs(pos) <= BoxAndWhiskerDataItem.HALF_WIDTH);
        }
    }

    @Test
    public void barHeightsRelativeSharesAndClickSelection() throws Exception {
        Result r = result(concat(rows("A", "a", 3, 1), rows("A", "b", 5), rows("B", "a", 7)));
        Property p = new Property();
        p.set("X_AXIS", "cat");
        p.set("Y_AXIS", "len");
        p.set("SERIES", "ser");
        ResultChart[] c = new ResultChart[1];
        JFreeChart chart = chart(BarChart.class, r, p, c);
        CategoryDataset d = chart.getCategoryPlot().getDataset();
        // The (A, a) bar shows 3 from rows holding 3 and 1, and the count covers all 4 rows.
        assertEquals(3.0, d.getValue(0, d.getColumnIndex("a")).doubleValue(), 0);
        assertEquals(5.0, d.getValue(0, d.getColumnIndex("b")).doubleValue(), 0);
        assertEquals(7.0, d.getValue(1, d.getColumnIndex("a")).doubleValue(), 0);
        assertEquals(4, c[0].getCount());

        // a click on bar (A, a) selects its two rows; the row key is "A (n=3)"
        CategoryItemEntity entity = new CategoryItemEntity(new Rectangle2D.Double(), "", "", d, d.getRowKey(0), "a");
        MouseEvent click = new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
        c[0].chartMouseClicked(new ChartMouseEvent(chart, click, entity));
        // The click passes the dataset row key and the column "a", so the rows r0 and r1 of (A, a)
        // become selected.
        assertArrayEquals(new int[]{0, 1}, ResultModel.get(r).getSelectedRows());

        p.set("Relative", true);
        d = chart(BarChart.class, r, p, null).getCategoryPlot().getDataset();
        // Relative turns each bar into its series' share of the rows in that column: "a" has two A
        // rows and one B row, giving 2/3 and 1/3, and "b" has only A.
        assertEquals(2 / 3.0, d.getValue(0, d.getColumnIndex("a")).doubleValue(), 1e-9);
        assertEquals(1 / 3.0, d.getValue(1, d.getColumnIndex("a")).doubleValue(), 1e-9);
        assertEquals(1.0, d.getValue(0, d.getColumnIndex("b")).doubleValue(), 1e-9);

        // with a grid, the count is that of every panel
        p.set("GROUPS", "ser");
        List<JFreeChart> grid = new ArrayList<>();
        // GROUPS on ser gives one chart per series, and the count still covers all 4 rows.
        assertEquals(4, ResultWindow.createCharts(BarChart.class, r, p, grid).getCount());
        assertEquals(2, grid.size());
    }

    @Test
    public void statBarsShowMeanAndDeviation() throws Exception {
        Property p = new Property();
        p.set("X_AXIS", "cat");
        p.set("Y_AXIS", "len");
        JFreeChart chart = chart(BarChartStat.class, result(rows("A", "a", 2, 4, 6)), p, null);
        DefaultStatisticalCategoryDataset d = (DefaultStatisticalCategoryDataset) chart.getCategoryPlot().getDataset();
        assertEquals(4.0, d.getMeanValue(0, 0).doubleValue(), 1e-9);
        // For 2, 4, 6 the mean is 4 and the sample deviation is sqrt((4 + 0 + 4) / 2) = 2.
        assertEquals(2.0, d.getStdDevValue(0, 0).doubleValue(), 1e-9);
        draw(chart, new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB));
    }

    @Test
    public void correlationGridTestsEveryPairAndCounts() throws Exception {
        Result r = result(concat(rows("A", "c", 1, 2, 3, 4, 5, 6, 7, 8), rows("B", "c", 11, 12, 13, 14, 15, 16, 17, 18),
                rows("C", "c", 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5)));
        Property p = new Property();
        p.set("X_AXIS", "len");
        p.set("SERIES", "ser");
        ResultChart[] c = new ResultChart[1];
        JFreeChart chart = chart(GridChartCorrelation.class, r, p, c);
        // 24 is the 3 series times 8 values each.
        assertEquals(24, c[0].getCount());
        com.quatetec.resultJ.GridDataset d = ((GridChartCorrelation) c[0]).dataset;
        // A and B are 10 apart and test as different, A and C are only 0.5 apart and do not, and a
        // series against itself gives NaN.
        assertTrue(d.getValue("A", "B").doubleValue() < 0.05);
        assertTrue(d.getValue("A", "C").doubleValue() > 0.05);
        assertTrue(Double.isNaN(d.getValue("A", "A").doubleValue()));
        draw(chart, new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB));
    }

    @Test
    public void kernelDensityIntegratesToOne() {
        double[] values = new double[200];
        java.util.Random random = new java.util.Random(1);
        // Seed 1 makes the 200 normal values (mean 10, deviation 2) the same on every run; the NaN
        // must not spoil the curve.
        for (int i = 0; i < values.length; i++) values[i] = random.nextGaussian() * 2 + 10;
        values[0] = Double.NaN;
        KernelDensity1D kde = new KernelDensity1D(values, new Range(0, 20), 400);
        FloatPoint[] curve = kde.getKDEValues();
        assertEquals(400, curve.length);
        double integral = 0;
        // Trapezoid rule over the 400 points. The range 0..20 covers five deviations on each side,
        // so nearly all the mass falls inside.
        for (int i = 1; i < curve.length; i++) integral += (curve[i].x - curve[i - 1].x) * (curve[i].y + curve[i - 1].y) / 2;
        assertEquals(1.0, integral, 0.01);
    }

    @Test
    public void correctionSubtractsTheMeanOfEachSeries() {
        Result r = result(concat(rows("A", "c", 1, 2, 3), rows("B", "c", 10, 30)));
        Property c = new Property();
        c.set("NAME", "len corr");
        c.set("VALUE_HEADING", "len");
        c.set("SERIE", "ser");
        CorrectedTableModel m = new CorrectedTableModel(r.getModel(), CorrectionParameters.toArray(new Property[]{c}));
        Object[][] v = m.getValues(new String[]{"len_corr"}, null);
        // A has mean 2 and B mean 20, so the corrected values are -1, 0, 1 and -10, 10. The column
        // named "len corr" is read back as "len_corr".
        assertArrayEquals(new double[]{-1, 0, 1, -10, 10}, Property.toDouble(v[0]), 1e-9);
    }
}
