/*
 * Holds one detection configuration that is read from a key-value Property, and caches values
 * derived from it so they are quick to read. Every constructor and updateProperty run
 * setParameter. It reads the keys silently, builds the shape filters, tracking and threshold
 * objects, and then derives the area, edge, segmentation and position values from the shape array.
 * The calibration instance is shared with the tracking object and the shape filters, so
 * setCalibration and setImage push it to them again after it changes. The particle list is
 * transient and is set from outside; setParameter never touches it.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;
import com.quatetec.resultJ.ThresholdParameter;
import com.quatetec.resultJ.TypeParameters;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Parameter extends Property implements Serializable {

    public boolean isDetectionActive;
    public ImCalibration calibration;
    public int channel;
    public String title;
    public String particleLabel;
    public ThresholdParameter threshold;
    public AssociationParameter association;
    public ShapeFilter[] shape;
    /**
     * Cached by setParameter from the shape array; it is refreshed only when setParameter runs
     * again.
     */
    private int activeShapeCount;
    private int firstActiveShape;
    public TrackingParameters tracking;
    public Range area;
    public double areaMax;
    public boolean excludeOnEdges;
    public boolean includeHoles;
    public int cutOff;
    public Range sliceCount;
    public boolean thresholdDetection;
    private boolean isSliceMultiThread;
    private boolean isCurrentSlice;
    private boolean isCurrentFrame;
    private boolean isCurrentPosition;
    private boolean hasPositionRange;
    /**
     * Stored 0-based: setParameter subtracts 1 from the POSITION_MIN key.
     */
    private int minPosition;
    private int maxPosition;
    private boolean isChainActive;
    private Location location;
    private boolean clusterSegmentation;
    private boolean clusterEdgeSegmentation;
    private boolean featureSegmentation;
    public boolean featureSegmentationAxis;
    public boolean convexHull;

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized and reads as null after deserialization until
     * setListOfParticle is called.
     */
    public transient ListOfParticle listParticles;

    public Parameter() {
        this("", null, true);
    }

    public Parameter(String name) {
        this(name, null, true);
    }

    /**
     * Takes the parent's name, or an empty name when the parent is null.
     */
    public Parameter(Property parent) {
        this(parent != null ? parent.getName() : "", parent, true);
    }

    public Parameter(String name, Property p, boolean isCopy) {
        super(name, p, isCopy);
        setParameter();
    }

    public Parameter(File file) {
        super(file);
        setParameter();
    }

    /**
     * The order matters: calibration must exist before the shape filters are built, and the shape
     * array must exist before any value derived from it.
     */
    protected void setParameter() {

        boolean silent = setSilent(true);

        ImPlus image = getImage();

        // general properties
        name = getS("NAME", "");
        title = getS("TITLE", "");
        if (title.contains(" ")) {
            title = title.replace(" ", "_"); // avoid space
        }
        // get returns the stored CALIBRATION entry, or else the current field; getCalibration
        // swaps in a new ImCalibration for anything that is not one, so calibration is non-null
        // from here on.
        calibration = getCalibration(get("CALIBRATION", calibration));
        calibration.setImage(image);
        // The edge settings of this threshold are overwritten further down from the shape filters.
        threshold = new AdvancedThresholdParameter(this);
        association = new AssociationParameter(this);
        channel = getI("CHANNEL", 0);
        particleLabel = getS("PARTICLE_LABEL", "");
        isSliceMultiThread = getB("SLICE_MULTITHREAD", false);
        isCurrentSlice = getB("CURRENT_SLICE", false);
        isCurrentFrame = getB("CURRENT_FRAME", false);
        isCurrentPosition = getB("CURRENT_POSITION", false);
        hasPositionRange = getB("POSITION_RANGE", false);
        // Converts to 0-based. Example: POSITION_MIN 2 and POSITION_MAX 5 store minPosition 1 and
        // maxPosition 5.
        minPosition = getI("POSITION_MIN", 1) - 1;
        // Without an image the default upper bound is 1.
        maxPosition = getI("POSITION_MAX", (image != null) ? image.getNPositions() : 1);

        // shape filter
        shape = getShapeFilter(this, calibration);
        // A missing TRACKING entry falls back to an empty Property, so tracking takes its
        // defaults.
        tracking = new TrackingParameters(getP("TRACKING", new Property()), calibration);

        activeShapeCount = getActiveShapesCount(shape);
        firstActiveShape = getFirstActiveShape(shape);

        isDetectionActive = getB("ACTIVE", true);
        area = ShapeFilter.area(shape);
        excludeOnEdges = ShapeFilter.excludeOnEdges(shape);
        includeHoles = getB("INCLUDE_HOLES", true);
        cutOff = ShapeFilter.cutOff(shape);
        sliceCount = ShapeFilter.sliceCount(shape);

        threshold.edges = ShapeFilter.edgeCorrection(shape);
        threshold.edgeSigma = ShapeFilter.edgeCorrectionSigma(shape);
        threshold.edgeThickness = ShapeFilter.edgeCorrectionThickness(shape);
        threshold.edgeDebug = ShapeFilter.edgeCorrectionDebug(shape);
        threshold.edgeChannel = ShapeFilter.edgeCorrectionChannel(shape);
        threshold.edgeProcess = ShapeFilter.edgeCorrectionProcess(shape);
        clusterSegmentation = ShapeFilter.clusterSegmentation(shape);
        clusterEdgeSegmentation = ShapeFilter.clusterEdgeSegmentation(shape);
        featureSegmentation = ShapeFilter.featureSegmentation(shape);
        convexHull = ShapeFilter.convexHull(shape);
        isChainActive = ShapeFilter.isChainActive(shape);
        featureSegmentationAxis = getB("SEGMENTATION_AXIS", true);

        // Reads the segmentation flags set just above. Example: area.max 100 with an areaCutOff
        // factor of 2 gives 200 when cluster or feature segmentation is on, and 100 otherwise.
        areaMax = isSegmentationActive() ? area.max * ShapeFilter.areaCutOff(shape) : area.max;
        // Threshold detection is on only when no TOLERANCE key exists.
        thresholdDetection = !contains("TOLERANCE");

        // LOCATION_AREA must hold a String array when LOCATION_RANGE is true; any other stored
        // type makes the cast throw ClassCastException.
        location = getB("LOCATION_RANGE", false)
                ? new Location((String[]) get("LOCATION_AREA", new String[0]))
                : new Location();

        setSilent(silent);
    }

    @Override
    public void updateProperty() {
        setParameter();
    }

    @Override
    public Object get(String key) {
        return get(key, null);
    }

    /**
     * An empty key returns the default without a lookup; a null key throws NullPointerException on
     * key.length().
     */
    @Override
    public Object get(String key, Object defaultValue) {
        return key.length() > 0 && contains(key) ? g(key) : defaultValue;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isCurrentSlice() {
        return isCurrentSlice;
    }

    public boolean isTrackingActive() {
        return tracking != null ? tracking.isActive() : false;
    }

    public boolean isCurrentFrame() {
        return isCurrentFrame;
    }

    public boolean isCurrentPosition() {
        return isCurrentPosition;
    }

    public boolean isSliceMultiThread() {
        return isSliceMultiThread;
    }

    public boolean isChainActive() {
        return isChainActive;
    }

    public boolean hasPositionRange() {
        return hasPositionRange;
    }

    /**
     * Clamps at 0, because POSITION_MIN of 0 or less becomes negative after the shift. Example:
     * POSITION_MIN 0 gives -1, which returns 0.
     */
    public int getPositionMin(ImPlus image) {
        return hasPositionRange ? Math.max(minPosition, 0) : 0;
    }

    /**
     * Caps the range at the image's position count; with no image the result is 0. Example: an
     * image with 4 positions and maxPosition 6 gives 4.
     */
    public int getPositionMax(ImPlus image) {
        int n = image != null ? image.getNPositions() : 0;
        return hasPositionRange ? Math.min(n, maxPosition) : n;
    }

    /**
     * Returns the argument when it is an ImCalibration; null or any other type gives a new
     * default.
     */
    public static ImCalibration getCalibration(Object calibration) {
        return calibration instanceof ImCalibration
                ? (ImCalibration) calibration : new ImCalibration();
    }

    /**
     * Null is replaced by a default, and the same instance is handed to tracking and to every
     * shape filter so that all of them share it.
     */
    public void setCalibration(ImCalibration calibration) {
        this.calibration = (calibration != null) ? calibration : new ImCalibration();
        if (tracking != null) {
            tracking.setCalibration(this.calibration);
        }
        if (shape != null) {
            for (ShapeFilter s : shape) {
                s.setCalibration(this.calibration);
            }
        }
    }

    /**
     * Pushes the current calibration again, for after it has been edited in place; a null field is
     * replaced by a new default.
     */
    public void updateCalibration() {
        setCalibration(calibration);
    }

    public ImCalibration getCalibration() {
        if (calibration == null) {
            calibration = new ImCalibration();
        }
        return calibration;
    }

    public Location getLocation() {
        return location;
    }

    public void setListOfParticle(ListOfParticle listParticles) {
        this.listParticles = listParticles;
    }

    public void removeListOfParticle() {
        listParticles = null;
    }

    public ListOfParticle getListOfParticle() {
        return listParticles;
    }

    /**
     * With a non-null image, POSITION_MAX is read again with this image's position count as its
     * default, and the calibration is updated from the image and then shared again. A null image
     * only reaches the shape filters.
     */
    @Override
    public void setImage(ImPlus image) {
        super.setImage(image);
        if (image != null) {
            // re-initialize image-dependent properties
            maxPosition = getI("POSITION_MAX", image.getNPositions());
            if (calibration == null) {
                setCalibration(image.getImCalibration());
            } else {
                calibration.update(image);
                setCalibration(calibration);
            }
        }
        if (shape != null) {
            for (ShapeFilter s : shape) {
                if (s != null) {
                    s.setImage(image);
                }
            }
        }
    }

    public ShapeFilter[] getShapes() {
        return shape;
    }

    public int getShapesCount() {
        return shape != null ? shape.length : 0;
    }

    public int getActiveShapesCount() {
        return activeShapeCount;
    }

    public int getFirstActiveShape() {
        return firstActiveShape;
    }

    /**
     * Each element must be non-null, since isActive is called on every entry.
     */
    public static int getActiveShapesCount(ShapeFilter[] shape) {
        if (shape != null) {
            int n = 0;
            for (ShapeFilter s : shape) {
                if (s.isActive()) {
                    n++;
                }
            }
            return n;
        }
        return 0;
    }

    /**
     * Returns 0 both when entry 0 is active and when nothing is active or shape is null; use
     * getActiveShapesCount to tell these cases apart.
     */
    public static int getFirstActiveShape(ShapeFilter[] shape) {
        if (shape != null) {
            for (int i = 0; i < shape.length; i++) {
                if (shape[i].isActive()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Flattens the types of all non-null filters in array order; shape must not be null.
     */
    public TypeParameters[] getTypes() {
        List<TypeParameters> list = new ArrayList<>();
        for (ShapeFilter s : shape) {
            if (s != null) {
                for (TypeParameters t : s.types) {
                    list.add(t);
                }
            }
        }
        return list.toArray(new TypeParameters[0]);
    }

    public Property[] getTypeProperties() {
        List<Property> list = new ArrayList<>();
        for (ShapeFilter s : shape) {
            if (s != null) {
                for (TypeParameters t : s.types) {
                    list.add(t.toProperty());
                }
            }
        }
        return list.toArray(new Property[0]);
    }

    public ShapeFilter getShape() {
        return getShape(0);
    }

    /**
     * An index out of range returns a new default filter that is not stored in the array; shape
     * must not be null.
     */
    public ShapeFilter getShape(int n) {
        return (n >= 0 && n < shape.length) ? shape[n] : new ShapeFilter();
    }

    @Override
    public Parameter duplicate() {
        return duplicate(true);
    }

    @Override
    public Parameter duplicate(boolean isCopy) {
        return new Parameter(name, this, isCopy);
    }

    /**
     * Accepts three layouts: an NB_MORPHOLOGY count with sub-properties morphology_0, morphology_1
     * and so on; an array under "morphology"; or p itself as a single filter. Example:
     * NB_MORPHOLOGY 2 reads morphology_0 and morphology_1.
     */
    private static ShapeFilter[] getShapeFilter(Property p, ImCalibration calibration) {

        ShapeFilter[] shape = null;

        // shape filter
        if (p.contains("NB_MORPHOLOGY")) {
            // A count of 0 gives an empty array; a negative count throws
            // NegativeArraySizeException.
            int length = p.getI("NB_MORPHOLOGY", 0);
            shape = new ShapeFilter[length];
            if (length > 0) {
                for (int j = 0; j < length; j++) {
                    Property morphology = new Property(p.getP("morphology_" + j));
                    shape[j] = new ShapeFilter(morphology);
                }
            }
        } else if (p.contains("morphology")) {
            Property[] morphology = p.getArrayP("morphology");
            shape = new ShapeFilter[morphology.length];
            for (int j = 0; j < shape.length; j++) {
                shape[j] = new ShapeFilter(new Property(morphology[j]));
            }
        } else {
            shape = new ShapeFilter[1]; // use at least one morphology
            shape[0] = new ShapeFilter(p);
        }

        for (ShapeFilter s : shape) {
            s.setCalibration(calibration);
        }

        return shape;
    }

    public boolean isSegmentationActive() {
        return clusterSegmentation || featureSegmentation;
    }

    public boolean isSegmentationEdgeActive() {
        return clusterEdgeSegmentation;
    }

    public boolean isClusterSegmentationActive() {
        return clusterSegmentation;
    }

    public boolean isFeatureSegmentationActive() {
        return featureSegmentation;
    }

    public boolean isDetectionActive() {
        return isDetectionActive;
    }

    public boolean isExcludeOnEdges() {
        return excludeOnEdges;
    }

    public boolean isThresholdActive() {
        return thresholdDetection;
    }

    public double getAreaMax() {
        return areaMax;
    }

    public int getCutOff() {
        return cutOff;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null input gives an empty array; each Property becomes a Parameter named after it.
     */
    public static Parameter[] toParameter(Property[] property) {
        if (property != null) {
            Parameter[] parameter = new Parameter[property.length];
            for (int i = 0; i < property.length; i++) {
                parameter[i] = new Parameter(property[i]);
            }
            return parameter;
        }
        return new Parameter[0];
    }

    /**
     * "Channel 2" gives 1 (case-insensitive, 1-based to 0-based). "Roi Manager" (any case) gives
     * Integer.MAX_VALUE. Anything else gives -1.
     */
    public static int toChannelIndex(String s) {
        // s must not be null.
        String lower = s.toLowerCase();
        return lower.startsWith("channel ")
                ? Property.toInt(lower.replace("channel ", "")) - 1
                : "roi manager".equals(lower) ? Integer.MAX_VALUE : -1;
    }

    /**
     * Created on demand when the field is null; setParameter also sets it.
     */
    public AssociationParameter getAssociation() {
        if (association == null) {
            association = new AssociationParameter(this);
        }
        return association;
    }

}
