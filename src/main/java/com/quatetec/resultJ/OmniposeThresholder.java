/*
 * Builds cellpose-style thresholders tied to the omnipose tool name. It keeps a list of built-in
 * model names and provides a factory that resolves the model choice and reuses an existing
 * omnipose thresholder whose model already matches.
 */
package com.quatetec.resultJ;

public class OmniposeThresholder extends CellposeThresholder {

    public static final String OMNIPOSE_DEFAULT_MODEL_BRIGHT = "bact_phase_omni";
    public static final String OMNIPOSE_DEFAULT_MODEL_DARK = "bact_fluor_omni";
    /**
     * The first two entries are the defaults that getThresholder picks for "auto".
     */
    public static final String[] OMNIPOSE_MODEL_NAME = new String[] {"bact_phase_omni", "bact_fluor_omni", "bact_phase_omni_2", "worm_omni", "worm_bact_omni", "worm_high_res_omni", "cyto2_omni", "plant_omni", "bact_phase_cp", "bact_fluor_cp", "plant_cp", "worm_cp", "cyto", "nuclei", "cyto2"};
    public static final String OMNIPOSE_NAME ="omnipose";

    public OmniposeThresholder(String model, String options){
        this(model, options, null);
    }

    public OmniposeThresholder(String model, String options, String envDirPath) {
        super(OMNIPOSE_NAME, model, options, envDirPath);
    }

    public static String[] getModelNames() {
        return OMNIPOSE_MODEL_NAME;
    }

    public static String[] getModelNames(String userModelPath, String userModelName){
        return merge(userModelPath, OMNIPOSE_MODEL_NAME, userModelName);
    }

    /**
     * The choice "auto" picks bact_fluor_omni for bright objects and bact_phase_omni otherwise,
     * and "user-specified" takes userModel; any other value is used as the model name itself.
     */
    public static Thresholder getThresholder(String model, String userModel, boolean brightObjects, String options, Thresholder old){
        String m = model;
        if ("auto".equals(model)){
            m = brightObjects ? OMNIPOSE_DEFAULT_MODEL_DARK : OMNIPOSE_DEFAULT_MODEL_BRIGHT;
        } else if ("user-specified".equals(model)){
            m = userModel;
        }
        // The old thresholder is returned only if it is an Omnipose one that already uses model m.
        // Only the model name decides reuse; options are not compared.
        if (old instanceof OmniposeThresholder && m.equals(((OmniposeThresholder)old).getModel())) return old;
        else return new OmniposeThresholder(m, options);
    }

}
