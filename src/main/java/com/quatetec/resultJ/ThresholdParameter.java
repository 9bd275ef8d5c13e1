/*
 * Collects thresholding settings, read either from a Property under THRESHOLD_* keys with defaults
 * or set to fixed values by the four-argument constructor. The mode field picks the segmenter that
 * getThresholder returns: 4, 7 and 8 select the DeepIJ, Omnipose and Cellpose thresholders, and
 * every other mode selects a DefaultThresholder that receives this object. The thresholders are
 * held in transient fields, so serialization drops them and the next getThresholder call rebuilds
 * them. Most settings are final, but the edge fields, histogram and the contents of templateKernel
 * can change after construction.
 */
package com.quatetec.resultJ;

import ij.process.AutoThresholder;

import java.io.Serializable;

public class ThresholdParameter implements Serializable {

    public final String methodName;
    public final String defaultMethod;
    public final int interpolationMethod;
    /**
     * Neither constructor sets the edge settings; callers assign them after construction, and
     * edgeProcess starts as true.
     */
    public boolean edges;
    public int edgeChannel = 0;
    public boolean edgeProcess = true;
    public double edgeSigma, edgeThickness;
    public boolean edgeDebug;
    public final double resolution;
    public final int scale;
    public final boolean darkBackground;
    public final String treatment;
    public final boolean treatmentActive;
    public final boolean useRoiThreshold;
    public final int offset;
    public final boolean local;
    public final boolean autoLocal;
    public final int autoLocalIndex;
    public final int localRadius;
    public final double localParameter1;
    public final double localParameter2;
    private final boolean projection;
    public final int projectionMethod;
    public final AutoThresholder.Method method;
    public final boolean stackHistogram;
    public final double outliersFactor;
    /**
     * Neither constructor fills this, so it stays null until a caller assigns it.
     */
    public int[] histogram;
    public final int mode;
    public final String prefixROIManager;
    /**
     * Cached per instance and transient, so these are null after deserialization until
     * getThresholder creates them again.
     */
    public transient Thresholder defaultThresholder;
    public transient Thresholder deepIJThresholder;
    public transient Thresholder omniPoseThresholder;
    public transient Thresholder cellPoseThresholder;

    public final String deepIJModel;
    public final String deepIJPreProcessing;
    public final String deepIJPostProcessing;
    public final String deepIJPatch;
    public final double deepIJThreshold;

    public final String omniposeModel;
    public final String omniposeModelUser;
    public final String omniposeOptions;

    public final String cellposeModel;
    public final String cellposeModelUser;
    public final String cellposeOptions;

    public final float templateThresholdMin;
    public final float templateThresholdTolerance;
    public final boolean templateThresholdFilter;
    public final int templateThresholdCount;
    /**
     * Indexed as [kernel][x][y]; filled from a flat array by the Property constructor and edited
     * in place by updateKernel.
     */
    public final float[][][] templateKernel;
    public final boolean templateOptimize;
    public final int kernelCount;
    public final int kernelWidth;
    public final int kernelHeight;
    public final int maskChannelIndex; // zero-based; the stored property starts from 1

    public ThresholdParameter() {
        this(new Property());
    }

