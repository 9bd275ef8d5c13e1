/*
 * Splits an axis's medial line into sections. It samples either a width profile or channel
 * intensity profiles along a spline fitted to that line, then marks runs of samples that lie
 * inside the parameter's position range and threshold. getFeature builds and filters the profiles,
 * finds the runs, and passes each run to getSection. getSection turns sample indices start
 * (inclusive) to end (exclusive) into a Section with a sector ROI, mean value, width statistics,
 * length and transverse side lines. With several profiles, a run follows the channel with the
 * highest value, ends where another channel takes the lead, and becomes a MultiSection.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.FloatLine;
import com.quatetec.resultJ.FloatShape;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.Profile;
import com.quatetec.resultJ.Stat;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Section extends Feature implements Cloneable, Serializable
{
    /**
     * Index 0 is the width source and indices 1 to 6 are the channels; getSources hands out this
     * shared array itself, not a copy.
     */
    public static final String[] SECTION_SOURCES = new String[] {"Width", "Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5", "Channel 6"};

    private static final long serialVersionUID = 1L;
    /**
     * When true, getOverlayBoundary draws the skeleton's medial axis instead of the inherited
     * boundary; only the multi-channel branch of getFeature sets it, from whether the axis's
     * parent is a Filament.
     */
    private boolean fromFilament = false;
    /**
     * Transverse lines at the section's inner ends, stored by setSides.
     */
    public DoublePolygon[] sides;

    public Section()
    {
    }

    public Section(String label, Roi roi, ImPosition position, double value, Parameter parameter)
    {
        this(label, roi, position, value, null, parameter);
    }

    public Section(String label, Roi roi, ImPosition position, double value, ImCalibration calibration, Parameter parameter)
    {
        super(2, label, roi, position, value, calibration, parameter);
    }

     @Override
     public boolean isRangeActive()
     {
        return true;
     }

     @Override
     public synchronized Object clone() throws CloneNotSupportedException
     {
         return (Section) super.clone();
     }

    @Override
    public String getTitle()
    {
        return "Section";
    }

    @Override
    public String[] getSources()
    {
        return SECTION_SOURCES;
    }

    @Override
    public String[] getModeLabels(int source) {return null;}

    @Override
    public FloatShape[] getReferences()
    {
        // getSection always stores an array, possibly empty, so its sections return their sides
        // even when there are none; only sections never given sides fall back to the inherited
        // references.
        return sides != null ? sides :  super.getReferences();
    }

    public void setSides(DoublePolygon[] sides)
    {
        // interpolate(0.25) is called on each side before the array is stored; its return value is
        // not kept.
        for (DoublePolygon side : sides) side.interpolate(0.25);
        this.sides = sides;
    }

    public void setFromFilament(boolean fromFilament)
    {
        this.fromFilament = fromFilament;
    }

    @Override
    public Overlay getOverlayBoundary(boolean label, boolean orientation)
    {
        // For filament sections the overlay holds only the medial axis of the skeleton's first
        // axis, stroked in this section's ROI colour; if the skeleton, axis, ROI or medial ROI is
        // missing, an empty overlay is returned rather than the inherited one.
        if (fromFilament)
        {
            Display display = getDisplayFilter();
            Overlay overlay = new Overlay();
            Roi roi = getRoi();
            if (skeleton != null)
            {
                Axis axis = skeleton.getFirst();
                if (axis != null)
                {
                    Roi axRoi = axis.getRoi(Axis.MEDIAL);
                    if (roi != null && axRoi != null)
                    {
                        axRoi.setStrokeColor(roi.getStrokeColor());
                        addToOverlay(axRoi, overlay, display.boundary.isActive(), label, orientation, display.boundary.getBasicStroke(), display.rejected.getColor());
                    }
                }
            }
            return overlay;
        }
        return super.getOverlayBoundary(label, orientation);
    }

    @Override
    public Feature[] getFeature(DoublePolygon contour, Axis axis, ImChannel channel, FeatureParameter parameter, Roi roi)
    {
        ArrayList<Feature> features = new ArrayList<>();
        DoublePolygon wiggle = axis.get(Axis.MEDIAL);
        boolean fromFilament = axis.getParent() instanceof Filament;
        // A spline needs at least two medial points; otherwise no profile is taken and an empty
        // array is returned.
        if (wiggle != null && wiggle.npoints >= 2)
        {
            DoublePolygon spline = wiggle.fitSplineForStraightening(parameter.profileResolution);
            DoublePolygon boundary = parameter.profileBoundary ? axis.getBoundary() : null;
            double[][] profiles = new double[0][];
            ImCalibration calibration = parameter.getCalibration();
            double[] widths = new double[0];
            Color[] colors = null;
            String name = "";
            int channelNumber = axis.getChannel();
            Color color = parameter.getShape().display.boundary.getColor();
            // Profile width in pixels is the parameter's thickness when positive, else the axis's
            // maximum width, rounded, so 4.6 gives 5.
            int thickness = (int) Math.round(parameter.profileThickness > 0 ? parameter.profileThickness : axis.getMaxWidth());
            // "channels" gives one profile per channel, scaled by that channel's factor; "width"
            // gives the axis widths; otherwise a non-negative sourceChannelIndex picks one
            // channel, and anything else leaves profiles empty so no sections are made.
            if ("channels".equals(parameter.source))
            {
                profiles = new double[channel.count()][];
                colors = new Color[channel.count()];
                // With only one channel the single-profile branch is taken, and this reset makes
                // it pass channel 1 to getSection.
                channelNumber = 0;
                for (int i = 0; i < profiles.length; i++)
                {
                    profiles[i] = Profile.getProfile(channel.getFilteredProcessor(i, parameter.imageFilter, parameter.mode != 0), spline, thickness, parameter.profileMethod, boundary);
                    double factor = parameter.getChannelFactor(i);
                    for (int j = 0; j < profiles[i].length; j++) profiles[i][j] *= factor;
                    colors[i] = parameter.getChannelColor(i);
                }
                widths = axis.getWidths(spline, calibration);
                name = "Intensity";
            } else if ("width".equals(parameter.source))
            {
                profiles = new double[1][];
                // The width profile also serves as the widths array, so each section's width
                // statistics come from the same samples.
                profiles[0] = widths = axis.getWidths(spline);
                name = "Width[" + calibration.getFormattedUnit() + "]";
            } else if (parameter.sourceChannelIndex >= 0)
            {
                profiles = new double[1][];
                channelNumber = parameter.sourceChannelIndex;
                profiles[0] = Profile.getProfile(channel.getFilteredProcessor(parameter.sourceChannelIndex, parameter.imageFilter, parameter.mode != 0), spline, thickness, parameter.profileMethod, boundary);
                widths = axis.getWidths(spline, calibration);
                name = "Intensity";
            }
            if (profiles.length > 0)
            {
                double[][] values = new double[profiles.length][];
                // Each raw profile goes through parameter.filter and then parameter.getProfile
                // before runs are searched.
                for (int i = 0; i < profiles.length; i++) values[i] = parameter.getProfile(axis,parameter.filter(profiles[i]));
                int index = 0;
                int start = -1;
                int startChannel = -1;
                FloatLine[] arrows = new FloatLine[0];
                // Chart arrows at each run's start and end, as high as the sample value there.
                ArrayList<FloatLine> floatLines = new ArrayList<>();
                // A run opens at the first sample inside the position range and threshold and
                // closes at the first that is not; the test i < length - 1 forces a close at the
                // last sample, which never joins a run. With 5 in-range samples, start is 0 and
                // the run closes at i = 4, covering samples 0 to 3 at relative position 0.8.
                if (values.length == 1)
                {
                    for (int i = 0; i < values[0].length; i++)
                    {
                        // relative is i / n, so it runs from 0 to (n-1)/n and never reaches 1.
                        double relative = (double) i / values[0].length;
                        if (parameter.position.contains(relative) && values[0][i] >= parameter.treshold.min && values[0][i] <= parameter.treshold.max && i < values[0].length - 1)
                        {
                            if (start < 0)
                            {
                                start = i;
                                floatLines.add(new FloatLine(relative, 0, relative,values[0][i]));
                            }
                        } else if (start >= 0)
                        {
                            // The section covers samples start to i-1, with the end index
                            // exclusive.
                            // getSection takes a 1-based channel number.
                            features.add(getSection(axis, spline, channel, channelNumber + 1, start, i, relative, values[0], widths, color, ++index, parameter, false));
                            floatLines.add(new FloatLine(relative, 0, relative,values[0][i]));
                            start = -1;
                        }
                    }
                } else
                {
                    int[] indices = new int[values.length];
                    int previousTopIndex = -1;
                    for (int i = 0; i < values[0].length; i++)
                    {
                        double relative = (double) i / values[0].length;

                        // channel with the highest value at this position
                        int topIndex = 0;
                        double topValue = values[topIndex][i];
                        for (int j = 0; j < values.length; j++)
                        {
                            // Because of >=, a tie goes to the higher channel index.
                            if (values[j][i] >= topValue)
                            {
                                topValue = values[j][i];
                                topIndex = j;
                            }
                        }
                        // A run continues only while the top channel matches the one at the
                        // previous sample; at i = 0 there is no previous sample, so that check is
                        // skipped.
                        if (parameter.position.contains(relative) && topValue >= parameter.treshold.min && topValue <= parameter.treshold.max && i < values[0].length - 1 && (i == 0 || topIndex == previousTopIndex))
                        {
                            if (start < 0)
                            {
                                start = i;
                                startChannel = topIndex;
                                floatLines.add(new FloatLine(relative, 0, relative, values[startChannel][i]));
                            }
                        } else if (start >= 0)
                        {
                            Section section = getSection(axis, spline, channel, startChannel+1, start, i, relative, values[startChannel], widths, parameter.getChannelColor(startChannel), ++index, parameter, true);
                            section.setFromFilament(fromFilament);
                            // SECTION_INDEX counts sections per channel, while the "s" label uses
                            // index, which counts across all channels; runs on channels 1, 2, 1
                            // get labels s1, s2, s3 and SECTION_INDEX 1, 1, 2.
                            section.setProperty("SECTION_INDEX", ++indices[startChannel]);
                            features.add(section);
                            floatLines.add(new FloatLine(relative, 0, relative, values[topIndex][i]));
                            start = -1;
                            // When the top channel changed here, a new run opens at this same
                            // sample on the new channel without rechecking position or threshold,
                            // and no start arrow is added for it.
                            if (topIndex != previousTopIndex)
                            {
                                start = i;
                                startChannel = topIndex;
                            }
                        }
                        previousTopIndex = topIndex;
                    }
                }
                arrows = floatLines.toArray(arrows);
                if (parameter.isChartActive())
                {
                    // colors is null except in "channels" mode; the plot shows every filtered
                    // profile with the threshold, position range and run arrows, and is handed to
                    // MJ as a debug item.
                    FeaturePlot plot = new FeaturePlot("Section "+parameter.source, "Relative Position", parameter.getLabel(name), null, values, spline, parameter.treshold, parameter.position, colors);
                    plot.addArrows(arrows);
                    plot.setParent(axis.getParent());
                    MJ.addDebugItems(plot);
                }
            }
        }
        return features.toArray(new Feature[0]);
    }

    public static Section getSection(Axis axis, DoublePolygon wiggle, ImChannel channel, int channelNumber, int start, int end, double relative, double[] profile, double[] widths, Color color, int index, FeatureParameter parameter, boolean multiChannel)
    {
        // The sector ROI spans samples start to end along the spline.
        SectorRoi sectorRoi = axis.getTranservalSectionRoi(start, end, wiggle);
        sectorRoi.setStrokeColor(color);
        // The value is the mean of profile samples start to end - 1, so start 2 and end 5 average
        // samples 2, 3 and 4.
        double value = Geometry.mean(Arrays.copyOfRange(profile, start, end));
        ImCalibration calibration = axis.getCalibration();
        // channelNumber arrives 1-based; the image position and the processor take channelNumber -
        // 1.
        Section section = multiChannel ? new MultiSection("s" + index, sectorRoi, axis.getImPosition().copyNewChannel(channelNumber - 1), value, calibration, parameter) : new Section("s" + index, sectorRoi, axis.getImPosition().copyNewChannel(channelNumber - 1), value, calibration, parameter);
        Stat stat = new Stat(Arrays.copyOfRange(widths, start, end));
        section.setWidthStat(stat);
        section.setWidth(stat.mean);
        section.setRelativePosition(relative);
        // Length is the spline length between the two indices, converted with the axis
        // calibration.
        section.setLength(calibration.getDistance(wiggle.getLength(start, end)));
        section.setIntensity(channel.getProcessor(channelNumber-1));
        section.updateShapeProperty();
        section.setColor(color);
        ArrayList<DoublePolygon> sides = new ArrayList<>();
        // A side line is added only at an end inside the profile: none when start is 0, and none
        // when end is the profile's last index.
        if (start > 0) sides.add(axis.getTranservalAxis(start, wiggle));
        if (end < profile.length-1) sides.add(axis.getTranservalAxis(end, wiggle));
        section.setSides(sides.toArray(new DoublePolygon[0]));
        // TIP marks runs that touch either end of the spline.
        section.setProperty("TIP", start == 0 || end >= wiggle.npoints-1);
        return section;
    }

    @Override
    public Feature createFeature(int index, Roi roi, ImPosition imPosition, ImCalibration calibration, Parameter parameter)
    {
        // Sections built here get an "r" label and a NaN value, unlike the measured "s" sections
        // from getSection.
        return new Section("r" + index, roi, imPosition, Double.NaN, calibration, parameter);
    }

}
