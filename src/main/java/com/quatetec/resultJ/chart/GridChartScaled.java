/*
 * Builds a block heat map from a subclass's GridDataset. getChart asks the subclass for the grid
 * and keeps it in the dataset field. It flattens the grid into one XYZ series whose x and y are
 * the column and row indices and whose z is the cell value, and labels both axes with the keys
 * through SymbolAxis. The colour scale comes from the grid when it is a ScaleGridDataset, or else
 * from the chart's own scale list; it serves both as the block renderer's paint scale and as the
 * legend added to the chart.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.GridDataset;
import com.quatetec.resultJ.JChart;
import com.quatetec.resultJ.ListOfScaleAxis;
import com.quatetec.resultJ.PaintScaleAxis;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.ScaleGridDataset;

import java.io.Serializable;
import java.util.List;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.data.xy.DefaultXYZDataset;

/**
 * A heat map of a grid: each cell of the grid dataset (row key, column key) is a block coloured by
 * the chart's first scale, with the scale as a colour bar beside it. Columns run along x, rows
 * along y; an empty or NaN cell stays blank.
 */
public abstract class GridChartScaled extends ResultChart implements Serializable {

    private static final long serialVersionUID = 1L;
    public transient GridDataset dataset;

    protected GridChartScaled(Result result, Property parameters) {
        super(result, parameters);
    }

    public GridDataset getDataset() {
        // An empty grid, not the one held in the dataset field.
        return new GridDataset();
    }

    /**
     * The grid with this chart's scales; the scales restart from no data.
     */
    public ScaleGridDataset getScaleDataset(GridDataset grid) {
        // A new list per call, so each grid gets its own scales rather than sharing the chart's.
        ListOfScaleAxis scaleAxes = new ListOfScaleAxis();
        setDefaultScaleAxes(scaleAxes);
        return new ScaleGridDataset(grid, scaleAxes);
    }

    public abstract GridDataset getDataset(ResultData resultData, Object group);

    /**
     * The scale is named after the cells' values: "p-value".
     */
    @Override
    public void setDefaultScaleAxes(ListOfScaleAxis scaleAxes) {
        // Only slot 0 is set, and getChart reads slot 0 as the block colour scale.
        scaleAxes.set(0, new PaintScaleAxis("p-value", this, parameters));
    }

    @SuppressWarnings("unchecked")
    @Override
    public JFreeChart getChart(ResultData resultData, Object group) {
        dataset = getDataset(resultData, group);
        List<Comparable> rows = dataset.getRowKeys();
        List<Comparable> columns = dataset.getColumnKeys();
        // One entry per cell, filled row by row with k = r * columns + c, so in a 2 by 3 grid cell
        // (1, 2) lands at k = 5 with x 2 and y 1.
        int n = rows.size() * columns.size();
        double[][] xyz = new double[3][n];
        int k = 0;
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                Number v = dataset.getValue(r, c);
                xyz[0][k] = c;
                xyz[1][k] = r;
                // A missing cell becomes NaN.
                xyz[2][k] = v != null ? v.doubleValue() : Double.NaN;
                k++;
            }
        }
        DefaultXYZDataset xyzDataset = new DefaultXYZDataset();
        xyzDataset.addSeries("grid", xyz);
        // SymbolAxis labels integer position i with the i-th string, which is why x and y hold
        // indices.
        SymbolAxis xAxis = new SymbolAxis(getLabelXAxis(), toStrings(columns));
        SymbolAxis yAxis = new SymbolAxis(getLabelYAxis(), toStrings(rows));
        xAxis.setGridBandsVisible(false);
        yAxis.setGridBandsVisible(false);
        XYBlockRenderer renderer = new XYBlockRenderer();
        ListOfScaleAxis scaleAxes = (dataset instanceof ScaleGridDataset)
                ? ((ScaleGridDataset) dataset).getScaleAxes() : getListOfScaleAxes();
        PaintScaleAxis scale = scaleAxes.get(0);
        // Without a scale, the renderer keeps its own default paint scale.
        if (scale != null) renderer.setPaintScale(scale);
        renderer.setDefaultToolTipGenerator(new StandardXYZToolTipGenerator());
        XYPlot plot = new XYPlot(xyzDataset, xAxis, yAxis, renderer);
        plot.setOrientation(orientation);
        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);
        JChart chart = new JChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
        // The scale legend is added before the theme is applied, so the theme styles it with the
        // rest of the chart.
        setScaleLegendToChart(chart, scaleAxes);
        ChartUtils.applyCurrentTheme(chart);
        return chart;
    }

    private static String[] toStrings(List<Comparable> keys) {
        String[] s = new String[keys.size()];
        for (int i = 0; i < s.length; i++) s[i] = keys.get(i).toString();
        return s;
    }
}