    public ThresholdParameter(Property property) {
        this.methodName = property.getS("THRESHOLD_METHOD", "Default");
        defaultMethod = ImProcessor.getDefaultMethod(this.methodName);
        // A stored BACKGROUND of 0 means a dark background; the default of 1 means a light one.
        this.darkBackground = (property.getI("BACKGROUND", 1) == 0);
        this.treatment = property.getS("THRESHOLD_TREATMENT", "");
        this.treatmentActive = property.getB("THRESHOLD_TREATMENT_ACTIVE", false) && !this.treatment.isEmpty();
        // The fallback mode, used as the default for THRESHOLD_MODE, is 0 when THRESHOLD is on and
        // BINARY is off, and 1 otherwise.
        this.mode = property.getI("THRESHOLD_MODE", (property.getB("THRESHOLD", true) && !property.getB("BINARY", false)) ? 0 : 1);
        this.deepIJModel = property.getS("THRESHOLD_DEEPIJ_MODEL", "");
        this.deepIJPreProcessing = property.getS("THRESHOLD_DEEPIJ_PREPROCESSING", "");
        this.deepIJPostProcessing = property.getS("THRESHOLD_DEEPIJ_POSTPROCESSING", "");
        this.deepIJPatch = property.getS("THRESHOLD_DEEPIJ_PATCH", "");
        this.deepIJThreshold = property.getD("THRESHOLD_DEEPIJ_THRESHOLD", 0.8);

        this.omniposeModel = property.getS("THRESHOLD_OMNIPOSE_MODEL", "auto");
        this.omniposeModelUser = property.getS("THRESHOLD_OMNIPOSE_MODEL_USER", "");
        this.omniposeOptions = property.getS("THRESHOLD_OMNIPOSE_OPTIONS", "");

        this.cellposeModel = property.getS("THRESHOLD_CELLPOSE_MODEL", "");
        this.cellposeModelUser = property.getS("THRESHOLD_CELLPOSE_MODEL_USER", "");
        this.cellposeOptions = property.getS("THRESHOLD_CELLPOSE_OPTIONS", "");

        this.templateThresholdTolerance = (float) property.getD("THRESHOLD_TEMPLATE_TOLERANCE", 0.75f);
        this.templateThresholdMin = (float) property.getD("THRESHOLD_TEMPLATE_MIN", 0.75f);
        this.templateThresholdFilter = property.getB("THRESHOLD_TEMPLATE_SHARPEN", false);
        this.templateThresholdCount = property.getI("THRESHOLD_TEMPLATE_COUNT", 0);
        this.kernelCount = property.getI("THRESHOLD_TEMPLATE_KERNEL_COUNT", 1);
        this.kernelWidth = property.getI("THRESHOLD_TEMPLATE_KERNEL_WIDTH", 0);
        this.kernelHeight = property.getI("THRESHOLD_TEMPLATE_KERNEL_HEIGHT", 0);
        // The flat kernel array stores x fastest, then y, then the kernel index; with width 3 and
        // height 2, entry [1][2][1] is element 2 + 1*3 + 1*6 = 11. The array must hold
        // kernelCount*width*height values, or the loop throws ArrayIndexOutOfBoundsException.
        double[] kernelArray = property.getArrayD("THRESHOLD_TEMPLATE_KERNEL", new double[0]);
        this.templateKernel = new float[kernelCount][kernelWidth][kernelHeight];
        for (int n = 0; n < kernelCount; n++) {
            for (int i = 0; i < this.kernelWidth; i++) {
                for (int j = 0; j < this.kernelHeight; j++) {
                    this.templateKernel[n][i][j] = (float) kernelArray[i + j * this.kernelWidth + n
                            * this.kernelWidth * this.kernelHeight];
                }
            }
        }
        this.templateOptimize = property.getB("THRESHOLD_TEMPLATE_OPTIMIZE", false);

        int mc = property.getI("THRESHOLD_MASK_CHANNEL_INDEX", 0);
        // The stored index counts from 1, so 3 becomes 2; 0 or a negative value maps to channel 0.
        this.maskChannelIndex = (mc > 0) ? mc - 1 : 0;

        this.useRoiThreshold = property.getB("THRESHOLD_ROI", true);

        this.offset = property.getI("THRESHOLD_OFFSET", 0);
        this.autoLocal = ImProcessor.isAutoLocal(this.methodName);
        this.autoLocalIndex = ImProcessor.getAutoLocalIndex(this.methodName);
        this.localRadius = property.getI("THRESHOLD_LOCAL_RADIUS", 0);
        this.localParameter1 = property.getD("THRESHOLD_LOCAL_PARAMETER1", 0);
        this.localParameter2 = property.getD("THRESHOLD_LOCAL_PARAMETER2", 0);
        this.interpolationMethod = property.getI("THRESHOLD_INTERPOLATION_METHOD", 0);

        this.resolution = property.getD("THRESHOLD_RESOLUTION", 1.0);
        // scale is the rounded reciprocal of resolution: 0.25 gives 4, 0.3 gives 3, and the
        // default 1.0 gives 1.
        this.scale = (int) Math.round(1.0 / this.resolution);

        this.projectionMethod = property.getI("THRESHOLD_PROJECTION_METHOD", 0);
        // Any positive projection method turns projection on.
        this.projection = (this.projectionMethod > 0);
        this.stackHistogram = property.getB("THRESHOLD_STACK_HISTOGRAM", false);
        this.outliersFactor = property.getD("THRESHOLD_OUTLIER_FACTOR", 0d);
        this.prefixROIManager = property.getS("THRESHOLD_ROIMANAGER_PREFIX", "");
        // Names starting with Local are local methods, and the prefix "Local " is removed before
        // the enum lookup, so "Local Otsu" looks up Otsu.
        local = this.methodName.startsWith("Local");
        this.method = getMethod((local ? this.methodName.replace("Local ", "") : this.methodName));
    }

