/*
 * Keeps an ImageJ image together with its title, source path and channel, slice and frame counts,
 * so it can be serialised by path and reopened lazily by getImagePlus. getImChannel turns a
 * position into a slice and frame, gathers every channel's processor there, and caches the result
 * for that position. The static helpers convert between ImageJ's current stack place and the
 * 1-based position numbering, list image files, and pair pixel values between two processors. The
 * counts are read once in the constructor, so they describe the image as it was at that time.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileInfo;
import ij.io.Opener;
import ij.process.ImageProcessor;

import java.awt.Rectangle;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ImagePlus with the stack layout the detection works on. The image itself is transient:
 * after Java deserialisation it is reopened from the file it came from, when there is one.
 * A "position" is one slice/frame pair (channels excluded), numbered slice-fastest.
 */
public class ImPlus implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient ImagePlus imp;
    /**
     * lastPosition and lastChannel form a one-entry cache for getImChannel. Both are transient, so
     * a deserialised object starts with an empty cache.
     */
    private transient ImPosition lastPosition;
    private transient ImChannel lastChannel;
    private final String title;
    private final String path;
    public final boolean isHyperstack;
    private final int nChannels;
    private final int nSlices;
    private final int nFrames;

    public ImPlus(ImagePlus imp) {
        this.imp = imp;
        this.title = imp.getTitle();
        FileInfo fi = imp.getOriginalFileInfo();
        // path is null unless the original file info has both a directory and a file name. An
        // image without a path cannot be reopened after deserialisation.
        this.path = fi != null && fi.directory != null && fi.fileName != null ? new File(fi.directory, fi.fileName).getAbsolutePath() : null;
        this.isHyperstack = imp.isHyperStack();
        this.nChannels = imp.getNChannels();
        this.nSlices = imp.getNSlices();
        this.nFrames = imp.getNFrames();
    }

    /**
     * The image, reopened from its file after deserialisation (null when that fails).
     */
    public synchronized ImagePlus getImagePlus() {
        // Synchronised so that two threads never both reopen the file. A failed load leaves imp
        // null, so the next call tries again.
        if (imp == null && path != null) {
            imp = loadImagePlus(path);
        }
        return imp;
    }

    public String getTitle() {
        return title;
    }

    public int getNPositions() {
        // Example: 5 slices and 3 frames give 15 positions; channels are not counted.
        return nSlices * nFrames;
    }

    /**
     * True when the stack only holds channels, so every ROI belongs to its single position.
     */
    public boolean isChannelStack() {
        return nChannels > 1 && nSlices == 1 && nFrames == 1;
    }

    public ImCalibration getImCalibration() {
        ImagePlus image = getImagePlus();
        return new ImCalibration(image != null ? image.getCalibration() : null);
    }

    public void setOverlay(Overlay overlay) {
        ImagePlus image = getImagePlus();
        if (image != null) {
            image.setOverlay(overlay);
        }
    }

    /**
     * The processor of a channel (0-based) at the image's current slice and frame, or null.
     */
    public ImageProcessor getCurrentProcessor(int channel) {
        ImagePlus image = getImagePlus();
        if (image == null || channel < 0 || channel >= image.getNChannels()) {
            return null;
        }
        return image.getStack().getProcessor(image.getStackIndex(channel + 1, image.getSlice(), image.getFrame()));
    }

    /**
     * Every channel at a position: its slice and frame for a hyperstack, its position index
     * otherwise. The last one built is kept, so its filter caches are shared.
     */
    public synchronized ImChannel getImChannel(ImPosition position) {
        ImagePlus image = getImagePlus();
        if (image == null || position == null) {
            return null;
        }
        // Only one position is cached. Asking for a different one replaces it, so alternating
        // between two positions rebuilds the ImChannel and its filter caches every time.
        if (lastChannel != null && lastPosition != null && sameStackPlace(lastPosition, position)) {
            return lastChannel;
        }
        int z, t;
        // For a non-hyperstack, the position index is split slice-fastest. For example, with
        // nSlices 5, position 7 gives z = 7 % 5 + 1 = 3 and t = 7 / 5 + 1 = 2.
        if (position.isHyperStack()) {
            z = position.getSlice() + 1;
            t = position.getFrame() + 1;
        } else {
            z = position.getPosition() % nSlices + 1;
            t = position.getPosition() / nSlices + 1;
        }
        ImageStack stack = image.getStack();
        ImageProcessor[] ips = new ImageProcessor[nChannels];
        // getStackIndex takes a 1-based channel, slice and frame, hence c + 1.
        for (int c = 0; c < nChannels; c++) {
            ips[c] = stack.getProcessor(image.getStackIndex(c + 1, z, t));
        }
        lastPosition = position;
        lastChannel = new ImChannel(ips);
        return lastChannel;
    }

    /**
     * Positions of different kinds never match. Hyperstack positions compare slice and frame;
     * others compare only the position index.
     */
    private static boolean sameStackPlace(ImPosition a, ImPosition b) {
        return a.isHyperStack() == b.isHyperStack() && (a.isHyperStack()
                ? a.getSlice() == b.getSlice() && a.getFrame() == b.getFrame()
                : a.getPosition() == b.getPosition());
    }

    public static boolean isRGB(ImagePlus imp) {
        return imp != null && imp.getType() == ImagePlus.COLOR_RGB;
    }

    /**
     * One processor per stack image, in stack order.
     */
    public static ImageProcessor[] getProcessors(ImagePlus imp) {
        ImageStack stack = imp.getStack();
        ImageProcessor[] ips = new ImageProcessor[stack.getSize()];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = stack.getProcessor(i + 1);
        }
        return ips;
    }

    /**
     * Opens an image file without dialogs; null when it cannot be read.
     */
    public static ImagePlus loadImagePlus(String path) {
        try {
            if (path == null || !new File(path).isFile()) {
                return null;
            }
            Opener opener = new Opener();
            opener.setSilentMode(true);
            return opener.openImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * "Channel 1" to "Channel n", with the optional entries of before and after around them.
     */
    public static String[] getChannelLabelsArray(int n, String[] before, String[] after) {
        ArrayList<String> labels = new ArrayList<String>();
        if (before != null) {
            labels.addAll(Arrays.asList(before));
        }
        for (int i = 0; i < n; i++) {
            labels.add("Channel " + (i + 1));
        }
        if (after != null) {
            labels.addAll(Arrays.asList(after));
        }
        return labels.toArray(new String[0]);
    }

    /**
     * Image files of a folder (and its sub-folders when recursive) that the filter accepts,
     * sorted by path.
     */
    public static ArrayList<File> getImagesFiles(String folder, StringFilter filter, boolean recursive) {
        ArrayList<File> files = new ArrayList<File>();
        addImagesFiles(new File(folder), filter, recursive, files);
        return files;
    }

    private static void addImagesFiles(File dir, StringFilter filter, boolean recursive, ArrayList<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        // Each directory listing is sorted before it is walked. This keeps the result ordered by
        // path, with a sub-folder's files placed where that folder sorts.
        Arrays.sort(list);
        Opener opener = new Opener();
        for (File f : list) {
            // Directories are only entered when recursive is true. Other entries are kept unless
            // they are hidden (leading dot), of a type Opener reports as UNKNOWN, or rejected by
            // the filter, which receives the parent directory and the bare name.
            if (f.isDirectory()) {
                if (recursive) {
                    addImagesFiles(f, filter, recursive, files);
                }
            } else if (!f.getName().startsWith(".") && opener.getFileType(f.getAbsolutePath()) != Opener.UNKNOWN
                    && (filter == null || filter.accept(dir, f.getName()))) {
                files.add(f);
            }
        }
    }

    /**
     * Paired pixel values inside roi (the whole image when null): ip1 at (x, y) and ip2 at
     * (x + dx, y + dy), for the pixels where both lie inside their image.
     */
    public static double[][] getPixelList(ImageProcessor ip1, ImageProcessor ip2, Roi roi, int dx, int dy) {
        Rectangle r = roi != null ? roi.getBounds() : new Rectangle(0, 0, ip1.getWidth(), ip1.getHeight());
        ImageProcessor mask = roi != null ? roi.getMask() : null;
        // The arrays are sized for the whole bounding box and trimmed to n at the end, because the
        // mask and bounds checks may drop pixels.
        double[] v1 = new double[r.width * r.height];
        double[] v2 = new double[v1.length];
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                // The roi mask is indexed relative to the bounding box. With a null mask, every
                // pixel of the box is kept.
                if (mask != null && mask.get(x - r.x, y - r.y) == 0) {
                    continue;
                }
                int x2 = x + dx, y2 = y + dy;
                // Both images are bounds-checked, because the roi may reach past ip1 and the shift
                // may push (x2, y2) outside ip2. For example, with dx 1 and equal widths, ip1's
                // last column has no partner and is dropped.
                if (x >= 0 && y >= 0 && x < ip1.getWidth() && y < ip1.getHeight()
                        && x2 >= 0 && y2 >= 0 && x2 < ip2.getWidth() && y2 < ip2.getHeight()) {
                    v1[n] = ip1.getPixelValue(x, y);
                    v2[n] = ip2.getPixelValue(x2, y2);
                    n++;
                }
            }
        }
        return new double[][]{Arrays.copyOf(v1, n), Arrays.copyOf(v2, n)};
    }

    /**
     * Current position of imp, 1-based: (frame - 1) * slices + slice.
     */
    public static int getPosition(ImagePlus imp) {
        int[] czt = imp.convertIndexToPosition(imp.getCurrentSlice());
        // Example: with 4 slices, slice 2 of frame 3 gives (3 - 1) * 4 + 2 = 10.
        return (czt[2] - 1) * imp.getNSlices() + czt[1];
    }

    /**
     * Moves imp to a 1-based position (see getPosition), keeping its channel.
     */
    public static void setPosition(ImagePlus imp, int position) {
        int nz = imp.getNSlices();
        // The target is clamped, so 0 goes to the first position and anything above slices *
        // frames goes to the last. Example: with 4 slices, position 10 gives p 9, slice 9 % 4 + 1
        // = 2 and frame 9 / 4 + 1 = 3.
        int p = Math.max(0, Math.min(position - 1, nz * imp.getNFrames() - 1));
        int[] czt = imp.convertIndexToPosition(imp.getCurrentSlice());
        imp.setPosition(czt[0], p % nz + 1, p / nz + 1);
    }

    /**
     * The current place of imp, 0-based, with imp as parent.
     */
    public static ImPosition getImPosition(ImagePlus imp) {
        int[] czt = imp.convertIndexToPosition(imp.getCurrentSlice());
        // Each call wraps imp in a new ImPlus, so the positions returned never share a
        // getImChannel cache. Every index is converted from ImageJ's 1-based value by subtracting
        // 1.
        return new ImPosition(new ImPlus(imp), czt[0] - 1, getPosition(imp) - 1, czt[1] - 1, czt[2] - 1);
    }
}
