/*
 * Segments ImageJ images and trains models by running Cellpose, or Omnipose through a subclass
 * name, as a Python module in a Conda environment. For segmentation, each processor is written as
 * a TIFF into a fresh random subfolder of the environment's temp path. The module is run on that
 * folder, and each "_cp_masks.tif" it leaves is read back before both files are deleted. For
 * training, paired source and mask stacks are first cut into tiles and saved as "_img"/"_masks"
 * TIFFs, then the module runs with --train and its output is searched for the saved model path.
 * Every external call goes through a shell built by run, which collects the merged output lines
 * and keeps the live Process in a static job map while it runs.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.ChannelSplitter;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bound to one model name and one option string for its whole life. Used as a Runnable, it
 * thresholds the image and channel given earlier to setImagePlus, and stores and shows the result.
 */
public class CellposeThresholder extends CondaInterface implements Thresholder, Runnable {

    /**
     * Built-in Cellpose model names. getModelNames hands out this same array object, so writing
     * into the returned array changes it here.
     */
    public static final String[] CELLPOSE_MODEL_NAME = new String[]{"cyto", "cyto2", "cyto3", "nuclei"};
    public static final String CELLPOSE_NAME = "cellpose";
    /**
     * Choice value telling getThresholder that the model name comes from its custom argument
     * rather than from the choice itself.
     */
    public static final String CELLPOSE_MODEL_USER = "user-specified";
    /**
     * Channel choices for RGB images. getChannel turns index 0 ("All") into 3, which threshold
     * treats as no split, so the whole colour image is sent.
     */
    public static final String[] CHANNEL_RGB = {"All", "Red", "Green", "Blue"};
    /**
     * The index of the chosen entry is the tilingMode that getTiling switches on: 0 keeps whole
     * frames, 1 makes random crops, 2 crops ROI Manager regions.
     */
    public static final String[] MODE_TILING = {"None", "Auto", "RoiManager"};
    /**
     * Index 1 makes train register the trained model with Cellpose through --add_model.
     */
    public static final String[] MODE_OUTPUT = {"Save", "Save & Add Model"};
    /**
     * Phrase searched for in the training output; the text after it is taken as the path of the
     * saved model file.
     */
    public static final String MODEL_SAVED = "model trained and saved to ";
    public static final int GD_COLUMN = 40;

    /**
     * Passed as --pretrained_model on every segmentation run.
     */
    public final String model;
    /**
     * Extra command-line text, split by getOptions and appended after the fixed arguments.
     */
    public final String options;
    public transient ImagePlus img;
    /**
     * Result of the last run(): null when the module could not run or produced no masks.
     */
    public transient ImagePlus output;
    public transient int channel;
    public transient CellPoseTrainFrame frame;

    /**
     * Maps a job key to the Process started for it. An entry exists only while run is reading that
     * process, so getCondaProcess can reach it from another thread.
     */
    private static final HashMap<String, Process> condaProcess = new HashMap<>();

    public CellposeThresholder(String model, String options) {
        // Uses the "cellpose" module name and no explicit environment directory.
        this(CELLPOSE_NAME, model, options, null);
    }

    public CellposeThresholder(String name, String model, String options, String envDirPath) {
        super(name, envDirPath);
        this.model = model;
        this.options = options;
    }

    /**
     * Nothing is prepared per image; all work happens in threshold.
     */
    @Override
    public void init(ImagePlus img) {

    }

    public String getModel() {
        return model;
    }

    /**
     * Lists model files saved in the "models" folder under the .cellpose user path, returning an
     * empty array when that folder is missing. Names containing a dot are skipped. Bacterial
     * models ("bact_fluor…", "bact_phase…") are kept only for the matching tool: names with "omni"
     * for omnipose and "cp" for cellpose. "torch_0" is cut from every kept name, so
     * "bact_phase_omnitorch_0" becomes "bact_phase_omni" for omnipose.
     */
    public static String[] getLocalModelNames(String name) {
        String userPath = getUserPath(".cellpose");
        File modelPath = new File(userPath, "models");
        if (!modelPath.isDirectory()) {
            return new String[0];
        }
        // Lowercased so that "Omnipose" or "Cellpose" as passed from dialogs still match the
        // checks below.
        String key = name.toLowerCase();

        ArrayList<String> cmds = new ArrayList<>();
        // On Windows, "dir /b /a-d" prints bare names of files only; "ls" prints every entry, so
        // folders with dotless names also pass the filter below.
        if (IJ.isWindows()) {
            cmds.add("dir");
            cmds.add(modelPath.getAbsolutePath());
            cmds.add("/b");
            cmds.add("/a-d");
        } else if (IJ.isMacOSX() || IJ.isLinux()) {
            cmds.add("ls");
            cmds.add(modelPath.getAbsolutePath());
        }

        // Runs quietly through a shell, because "dir" is a shell built-in and not a program; a
        // failure gives an empty list.
        String[] res = runCommands(cmds);

        ArrayList<String> models = new ArrayList<>();
        for (String s : res) {
            if (!s.contains(".")) {
                if (s.startsWith("bact_fluor") || s.startsWith("bact_phase")) {
                    if ("omnipose".equals(key) && s.contains("omni")) {
                        models.add(s.replace("torch_0", ""));
                    } else if ("cellpose".equals(key) && s.contains("cp")) {
                        models.add(s.replace("torch_0", ""));
                    }
                } else {
                    models.add(s.replace("torch_0", ""));
                }
            }
        }
        for(String s: models){
            // Each kept name goes to the log with a ">" prefix.
            RJ.log(">"+s);
        }

        return models.toArray(new String[0]);
    }

