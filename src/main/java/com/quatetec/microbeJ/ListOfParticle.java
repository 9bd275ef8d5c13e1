/*
 * Detects and holds the particles of one type on one image, together with the Parameter that found
 * them, and serves them as the rows of an EditList. detect walks the stack positions the settings
 * select, using a slice-fastest index p where slice = p % nSlices and frame = p / nSlices. For
 * each position, detectPosition thresholds the image or finds its maxima, then outlines the
 * objects, optionally splits clusters, and drops objects by size and location. classify then gives
 * each particle to the first shape filter that accepts it. The edit methods change the particles
 * list in place and fire a table change so views redraw. They share the counter that numbers
 * particles, and segmentedFrom, which links cut pieces back to their original.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.panels.SettingsPanel;
import com.quatetec.resultJ.ContourRoi;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.EditList;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.Geometry;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.ImFilter;
import com.quatetec.resultJ.ImFiltered;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.ListOfRoi;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.ThresholdParameter;
import com.quatetec.resultJ.TypeParameters;
import com.quatetec.resultJ.panels.ParameterPanel;
import com.quatetec.resultJ.panels.ParentPanel;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * The particles of one type found on one image, with the settings they were found with. It finds
 * them (detect), sorts them into kept and rejected by the shape filters, and is the list the edit
 * window and the results read: one row per particle, kept or not.
 */