    /**
     * Builds a parameter set without a Property: mode 0, ROI threshold on, no template kernels,
     * empty DeepIJ, Omnipose and Cellpose settings, local radius 40 and resolution 1.0. The
     * treatment counts as active whenever its string is non-empty, and a null treatment throws
     * NullPointerException.
     */
    public ThresholdParameter(String methodName, int offset, boolean darkBackground, String treatment) {
        this.mode = 0;
        this.methodName = methodName;
        defaultMethod = ImProcessor.getDefaultMethod(this.methodName);
        this.darkBackground = darkBackground;
        this.treatment = treatment;
        this.treatmentActive = !treatment.isEmpty();
        this.useRoiThreshold = true;
        this.deepIJModel = "";
        this.deepIJPreProcessing = "";
        this.deepIJPostProcessing = "";
        this.deepIJPatch = "";
        this.deepIJThreshold = Double.NaN;

        this.omniposeModel = "";
        this.omniposeModelUser = "";
        this.omniposeOptions = "";

        this.cellposeModel = "";
        this.cellposeModelUser = "";
        this.cellposeOptions = "";

        this.templateThresholdMin = 0;
        this.templateThresholdTolerance = 0;
        this.templateThresholdCount = 0;
        this.templateThresholdFilter = false;
        this.kernelCount = 0;
        this.kernelWidth = 0;
        this.kernelHeight = 0;
        this.templateKernel = new float[0][0][0];
        this.templateOptimize = false;

        this.offset = offset;
        this.autoLocal = ImProcessor.isAutoLocal(this.methodName);
        this.autoLocalIndex = ImProcessor.getAutoLocalIndex(this.methodName);
        this.localRadius = 40;
        this.localParameter1 = 0;
        this.localParameter2 = 0;
        this.interpolationMethod = 0;

        this.resolution = 1.0;
        this.scale = (int) Math.round(1.0 / this.resolution);

        this.projection = false;
        this.projectionMethod = 0;
        this.stackHistogram = false;
        this.outliersFactor = 0;
        this.prefixROIManager = "";
        local = this.methodName.startsWith("Local");
        // Unlike the Property constructor, this resolves the method through
        // ImProcessor.getAutoThresholderMethod instead of getMethod.
        this.method = (local) ? ImProcessor.getAutoThresholderMethod(
                this.methodName.replace("Local ", "")) : ImProcessor.getAutoThresholderMethod(this.methodName);
        this.maskChannelIndex = 0;
    }

    /**
     * Matches the exact, case-sensitive enum constant name and returns null when none matches, so
     * the method field can be null.
     */
    public static AutoThresholder.Method getMethod(String method) {
        for (AutoThresholder.Method m : AutoThresholder.Method.values()) {
            if (m.name().equals(method)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The DeepIJ and default thresholders are created once and reused. Omnipose and Cellpose are
     * requested from their factories on every call, passing in the previous instance, and the
     * field stores whatever comes back.
     */
    public Thresholder getThresholder() {
        switch (getMode()) {
            case 4:
                if (deepIJThresholder == null) {
                    deepIJThresholder = new DeepIJThresholder(deepIJModel, deepIJPreProcessing,
                            deepIJPostProcessing, deepIJPatch, deepIJThreshold);
                }
                return deepIJThresholder;
            case 7:
                omniPoseThresholder = OmniposeThresholder.getThresholder(
                        omniposeModel, omniposeModelUser, darkBackground, omniposeOptions, omniPoseThresholder);
                return omniPoseThresholder;
            case 8:
                cellPoseThresholder = CellposeThresholder.getThresholder(
                        cellposeModel, cellposeModelUser, cellposeOptions, cellPoseThresholder);
                return cellPoseThresholder;
            default:
                if (defaultThresholder == null) {
                    defaultThresholder = new DefaultThresholder(this);
                }
                return defaultThresholder;
        }
    }

    public boolean isTreatmentActive() {
        return treatmentActive;
    }

    public boolean isEdgesActive() {
        return edges;
    }

    public boolean isEdgesProcessActive() {
        return edgeProcess;
    }

    public int getEdgeChannel() {
        return edgeChannel;
    }

    public boolean isRoiThresholdActive() {
        return useRoiThreshold;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Template optimization counts only in mode 5, whatever the stored flag says.
     */
    public boolean isTemplateOptimizeActive() {
        return (mode == 5 && templateOptimize);
    }

    public boolean isStackHistogram() {
        return stackHistogram;
    }

    public boolean isProjectionActive() {
        return projection;
    }

    public boolean isAutoLocal() {
        return autoLocal;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Returns the stored array itself, so a caller's changes alter this parameter set; an index
     * out of range gives an empty 0-by-0 array.
     */
    public float[][] getKernel(int index) {
        if (index >= 0 && index < templateKernel.length) {
            return templateKernel[index];
        } else return new float[0][0];
    }

    /**
     * Updates the first kernel.
     */
    public void updateKernel(float[][] kernel) {
        updateKernel(0, kernel);
    }

    /**
     * Copies only the overlap of the two arrays: cells beyond the given kernel keep their values,
     * extra input cells are ignored, and an index out of range changes nothing.
     */
    public void updateKernel(int index, float[][] kernel) {
        if (index >= 0 && index < templateKernel.length) {
            for (int i = 0; i < templateKernel[index].length; i++) {
                for (int j = 0; j < templateKernel[index][i].length; j++) {
                    if (i < kernel.length && j < kernel[i].length) {
                        templateKernel[index][i][j] = kernel[i][j];
                    }
                }
            }
        }
    }

    private static final long serialVersionUID = 1L;
}
