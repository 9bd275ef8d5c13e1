/*
 * STAND-IN for the Cellpose and Omnipose command-line programs (`python -m cellpose ...` and
 * `python -m omnipose ...` in their conda environments), for machines where they cannot be
 * installed. It is NOT a neural network. Run by the stand-in bin/python of envs/cellpose and
 * envs/omnipose as a single-file Java program with ImageJ on the class path:
 *   java -cp ij.jar PoseStandIn.java cellpose|omnipose ARGS
 * It understands the arguments the plug-in passes:
 * - segment: --dir D [--pretrained_model M] [--save_tif] [--no_npy] [--use_gpu] [--verbose]:
 *   for each image in D writes <name>_cp_masks.tif beside it, a 16-bit label image (0 is the
 *   background) computed from that image: thresholded (Otsu, objects taken as the smaller side,
 *   or the pixel classifier of a model this program trained), holes filled, touching objects
 *   split by ImageJ's watershed, then labelled by ImageJ's particle analyzer (count masks).
 *   Nothing else is written.
 * - train: --train --dir D [--img_filter _img] [--mask_filter _masks] [--pretrained_model M]
 *   [--model_name_out NAME] [--learning_rate L] [--n_epochs N] ...: fits a logistic pixel
 *   classifier (intensity -> inside a mask) to the pairs <k>_img / <k>_masks of D by gradient
 *   descent, one step per pair and epoch, printing the epoch lines in the program's format, then
 *   writes the model to D/models/NAME and prints "model trained and saved to <path>".
 * - --add_model P: copies the model file P into ~/.cellpose/models.
 * Bad arguments exit with 2, as argparse does. Nothing is downloaded.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.EDM;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.AutoThresholder;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.FloodFiller;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PoseStandIn {

    /**
     * --weight_decay, --nchan and --nclasses are accepted and then never read, so they change
     * nothing in this stub, whereas Cellpose passes the weight decay to its optimizer during
     * training.
     */
    static final Set<String> VALUED = new HashSet<>(Arrays.asList("--dir", "--pretrained_model",
            "--img_filter", "--mask_filter", "--model_name_out", "--weight_decay", "--learning_rate",
            "--n_epochs", "--nchan", "--nclasses", "--add_model", "--min_size"));
    /**
     * --save_tif, --no_npy and --use_gpu only pass parsing here: masks are always written as TIFF,
     * no _seg.npy is ever written and everything runs on the CPU, whereas Cellpose writes a
     * _seg.npy per image unless --no_npy is given and uses the GPU when asked.
     */
    static final Set<String> FLAGS = new HashSet<>(Arrays.asList("--train", "--save_tif", "--no_npy",
            "--use_gpu", "--verbose"));
    static final String[] IMAGE_EXT = {".tif", ".tiff", ".png", ".jpg", ".jpeg", ".bmp", ".gif"};
    static final String MODEL_KIND = "pose-stand-in";

    static String module;
    static boolean verbose;

    public static void main(String[] args) {
        module = args.length > 0 ? args[0] : "cellpose";
        int code;
        try {
            Map<String, String> opts = parse(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
            verbose = opts.containsKey("--verbose");
            if (opts.containsKey("--add_model")) {
                code = addModel(opts.get("--add_model"));
            } else if (opts.containsKey("--train")) {
                code = train(opts);
            } else {
                code = segment(opts);
            }
        } catch (IllegalArgumentException e) {
            System.out.println("usage: python -m " + module + " [options]");
            System.out.println("python -m " + module + ": error: " + e.getMessage());
            code = 2;
        } catch (Exception e) {
            System.out.println("Traceback (stand-in): " + e);
            code = 1;
        }
        System.out.flush();
        System.exit(code);
    }

    /**
     * Only the space-separated form of a value is recognised: "--dir=D" or an abbreviated option
     * such as "--pretrained" lands in the unknown list and exits with 2, while argparse in
     * Cellpose accepts both the "=" form and unambiguous abbreviations of long options.
     */
    static Map<String, String> parse(String[] args) {
        Map<String, String> opts = new HashMap<>();
        List<String> unknown = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.isEmpty()) {
                continue;
            }
            if (VALUED.contains(a)) {
                if (i + 1 >= args.length || args[i + 1].startsWith("--")) {
                    throw new IllegalArgumentException("argument " + a + ": expected one argument");
                }
                opts.put(a, args[++i]);
            } else if (FLAGS.contains(a)) {
                opts.put(a, "");
            } else {
                unknown.add(a);
            }
        }
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("unrecognized arguments: " + String.join(" ", unknown));
        }
        return opts;
    }

    static void info(String s) {
        if (verbose) {
            System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " [INFO] " + s);
        }
    }

    /** ~/.cellpose/models, with ~ read from $HOME as python does. */
    static File modelsFolder() {
        // The CELLPOSE_LOCAL_MODELS_PATH environment variable, which Cellpose reads to relocate
        // this folder, is ignored here, so --add_model and model lookup by name always use the
        // home folder.
        String home = System.getenv("HOME");
        home = home != null && !home.isEmpty() ? home : System.getProperty("user.home");
        return new File(new File(home, ".cellpose"), "models");
    }

    // ---- segment -------------------------------------------------------------------------

    static int segment(Map<String, String> opts) throws IOException {
        String dirName = opts.get("--dir");
        if (dirName == null) {
            throw new IllegalArgumentException("the following arguments are required: --dir");
        }
        File dir = new File(dirName);
        if (!dir.isDirectory()) {
            System.out.println("ValueError: ERROR: no dir found at " + dirName);
            return 1;
        }
        double[] model = loadModel(opts.get("--pretrained_model"));
        int minSize = opts.containsKey("--min_size") ? Integer.parseInt(opts.get("--min_size")) : 15;
        File[] files = dir.listFiles();
        Arrays.sort(files);
        List<File> images = new ArrayList<>();
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (f.isFile() && isImage(n) && !base(n).endsWith("_masks") && !base(n).endsWith("_flows")) {
                images.add(f);
            }
        }
        info(">>>> running " + module + " on " + images.size() + " images (stand-in, "
                + (model != null ? "trained pixel classifier" : "Otsu threshold") + ")");
        for (File f : images) {
            ImagePlus imp = IJ.openImage(f.getAbsolutePath());
            if (imp == null) {
                System.out.println("WARNING: could not read image " + f);
                continue;
            }
            ImageProcessor labels = labels(imp.getProcessor(), model, minSize);
            File out = new File(dir, base(f.getName()) + "_cp_masks.tif");
            IJ.saveAsTiff(new ImagePlus(out.getName(), labels), out.getAbsolutePath());
            info(f.getName() + ": " + (int) labels.getStatistics().max + " masks");
        }
        info(">>>> completed in stand-in");
        return 0;
    }

    static boolean isImage(String name) {
        for (String e : IMAGE_EXT) {
            if (name.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Intensities scaled to 0-1 between the image's minimum and maximum. */
    static float[] normalized(ImageProcessor ip) {
        FloatProcessor fp = ip.convertToFloatProcessor();
        float[] v = (float[]) fp.getPixels();
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float x : v) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        float[] r = new float[v.length];
        float range = max > min ? max - min : 1f;
        for (int i = 0; i < v.length; i++) {
            r[i] = (v[i] - min) / range;
        }
        return r;
    }

    static ImageProcessor labels(ImageProcessor ip, double[] model, int minSize) {
        int w = ip.getWidth(), h = ip.getHeight();
        float[] v = normalized(ip);
        ByteProcessor bin = new ByteProcessor(w, h);
        byte[] b = (byte[]) bin.getPixels();
        if (model != null) {
            // model = {mean, sd, weight, bias}
            for (int i = 0; i < v.length; i++) {
                double z = (v[i] - model[0]) / model[1];
                b[i] = (byte) (model[2] * z + model[3] > 0 ? 255 : 0);
            }
        } else {
            int[] hist = new int[256];
            for (float x : v) {
                hist[Math.min(255, (int) (x * 255))]++;
            }
            int level = new AutoThresholder().getThreshold(AutoThresholder.Method.Otsu, hist);
            int above = 0;
            for (int i = level + 1; i < 256; i++) {
                above += hist[i];
            }
            boolean flat = hist[Math.min(255, (int) (v[0] * 255))] == v.length;
            // the objects are the smaller side of the threshold (bright cells on a dark
            // background, or dark cells on a bright one); a flat image has none
            boolean bright = above <= v.length / 2;
            for (int i = 0; i < v.length && !flat; i++) {
                int g = Math.min(255, (int) (v[i] * 255));
                b[i] = (byte) ((bright ? g > level : g <= level) ? 255 : 0);
            }
        }
        fillHoles(bin);
        new EDM().toWatershed(bin);
        bin.setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
        ImagePlus imp = new ImagePlus("binary", bin);
        ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.SHOW_ROI_MASKS, 0,
                new ResultsTable(), minSize, Double.POSITIVE_INFINITY);
        pa.setHideOutputImage(true);
        pa.analyze(imp, bin);
        ImagePlus out = pa.getOutputImage();
        if (out == null) {
            return new ij.process.ShortProcessor(w, h);
        }
        ImageProcessor lp = out.getProcessor();
        return lp.getBitDepth() == 16 ? lp : lp.convertToShortProcessor(false);
    }

    /** Background pixels not reached from the border become foreground. */
    static void fillHoles(ByteProcessor bin) {
        int w = bin.getWidth(), h = bin.getHeight();
        ByteProcessor bg = (ByteProcessor) bin.duplicate();
        bg.invert();
        bg.setValue(127);
        FloodFiller ff = new FloodFiller(bg);
        for (int x = 0; x < w; x++) {
            if (bg.get(x, 0) == 255) ff.fill(x, 0);
            if (bg.get(x, h - 1) == 255) ff.fill(x, h - 1);
        }
        for (int y = 0; y < h; y++) {
            if (bg.get(0, y) == 255) ff.fill(0, y);
            if (bg.get(w - 1, y) == 255) ff.fill(w - 1, y);
        }
        for (int i = 0; i < w * h; i++) {
            if (bg.get(i) == 255) {
                bin.set(i, 255);
            }
        }
    }

    // ---- models --------------------------------------------------------------------------

    /** The classifier of a model file this program wrote ({mean, sd, weight, bias}), or null. */
    static double[] loadModel(String name) {
        if (name == null || name.isEmpty() || "None".equals(name)) {
            return null;
        }
        File f = new File(name);
        if (!f.isFile()) {
            f = new File(modelsFolder(), name);
        }
        if (!f.isFile()) {
            info("model " + name + " is built in (stand-in: Otsu threshold)");
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        if (!MODEL_KIND.equals(p.getProperty("kind"))) {
            info("model " + f + " was not written by the stand-in (stand-in: Otsu threshold)");
            return null;
        }
        return new double[]{Double.parseDouble(p.getProperty("mean")), Double.parseDouble(p.getProperty("sd")),
            Double.parseDouble(p.getProperty("weight")), Double.parseDouble(p.getProperty("bias"))};
    }

    static int addModel(String path) throws IOException {
        File src = new File(path);
        if (!src.isFile()) {
            System.out.println("FileNotFoundError: " + path);
            return 1;
        }
        File folder = modelsFolder();
        folder.mkdirs();
        File dest = new File(folder, src.getName());
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println(src.getAbsolutePath() + " copied to models folder " + folder.getAbsolutePath());
        return 0;
    }

    // ---- train ---------------------------------------------------------------------------

    static int train(Map<String, String> opts) throws IOException {
        String dirName = opts.get("--dir");
        if (dirName == null) {
            throw new IllegalArgumentException("the following arguments are required: --dir");
        }
        File dir = new File(dirName);
        String imgFilter = opts.containsKey("--img_filter") ? opts.get("--img_filter") : "_img";
        String maskFilter = opts.containsKey("--mask_filter") ? opts.get("--mask_filter") : "_masks";
        double lr = opts.containsKey("--learning_rate") ? Double.parseDouble(opts.get("--learning_rate")) : 0.2;
        int epochs = opts.containsKey("--n_epochs") ? Integer.parseInt(opts.get("--n_epochs")) : 500;
        List<float[][]> pairs = new ArrayList<>();
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[0];
        Arrays.sort(files);
        for (File f : files) {
            String b = base(f.getName());
            if (!f.isFile() || !isImage(f.getName().toLowerCase(Locale.ROOT)) || !b.endsWith(imgFilter)) {
                continue;
            }
            String stem = b.substring(0, b.length() - imgFilter.length());
            File m = null;
            for (String e : IMAGE_EXT) {
                File c = new File(dir, stem + maskFilter + e);
                if (c.isFile()) {
                    m = c;
                    break;
                }
            }
            ImagePlus img = IJ.openImage(f.getAbsolutePath());
            ImagePlus mask = m != null ? IJ.openImage(m.getAbsolutePath()) : null;
            if (img != null && mask != null && img.getWidth() == mask.getWidth() && img.getHeight() == mask.getHeight()) {
                pairs.add(sample(normalized(img.getProcessor()), mask.getProcessor()));
            }
        }
        if (pairs.isEmpty()) {
            System.out.println("ValueError: no training images with masks (" + imgFilter + "/" + maskFilter + ") in " + dirName);
            return 1;
        }
        // every fifth pair is kept for the test loss (all pairs when there are fewer than two)
        List<float[][]> trainSet = new ArrayList<>(), testSet = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i++) {
            (pairs.size() > 1 && i % 5 == 4 ? testSet : trainSet).add(pairs.get(i));
        }
        if (testSet.isEmpty()) {
            testSet = trainSet;
        }
        double sum = 0, sum2 = 0;
        long n = 0;
        for (float[][] p : trainSet) {
            for (float x : p[0]) {
                sum += x;
                sum2 += x * x;
                n++;
            }
        }
        double mean = sum / n;
        double sd = Math.max(1e-6, Math.sqrt(Math.max(0, sum2 / n - mean * mean)));
        double[] start = loadModel(opts.get("--pretrained_model"));
        double[] wb = start != null ? new double[]{start[2], start[3]} : new double[]{0, 0};
        boolean omni = "omnipose".equals(module);
        info(">>>> training " + module + " (stand-in pixel classifier) on " + trainSet.size() + " images");
        long t0 = System.nanoTime();
        double last = t0;
        for (int epoch = 0; epoch < epochs; epoch++) {
            double epochLoss = 0, batchLoss = 0;
            for (float[][] p : trainSet) {
                batchLoss = step(p, mean, sd, wb, lr);
                epochLoss += batchLoss;
            }
            epochLoss /= trainSet.size();
            long now = System.nanoTime();
            double elapsed = (now - t0) / 1e9;
            if (epoch < 5 || epoch % 10 == 0 || epoch == epochs - 1) {
                if (omni) {
                    System.out.println(String.format(Locale.US,
                            "Train epoch: %d | Time: %.2fmin | last epoch: %.2fs | <sec/epoch>: %.2fs | <sec/batch>: %.2fs | <Batch Loss>: %.6f | <Epoch Loss>: %.6f",
                            epoch, elapsed / 60, (now - last) / 1e9, elapsed / (epoch + 1),
                            elapsed / ((epoch + 1) * trainSet.size()), batchLoss, epochLoss));
                } else {
                    double testLoss = 0;
                    for (float[][] p : testSet) {
                        testLoss += loss(p, mean, sd, wb);
                    }
                    System.out.println(String.format(Locale.US, "%d, train_loss=%2.4f, test_loss=%2.4f, LR=%2.4f, time %2.2fs",
                            epoch, epochLoss, testLoss / testSet.size(), lr, elapsed));
                }
            }
            last = now;
        }
        File models = new File(dir, "models");
        models.mkdirs();
        String name = opts.get("--model_name_out");
        if (omni || name == null || name.isEmpty()) {
            name = module + "_standin_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        }
        File out = new File(models, name);
        Properties p = new Properties();
        p.setProperty("kind", MODEL_KIND);
        p.setProperty("module", module);
        p.setProperty("mean", Double.toString(mean));
        p.setProperty("sd", Double.toString(sd));
        p.setProperty("weight", Double.toString(wb[0]));
        p.setProperty("bias", Double.toString(wb[1]));
        try (OutputStream os = new FileOutputStream(out)) {
            p.store(os, "stand-in model: logistic pixel classifier (normalised intensity -> cell)");
        }
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date())
                + " [INFO] >>>> model trained and saved to " + out.getAbsolutePath());
        return 0;
    }

    /** At most ~20000 pixels of a pair: {intensity, 1 inside a mask else 0}. */
    static float[][] sample(float[] v, ImageProcessor mask) {
        int stride = Math.max(1, v.length / 20000);
        int n = (v.length + stride - 1) / stride;
        float[][] r = new float[2][n];
        for (int i = 0, k = 0; k < n; i += stride, k++) {
            r[0][k] = v[i];
            r[1][k] = mask.getf(i) > 0 ? 1f : 0f;
        }
        return r;
    }

    static double sigmoid(double t) {
        return 1 / (1 + Math.exp(-t));
    }

    static double loss(float[][] p, double mean, double sd, double[] wb) {
        double l = 0;
        for (int i = 0; i < p[0].length; i++) {
            double q = sigmoid(wb[0] * (p[0][i] - mean) / sd + wb[1]);
            q = Math.min(1 - 1e-7, Math.max(1e-7, q));
            l -= p[1][i] > 0 ? Math.log(q) : Math.log(1 - q);
        }
        return l / p[0].length;
    }

    /** One gradient step of the binary cross-entropy on a pair; returns the loss before it. */
    static double step(float[][] p, double mean, double sd, double[] wb, double lr) {
        double gw = 0, gb = 0;
        double l = loss(p, mean, sd, wb);
        for (int i = 0; i < p[0].length; i++) {
            double z = (p[0][i] - mean) / sd;
            double e = sigmoid(wb[0] * z + wb[1]) - p[1][i];
            gw += e * z;
            gb += e;
        }
        wb[0] -= lr * gw / p[0].length;
        wb[1] -= lr * gb / p[0].length;
        return l;
    }
}
