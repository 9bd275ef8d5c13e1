/*
 * STAND-IN for the DeepImageJ plug-in's "DeepImageJ Run" command (a deep-learning engine that
 * runs a trained model on the current image). It is NOT a model: it makes a "probability map" by
 * smoothing the image (Gaussian, sigma 1) and scaling it to 0-1 between its minimum and maximum,
 * so bright objects get a high probability. Of the options the thresholder passes (model,
 * preprocessing, postprocessing, patch) it uses only the pre- and post-processing macros, run when
 * they name existing files, and it shows the map as the new current image.
 *
 * Install (only where the real plug-in is absent): compile against ImageJ and put the class with
 * plugins.config in a jar whose name has an underscore, in ImageJ's plugins folder:
 *   javac -cp ij.jar DeepImageJ_Stand_In.java && jar cf DeepImageJ_Stand_In_.jar *.class plugins.config
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.File;

public class DeepImageJ_Stand_In implements PlugIn {

    public void run(String arg) {
        ImagePlus imp = IJ.getImage();
        String options = Macro.getOptions() != null ? Macro.getOptions() : "";
        String pre = Macro.getValue(options, "preprocessing", "");
        String post = Macro.getValue(options, "postprocessing", "");
        ImagePlus work = new ImagePlus("work", imp.getProcessor().duplicate());
        runMacro(pre, work);
        FloatProcessor fp = work.getProcessor().convertToFloatProcessor();
        fp.blurGaussian(1.0);
        fp.resetMinAndMax();
        double min = fp.getMin(), max = fp.getMax();
        float[] px = (float[]) fp.getPixels();
        for (int i = 0; i < px.length; i++) {
            px[i] = max > min ? (float) ((px[i] - min) / (max - min)) : 0f;
        }
        fp.resetMinAndMax();
        ImagePlus map = new ImagePlus("probability map", fp);
        runMacro(post, map);
        map.show();
    }

    private static void runMacro(String path, ImagePlus imp) {
        if (path != null && !path.isEmpty() && new File(path).isFile()) {
            ij.WindowManager.setTempCurrentImage(imp);
            IJ.runMacroFile(path, "");
        }
    }
}
