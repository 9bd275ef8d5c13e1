/*
 * Runs an external ImageJ command on a copy of the image to get a probability map, then keeps as
 * objects the pixels whose scaled probability reaches the threshold. ImageJ's batch mode is
 * switched on for the duration of the command so that the map image stays hidden. The previous
 * batch-mode setting is always restored, even if the command fails. The map image is taken from
 * the batch-mode image list when that list grew, and otherwise it is the current image. The map is
 * rescaled to 0-1 when its maximum exceeds 1 and resized to the input's size before it is cut.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.Serializable;

/**
 * Threshold mode 4: a deep-learning model run by the DeepImageJ plug-in (the ImageJ command
 * "DeepImageJ Run", which must be installed) turns the image into a probability map, and the
 * pixels whose probability reaches the threshold are the objects. The pre- and post-processing
 * macros and the patch size go to the command with the model.
 */
public class DeepIJThresholder implements Thresholder, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COMMAND = "DeepImageJ Run";

    private final String model;
    private final String preProcessing;
    private final String postProcessing;
    private final String patch;
    /**
     * Compared with map values that have been brought into the 0-1 range.
     */
    private final double threshold;

    public DeepIJThresholder(String model, String preProcessing, String postProcessing, String patch, double threshold) {
        this.model = model;
        this.preProcessing = preProcessing;
        this.postProcessing = postProcessing;
        this.patch = patch;
        this.threshold = threshold;
    }

    @Override
    public void init(ImagePlus image) {
    }

    public static boolean isInstalled() {
        // Looks the command up in ImageJ's command table; false also when that table has not been
        // built.
        return Menus.getCommands() != null && Menus.getCommands().get(COMMAND) != null;
    }

    public String getOptions() {
        // For model m, macros a and b and patch 64, the options are "model=[m] preprocessing=[a]
        // postprocessing=[b] patch=64". The brackets keep spaces inside a value, and a null or
        // empty patch adds nothing.
        return "model=[" + model + "] preprocessing=[" + preProcessing + "] postprocessing=["
                + postProcessing + "]" + (patch != null && !patch.isEmpty() ? " patch=" + patch : "");
    }

    /**
     * The mask (objects 255) of the probability map the model gives for ip, or null when the
     * command is missing or gives no image. A map beyond 0-1 is divided by its maximum first.
     */
    @Override
    public ImageProcessor threshold(ImageProcessor ip, double scale) {
        if (!isInstalled()) {
            IJ.log("Thresholding needs the \"" + COMMAND + "\" command (DeepImageJ), which is not installed.");
            return null;
        }
        // Works on a duplicate so that the command cannot alter the caller's processor.
        ImagePlus in = new ImagePlus("input", ip.duplicate());
        boolean batch = Interpreter.batchMode;
        ImagePlus out;
        Interpreter.batchMode = true;
        try {
            // the command shows its map as a new image, which batch mode keeps out of sight
            int before = Interpreter.getBatchModeImageCount();
            WindowManager.setTempCurrentImage(in);
            IJ.run(in, COMMAND, getOptions());
            WindowManager.setTempCurrentImage(null);
            // If the batch-mode image count grew, the newest batch image is the map. Otherwise the
            // current image is used.
            out = Interpreter.getBatchModeImageCount() > before ? Interpreter.getLastBatchModeImage() : WindowManager.getCurrentImage();
        } finally {
            Interpreter.batchMode = batch;
        }
        // Getting back the input itself means the command produced no new image.
        if (out == null || out == in) {
            IJ.log(COMMAND + " gave no probability map for model " + model);
            return null;
        }
        ImageProcessor map = out.getProcessor();
        // Removed from the batch-mode list so that maps do not pile up from one call to the next.
        Interpreter.removeBatchModeImage(out);
        map.resetMinAndMax();
        double max = map.getMax();
        // With a maximum of 255, a pixel of 128 becomes about 0.50 and passes a threshold of 0.5.
        // With a maximum of 1 or below, values are compared as they are.
        double factor = max > 1 ? max : 1;
        int w = ip.getWidth(), h = ip.getHeight();
        ByteProcessor mask = new ByteProcessor(w, h);
        if (map.getWidth() != w || map.getHeight() != h) {
            // A map of a different size is resampled bilinearly so that its pixel index lines up
            // with the mask.
            map.setInterpolationMethod(ImageProcessor.BILINEAR);
            map = map.resize(w, h);
        }
        for (int i = 0; i < w * h; i++) {
            if (map.getf(i) / factor >= threshold) {
                mask.set(i, 255);
            }
        }
        return mask;
    }
}
