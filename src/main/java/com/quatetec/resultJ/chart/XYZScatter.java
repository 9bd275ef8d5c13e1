/*
 * Builds a scatter chart whose points carry a z value shown through a paint scale, with an
 * optional kernel-density map. getChart first fills the dataset through getDataset. It then picks
 * a renderer from the rendering mode, and only after that attaches scale axes, legend and polygons
 * to the plot. For rendering modes 1 and 2, each series gets a density map from setDensity, which
 * also rewrites the z of the points it covers; mode 2 also draws that map as a background
 * annotation. XYShapeCellSize and XYZScatterProfile override getDataset to change what is plotted
 * while reusing this chart assembly.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.DensityParameters;
import com.quatetec.resultJ.FloatObjectPoint;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.FloatShape;
import com.quatetec.resultJ.JChart;
import com.quatetec.resultJ.KernelDensity2D;
import com.quatetec.resultJ.ListOfScaleAxis;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.NumberAxisExtended;
import com.quatetec.resultJ.PaintScaleAxis;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.ShapePoint;
import com.quatetec.resultJ.ShapePolygon;
import com.quatetec.resultJ.StrokeLine;
import com.quatetec.resultJ.XYDensitySeries;
import com.quatetec.resultJ.XYMapAnnotation;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.XYZShapeRenderer;
import com.quatetec.resultJ.panels.DensityOptionPanel;

import java.io.Serializable;
import java.util.ArrayList;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;

public class XYZScatter extends XYScatter implements Serializable {
    
    /**
     * Rebuilt by getChart. It is reused across calls unless multiChart is set, in which case each
     * chart gets a new dataset.
     */
    public transient XYScaleSeriesCollection xyScaleDataset;
    
    public DensityOptionPanel tOptionPanel;
    
    public static String[] FIELDS = new String[]{
        "XYZPlot", "X axis", "Y axis", "Z axis", "Series", "Grid", "Criteria", "", "", "Lut",  
    };
    
    
    public static String ICON = "XYZ_icon";
    private static final long serialVersionUID = 1L;

    public XYZScatter(Property parameters) {
        this(null, parameters);
    }

    public XYZScatter(Result result, Property parameters) {
        super(result, parameters);
    }

    @Override
    public void setDefaultScaleAxes(ListOfScaleAxis scaleAxes) {
        // With several y headings, one paint scale is made per non-empty heading, each with its
        // own LUT. Empty headings take no index, so headings {"a", "", "b"} give scales 0 and 1.
        if (yAxis.isMultiHeadings()) {
            String[] headings = yAxis.getHeadings();
            int index = 0;
            for (int i = 0; i < headings.length; i++) {
                if (headings[i].length() > 0) {
                    // The parameters are copied so that setting one scale's LUT does not change
                    // the others.
                    Property p = parameters.duplicate();
                    p.set("SCALE_LUT", getDefaultLut(index));
                    scaleAxes.set(index, new PaintScaleAxis(headings[i], this, p));
                    index += 1;
                }
            }
            scaleAxes.setActive(isScaleActive());
        }
        else {
            scaleAxes.set(0, new PaintScaleAxis(getLabelScaleAxis(0), this, parameters));
            scaleAxes.setActive(isScaleActive());
        }
    }

    /**
     * Overridden where the scale applies only in some modes.
     */
    public boolean isScaleActive() {
        return true;
    }
    
    @Override
    public ResultChart duplicate() {
        return new XYZScatter(getResult(), getParameters());
    }

    @Override
    public JFreeChart getChart(ResultData resultData, Object template) {
        // The dataset is built before getRenderer, which reads its Map2D for the heatmap
        // annotation.
        xyScaleDataset = getDataset(multiChart ? null : xyScaleDataset, resultData, template);
        dataset = xyScaleDataset;
        NumberAxis xAxis = new NumberAxisExtended(getLabelXAxis());
        xAxis.setAutoRangeIncludesZero(false);
        NumberAxis yAxis = new NumberAxisExtended(getLabelYAxis());
        yAxis.setAutoRangeIncludesZero(false);
        XYItemRenderer renderer = getRenderer(rendering, xyScaleDataset);
        XYPlot plot = new XYPlot(xyScaleDataset, xAxis, yAxis, renderer);
        JChart jchart = new JChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
        ChartUtils.applyCurrentTheme(jchart);
        ListOfScaleAxis scaleAxes = getListOfScaleAxes();
        setScaleStyle(plot.getRangeAxis(), scaleAxes);
        setScaleLegendToChart(jchart, scaleAxes);
        setPolygons(plot);
        setPolygonRangeDataset(plot, getPolygonRangeMode());
        if (rendering == 0) {
        }
        return jchart;
    }
    
    public int getPolygonRangeMode() {
        return 0;
    }

    /**
     * Mode 1 gives a plain XYZShapeRenderer, mode 2 adds the density map as a background heatmap
     * annotation, and any other mode falls back to getRenderer(). shape == 2 is passed as the
     * fourth flag; setDensity uses the same test to decide whether polygons feed the kernel.
     */
    public XYItemRenderer getRenderer(int mode, XYScaleSeriesCollection scaleDataset) {
        switch (mode) {
            case 1:
                return new XYZShapeRenderer(true, true, true, shape == 2, true);
            case 2:
                XYLineAndShapeRenderer renderer = new XYZShapeRenderer(true, true, false, shape == 2, true);
                XYMapAnnotation annotation = new XYMapAnnotation(scaleDataset, scaleDataset.getMap2D());
                annotation.setToolTipText("Heatmap");
                renderer.addAnnotation(annotation, Layer.BACKGROUND);
                return renderer;
            default:
                return getRenderer();
        }
    }
    
    @Override
    public XYItemRenderer getRenderer() {
        return new XYZShapeRenderer(true, true, true, shape == 2, false);
    }
    
    @Override 
    public SeriesField[] getSeriesFields() {
        ArrayList<SeriesField> list = new ArrayList<SeriesField>();
        list.add(new SeriesField("shape", new ShapePoint(1)));
        list.add(new SeriesField("line", new StrokeLine()));
        return list.toArray(new SeriesField[0]);
    }
    
    /**
     * Only rendering modes 1 and 2 build a density. Any other mode returns null, which getDataset
     * still passes to addMap2D.
     */
    public Map2D setDensity(FloatObjectPoint[] points) {
        switch (rendering) {
            case 1:
            case 2:
                return setDensity(points, shape == 2, density);
        }
        return null;
    }

    public boolean isRenderingUniform() {
        return false;
    }
    
    /**
     * Every index gets the z axis label.
     */
    public String getLabelScaleAxis(int index) {
        return getLabelAxis(2);
    }
    
    @Override 
    public ResultData getResultData() {
        return resultModel != null ?
                resultModel.getResultData(
                    xAxis, yAxis, zAxis,
                    series, groups, filter
                ) : null;
    }
    
    @Override
    public XYScaleSeriesCollection getDataset() {
        return new XYScaleSeriesCollection(getListOfScaleAxes());
    }
        
    public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object template) {
        if (dataset != null) dataset.removeAllSeries();
        else dataset = getDataset();
        setCount(0);
        if (data != null) {
            Range range = new Range();
            int c = 0;
            Object axis = null;
            for (Object key : data.series()) {
                FloatObjectPoint[] points = getPoints(data, key, template);
                XYDensitySeries series = new XYDensitySeries(data.getCategoryHeading(key, points.length), false);
                // The density is built before the loop below. In rendering modes 1 and 2, the
                // kernel values it writes into z are what range.update then reads, for each point
                // that entered the kernel as itself.
                series.addMap2D(setDensity(points));
                for (FloatObjectPoint p : points) {
                    // c counts individual points across all series.
                    c++;
                    range.update(p.z);
                    series.add(p.getItem());
                }
                dataset.addSeries(series);
            }
            // Only scale axis 0 receives the data range.
            dataset.getScaleAxes().updateDataRange(0, range);
            setCount(c);
        }
        return dataset;
    }
       
    /**
     * When polygons is true, an object point that has polygons is replaced by them in the kernel
     * input, and a point without polygons is used as is. After the kernel is built, every point of
     * every input shape has its z overwritten with the kernel value at its x and y, so the
     * caller's shapes are changed in place.
     */
    public static Map2D setDensity(FloatPoint[] points, boolean polygons, DensityParameters param) {
        ArrayList<FloatShape> list = new ArrayList<FloatShape>();
        for (FloatPoint p : points) {
            if (polygons && p instanceof FloatObjectPoint) {
                ShapePolygon[] poly = ((FloatObjectPoint) p).getPolygons();
                if (poly != null) for (ShapePolygon pg : poly) list.add(pg);
                else list.add(p);
            }
            else list.add(p); 
        }
        KernelDensity2D kernel = new KernelDensity2D(list.toArray(new FloatShape[0]), param);
        for (FloatShape s : list) {
            for (FloatPoint fp : s.getShapePoints()) {
                fp.z = (float) kernel.getValue(fp.x, fp.y);
            }
        }
        return kernel;
    }
    
    @Override
    public int getDefaultBackgroundMode() {
        // Background mode 1 goes with the heatmap of rendering mode 2.
        return rendering == 2 ? 1 : 0;
    }
	
}
