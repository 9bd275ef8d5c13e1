/*
 * Detects the features of one feature type in the cells of a parent list. find runs the type's
 * detector on one cell and adds each feature to this list and to the cell's affiliation slot
 * numbered type. link then turns the kept, shown features into Associations, which give each
 * feature its PARENT values and the cell its counts per localisation. The static detect drives the
 * whole pass: one list per active feature type, then colocalization between types and, if enabled,
 * a peak fit per cell. Deleting or hiding features relinks their cells.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Distance;
import com.quatetec.resultJ.DoublePolygon;
import com.quatetec.resultJ.EditListItem;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImChannel;
import com.quatetec.resultJ.PeakFit;
import com.quatetec.resultJ.PeakPoint;
import com.quatetec.resultJ.Profile;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.panels.ParameterPanel;
import com.quatetec.resultJ.panels.ParentPanel;

import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The features of one feature type found in the cells of one particle list: for each kept cell,
 * the features its FeatureParameter finds along the cell's axis, contour and channel, sorted by
 * the feature type's shape filter, each linked to its cell by an Association. The link gives each
 * feature its PARENT value (location, distance and localisation in the cell), and each cell the
 * count of its features per localisation under the feature type's key.
 */
public class ListOfFeature extends ListOfParticle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Evaluations allowed to one peak fit.
     */
    private static final int PEAK_FIT_MAX_EVAL = 20000;

    /**
     * The cells searched. Their image becomes this list's image, and detection does nothing while
     * parents is null.
     */
    private final ListOfParticle parents;
    /**
     * Equals the type's place in FeatureParameter.toArray; both the cells' affiliation and
     * COLOCALIZATION_INDEX index by that place.
     */
    private final int type;

    /**
     * type is the place of the feature type among those of the cells' settings: the cells keep
     * their features of this type under it (Bacteria.affiliation).
     */
    public ListOfFeature(FeatureParameter parameters, ListOfParticle parents, int type) {
        super(parameters, parents != null ? parents.getImage() : null);
        this.parents = parents;
        this.type = type;
    }

    public FeatureParameter getFeatureParameters() {
        return (FeatureParameter) parameters;
    }

    /**
     * The key of this feature type in the cells' values: its title, or the feature's title.
     */
    private String getFeatureKey() {
        String title = parameters.getTitle();
        // The key names the cell's localisation counts and prefixes its peak-fit values, so
        // renaming the type moves those values to a new key.
        return title != null && !title.isEmpty() ? title : getFeatureParameters().getFeatureInstance().getTitle();
    }

    @Override
    protected String getDefaultPrefix() {
        return "f";
    }

    /**
     * Finds the features of every cell again.
     */
    @Override
    public void detect() {
        // Every feature is dropped before the search, so features of cells that were removed or
        // are no longer kept disappear too.
        particles.clear();
        if (parents != null && parameters.isDetectionActive()) {
            // All cells are visited, kept or not, because find also clears the affiliation of
            // cells that end up with no features.
            for (Particle cell : parents.getParticles()) {
                find(cell);
            }
        }
        // The table is refreshed once after the whole pass, not once per cell.
        fireTableDataChanged();
    }

    /**
     * Finds the features of the cells of one position again.
     */
    @Override
    public void detect(int position) {
        // Only the features on this position are removed, through the iterator so the list can
        // shrink while it is walked; other positions keep their features.
        for (Iterator<Particle> it = particles.iterator(); it.hasNext();) {
            if (it.next().getImPosition().getPosition() == position) {
                it.remove();
            }
        }
        if (parents != null && parameters.isDetectionActive()) {
            for (Particle cell : parents.getParticles()) {
                if (cell.getImPosition().getPosition() == position) {
                    find(cell);
                }
            }
        }
        fireTableDataChanged();
    }

    /**
     * The features of one cell: found by the feature type on the cell's axis, outline and
     * channels, sorted by the shape filter, and the kept ones linked to the cell. A cell that is
     * not kept, or has no axis, has none.
     */
    public List<Feature> find(Particle cell) {
        List<Feature> features = new ArrayList<Feature>();
        // Cleared before any early return, so a cell that is no longer kept, or has lost its axis,
        // keeps no features from an earlier run.
        if (cell instanceof Bacteria) {
            ((Bacteria) cell).affiliation.get(type).clear();
        }
        Axis axis = cell.getAxis();
        ImChannel channel = image != null ? image.getImChannel(cell.getImPosition()) : null;
        // A cell without channel data, because there is no image or nothing at its position, is
        // skipped as well.
        if (!cell.isRelevant() || axis == null || axis.isEmpty() || channel == null) {
            return features;
        }
        FeatureParameter fp = getFeatureParameters();
        // The detector gets the cell's outline, axis, channel data, settings and Roi, and returns
        // every candidate; classification follows below.
        Feature[] found = fp.getFeatureInstance().getFeature(cell.getPolygon(), axis, channel, fp, cell.getRoi());
        for (Feature f : found) {
            // The parent is set first so that link and recount can find the cell through
            // getParent.
            f.setParent(cell);
            classify(f);
            features.add(f);
            // Every candidate stays in the list whatever classify decides; link is where features
            // that are not kept are skipped.
            particles.add(f);
            if (cell instanceof Bacteria) {
                ((Bacteria) cell).affiliation.add(type, f);
            }
        }
        // Linking waits until all features of the cell are known, because ranks and the midmost
        // link depend on the whole set.
        link(cell, features);
        return features;
    }

    /**
     * Links the kept features of a cell that are not hidden to it: each gets its PARENT value, and
     * the cell the count of them per localisation.
     */
    private void link(Particle cell, List<? extends Particle> features) {
        AssociationParameter ap = getFeatureParameters().getAssociation();
        ArrayList<Association> associations = new ArrayList<Association>();
        for (Particle f : features) {
            if (f.isRelevant() && !isHidden(f)) {
                ParentAssociation pa = getParentAssociation(cell, f, ap);
                if (pa != null) {
                    Association a = new Association(cell, f, pa);
                    RelativePosition rp = a.getRelativePosition();
                    if (rp != null) {
                        // A link is midcell when its relative position lies within the threshold
                        // on either side of zero. With a threshold of 0.1, positions -0.05 and 0.1
                        // are midcell, but 0.15 is not.
                        rp.isMidcell = Math.abs(rp.position) <= ap.midCellThreshold;
                    }
                    associations.add(a);
                }
            }
        }
        // Ranks, midmost and the values are set once every link of the cell is known.
        Association.setAssociationIndex(associations);
        Association.setMidMostAssociation(associations);
        for (Association a : associations) {
            a.getChild().setProperty("PARENT", a.getProperties());
        }
        // The cell's count is replaced rather than added to, so relinking after an edit gives the
        // current numbers.
        cell.setProperty(getFeatureKey(), Association.getLocalisationTypeCount(associations));
    }

    /**
     * Deleted features leave their cells' counts.
     */
    @Override
    public EditListItem[] delete(EditListItem[] items) {
        EditListItem[] removed = super.delete(items);
        recount(removed);
        return removed;
    }

    /**
     * Hidden features leave their cells' counts, and come back to them when shown again.
     */
    @Override
    public void setHidden(EditListItem[] items, boolean hide) {
        super.setHidden(items, hide);
        // Hiding or showing changes which features the counts include, since link skips hidden
        // ones.
        recount(items);
    }

    /**
     * Links the features of the cells of the given features again.
     */
    private void recount(EditListItem[] items) {
        for (EditListItem item : items) {
            // Items without a parent cell are skipped.
            Particle cell = ((Particle) item).getParent();
            if (cell != null) {
                List<Particle> features = new ArrayList<Particle>();
                // The cell's features are gathered from what this list holds at this point; a
                // hidden one is gathered but then skipped by link.
                for (Particle f : particles) {
                    if (f.getParent() == cell) {
                        features.add(f);
                    }
                }
                // A cell shared by several items is relinked once per item, and each pass gives
                // the same result.
                link(cell, features);
            }
        }
    }

    /**
     * The search for the link of a child to a cell. Inside (when the settings allow it): the
     * child's centre lies in the cell, or within a pixel of its outline, as for the features found
     * on the outline itself. Otherwise outside (when allowed): the link goes to the nearest point
     * of the outline, valid under OUTSIDE_DISTMAX (calibrated; 0 for no limit), bent outwards for
     * a Bézier linker. Null when neither holds.
     */
    private static ParentAssociation getParentAssociation(Particle cell, Particle child, AssociationParameter ap) {
        // The child's centre is the anchor in every case; a parent anchor is set only for an
        // outside link.
        ParentAssociation pa = new ParentAssociation();
        FloatPoint anchor = child.getCenter();
        pa.setChildAnchor(anchor);
        FloatPoint nearest = cell.getNearestPoint(anchor);
        double d = anchor.getDist(nearest);
        boolean inside = cell.contains(anchor.x, anchor.y);
        // The one-pixel margin counts a child whose centre is 0.8 from the outline as inside, but
        // not one at 1.5.
        if (ap.isInsideActive() && (inside || d <= 1)) {
            pa.setInside(true);
            pa.setDistance(0);
            pa.setValid(true);
            return pa;
        }
        // A child inside the cell never gets an outside link, so with inside linking off it has no
        // link at all.
        if (ap.isOutsideActive() && !inside) {
            ImCalibration cal = cell.getCalibration();
            // dist is the calibrated form of the pixel distance d.
            double dist = cal.getDistance(d);
            pa.setInside(false);
            pa.setUseParentAnchor(true);
            pa.setParentAnchor(nearest);
            if (ap.bezierLinker) {
                FloatPoint c = cell.getCenter();
                double l = nearest.getDist(c);
                // A nearest point lying on the cell centre gives no direction, so no control point
                // is set.
                if (l > 0) {
                    // The control point is pushed outwards along the line from the cell centre
                    // through the nearest point, scaled by the child's distance times the factor.
                    // With centre (0,0), nearest (10,0), d = 5 and factor 1, k = 0.5 and the point
                    // is (15,0).
                    double k = ap.bezierLinkerFactor * d / l;
                    pa.setParentBezierAnchor(new FloatPoint(nearest.x + (nearest.x - c.x) * k, nearest.y + (nearest.y - c.y) * k));
                }
            }
            // An OUTSIDE_DISTMAX of 0 or below is passed as the largest double, so every distance
            // is within it.
            pa.setDistance(dist, ap.outsideDistMax > 0 ? ap.outsideDistMax : Double.MAX_VALUE);
            return pa.isValid() ? pa : null;
        }
        return null;
    }

    /**
     * The features are found from the cells' settings; they have no settings panel of their own.
     */
    @Override
    public ParameterPanel getParametersPanel(ParentPanel parent) {
        return null;
    }

    @Override
    public void updateParametersPanel() {
    }

    /**
     * The features of every feature type of every particle list (lists of features are left
     * out), then the colocalizations between the feature types of one particle type, and, with the
     * Peak fit settings on, the peak fit of each cell's profiles.
     */
    public static ListOfFeature[] detect(ListOfParticle[] lists) {
        ArrayList<ListOfFeature> all = new ArrayList<ListOfFeature>();
        for (ListOfParticle cells : lists) {
            // Feature lists are skipped, so features are never searched for inside other features.
            if (cells == null || cells instanceof ListOfFeature || cells.getParameters() == null) {
                continue;
            }
            FeatureParameter[] fps = FeatureParameter.toArray(cells.getParameters());
            ListOfFeature[] features = new ListOfFeature[fps.length];
            for (int i = 0; i < fps.length; i++) {
                // The array place i becomes the type, which the cells' affiliation and
                // COLOCALIZATION_INDEX both use.
                features[i] = new ListOfFeature(fps[i], cells, i);
                // Each list is detected before colocalize, which needs the features of every type
                // of this particle list.
                features[i].detect();
            }
            colocalize(features);
            // The Peak fit settings are read once from the particle list's settings and used for
            // all its feature types.
            PeakFitParameters peakFit = new PeakFitParameters(cells.getParameters());
            if (peakFit.isActive()) {
                for (ListOfFeature l : features) {
                    l.fitPeaks(peakFit);
                }
            }
            for (ListOfFeature l : features) {
                all.add(l);
            }
        }
        return all.toArray(new ListOfFeature[0]);
    }

    /**
     * For each feature type with colocalization on (the COLOCALIZATION keys of its settings): the
     * distance of each kept feature to the nearest kept feature of the type COLOCALIZATION_INDEX
     * (0-based) on the same position, under the threshold and in the mode the settings give.
     * Each feature gets COLOCALIZATION (the distance, NaN when none is close enough) and
     * COLOCALIZATION_NAME (the other feature's name, empty when none).
     */
    private static void colocalize(ListOfFeature[] features) {
        for (ListOfFeature l : features) {
            ColocalizationParameter cp = new ColocalizationParameter(l.getParameters());
            int index = cp.getIndex();
            // The other type is found by its place in the given array; an index outside it leaves
            // this type without COLOCALIZATION values.
            if (!cp.isActive() || index < 0 || index >= features.length) {
                continue;
            }
            // The feature type's calibration is handed to cp before any distance is measured.
            cp.setCalibration(l.getParameters().getCalibration());
            List<Particle> others = features[index].getRelevantParticles();
            for (Particle f : l.getRelevantParticles()) {
                Distance best = null;
                Particle nearest = null;
                for (Particle g : others) {
                    // A feature is never its own partner, which matters when the index names its
                    // own type; features on other positions are ignored.
                    if (g == f || g.getImPosition().getPosition() != f.getImPosition().getPosition()) {
                        continue;
                    }
                    Distance d = cp.getDist(null, f, g);
                    // Distances are compared by absolute value, so a negative result counts by its
                    // size: -2 beats 3. An empty Distance is never a candidate.
                    if (!d.isEmpty() && (best == null || Math.abs(d.getValue()) < Math.abs(best.getValue()))) {
                        best = d;
                        nearest = g;
                    }
                }
                f.setProperty("COLOCALIZATION", best != null ? best.getValue() : Double.NaN);
                f.setProperty("COLOCALIZATION_NAME", nearest != null ? nearest.getName() : "");
            }
        }
    }

    /**
     * Fits the profile of this feature type along each kept cell, within its position range, with
     * every model the Peak fit settings name, and keeps the one with the fewest peaks whose R²
     * reaches the minimum. The cell gets
     * key_PEAK_COUNT (active peaks, 0 without a fit), key_PEAK_RSQUARED and key_PEAK_POSITION (the
     * relative position of the strongest peak, NaN without a fit).
     */
    private void fitPeaks(PeakFitParameters peakFit) {
        String key = getFeatureKey();
        for (Particle cell : parents.getRelevantParticles()) {
            // the part of the profile where this feature type is searched, at i/n
            double[] profile = getProfile(cell);
            Range position = getFeatureParameters().position;
            ArrayList<double[]> points = new ArrayList<double[]>();
            for (int i = 0; i < profile.length; i++) {
                // Sample i of n sits at i/n; with 10 samples r runs 0, 0.1 up to 0.9. Only samples
                // inside the position range and not NaN are fitted.
                double r = (double) i / profile.length;
                if (position.contains(r) && !Double.isNaN(profile[i])) {
                    points.add(new double[]{r, profile[i]});
                }
            }
            double[] r = new double[points.size()];
            double[] v = new double[points.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = points.get(i)[0];
                v[i] = points.get(i)[1];
            }
            // At least three points are needed to fit; fewer leave the cell with a count of 0 and
            // NaN values.
            PeakFit fit = r.length > 2 ? getBestFit(peakFit, r, v) : null;
            PeakPoint strongest = null;
            int count = 0;
            if (fit != null) {
                for (PeakPoint p : fit.getPeakPoints()) {
                    if (p != null && p.isActive()) {
                        count++;
                        // The strongest is the active peak with the largest amplitude; its
                        // position is on the same 0 to 1 scale as r.
                        if (strongest == null || p.amplitude > strongest.amplitude) {
                            strongest = p;
                        }
                    }
                }
            }
            // Every kept cell gets all three values, fitted or not, so values from an earlier run
            // are always replaced.
            cell.setProperty(key + "_PEAK_COUNT", count);
            cell.setProperty(key + "_PEAK_RSQUARED", fit != null ? fit.getRsquared() : Double.NaN);
            cell.setProperty(key + "_PEAK_POSITION", strongest != null ? strongest.position : Double.NaN);
        }
    }

    /**
     * The first fit with an R² at or over the settings' minimum, among one fit per model the
     * settings name (one, or mono, bi and tri in this order in auto mode, so the fewest peaks
     * that reach it); null when none reaches it.
     */
    private static PeakFit getBestFit(PeakFitParameters peakFit, double[] r, double[] profile) {
        for (PeakFit fit : peakFit.getPeakFitters()) {
            // Each fitter works on the same points in turn, with the same evaluation cap.
            fit.doFit(r, profile, Double.NaN, PEAK_FIT_MAX_EVAL);
            // A fitter that is not active after its fit is passed over, even when its R² is high
            // enough.
            if (fit.isActive() && fit.getRsquared() >= peakFit.rMin) {
                return fit;
            }
        }
        return null;
    }

    /**
     * The profile of this feature type along a cell, as its features are found on it: the source
     * (a channel, the width or the curvature) along the medial line (the outline for a Patch in
     * contour mode), filtered and made absolute or relative by the detection method. Empty when
     * the cell has no axis or the source gives nothing.
     */
    public double[] getProfile(Particle cell) {
        FeatureParameter fp = getFeatureParameters();
        Axis axis = cell.getAxis();
        ImChannel channel = image != null ? image.getImChannel(cell.getImPosition()) : null;
        if (axis == null || axis.isEmpty() || channel == null) {
            return new double[0];
        }
        // A Patch in any mode but 1 is read along the outline; every other case is read along the
        // medial line.
        boolean contour = fp.getFeatureInstance() instanceof Patch && fp.mode != 1;
        DoublePolygon polygon = axis.get(contour ? Axis.CONTOUR : Axis.MEDIAL);
        if (polygon == null || polygon.npoints < 2) {
            return new double[0];
        }
        // Only the medial spline is fitted at PROFILE_RESOLUTION; the outline spline is fitted
        // without it.
        DoublePolygon spline = contour ? polygon.fitSplineForStraightening() : polygon.fitSplineForStraightening(fp.profileResolution);
        double[] values = new double[0];
        if ("width".equals(fp.source)) {
            values = axis.getWidths(spline);
        } else if ("curvature".equals(fp.source)) {
            values = spline.getSignedCurvature(fp.profileCurvatureDelta, true);
        } else {
            // A negative channel index falls back on the axis's own channel, and an index beyond
            // the image's channels gives no profile.
            int c = fp.sourceChannelIndex >= 0 ? fp.sourceChannelIndex : axis.getChannel();
            ImageProcessor ip = c < channel.count() ? channel.getFilteredProcessor(c, fp.imageFilter, fp.mode != 0) : null;
            if (ip != null) {
                // The band width is PROFILE_THICKNESS when positive, otherwise the axis width,
                // rounded: a width of 6.4 gives 6.
                int width = (int) Math.round(fp.profileThickness > 0 ? fp.profileThickness : axis.getWidth());
                values = Profile.getProfile(ip, spline, width, fp.profileMethod);
            }
        }
        // Smoothing comes before the absolute or relative step, and an empty result skips both.
        return values.length > 0 ? fp.getProfile(axis, fp.filter(values)) : values;
    }
}
