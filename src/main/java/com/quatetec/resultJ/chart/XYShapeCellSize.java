/*
 * Draws one profile per series of cell shapes. The cells are binned with ResultBin, each bin is
 * reduced to one summary contour placed at the bin's x value, and two white lines y = x/2 and y =
 * -x/2 frame them. With channels active, each bin also yields one intensity profile per channel,
 * and these are stacked into a blurred heatmap drawn behind the shapes. getDataset does all of
 * this in one pass per series. getRenderer then needs the dataset's map to build that heatmap, and
 * getAnnotationPolygons builds the two lines from the bin range.
 */
package com.quatetec.resultJ.chart;

import com.quatetec.resultJ.CellPolygon;
import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImDensity2D;
import com.quatetec.resultJ.ImProcessor;
import com.quatetec.resultJ.Map2D;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultBin;
import com.quatetec.resultJ.ResultChart;
import com.quatetec.resultJ.ResultData;
import com.quatetec.resultJ.SeriesField;
import com.quatetec.resultJ.XYMapAnnotation;
import com.quatetec.resultJ.XYPolygonSeries;
import com.quatetec.resultJ.XYScaleSeriesCollection;
import com.quatetec.resultJ.XYZShapeRenderer;

import ij.gui.Roi;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.data.xy.XYDataItem;

public class XYShapeCellSize extends XYZScatter implements Serializable {

    public static String[] FIELDS = new String[]{
        "ShapeProfilePlot", "Shape", "", "", "", "Grid", "Criteria", "Legend", "Colors", "",  "Stat","","","","","", "Channels",
    };
    
    /**
     * "blur" is read by name at the blur step, "Normalize" at the channel maps; CHECKBOXES_DEFAULT
     * is parallel to this array, index for index.
     */
    public static String[] CHECKBOXES = new String[]{
    	"blur", "", "", "Normalize", "","",
    };

    /**
     * Blur is on and Normalize off unless the parameters say otherwise.
     */
    public static boolean[] CHECKBOXES_DEFAULT = new boolean[]{
    	true, true, true, false, false, false,
    };
    public static String[] OPTIONS = new String[]{"bin#", "range"};
    public static String[] OPTIONS_DEFAULT = new String[]{"auto", "auto"};
    public static String ICON = "XSizeCellDensity_icon";
    public static final int CATEGORY = 2;
    private static final long serialVersionUID = 1L;

    public XYShapeCellSize(Property parameters) {
        this(null, parameters);
    }

    public XYShapeCellSize(Result result, Property parameters) {
        super(result, parameters);
    }
    
    @Override
    public ResultChart duplicate() {
        return new XYShapeCellSize(result, parameters);
    }

    @Override
    public int getPolygonRangeMode() {
        return 0;
    }
    
    @Override
    public String getLabelXAxis() {
        return "length";
    }
    
    @Override
    public String getLabelYAxis() {
        return "length";
    }
    
    @Override
    public boolean isUniformActive() {
        return true;
    }
    
    /**
     * The paint scale is shown only when channels are active, the case in which a heatmap is
     * drawn.
     */
    @Override
    public boolean isScaleActive() {
        return isChannelActive();
    }

    @Override
    public boolean isRenderingUniform() {
        return true;
    }
    
    @Override
    public int getDefaultAxisMode() {
        return AXIS_CENTERED;
    }
        
    @Override
    public int getDefaultBackgroundMode() {
        // Background mode 1 goes with the channel heatmap; without channels the parent's choice is
        // kept.
        return isChannelActive() ? 1 : super.getDefaultBackgroundMode();
    }
    
    @Override
    public XYItemRenderer getRenderer() {
        return new XYLineAndShapeRenderer(false, false);
    }

    /**
     * The mode argument is ignored. Channels alone choose between a heatmap-backed
     * XYZShapeRenderer and a renderer with both lines and shapes turned off.
     */
    @Override
    public XYItemRenderer getRenderer(int mode, XYScaleSeriesCollection scaleDataset) {
        if (isChannelActive()) {
            XYLineAndShapeRenderer renderer = new XYZShapeRenderer(false, false, false, false, true);
            // scaleDataset must already hold its Map2D, so getDataset has to run before this.
            XYMapAnnotation annotation = new XYMapAnnotation(scaleDataset, scaleDataset.getMap2D());
            annotation.setToolTipText("Heatmap");
            renderer.addAnnotation(annotation, Layer.BACKGROUND);
            return renderer;
        }
        else return getRenderer();
    }
    