    public static Thresholder getThresholder(String model, String custom, String options, Thresholder thresholder) {
        // With the "user-specified" choice, the custom text becomes the model name; otherwise the
        // chosen built-in name is used directly.
        String modelName;
        if (CellposeThresholder.CELLPOSE_MODEL_USER.equals(model)) {
            modelName = custom;
        } else {
            modelName = model;
        }
        // An existing thresholder is reused only if it is a Cellpose one (not Omnipose) with the
        // same model. A change of options alone does not create a new one.
        return (thresholder == null || thresholder.getClass() != CellposeThresholder.class
                || !modelName.equals(((CellposeThresholder) thresholder).getModel()))
            ? new CellposeThresholder(modelName, options)
            : thresholder;
    }

    public static String[] getModelNames() {
        return CELLPOSE_MODEL_NAME;
    }

    public static String[] getModelNames(String name) {
        // Only "cellpose", in any casing, gets the Cellpose list; any other name gets the Omnipose
        // list.
        return (CELLPOSE_NAME.equals(name.toLowerCase())) ? CELLPOSE_MODEL_NAME : OmniposeThresholder.OMNIPOSE_MODEL_NAME;
    }

    public static String[] getModelNames(String name, String front, String end) {
        return merge(front, getModelNames(name), end);
    }


    public static String[] getModelNames(String front, String end) {
        return merge(front, CELLPOSE_MODEL_NAME, end);
    }

    /**
     * Wraps a model list with optional first and last entries, each skipped when null or empty.
     * For example, ("None", the four Cellpose names, "User-defined") gives six entries.
     */
    public static String[] merge(String front, String[] models, String end) {
        ArrayList<String> list = new ArrayList<>();
        if (front != null && !front.isEmpty())
            list.add(front);
        list.addAll(Arrays.asList(models));
        if (end != null && !end.isEmpty())
            list.add(end);
        return list.toArray(new String[0]);
    }


    public ImagePlus threshold(ImagePlus img) {
        return threshold(img, -1);
    }


    /**
     * Picks one channel when channel >= 0. For RGB images this applies only to 0–2, so 3 keeps the
     * colour image whole; -1 keeps any image whole, and so does an index at or above the number of
     * split channels. Null results are dropped from the stack, so the mask can hold fewer slices
     * than the input. If none remain, or the module could not run, null is returned.
     */
    public ImagePlus threshold(ImagePlus img, int channel) {
        String name = img.getTitle();
        ImagePlus mask;
        if (channel >= 0 && (!ImPlus.isRGB(img) || (ImPlus.isRGB(img) && channel < 3))) {
            ImagePlus[] mChannels = ChannelSplitter.split(img);
            if (channel < mChannels.length) {
                img = mChannels[channel];
            }
        }
        ImageProcessor[] procs = threshold(ImPlus.getProcessors(img));
        if (procs != null) {
            ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
            for (ImageProcessor proc : procs) {
                if (proc != null)
                    stack.addSlice(proc);
            }
            // Drops the extension from the title, so "cells.tif" gives a mask titled "cells_mask".
            name = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
            if (stack.getSize() > 0) {
                mask = new ImagePlus(name + "_mask", stack);
            } else {
                mask = null;
            }
        } else {
            mask = null;
        }
        return mask;
    }


    /**
     * Returns null when no Python path is known for this module. Otherwise the returned array
     * matches the input by index, with null where no mask file could be loaded.
     */
    public ImageProcessor[] threshold(ImageProcessor[] procs) {
        String python = getPythonPath(name);
        if (python == null || python.isEmpty()) {
            return null;
        }
        String path = getEnvTempPath(name);
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // A random subfolder per call keeps the inputs of one run apart from any other run using
        // the same temp path.
        folder = new File(path + File.separator + UUID.randomUUID().toString());
        if (!folder.exists()) {
            folder.mkdir();
        }

        // Both arrays share the index of procs, so output i later pairs with input i by its random
        // base name.
        File[] inputs = new File[procs.length];
        String[] pathes = new String[procs.length];
        for (int i = 0; i < procs.length; i++) {
            pathes[i] = UUID.randomUUID().toString();
            ImagePlus img = new ImagePlus(pathes[i], procs[i]);
            inputs[i] = new File(folder.getAbsolutePath() + File.separator + pathes[i] + ".tif");
            IJ.saveAsTiff(img, inputs[i].getAbsolutePath());
        }
        // The masks read back below depend on --save_tif writing "<name>_cp_masks.tif" next to
        // each input.
        List<String> cmds = Arrays.asList("--dir", folder.getAbsolutePath(), "--pretrained_model", model, "--save_tif", "--no_npy");

        // log is null when the process cannot start or the wait is interrupted. A run that exits
        // with an error still reaches the loading loop and yields null masks.
        ArrayList<String> log = run(name, cmds, options, true, true);
        if (log != null) {
            File[] outputs = new File[procs.length];
            ImageProcessor[] ouProcs = new ImageProcessor[procs.length];
            for (int i = 0; i < procs.length; i++) {
                // Mask file name built from the same random base name as input i.
                outputs[i] = new File(folder.getAbsolutePath() + File.separator + pathes[i] + "_cp_masks.tif");
                ImagePlus img = ImPlus.loadImagePlus(outputs[i].getAbsolutePath());
                ouProcs[i] = img != null ? img.getProcessor() : null;
                // Both files are deleted after reading, which empties the subfolder so the delete
                // below can remove it.
                inputs[i].delete();
                outputs[i].delete();
            }
            folder.delete();
            return ouProcs;
        } else {
            return null;
        }
    }