public class ListOfParticle extends EditList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row order of the table and of getRois; the edits insert new pieces at the removed particle's
     * index so that order is kept.
     */
    protected final ArrayList<Particle> particles = new ArrayList<>();
    /**
     * The constructor and setParameters register this list with the Parameter, so the link runs
     * both ways.
     */
    protected Parameter parameters;
    protected ImPlus image;
    /**
     * Last number handed out. Only detect() resets it to 0, while detect(int) and the edits keep
     * counting, so names made since the last full detection do not repeat.
     */
    private int counter;
    /**
     * Made on the first call to getParametersPanel; being transient, it is null after the list is
     * read back and is built again.
     */
    private transient SettingsPanel panel;

    public ListOfParticle(Parameter parameters, ImPlus image) {
        this.parameters = parameters;
        this.image = image;
        // A null Parameter is allowed: detection then does nothing and getPrefix falls back to the
        // default.
        if (parameters != null) {
            parameters.setListOfParticle(this);
        }
    }

    /**
     * The particle made for each outline found; subclasses make their own kind.
     */
    protected Particle createParticle(int id, String name, Roi roi, ImPosition position, ImCalibration calibration) {
        return new Particle(id, name, roi, position, calibration, parameters);
    }

    /**
     * The start of each particle's name: the settings' PARTICLE_LABEL, or the default one.
     */
    private String getPrefix() {
        // Example: with a null or empty label, particle 3 is named "p3".
        return parameters != null && parameters.particleLabel != null && !parameters.particleLabel.isEmpty()
                ? parameters.particleLabel : getDefaultPrefix();
    }

    protected String getDefaultPrefix() {
        return "p";
    }

    public Parameter getParameters() {
        return parameters;
    }

    public List<Particle> getParticles() {
        return particles;
    }

    /**
     * The particles kept by the shape filters (or enabled by hand).
     */
    public List<Particle> getRelevantParticles() {
        // A new list on each call, so adding or removing through it leaves particles untouched,
        // though the Particle objects are shared.
        List<Particle> list = new ArrayList<>();
        for (Particle p : particles) {
            if (p.isRelevant()) {
                list.add(p);
            }
        }
        return list;
    }

    public int size() {
        return particles.size();
    }

    /**
     * Finds the particles on every position the settings select, replacing any found before.
     */
    public void detect() {
        // Clearing comes first, so with no image or detection switched off the list ends empty and
        // the change is still fired.
        particles.clear();
        counter = 0;
        if (image != null && parameters != null && parameters.isDetectionActive()) {
            parameters.setImage(image);
            ImagePlus imp = image.getImagePlus();
            if (imp != null) {
                // The thresholder is initialised once on the whole image before any position is
                // processed.
                parameters.threshold.getThresholder().init(imp);
                int min = parameters.getPositionMin(image);
                int max = parameters.getPositionMax(image);
                // max is exclusive.
                for (int p = min; p < max; p++) {
                    if (isSelected(imp, p)) {
                        detectPosition(p);
                    }
                }
            }
        }
        fireTableDataChanged();
    }

    /**
     * Whether the settings select position p (slice-fastest): only the image's current position,
     * or only its current slice and/or frame, when they say so.
     */
    protected boolean isSelected(ImagePlus imp, int p) {
        // n is at least 1 so the modulo and the division below cannot divide by zero.
        int n = Math.max(1, imp.getNSlices());
        // czt holds the 1-based channel, slice and frame of the current stack index, hence the -1
        // below.
        int[] czt = imp.convertIndexToPosition(imp.getCurrentSlice());
        // Example: n = 4 and p = 6 give slice index 2 and frame index 1, so p passes the
        // current-slice test only when slice 3 is shown.
        boolean slice = p % n == czt[1] - 1;
        boolean frame = p / n == czt[2] - 1;
        if (parameters.isCurrentPosition()) {
            return slice && frame;
        }
        // With neither switch on, every position passes.
        return (!parameters.isCurrentSlice() || slice) && (!parameters.isCurrentFrame() || frame);
    }

    /**
     * Finds the particles of one position again, the others left as they are.
     */
    public void detect(int position) {
        // Removing through the iterator avoids a ConcurrentModificationException while scanning.
        for (Iterator<Particle> it = particles.iterator(); it.hasNext();) {
            if (it.next().getImPosition().getPosition() == position) {
                it.remove();
            }
        }
        // Unlike detect(), this does not check isDetectionActive and does not reset counter, so
        // the new particles are numbered after all existing ones.
        if (image != null && parameters != null && image.getImagePlus() != null) {
            parameters.setImage(image);
            parameters.threshold.getThresholder().init(image.getImagePlus());
            detectPosition(position);
        }
        fireTableDataChanged();
    }

    /**
     * Thresholds the settings' channel (through its filter) at one position, outlines each
     * object (each label for the Omnipose and Cellpose modes), drops the objects on the edges
     * when asked, those no larger than the cut-off (pixels) and those outside the location, and
     * sorts the rest with the shape filters. With a TOLERANCE key the objects are found around
     * the image's maxima instead of by the threshold; with the convex hull switch each outline
     * is replaced by its convex hull.
     */
    protected void detectPosition(int p) {
        ImagePlus imp = image.getImagePlus();
        int nSlices = Math.max(1, imp.getNSlices());
        // Clamped into 0..nChannels-1; example: channel 3 on a 2-channel image reads channel 1.
        int channel = Math.max(0, Math.min(parameters.getChannel(), imp.getNChannels() - 1));
        // Slice and frame are split from p exactly as isSelected does.
        ImPosition position = new ImPosition(image, channel, p, p % nSlices, p / nSlices);
        ImChannel channels = image.getImChannel(position);
        ImFiltered source = channels != null ? channels.get(channel) : null;
        // A position without data for the channel is skipped without a message.
        if (source == null) {
            return;
        }
        ThresholdParameter tp = parameters.threshold;
        // The threshold path gives a binary mask directly; the other path builds one from the
        // maxima of the filtered image with tolerance TOLERANCE (0 when absent).
        ImageProcessor mask = parameters.isThresholdActive()
                ? source.getFilteredMaskProcessor(new ImFilter(parameters), tp, tp.darkBackground)
                : getMaximaMask(source.getFilteredProcessor(new ImFilter(parameters), tp.darkBackground), parameters.getD("TOLERANCE", 0), tp.darkBackground);
        if (mask == null) {
            // The position is shown 1-based.
            IJ.log("No mask for " + image.getTitle() + " at position " + (p + 1));
            return;
        }
        boolean labels = tp.getMode() == 7 || tp.getMode() == 8;
        // Modes 7 and 8 are traced label by label, all others by connected foreground. The third
        // argument is true when holes are not to be kept.
        ContourRoi[] rois = labels
                ? ListOfRoi.getRoiFromLabelMask(mask, parameters.isExcludeOnEdges(), !parameters.includeHoles)
                : ListOfRoi.getContourRoi(mask, parameters.isExcludeOnEdges(), !parameters.includeHoles);
        // Offset (0, 0) keeps the outlines in image coordinates while attaching the position.
        rois = ListOfRoi.translate(rois, 0, 0, 1, position);
        ImCalibration calibration = parameters.getCalibration();
        // Splitting happens before the size check, so each piece is checked on its own.
        if (parameters.isClusterSegmentationActive()) {
            rois = splitClusters(rois, position, calibration);
        }
        for (ContourRoi roi : rois) {
            // Fewer than 3 points cannot enclose an area. A negative cut-off counts as 0, so then
            // only outlines with no area are dropped.
            if (roi.getNCoordinates() < 3 || DoublePolygon.getArea(roi) <= Math.max(0, parameters.getCutOff())) {
                continue;
            }
            // Incremented before creating the particle, so its name and id carry the new number.
            counter++;
            // The hull is built fresh, so it gets the position through placed; otherwise the
            // traced roi is used as it is.
            Roi outline = parameters.convexHull ? placed(new PolygonRoi(roi.getFloatConvexHull(), Roi.POLYGON), position) : roi;
            Particle particle = createParticle(counter, getPrefix() + counter, outline, position, calibration);
            // Location is tested on the built particle because it needs the particle's X and Y.
            if (parameters.getLocation() != null && !parameters.getLocation().contains(particle.getX(), particle.getY())) {
                // Handing the number back keeps the numbering free of gaps for rejected objects.
                counter--;
                continue;
            }
            particle.setIntensity(source.getProcessor());
            // Classified only after intensity is set, so the particle is fully measured when the
            // filters read it.
            classify(particle);
            particles.add(particle);
        }
    }

    /**
     * Detection without a threshold (a TOLERANCE key in the settings): the objects are the areas
     * around each maximum of the image (each minimum on a light background) within the tolerance
     * (prominence) of ImageJ's Find Maxima.
     */
    private static ImageProcessor getMaximaMask(ImageProcessor ip, double tolerance, boolean darkBackground) {
        // Working on a copy leaves the source processor uninverted.
        ImageProcessor copy = ip.duplicate();
        if (!darkBackground) {
            // Inverting turns dark objects on a light background into maxima.
            copy.invert();
        }
        // ImageJ MaximumFinder with IN_TOLERANCE returns a mask of the areas within tolerance of
        // each maximum. No threshold, no edge exclusion and no EDM input are used.
        return new ij.plugin.filter.MaximumFinder().findMaxima(copy, tolerance, ImageProcessor.NO_THRESHOLD, ij.plugin.filter.MaximumFinder.IN_TOLERANCE, false, false);
    }

    /**
     * Cluster segmentation: each outline larger than the largest area of the shape filters is cut
     * into its parts by a watershed of its mask; an outline the watershed does not cut stays
     * whole.
     */
    protected ContourRoi[] splitClusters(ContourRoi[] rois, ImPosition position, ImCalibration calibration) {
        // Calibrated length of one pixel. Pixel area times unit squared gives the calibrated area;
        // example: 500 px at 0.1 per pixel is 5, compared with area.max.
        double unit = calibration.getDistance(1);
        List<ContourRoi> list = new ArrayList<>();
        for (ContourRoi roi : rois) {
            ImageProcessor inside = roi.getMask();
            // An outline without a mask is kept whole.
            if (DoublePolygon.getArea(roi) * unit * unit <= parameters.area.max || inside == null) {
                list.add(roi);
                continue;
            }
            java.awt.Rectangle b = roi.getBounds();
            // A 1-pixel border on each side keeps the watershed and tracing off the image edge.
            // That border is why the pieces are shifted by b.x - 1 and b.y - 1.
            ij.process.ByteProcessor m = new ij.process.ByteProcessor(b.width + 2, b.height + 2);
            m.insert(inside, 1, 1);
            new ij.plugin.filter.EDM().toWatershed(m);
            // Edge exclusion is off here, since every piece touches only the added border.
            ContourRoi[] parts = ListOfRoi.translate(ListOfRoi.getContourRoi(m, false, !parameters.includeHoles), b.x - 1, b.y - 1, 1, position);
            if (parts.length > 1) {
                list.addAll(Arrays.asList(parts));
            } else {
                list.add(roi);
            }
        }
        return list.toArray(new ContourRoi[0]);
    }

    /**
     * Keeps the particle under the first active shape filter whose ranges it meets; a particle no
     * filter takes is rejected and drawn with the first active filter's rejected colour.
     */
    public void classify(Particle particle) {
        // Order matters: the lowest index that accepts wins.
        ShapeFilter[] shapes = parameters.getShapes();
        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i].accept(particle, i)) {
                particle.setShapeIndex(i);
                particle.setRelevant(true);
                return;
            }
        }
        // A rejected particle still takes the first active filter's index, which decides the
        // colour it is drawn with.
        particle.setShapeIndex(parameters.getFirstActiveShape());
        particle.setRelevant(false);
    }

    /**
     * Sorts every particle again, after the settings changed.
     */
    public void classify() {
        for (Particle p : particles) {
            // Each particle is pointed at the new settings before it is sorted again.
            p.parameters = parameters;
            classify(p);
        }
        fireTableDataChanged();
    }

    public void setParameters(Parameter parameters) {
        this.parameters = parameters;
        // parameters is used without a null check here, so it must not be null.
        parameters.setListOfParticle(this);
        if (image != null) {
            parameters.setImage(image);
        }
    }

    @Override
    public int getItemCount() {
        return particles.size();
    }

    @Override
    public EditListItem getItem(int index) {
        return particles.get(index);
    }

    @Override
    public ImPlus[] getImages() {
        // At most one image.
        return image != null ? new ImPlus[]{image} : new ImPlus[0];
    }

    @Override
    public void setImage(ImPlus image) {
        this.image = image;
        if (parameters != null && image != null) {
            parameters.setImage(image);
        }
    }

    public ImPlus getImage() {
        return image;
    }

    @Override
    public Roi[] getRois() {
        // Index-aligned with particles, and so with the rows of getItem.
        Roi[] rois = new Roi[particles.size()];
        for (int i = 0; i < rois.length; i++) {
            rois[i] = particles.get(i).getRoi();
        }
        return rois;
    }

    @Override
    public String getExportTag() {
        return getPrefix();
    }

    /**
     * Mode 0 finds the particles again on every position, mode 1 on the image's current one.
     */
    @Override
    public void reset(int mode) {
        // Mode 1 needs an image; anything else, or mode 1 without an image, detects everything
        // again.
        if (mode == 1 && image != null && image.getImagePlus() != null) {
            ImagePlus imp = image.getImagePlus();
            int[] czt = imp.convertIndexToPosition(imp.getCurrentSlice());
            // Example: with 5 slices, slice 3 of frame 2 gives (2-1)*5 + 3-1 = 7, the same index
            // detectPosition splits back.
            detect((czt[2] - 1) * imp.getNSlices() + czt[1] - 1);
        } else {
            detect();
        }
    }

    /**
     * The outlines of every particle, kept ones in their colour and rejected ones in the
     * rejected colour.
     */
    public Overlay getOverlay(boolean label, boolean orientation) {
        Overlay overlay = new Overlay();
        for (Particle p : particles) {
            // Each particle builds its own overlay; its rois are copied into the combined one.
            Overlay o = p.getOverlayBoundary(label, orientation);
            for (Roi r : o.toArray()) {
                overlay.add(r);
            }
        }
        return overlay;
    }

    @Override
    public ParameterPanel getParametersPanel(ParentPanel parent) {
        // Built once, so later calls return the same panel with its edits.
        if (panel == null) {
            panel = new SettingsPanel();
            panel.setParameters(parameters);
            if (image != null) {
                panel.setImage(image);
            }
        }
        return panel;
    }

    /**
     * Takes the settings edited in the panel and sorts the particles again with them.
     */
    @Override
    public void updateParametersPanel() {
        if (panel != null) {
            Property p = panel.getParameters();
            if (p != null) {
                // Only the sorting runs again: outlines are not re-detected, so settings such as
                // the cut-off act on the next detect.
                setParameters(new Parameter(p));
                classify();
            }
        }
    }

    /**
     * Takes the table's listeners away (before the list is written to a file) and gives back
     * those it had.
     */
    public EventListenerList detachListeners() {
        // An empty list is swapped in so that nothing written with the list reaches the listeners.
        // The caller must hand the returned list to attachListeners afterwards.
        EventListenerList l = listenerList;
        listenerList = new EventListenerList();
        return l;
    }

    public void attachListeners(EventListenerList l) {
        // A null list becomes an empty one, so later fire calls still have listeners to walk.
        listenerList = l != null ? l : new EventListenerList();
    }

    ////// the edits of the edit window

    /**
     * The property keys the edits write: the event number (1-6) and the cell type.
     */
    public static final String EVENT = "EVENT";
    public static final String CELL_TYPE = "CELL_TYPE";

    /**
     * Pieces smaller than this (pixels) are dropped by a cut.
     */
    public static final double MIN_PIECE_AREA = 4;

    // each piece made by segment, with the particle it was cut from (for cancelSegmentation)
    private transient IdentityHashMap<Particle, Particle> segmentedFrom;

    /**
     * Created lazily because the field is transient and is null after reading back.
     */
    private IdentityHashMap<Particle, Particle> getSegmentedFrom() {
        if (segmentedFrom == null) {
            segmentedFrom = new IdentityHashMap<>();
        }
        return segmentedFrom;
    }

    @Override
    public EditListItem[] delete(EditListItem[] items) {
        List<EditListItem> removed = new ArrayList<>();
        for (EditListItem item : items) {
            // Only particles still in the list count as removed; others are left out of the
            // result.
            if (item instanceof Particle && removeParticle((Particle) item)) {
                removed.add(item);
            }
        }
        if (!removed.isEmpty()) {
            // The change is fired only when something was removed.
            fireTableDataChanged();
        }
        return removed.toArray(new EditListItem[0]);
    }

    /**
     * Compared by identity, so a distinct particle with equal contents is never removed instead.
     */
    private boolean removeParticle(Particle p) {
        for (int i = 0; i < particles.size(); i++) {
            if (particles.get(i) == p) {
                particles.remove(i);
                return true;
            }
        }
        return false;
    }

    private int indexOf(Particle p) {
        for (int i = 0; i < particles.size(); i++) {
            if (particles.get(i) == p) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Enables the particles (kept whatever the shape filters say); when all of them already are,
     * disables them. Returns them.
     */
    public Particle[] enable(Particle[] list) {
        // all starts true, so an empty array sets nothing but still fires the change.
        boolean all = true;
        for (Particle p : list) {
            // Example: with 2 of 3 enabled, all is false and all three get enabled; a second call
            // disables all three.
            all &= p.isRelevant();
        }
        for (Particle p : list) {
            p.setRelevant(!all);
        }
        fireTableDataChanged();
        return list;
    }

    /**
     * Tags the particles with the event (1-6); particles that already have it lose it.
     */
    public Particle[] setEvent(Particle[] list, int event) {
        for (Particle p : list) {
            Object e = p.getProperty(EVENT);
            // The event works as a toggle: the same event clears it, and any other value is
            // replaced.
            if (e instanceof Integer && (Integer) e == event) {
                p.getProperties().remove(EVENT);
            } else {
                p.setProperty(EVENT, event);
            }
        }
        fireTableDataChanged();
        return list;
    }

    /**
     * Gives the particles a cell type (a type title of their shape filter, or any name); an empty
     * or null type takes it away. A type of the shape filter also gives its colour.
     */
    public Particle[] setType(Particle[] list, String type) {
        for (Particle p : list) {
            if (type == null || type.isEmpty()) {
                p.getProperties().remove(CELL_TYPE);
                continue;
            }
            p.setProperty(CELL_TYPE, type);
            // The colour changes only for a type title of the particle's own shape filter; with
            // several matches the last one wins.
            for (TypeParameters t : p.getShapeFilter().types) {
                if (type.equals(t.title) && t.color != null) {
                    p.setColor(t.color);
                }
            }
        }
        fireTableDataChanged();
        return list;
    }

    /**
     * Swaps the two poles of each particle: its axis and its profile run the other way and its
     * angle turns by 180 degrees.
     */
    public Particle[] flipPoles(Particle[] list) {
        for (Particle p : list) {
            Axis axis = p.getAxis();
            if (axis != null) {
                axis.flipPoles();
            }
            // Example: 30 becomes -150, -90 becomes 90, and 0 becomes 180.
            p.angle = p.angle > 0 ? p.angle - 180 : p.angle + 180;
            // The profiles are reversed so they start from the new first pole.
            for (String key : new String[]{"PROFILE_X", "PROFILE_Y", "PROFILE"}) {
                if (p.getProperty(key) instanceof float[]) {
                    p.setProperty(key, Geometry.reverse((float[]) p.getProperty(key)));
                }
            }
        }
        fireTableDataChanged();
        return list;
    }

    /**
     * Swaps the two sides of each particle's axis.
     */
    public Particle[] flipSides(Particle[] list) {
        for (Particle p : list) {
            Axis axis = p.getAxis();
            if (axis != null) {
                axis.flipSides();
            }
        }
        fireTableDataChanged();
        return list;
    }

    /**
     * Cuts particles with the segmentors: a line cuts along itself (a transversal line, which
     * ends on the outline, is first stretched past it), an area cuts the particle into the parts
     * inside and outside it. Each particle cut in two or more pieces is replaced by them; the
     * others are returned. The particles cut are the given ones; with none given, those a drawn
     * segmentor meets at its position (a transversal cut needs its particle).
     */
    public Particle[] segment(Particle[] list, Roi[] segmentors, boolean transversal) {
        List<Particle> rejected = new ArrayList<>();
        // Null segmentors return the given list unchanged and fire no change.
        if (segmentors == null) {
            return list;
        }
        for (Roi s : segmentors) {
            if (s == null) {
                continue;
            }
            // Only a transversal line is stretched, by 3 pixels past each end, so the cut fully
            // crosses the outline it ends on.
            Roi cut = transversal && !s.isArea() ? extend(s, 3) : s;
            // A transversal cut without given particles cuts nothing.
            Particle[] targets = list != null && list.length > 0 ? list
                    : transversal ? new Particle[0] : getParticlesMet(cut);
            for (Particle p : targets) {
                Roi[] pieces = cut(p.getRoi(), cut);
                // A particle is rejected if the cut leaves fewer than 2 pieces, or if it is no
                // longer in the list, for example after an earlier segmentor already cut it.
                if (pieces.length < 2 || indexOf(p) < 0) {
                    rejected.add(p);
                    continue;
                }
                int index = indexOf(p);
                particles.remove(index);
                // A piece that is cut again passes on its own original. All pieces therefore map
                // to the first uncut particle, and one cancel restores it whole.
                Particle origin = getSegmentedFrom().containsKey(p) ? getSegmentedFrom().remove(p) : p;
                for (Roi piece : pieces) {
                    Particle n = newParticle(piece, p.getImPosition());
                    n.setParent(p.getParent());
                    // The pieces take the old slot in cut's order, largest first.
                    particles.add(index++, n);
                    getSegmentedFrom().put(n, origin);
                }
            }
        }
        fireTableDataChanged();
        return rejected.toArray(new Particle[0]);
    }

    /**
     * Puts back the particle each given piece was cut from, in place of all its pieces still in
     * the list. Returns the particles put back.
     */
    public Particle[] cancelSegmentation(Particle[] list) {
        List<Particle> restored = new ArrayList<>();
        for (Particle p : list) {
            // Only pieces have an origin. restored.contains stops two pieces of one origin from
            // putting it back twice.
            Particle origin = getSegmentedFrom().get(p);
            if (origin == null || restored.contains(origin)) {
                continue;
            }
            int index = -1;
            // Every entry for this origin is forgotten, including pieces already deleted from the
            // list (i < 0).
            for (Iterator<Map.Entry<Particle, Particle>> it = getSegmentedFrom().entrySet().iterator(); it.hasNext();) {
                Map.Entry<Particle, Particle> e = it.next();
                if (e.getValue() == origin) {
                    int i = indexOf(e.getKey());
                    if (i >= 0) {
                        particles.remove(i);
                        // The lowest index is kept. Example: pieces at 4 and 5 give 4 in either
                        // removal order, since removing 4 first moves the other piece to 4.
                        index = index < 0 ? i : Math.min(index, i);
                    }
                    it.remove();
                }
            }
            // When none of its pieces remain, the origin is appended at the end.
            particles.add(index >= 0 ? index : particles.size(), origin);
            restored.add(origin);
        }
        fireTableDataChanged();
        return restored.toArray(new Particle[0]);
    }

    /**
     * Joins particles of one position into one: the union of their outlines, or its convex hull
     * when they do not touch. Returns the new particle, or none when fewer than two were given.
     */
    public Particle[] join(Particle[] list) {
        if (list == null || list.length < 2) {
            return new Particle[0];
        }
        // Null outlines are skipped; null comes back only when every given particle had none.
        Roi joined = union(list);
        if (joined == null) {
            return new Particle[0];
        }
        // The joined particle takes the lowest index among the particles it replaces.
        int index = particles.size();
        for (Particle p : list) {
            int i = indexOf(p);
            if (i >= 0) {
                index = Math.min(index, i);
                particles.remove(i);
            }
            // Joined particles drop their origin, so a join cannot be undone through
            // cancelSegmentation.
            getSegmentedFrom().remove(p);
        }
        // The new particle takes the first particle's position and parent.
        Particle n = newParticle(joined, list[0].getImPosition());
        n.setParent(list[0].getParent());
        // The min guards the index when none of the given particles were in the list.
        particles.add(Math.min(index, particles.size()), n);
        fireTableDataChanged();
        return new Particle[]{n};
    }

    /**
     * Adds a particle drawn by hand at a position. With join, it is joined with the particles it
     * overlaps; otherwise their area is taken out of it. Returns the new particle (none when
     * nothing is left of it).
     */
    public Particle[] addParticle(Roi roi, ImPosition position, Particle[] overlapped, boolean join) {
        // a painted shape is kept as the outline of its largest piece
        Roi outline = roi instanceof ShapeRoi ? largest(((ShapeRoi) roi).getRois()) : roi;
        // A painted shape with no piece of at least MIN_PIECE_AREA yields nothing.
        if (outline == null) {
            return new Particle[0];
        }
        if (overlapped != null && overlapped.length > 0) {
            if (join) {
                Particle drawn = newParticle(outline, position);
                Particle[] all = new Particle[overlapped.length + 1];
                System.arraycopy(overlapped, 0, all, 0, overlapped.length);
                all[overlapped.length] = drawn;
                // The drawn particle is added first so that join finds it by identity and replaces
                // it along with the others; join fires the change.
                particles.add(drawn);
                return join(all);
            }
            ShapeRoi s = new ShapeRoi(outline);
            for (Particle p : overlapped) {
                if (p.getRoi() != null) {
                    // Each overlapped outline is subtracted in turn, and only the largest
                    // remaining piece is kept.
                    s = s.not(new ShapeRoi(p.getRoi()));
                }
            }
            outline = largest(s.getRois());
            if (outline == null) {
                return new Particle[0];
            }
        }
        Particle n = newParticle(outline, position);
        particles.add(n);
        fireTableDataChanged();
        return new Particle[]{n};
    }

    /**
     * Gives the particle a new outline, measured and sorted again.
     */
    public Particle[] setOutline(Particle p, Roi roi) {
        if (p == null || roi == null) {
            return new Particle[0];
        }
        // placed works on a copy, so the caller's roi is left unchanged and the outline carries
        // the particle's position.
        p.setRoi(placed(roi, p.getImPosition()));
        setIntensity(p);
        classify(p);
        fireTableDataChanged();
        return new Particle[]{p};
    }

    /**
     * A new particle of the list's kind, numbered after the others, measured and sorted.
     */
    protected Particle newParticle(Roi roi, ImPosition position) {
        // The counter continues from detection and earlier edits.
        counter++;
        Particle p = createParticle(counter, getPrefix() + counter, placed(roi, position), position,
                parameters != null ? parameters.getCalibration() : null);
        setIntensity(p);
        // classify reads the shape filters from parameters, so it is skipped without them.
        if (parameters != null) {
            classify(p);
        }
        return p;
    }

    private void setIntensity(Particle p) {
        ImagePlus imp = image != null ? image.getImagePlus() : null;
        ImPosition pos = p.getImPosition();
        if (imp == null || pos == null) {
            return;
        }
        // The channel is clamped as in detectPosition, or is 0 without settings; getStackIndex
        // takes 1-based values.
        int c = Math.max(0, parameters != null ? Math.min(parameters.getChannel(), imp.getNChannels() - 1) : 0);
        int z, t;
        // Hyperstack positions carry their own slice and frame; other positions are split from the
        // index as in isSelected.
        if (pos.isHyperStack()) {
            z = pos.getSlice() + 1;
            t = pos.getFrame() + 1;
        } else {
            z = pos.getPosition() % Math.max(1, imp.getNSlices()) + 1;
            t = pos.getPosition() / Math.max(1, imp.getNSlices()) + 1;
        }
        p.setIntensity(imp.getStack().getProcessor(imp.getStackIndex(c + 1, z, t)));
    }

    /**
     * A copy of the roi at the position, as the detection places its outlines.
     */
    private static Roi placed(Roi roi, ImPosition position) {
        // The clone leaves the caller's roi unchanged.
        Roi r = (Roi) roi.clone();
        if (position != null) {
            if (position.isHyperStack()) {
                // Channel 0 ties the roi to no single channel, in ImageJ's hyperstack positioning.
                r.setPosition(0, position.getSlice() + 1, position.getFrame() + 1);
            } else {
                // Stack positions are 1-based in ImageJ.
                r.setPosition(position.getPosition() + 1);
            }
        }
        return r;
    }

    /**
     * The particles whose outline the roi meets, at the roi's position when it has one.
     */
    private Particle[] getParticlesMet(Roi roi) {
        List<Particle> met = new ArrayList<>();
        DoublePolygon dp = new DoublePolygon(roi);
        for (Particle p : particles) {
            Roi r = p.getRoi();
            if (r == null) {
                continue;
            }
            // ImageJ uses position 0 for no position, so when either side has none the outlines
            // are compared anyway.
            if (roi.getPosition() > 0 && r.getPosition() > 0 && roi.getPosition() != r.getPosition()) {
                continue;
            }
            if (dp.overlaps(r)) {
                met.add(p);
            }
        }
        return met.toArray(new Particle[0]);
    }

    /**
     * The pieces of the outline the cut leaves (largest first), pieces under MIN_PIECE_AREA
     * dropped: a line takes a thin band out of it, an area splits it into the parts inside and
     * outside.
     */
    public static Roi[] cut(Roi outline, Roi cut) {
        if (outline == null || cut == null) {
            return new Roi[0];
        }
        List<Roi> pieces = new ArrayList<>();
        ShapeRoi s = new ShapeRoi(outline);
        if (cut.isArea()) {
            // The ShapeRoi operations change the shape they are called on, so each side works on
            // its own clone of the outline.
            addPieces(pieces, ((ShapeRoi) s.clone()).and(new ShapeRoi(cut)));
            addPieces(pieces, ((ShapeRoi) s.clone()).not(new ShapeRoi(cut)));
        } else {
            FloatPolygon fp = cut.getFloatPolygon();
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < fp.npoints; i++) {
                if (i == 0) {
                    path.moveTo(fp.xpoints[i], fp.ypoints[i]);
                } else {
                    path.lineTo(fp.xpoints[i], fp.ypoints[i]);
                }
            }
            // A band 1.5 pixels wide is taken out along the line. Butt caps keep the band from
            // running past the line's ends.
            Shape band = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(path);
            addPieces(pieces, s.not(new ShapeRoi(band)));
        }
        // Largest first, so callers reading pieces[0] get the main part.
        pieces.sort((a, b) -> Double.compare(DoublePolygon.getArea(b), DoublePolygon.getArea(a)));
        return pieces.toArray(new Roi[0]);
    }

    private static void addPieces(List<Roi> pieces, ShapeRoi s) {
        for (Roi r : s.getRois()) {
            // Only area pieces of at least MIN_PIECE_AREA are kept.
            if (r != null && r.isArea() && DoublePolygon.getArea(r) >= MIN_PIECE_AREA) {
                pieces.add(new PolygonRoi(r.getFloatPolygon(), Roi.POLYGON));
            }
        }
    }

    private static Roi largest(Roi[] rois) {
        Roi best = null;
        // Starting at MIN_PIECE_AREA means a smaller piece is never chosen. With >=, a later piece
        // of equal area wins.
        double area = MIN_PIECE_AREA;
        for (Roi r : rois) {
            double a = r != null && r.isArea() ? DoublePolygon.getArea(r) : 0;
            if (a >= area) {
                area = a;
                best = r;
            }
        }
        return best != null ? new PolygonRoi(best.getFloatPolygon(), Roi.POLYGON) : null;
    }

    /**
     * The union of the outlines as one polygon, or the convex hull of the union when it falls
     * apart.
     */
    private static Roi union(Particle[] list) {
        ShapeRoi s = null;
        for (Particle p : list) {
            Roi r = p.getRoi();
            if (r != null) {
                // Null outlines are skipped; the first real one starts the union.
                s = s == null ? new ShapeRoi(r) : s.or(new ShapeRoi(r));
            }
        }
        if (s == null) {
            return null;
        }
        Roi[] rois = s.getRois();
        // A single area piece means the outlines touch. Otherwise the hull bridges the gaps.
        if (rois.length == 1 && rois[0].isArea()) {
            return new PolygonRoi(rois[0].getFloatPolygon(), Roi.POLYGON);
        }
        return new PolygonRoi(s.getFloatConvexHull(), Roi.POLYGON);
    }

    /**
     * The line stretched by d pixels past each end.
     */
    private static Roi extend(Roi line, double d) {
        FloatPolygon fp = line.getFloatPolygon();
        int n = fp.npoints;
        if (n < 2) {
            return line;
        }
        float[] x = Arrays.copyOf(fp.xpoints, n);
        float[] y = Arrays.copyOf(fp.ypoints, n);
        // Lengths of the first and last segments; a zero length leaves that end in place and
        // avoids dividing by zero.
        double l0 = Math.hypot(x[0] - x[1], y[0] - y[1]);
        double l1 = Math.hypot(x[n - 1] - x[n - 2], y[n - 1] - y[n - 2]);
        if (l0 > 0) {
            // Example: x0 = 10, x1 = 14 and equal y give l0 = 4, so x0 moves to 10 + (-4/4)*3 = 7.
            x[0] += (float) ((x[0] - x[1]) / l0 * d);
            y[0] += (float) ((y[0] - y[1]) / l0 * d);
        }
        if (l1 > 0) {
            x[n - 1] += (float) ((x[n - 1] - x[n - 2]) / l1 * d);
            y[n - 1] += (float) ((y[n - 1] - y[n - 2]) / l1 * d);
        }
        Roi r = new PolygonRoi(new FloatPolygon(x, y, n), Roi.POLYLINE);
        // The stretched copy takes over the original line's attributes.
        r.copyAttributes(line);
        return r;
    }
}