    /**
     * No per-series shape or line fields apply here, so an empty array is returned.
     */
    @Override 
    public SeriesField[] getSeriesFields() {
        ArrayList<SeriesField> list = new ArrayList<SeriesField>();
        return list.toArray(new SeriesField[0]);
    }
    
    /**
     * Only the x axis selection is requested; y and z go in as null because the plot builds both
     * from the cell shapes.
     */
    @Override 
    public ResultData getResultData() {
        return resultModel != null ?
                resultModel.getResultData(
                    xAxis, null, null,
                    series, groups, filter
                ) : null;
    }
    
    @Override
    public XYScaleSeriesCollection getDataset(XYScaleSeriesCollection dataset, ResultData data, Object template) {
        // A given dataset is emptied and reused; otherwise a new one is made from the scale axes.
        if (dataset != null) dataset.removeAllSeries();
        else dataset = getDataset();
        setCount(0);
        if (data != null) {
            int c = 0;
            // A stat of 0 is replaced by mode 17 before it is passed to getContourStat.
            int mode = stat == 0 ? 17 : stat;
            int shapeMode = ContourShape.STRAIGHT;
            Range range= new Range();
            for (Object key : data.series()) {
                Object[] values = data.getO(0, key, template);
                XYPolygonSeries series = new XYPolygonSeries(data.getCategoryHeading(key, values.length), false);
                ContourShape[] cells = ContourShape.toContourShape(values);
                // The count includes null entries, since the array length is added before nulls
                // are skipped.
                c += cells.length;
                ResultBin bin = new ResultBin(cells, parameters.getS("OPTION_2", "auto"),  parameters.getS("OPTION_1", "0"));
                // Each bin row has room for all cells, so no bin can overflow; size[k] tracks how
                // many slots of row k are filled.
                ContourShape[][] binCells = new ContourShape[bin.getBinCount()][cells.length];
                int[] size = new int[bin.getBinCount()];

                for (ContourShape cell : cells) {
                    if (cell == null) continue;
                    int index = bin.getIndex(cell);
                    // Cells whose index falls outside the bins go into no bin.
                    if (index >= 0 && index < binCells.length) binCells[index][size[index]++] = cell;
                    range.update(cell.getLength());
                }
                
                // The two frame lines are built once per series from the bin range and added again
                // for every non-empty bin.
                DoublePolygon[] polygons = getAnnotationPolygons(bin.getRange());
                
                int[] resolution = new int[channels.length];
                float[][][] maps = new float[channels.length][bin.getBinCount()][];
                Rectangle2D[] area = new Rectangle2D[channels.length];
                
                for (int k = 0; k < bin.getBinCount(); k++) {
                    if (size[k] > 0) {

                        // Arrays.copyOf trims the bin row to its filled part before the cells are
                        // combined into one summary shape.
                        ContourShape shape = ContourShape.getContourStat(mode, Arrays.copyOf(binCells[k], size[k]), 1, 0.0);
                        CellPolygon p = shape.getPolygon(shapeMode);
                        
                        if (p != null && p.npoints > 0) { 
                            double value = bin.getBinValue(k);
                            // The summary polygon is copied and shifted right by the bin value, so
                            // the shape sits at its bin's x position. Names are 1-based bin
                            // numbers, so bin index 0 is named 1.
                            CellPolygon polygon = p.duplicate();
                            polygon.translate(value, 0);
                            polygon.setName(Integer.toString(k+1));
                            polygon.setColor(Color.DARK_GRAY);
                            polygon.setActive(false);
                            series.addPolygon(polygon);
                            for (DoublePolygon dp : polygons) series.addPolygon(dp);
                            // The points (value, value/2) and (value, -value/2) lie on the frame
                            // lines and give the series its data range; a bin value of 40 gives
                            // (40, 20) and (40, -20).
                            series.add(new XYDataItem(value, value/2));
                            series.add(new XYDataItem(value, -value/2));
                            if (isChannelActive()) {
                                for (int j = 0; j < channels.length; j++) {
                                    // Channel numbers are 1-based, hence the -1.
                                    Map2D map2D = shape.getMap2D(shapeMode, channels[j]-1, isActive("Normalize"), null, 0.0);
                                    double[][] map = map2D.getMap();
                                    float[][] mask = map2D.getMapMask();
                                    if (map.length > 0) {
                                        // The widest map of a channel sets that channel's heatmap
                                        // column count and its y extent.
                                        if (map[0].length > resolution[j]) {
                                            resolution[j] = map[0].length; 
                                            area[j] = map2D.getArea();
                                        }
                                        maps[j][k] = new float[map[0].length];
                                        double[] buffer = new double[map.length];
                                        // Each column is reduced to its maximum over the rows
                                        // inside the mask, or over all rows when there is no mask.
                                        for (int i = 0; i < map[0].length; i++) {
                                            int n = 0;
                                            for (int l = 0; l < map.length; l++) {
                                                // Rows beyond the mask's size count as outside it.
                                                if (mask != null) {
                                                    if (l < mask.length && i < mask[l].length && mask[l][i] > 0) buffer[n++] = map[l][i];
                                                }
                                                else buffer[n++] = map[l][i];
                                            }
                                            // Any NaN maximum is turned into 0 later, when the
                                            // heatmap grid is filled.
                                            maps[j][k][i] = (float) Geometry.getStat(Geometry.MAX, Arrays.copyOf(buffer, n));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (isChannelActive()) {
                    float[][][] map = new float[channels.length][][];
                    FloatProcessor[] processors = new FloatProcessor[channels.length];
                    for (int j = 0; j < channels.length; j++) {
                        // A channel no cell has an image of gives no map.
                        if (area[j] == null) continue;
                        // The grid has one zero row before the first bin and one after the last,
                        // and row i+1 holds bin i.
                        map[j] = new float[bin.getBinCount()+2][resolution[j]];
                        Geometry.fill(map[j], 0.0F);
                        for (int i = 0; i < bin.getBinCount(); i++) {
                            if (maps[j][i] != null) {
                                // Narrower profiles are centered in the widest one. For a width of
                                // 10 and a profile of 7, delta is 3/2 = 1 in integer division,
                                // before Math.floor is applied.
                                int delta = (int) Math.floor((resolution[j] - maps[j][i].length)/2);
                                for (int k = 0; k < maps[j][i].length; k++) {
                                    map[j][i+1][delta+k] = Float.isNaN(maps[j][i][k]) ? 0 : maps[j][i][k];
                                }
                            }
                        }
                        // The first index runs over bins, and it is stretched tenfold, so each bin
                        // covers 10 pixels along x ahead of the blur.
                        processors[j] = new FloatProcessor(ImProcessor.resize(map[j], map[j].length*10, map[j][0].length));
                        // CHECKBOXES[0] is "blur"; sigma is 2 in both directions, with accuracy
                        // 0.01.
                        if (isActive(CHECKBOXES[0])) new GaussianBlur().blurGaussian(processors[j], 2, 2, 0.01);
                        Range r = bin.getRange();
                        // shift is one bin width and matches the padding rows. For a range of 0 to
                        // 100 with 10 bins, shift is 10, and the image spans x from -10 to 110
                        // over 12 rows: 10 bins plus 2 padding rows.
                        double shift = r.getAmplitude()/bin.getBinCount();
                        Rectangle2D.Double rectangle = new Rectangle2D.Double(r.min-shift, area[j].getY(), r.getAmplitude()+2*shift, area[j].getHeight());
                        ImDensity2D m = new ImDensity2D(rectangle, processors[j]);
                        series.addMap2D(m);
                    }
                }
                dataset.addSeries(series);
            }
            setCount(c);
        }
        return dataset;
    }
    
    /**
     * Returns white polylines along y = x/2 and y = -x/2 over the range r. At any x the vertical
     * span between them equals x, the same span that the bin points at plus and minus value/2
     * mark. Each line's style is looked up by its name.
     */
    public DoublePolygon[] getAnnotationPolygons(Range r) {
        ArrayList<DoublePolygon> list = new ArrayList<DoublePolygon>();
        
        DoublePolygon p1 = new DoublePolygon(Roi.POLYLINE);
        p1.addPoint(r.min, r.min/2);
        p1.addPoint(r.max, r.max/2);
        p1.setColor(Color.WHITE);
        p1.setStrokeWidth(2);
        p1.setName("UpperLine");
        p1.setStyle(getPolygonStyle(p1.getName()));
        list.add(p1);
        
        DoublePolygon p2 = new DoublePolygon(Roi.POLYLINE);
        p2.addPoint(r.min, -r.min/2);
        p2.addPoint(r.max, -r.max/2);
        p2.setColor(Color.WHITE);
        p2.setStrokeWidth(2);
        p2.setName("LowerLine");
        p2.setStyle(getPolygonStyle(p2.getName()));
        list.add(p2);
        
        return list.toArray(new DoublePolygon[0]);
    }

}