    @Override
    public ImageProcessor threshold(ImageProcessor proc, double gaussian) {
        ImageProcessor[] procs = threshold(new ImageProcessor[]{proc});
        return procs != null && procs.length > 0 ? procs[0] : null;
    }

    /**
     * Must be called before run(), which reads these two fields.
     */
    public void setImagePlus(ImagePlus img, int channel) {
        this.img = img;
        this.channel = channel;
    }

    public ImagePlus getOutput() {
        return output;
    }

    @Override
    public void run() {
        output = threshold(img, channel);
        if (output != null) {
            output.show();
        }
    }

    /**
     * Runs without a job key, so the process is not registered in the shared map.
     */
    public static ArrayList<String> run(ProcessBuilder builder, boolean quiet) throws IOException, InterruptedException {
        return run(builder, quiet, null);
    }

    /**
     * Merges stderr into stdout and reads every line until the stream ends, then waits for exit.
     * Reading first keeps a full output pipe from blocking the process. Lines are always
     * collected. When quiet is false, each line is also logged, except two fixed Cellpose banner
     * lines. A nonzero exit code shows an error but still returns the lines. A null builder gives
     * an empty list.
     */
    public static ArrayList<String> run(ProcessBuilder builder, boolean quiet, String job) throws IOException, InterruptedException {
        ArrayList<String> lines = new ArrayList<>();
        if (builder != null) {
            ProcessBuilder b = builder.redirectErrorStream(true);
            try {
                Process p = b.start();
                if (job != null && !job.isEmpty()) {
                    // Registered before reading, so the process can be looked up for as long as it
                    // produces output.
                    condaProcess.put(job, p);
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while (((line = br.readLine()) != null)) {
                    lines.add(line);
                    if (!quiet) {
                        if (!">>>> !LOGGING OFF BY DEFAULT! To see cellpose progress, set --verbose".equals(line)
                                && !("No --verbose => no progress or info printed".equals(line))) {
                            RJ.cellPose_log(line);
                        }
                    }
                }
                int i = p.waitFor();
                if (i == 0) {
                    if (!quiet)
                        RJ.cellPose_log("Done");
                } else {
                    RJ.showError("Runner exited with value " + i + ". Please check output above for indications of the problem.");
                }
            } catch (IOException e) {
                // The entry is removed on failure as well, so the map never keeps a process whose
                // run has ended.
                condaProcess.remove(job);
                throw e;
            } catch (InterruptedException e) {
                condaProcess.remove(job);
                // Restores the interrupt flag before rethrowing, so callers up the stack can still
                // see the interrupt.
                Thread.currentThread().interrupt();
                throw e;
            }
            if (job != null && !job.isEmpty()) {
                condaProcess.remove(job);
            }
        }
        return lines;
    }

    /**
     * Returns the process currently running for this job key, or null if none is being read.
     */
    public static Process getCondaProcess(String job) {
        return condaProcess != null ? condaProcess.get(job) : null;
    }

    /**
     * Reads the output on a daemon thread while this thread waits for exit. join() makes sure
     * every line is in the list before it is returned. When quiet is false, each line goes to the
     * log and the status bar. No job key is registered, and a nonzero exit shows an error but
     * still returns the lines.
     */
    public static ArrayList<String> run3(ProcessBuilder builder, boolean quiet) throws IOException, InterruptedException {
        ArrayList<String> lines = new ArrayList<>();
        if (builder != null) {
            Process p = builder.redirectErrorStream(true).start();
            Thread t = new Thread(Thread.currentThread().getName() + "-" + p.hashCode()) {
                public void run() {
                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    try {
                        String line = br.readLine();
                        while (line != null) {
                            {
                                lines.add(line);
                                if (!quiet) {
                                    RJ.log(line);
                                    RJ.showStatus(line);
                                }
                            }
                            line = br.readLine();
                        }
                    } catch (IOException e) {
                        RJ.showError("CellPoseThresholder.IOException:" + e.getMessage());
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            p.waitFor();
            t.join();
            int i = p.exitValue();
            if (i != 0) {
                RJ.showError("Runner exited with value " + i + ". Please check output above for indications of the problem.");
            }
        }
        return lines;
    }

    /**
     * Environment directory found for the name "cellpose".
     */
    public static String getCellPoseEnvDirectory() {
        return getEnvDirectoryFromName("cellpose");
    }


    /**
     * Dialog that segments either the given image or, when img is null, every image matching a
     * filter in a folder. Each image's mask is then saved next to it with an "_m" suffix. All
     * choices are kept in ImageJ Prefs under "MicrobeJ.<name>." keys, so the next dialog opens
     * with them.
     */
    public static void threshold(ImagePlus img, String name) {

        // pref
        String model = Prefs.get("MicrobeJ." + name + ".model", "");
        int channel = (int) Prefs.get("MicrobeJ." + name + ".channel", 1);
        String opt = Prefs.get("MicrobeJ." + name + ".options", "");
        boolean gpu = Prefs.get("MicrobeJ." + name + ".gpu", true);
        String folder = Prefs.get("MicrobeJ." + name + ".folder", "");
        String folderFilter = Prefs.get("MicrobeJ." + name + ".folder_filter", "");
        boolean recursive = Prefs.get("MicrobeJ." + name + ".folder_recursive", false);

        // With no image, six channel labels are offered so a channel can still be chosen for the
        // folder batch.
        int nch = img != null ? img.getNChannels() : 6;

        String version = CondaInterface.getCondaVersion();
        // An empty version string adds the red "Conda is not set up" message to the dialog.
        version = version.isEmpty() ? "" : " [Conda v" + version + "]";
        GenericDialog gd = new GenericDialog(name + version);
        String[] channels = ImPlus.isRGB(img) ? CHANNEL_RGB : ImPlus.getChannelLabelsArray(nch, null, null);
        // A stored channel outside the label list falls back to the first label.
        String chan = channel >= 0 && channel < channels.length ? channels[channel] : channels[0];
        if(img==null){
            gd.addDirectoryField("Folder:", folder);
            gd.addStringField("Filter:", folderFilter);
            gd.addCheckbox("Recursive:", recursive);
        }
        if (nch > 1 || ImPlus.isRGB(img)) {
            gd.addChoice("Channel:", channels, chan);
        }

        // The models added to the local models folder are listed after the built-in ones.
        ArrayList<String> modelNames = new ArrayList<>(Arrays.asList(OmniposeThresholder.getModelNames(name)));
        modelNames.addAll(Arrays.asList(getLocalModelNames(name)));
        gd.addChoice("Model:", modelNames.toArray(new String[0]), model);
        gd.addStringField("Options:", opt, 30);
        if (version.isEmpty()) {
            gd.addMessage("Conda is not set up correctly. Please configure it using CondaConfig before proceeding.", gd.getFont(), CondaInterface.COLOR_RED);
        }
        gd.addCheckbox("use gpu", gpu);
        gd.showDialog();
        // The getNext calls must follow the order of the add calls above, including the fields
        // added only for folder mode or multichannel images.
        if (!gd.wasCanceled()) {
            if(img==null){
                folder=gd.getNextString();
                folderFilter=gd.getNextString();
                recursive=gd.getNextBoolean();
            }
            if (nch > 1 || ImPlus.isRGB(img)) {
                String ch = gd.getNextChoice();
                // Stores the dialog index; for RGB, 0 means "All". getChannel converts it to the
                // index threshold expects.
                channel = Geometry.findIndex(channels, ch);
            }
            model = gd.getNextChoice();
            opt = gd.getNextString();
            gpu = gd.getNextBoolean();

            // save pref
            Prefs.set("MicrobeJ." + name + ".model", model);
            Prefs.set("MicrobeJ." + name + ".channel", channel);
            Prefs.set("MicrobeJ." + name + ".options", opt);
            Prefs.set("MicrobeJ." + name + ".gpu", gpu);
            Prefs.set("MicrobeJ." + name + ".folder", folder);
            Prefs.set("MicrobeJ." + name + ".folder_filter", folderFilter);
            Prefs.set("MicrobeJ." + name + ".folder_recursive", recursive);

            long t0 = System.currentTimeMillis();
            // Added after the prefs are saved, so the stored options never gain a repeated
            // "--use_gpu" on later runs.
            if (gpu) {
                opt = opt.isEmpty() ? "--use_gpu" : opt + " --use_gpu";
            }
            // "Omnipose", in any casing, selects the Omnipose runner; every other name runs
            // Cellpose.
            CellposeThresholder proc = OmniposeThresholder.OMNIPOSE_NAME.equalsIgnoreCase(name)
                    ? new OmniposeThresholder(model, opt) : new CellposeThresholder(model, opt);
            if (img != null) {
                // getChannel is worked out per image, because RGB and channel count can differ
                // from one file to the next.
                ImagePlus mask = proc.threshold(img, getChannel(channel, img));
                if (mask != null) {
                    mask.show();
                }
            } else {
                // Files that fail to load are skipped; a null mask writes nothing for that file.
                ArrayList<File> files =  ImPlus.getImagesFiles(folder, new StringFilter(folderFilter), recursive);
                for( File file: files){
                    ImagePlus temp = ImPlus.loadImagePlus(file.getAbsolutePath());
                    if(temp!=null){
                        RJ.cellPose_log("Mask from "+file.getAbsolutePath());
                        ImagePlus mask = proc.threshold(temp, getChannel(channel, temp));
                        if(mask != null) {
                            File save = RJ.addSuffix(file, "_m");
                            FileSaver saver = new FileSaver(mask);
                            saver.saveAsTiff(save.getAbsolutePath());
                            mask.close();
                            RJ.cellPose_log("Save to "+save.getAbsolutePath());
                        }
                    }
                }
            }
            double dt = (System.currentTimeMillis() - t0) / 1000d;
            RJ.cellPose_log("Done in " + dt + "s");
        }
    }


    /*  GUI to train cellpose NN */
    public static void train(String name) {
        // Dialog that builds a training set from two open images, a source and its mask, and then
        // trains a model. Every field is stored in Prefs under "MicrobeJ.<name>Train.", and the
        // dialog is read back in the same order the fields were added.
        GenericDialog gd = new GenericDialog("Train " + name);
        String key = "MicrobeJ." + name + "Train";
        // get ImagePlus
        ArrayList<String> images = new ArrayList<>();
        // Titles of all open images. Without a stored choice, the source defaults to the first one
        // and the mask to the second.
        int[] list = WindowManager.getIDList();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                images.add(WindowManager.getImage(list[i]).getTitle());
            }
        }
        String[] imgStr = images.toArray(new String[0]);
        String sImg = Prefs.get(key + ".source", "");
        sImg = sImg.isEmpty() ? imgStr.length > 0 ? imgStr[0] : "" : sImg;
        String mImg = Prefs.get(key + ".target", "");
        mImg = mImg.isEmpty() ? imgStr.length > 1 ? imgStr[1] : "" : mImg;

        gd.addChoice("Source:", imgStr, sImg);
        gd.addChoice("Mask:", imgStr, mImg);
        gd.addChoice("Mode:", MODE_TILING, MODE_TILING[(int) Prefs.get(key + ".tilingMode", 0)]);
        gd.addNumericField("count/frame:", (int) Prefs.get(key + ".count", 10), 0, 42, "");
        gd.addNumericField("width:", (int) Prefs.get(key + ".width", 256), 0, 42, "pixels");
        gd.addNumericField("height:", (int) Prefs.get(key + ".height", 256), 0, 42, "pixels");
        String pre = Prefs.get(key + ".pretrainedModel", "");
        // "None", then the built-in names, then "User-defined". Choosing "User-defined" uses the
        // Model Source text instead.
        String[] models = CellposeThresholder.getModelNames(name, "None", "User-defined");
        pre = pre.isEmpty() ? models.length > 0 ? models[0] : "" : pre;
        gd.addChoice("Pretrained model:", models, pre);
        gd.addStringField("Model Source:", Prefs.get(key + ".modelSource", ""), GD_COLUMN);
        gd.addStringField("Model Dest.:", Prefs.get(key + ".modelName", "myModel"), GD_COLUMN);
        // Omnipose-only fields. They are read back under the same test, so the following getNext
        // calls stay aligned.
        if (OmniposeThresholder.OMNIPOSE_NAME.equalsIgnoreCase(name)) {
            gd.addNumericField("nClasses:", Prefs.get(key + ".nClasses", 2d), 2, 42, "");
            gd.addNumericField("nChannels:", Prefs.get(key + ".nChannels", 1d), 2, 42, "");
        }
        gd.addNumericField("Learning Rate:", Prefs.get(key + ".learningRate", 0.1d), 2, 42, "");
        gd.addNumericField("Weight Decay:", Prefs.get(key + ".weightDecay", 0.0001d), 4, 42, "");
        gd.addNumericField("Epochs:", Prefs.get(key + ".epochs", 1000), 0, 42, "");
        gd.addStringField("Options:", Prefs.get(key + ".options", ""), GD_COLUMN);
        gd.addDirectoryField("Folder:", Prefs.get(key + ".folder", ""), GD_COLUMN);
        gd.addChoice("Output:", MODE_OUTPUT, MODE_OUTPUT[(int) Prefs.get(key + ".outputMode", 0)]);

        gd.showDialog();
        if (gd.wasCanceled()) return;

        String sImgS = gd.getNextChoice();
        String mImgS = gd.getNextChoice();
        int mode = gd.getNextChoiceIndex();
        int count = (int) gd.getNextNumber();
        int w = (int) gd.getNextNumber();
        int h = (int) gd.getNextNumber();
        String preS = gd.getNextChoice();
        String modelSource = gd.getNextString();
        String pretrained = "User-defined".equals(preS) ? modelSource : preS;
        String modelDest = gd.getNextString();
        // For Cellpose, nClasses is 2 and nChannels is 0, and 0 is replaced by the source image's
        // channel count when train is called.
        int nClasses = OmniposeThresholder.OMNIPOSE_NAME.equalsIgnoreCase(name) ? (int) gd.getNextNumber() : 2;
        int nChannels = OmniposeThresholder.OMNIPOSE_NAME.equalsIgnoreCase(name) ? (int) gd.getNextNumber() : 0;
        double learningRate = gd.getNextNumber();
        double weightDecay = gd.getNextNumber();
        int epochs = (int) gd.getNextNumber();
        String options = gd.getNextString();
        String trainingFolder = gd.getNextString();
        int outputMode = gd.getNextChoiceIndex();

        // save preference
        Prefs.set(key + ".count", count);
        Prefs.set(key + ".width", w);
        Prefs.set(key + ".height", h);
        Prefs.set(key + ".source", sImgS);
        Prefs.set(key + ".target", mImgS);
        Prefs.set(key + ".tilingMode", mode);
        Prefs.set(key + ".pretrainedModel", preS);
        Prefs.set(key + ".modelSource", modelSource);
        Prefs.set(key + ".modelName", modelDest);
        if (OmniposeThresholder.OMNIPOSE_NAME.equalsIgnoreCase(name)) {
            Prefs.set(key + ".nClasses", nClasses);
            Prefs.set(key + ".nChannels", nChannels);
        }
        Prefs.set(key + ".learningRate", learningRate);
        Prefs.set(key + ".weightDecay", weightDecay);
        Prefs.set(key + ".epochs", epochs);
        Prefs.set(key + ".options", options);
        Prefs.set(key + ".folder", trainingFolder);
        Prefs.set(key + ".outputMode", outputMode);

        // Both images are looked up by their window titles.
        ImagePlus sImgP = WindowManager.getImage(sImgS);
        ImagePlus mImgP = WindowManager.getImage(mImgS);
        File folder = new File(trainingFolder);

        // get tiling
        File dir = getTiling(sImgP, mImgP, mode, count, w, h, folder, true, "");
        if (dir != null) {
            // outputMode 1 ("Save & Add Model") sets user to true, so the trained model is
            // registered afterwards.
            train(name, dir, pretrained, modelDest, nChannels == 0 ? sImgP.getNChannels() : nChannels,
                    nClasses, learningRate, weightDecay, epochs, options, outputMode == 1, null);

        }

    }

    /**
     * Needs source and mask of equal size and slice count, or it shows an error and returns null.
     * Tiles are labelled "<n>_img" and "<n>_masks", with n counting up across all frames, so each
     * file pair shares its number. When logging is true, the tiled stacks are shown. The folder is
     * returned only if both stacks have slices and were saved.
     */
    public static File getTiling(ImagePlus sImgP, ImagePlus mImgP, int tilingMode, int nTile,
                                 int w, int h, File folder, boolean logging, String seriesName) {
        if ((sImgP.getWidth() != mImgP.getWidth()) || (sImgP.getHeight() != mImgP.getHeight())) {
            IJ.error("Source & Target Image dimension must be equal");
            return null;
        }
        int sw = sImgP.getWidth();
        int sh = sImgP.getHeight();

        ImageStack sStack = sImgP.getStack();
        ImageStack mStack = mImgP.getStack();
        ImageStack sStackN = null;
        ImageStack mStackN = null;
        int frames = sStack.getSize();
        if (frames != mStack.getSize()) {
            IJ.error("Source & Target stack size must be equal");
            return null;
        }
        switch (tilingMode) {
            // Auto
            case 1: {
                sStackN = new ImageStack(w, h);
                mStackN = new ImageStack(w, h);
                boolean valid;
                // at most twice as many random crops as requested tiles per frame
                int n = nTile * 2;
                int tile = 1;
                for (int f = 1; f <= frames; f++) {
                    ImageProcessor sProc = sStack.getProcessor(f);
                    ImageProcessor mProc = mStack.getProcessor(f);
                    int i = 0;
                    for (int attempt = 0; attempt < n; attempt++) {
                        // The top-left corner is drawn from [0, sw - w), so the w×h crop lies
                        // inside the frame.
                        int x = (int) (Math.random() * (sw - w));
                        int y = (int) (Math.random() * (sh - h));
                        sProc.setRoi(x, y, w, h);
                        mProc.setRoi(x, y, w, h);
                        ImageProcessor sProc0 = sProc.crop();
                        ImageProcessor mProc0 = mProc.crop();
                        // Keeps a crop only if its mask has a pixel above zero, so crops without
                        // any labelled object are left out of the training set.
                        valid = Geometry.max(mProc0.getFloatArray()) > 0;
                        if (valid) {
                            sStackN.addSlice(tile + "_img", sProc0);
                            mStackN.addSlice(tile + "_masks", mProc0);
                            i++;
                            tile++;
                        }
                        if (i >= nTile) {
                            break;
                        }
                    }
                }
                break;
            }

            // RoiManager
            case 2: {
                RoiManager rm = RoiManager.getInstance();
                if (rm != null) {
                    // The tile stacks are sized to the largest ROI width and height found.
                    int maxW = 0;
                    int maxH = 0;
                    Roi[] rois = rm.getRoisAsArray();
                    for (Roi roi : rois) {
                        if (roi != null) {
                            Rectangle bounds = roi.getBounds();
                            if (bounds.width > maxW) {
                                maxW = bounds.width;
                            }
                            if (bounds.height > maxH) {
                                maxH = bounds.height;
                            }
                        }
                    }
                    sStackN = new ImageStack(maxW, maxH);
                    mStackN = new ImageStack(maxW, maxH);
                    int tile = 1;
                    for (int f = 1; f <= frames; f++) {
                        ImageProcessor sProc = sStack.getProcessor(f);
                        ImageProcessor mProc = mStack.getProcessor(f);
                        for (Roi r : rm.getRoisAsArray()) {
                            int pos = r.getPosition();
                            // A ROI with position 0 is cropped from every frame; otherwise it is
                            // cropped only from the frame it is tied to.
                            if (pos == 0 || pos == f) {
                                sProc.setRoi(r);
                                ImageProcessor sProc0 = sProc.crop();
                                mProc.setRoi(r);
                                ImageProcessor mProc0 = mProc.crop();
                                sStackN.addSlice(tile + "_img", sProc0);
                                mStackN.addSlice(tile + "_masks", mProc0);
                                tile++;
                            }
                        }

                    }
                }
                break;
            }
            // None
            default: {
                // Uses the original stacks, so their own slice labels become the file names.
                sStackN = sStack;
                mStackN = mStack;
                break;
            }
        }

        if (sStackN != null && sStackN.getSize() > 0) {
            String title = seriesName != null && !seriesName.isEmpty() ? seriesName + "_source" : "Source";
            ImagePlus img = new ImagePlus(title, sStackN);
            if (logging) {
                img.show();
            }
        }

        if (mStackN != null && mStackN.getSize() > 0) {
            String title = seriesName != null && !seriesName.isEmpty() ? seriesName + "_mask" : "Mask";
            ImagePlus mask = new ImagePlus(title, mStackN);
            if (logging) {
                mask.show();
            }
        }


        if (folder != null) {
            // mkdir makes only the last folder level; the parent must already exist.
            if (!folder.exists())
                folder.mkdir();
            if (sStackN != null && sStackN.getSize() > 0 && mStackN != null && mStackN.getSize() > 0) {
                // Source and mask tiles go into the same folder; train then tells them apart with
                // the "_img" and "_masks" filters.
                File root = new File(folder.getAbsolutePath() + File.separator);
                saveStackAsSequence(sStackN, root);
                saveStackAsSequence(mStackN, root);
                return folder;
            }
        }
        return null;
    }

    /**
     * Builds the --train command. Cellpose gets an output model name and a weight decay; any other
     * name gets a channel and class count instead. Learning rate, epochs and --verbose are added
     * for both. The run is logged and registered under job. The output is then searched for the
     * saved model path; for Omnipose the model is copied to modelOutName in the same folder, and
     * for Cellpose with user set the model is registered through --add_model.
     */
    public static void train(String name, File trainFolder, String model, String modelOutName,
                             int nChannels, int nClasses, double learningRate, double weightDecay, int epochs, String options, boolean user, String job) {
        String key = name.toLowerCase();

        ArrayList<String> cmds = new ArrayList<>();
        cmds.add("--train");
        cmds.add("--dir");
        cmds.add(trainFolder.getAbsolutePath());
        cmds.add("--img_filter");
        cmds.add("_img");
        cmds.add("--mask_filter");
        cmds.add("_masks");
        cmds.add("--pretrained_model");
        cmds.add(model);

        // cellpose
        if (CELLPOSE_NAME.equals(key)) {
            cmds.add("--model_name_out");
            cmds.add(modelOutName);
            cmds.add("--weight_decay");
            cmds.add(Property.toString(weightDecay, 5));
            // omnipose
        } else {
            cmds.add("--nchan");
            cmds.add(Property.toString(nChannels));
            cmds.add("--nclasses");
            cmds.add(Property.toString(nClasses));
        }
        cmds.add("--learning_rate");
        cmds.add(Property.toString(learningRate, 5));
        cmds.add("--n_epochs");
        cmds.add(Property.toString(epochs));
        cmds.add("--verbose");

        // --verbose is already in the fixed arguments, so it is removed from the user text to
        // avoid passing it twice.
        options = options.replace("--verbose", "");
        // proxy is false, so no proxy variables are set for training.
        ArrayList<String> res = run(key, cmds, options, false, true, job);
        File trainedModel = null;
        if (res != null) {
            for (String s : res) {
                // Needs index > 0, so the phrase has to follow other text on the line. When
                // several lines match, the last one sets trainedModel.
                int index = s.lastIndexOf(MODEL_SAVED);
                if (index > 0) {
                    s = s.substring(index + MODEL_SAVED.length());
                    trainedModel = new File(s);
                    if ("omnipose".equals(key)) {
                        File dest = new File(trainedModel.getParent(), modelOutName);
                        try {
                            copyFile(trainedModel, dest);
                        } catch (Exception e) {
                            RJ.showError(e.getMessage());
                        }
                    }
                }
            }
            // add model
            if (user && trainedModel != null && trainedModel.exists()) {
                if (CELLPOSE_NAME.equals(key)) {
                    // Registration runs without a job key, so it cannot be looked up through
                    // getCondaProcess.
                    run(key, Arrays.asList("--add_model", trainedModel.getAbsolutePath()), "", false, true, null);
                } else if ("omnipose".equals(key)) {
                    // user model is already saved to model folder
                    // no calls needed
                }
            }
        }

    }

    /**
     * Copies in 1 KB chunks until read returns -1, and closes both streams in finally even when a
     * read or write fails.
     */
    private static void copyFile(File source, File dest) throws Exception {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }

    }


    /**
     * Runs a command line through cmd.exe /C or bash -c, so shell built-ins work. The output is
     * returned as an array; any exception is shown and gives an empty array.
     */
    public static String[] runCommands(List<String> cmds) {

        List<String> instructions = new ArrayList<>();
        if (IJ.isWindows()) {
            instructions.add("cmd.exe");
            instructions.add("/C");
        } else if (IJ.isMacOSX() || IJ.isLinux()) {
            instructions.add("bash");
            instructions.add("-c");
        }
        instructions.add(getInstruction(cmds));

        ProcessBuilder builder = new ProcessBuilder(instructions);

        ArrayList<String> res;
        try {
            res = CellposeThresholder.run(builder, true);
        } catch (Exception e) {
            RJ.showError(e.getMessage());
            res = new ArrayList<>();
        }
        return res.toArray(new String[0]);
    }

    /**
     * Sets the proxy and does not log the command line.
     */
    public static ArrayList<String> run(String name, List<String> cmds, String options) {
        return run(name, cmds, options, true, false);
    }

    public static ArrayList<String> run(String name, List<String> cmds, String options, boolean proxy, boolean log) {
        return run(name, cmds, options, proxy, log, null);
    }

    /**
     * Runs "python -m <name>" with the fixed arguments followed by the split options. On Windows
     * the arguments are passed to cmd.exe as separate items, with -Xutf8 for UTF-8 mode. When
     * proxy is on and a server is set, HTTP_PROXY and HTTPS_PROXY are first set in a "set … &"
     * chain. On macOS and Linux everything is joined by getInstruction into one string for bash
     * -c, and no proxy is set. Any exception is shown and gives null.
     */
    public static ArrayList<String> run(String name, List<String> cmds, String options, boolean proxy, boolean log, String job) {
        String python = CondaInterface.getPythonPath(name);

        ArrayList<String> instructions = new ArrayList<>();
        String proxyServ = Prefs.get("proxy.server", "");
        String proxyPort = Prefs.get("proxy.port", "8080");

        if (IJ.isWindows()) {
            instructions.add("cmd.exe");
            instructions.add("/C");
            if (proxy && !proxyServ.isEmpty()) {
                instructions.add("set");
                instructions.add("HTTP_PROXY=http://" + proxyServ + ":" + proxyPort);
                instructions.add("&");
                instructions.add("set");
                instructions.add("HTTPS_PROXY=https://" + proxyServ + ":" + proxyPort);
                instructions.add("&");
            }
            instructions.addAll(Arrays.asList(python, "-Xutf8", "-m", name));
            instructions.addAll(cmds);
            instructions.addAll(Arrays.asList(getOptions(options)));
        } else if (IJ.isMacOSX() || IJ.isLinux()) {
            instructions.add("bash");
            instructions.add("-c");
            List<String> args = new ArrayList<>();
            args.addAll(Arrays.asList(python, "-m", name));
            args.addAll(cmds);
            args.addAll(Arrays.asList(getOptions(options)));
            instructions.add(CondaInterface.getInstruction(args));
        }

        if (log) {
            // List text such as "[cmd.exe, /C, python, -Xutf8, -m, cellpose, --dir, d]" becomes
            // "[cmd.exe  /C  …  -m  cellpose  --dir  d]" once commas are removed. Cutting 4
            // characters after "-m  " and the closing bracket leaves "cellpose  --dir  d". If the
            // marker is not found, the full bracketed text is logged.
            String instr = instructions.toString().replace(",", " ");
            int idx = instr.indexOf("-m  " + name);
            instr = idx >= 0 ? instr.substring(idx + 4, instr.length() - 1) : instr;
            RJ.show(0, instr);
            RJ.cellPose_log(instr);
        }
        ProcessBuilder builder = new ProcessBuilder(instructions);

        try {
            return run(builder, false,job);
        } catch (Exception e) {
            RJ.showError(e.getMessage());
            return null;
        }
    }


    /**
     * Writes each slice as "<slice label>.tif" in dir. Slices that share a label write to the same
     * file, so only the last one remains.
     */
    public static void saveStackAsSequence(ImageStack stack, File dir) {
        int size = stack.getSize();
        for (int i = 0; i < size; i++) {
            String label = stack.getSliceLabel(i + 1);
            ImagePlus image = new ImagePlus(label, stack.getProcessor(i + 1));
            IJ.saveAsTiff(image, dir.getAbsolutePath() + File.separator + label + ".tif");
        }
    }


    /**
     * For RGB, the dialog index is shifted to the split-channel index: 0 ("All") becomes 3, which
     * threshold treats as the whole image, and 1 (Red) becomes 0. Other images keep the index when
     * they have more than one channel, and get -1 (no split) otherwise.
     */
    private static int getChannel(int channel, ImagePlus img) {
        if (ImPlus.isRGB(img)) {
            channel = channel == 0 ? 3 : channel - 1;
        } else {
            channel = img != null && img.getNChannels() > 1 ? channel : -1;
        }
        return channel;
    }

}
