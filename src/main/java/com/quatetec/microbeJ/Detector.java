/*
 * Runs a detection on the current ImageJ image. The settings panel is read on the calling thread,
 * then an Experiment is built and run on a worker thread, and its outlines replace the image's
 * overlay. The finished experiment is kept in a static field, exposed through getLastExperiment.
 * The measurement headings of its result are handed back to the settings panel on the Swing event
 * thread.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * The main window's Detect button: finds the particles on the current image with the window's
 * settings and shows their outlines as the image's overlay (kept ones in the boundary colour,
 * rejected ones in the rejected colour).
 */
public class Detector {

    /**
     * Set only by run, after each detection finishes; null until the first one.
     */
    private static Experiment last;

    private Detector() {
    }

    /**
     * The experiment of the last detection, or null.
     */
    public static Experiment getLastExperiment() {
        return last;
    }

    /**
     * Builds and runs the experiment synchronously on the caller's thread, with an empty
     * description and index.
     */
    public static Experiment detect(ImagePlus imp, Property settings) {
        FileInfo fi = imp.getOriginalFileInfo();
        // The file is null when ImageJ kept no original directory and file name for the image.
        File file = fi != null && fi.directory != null && fi.fileName != null ? new File(fi.directory, fi.fileName) : null;
        String title = imp.getTitle();
        // Strips only the last extension: "a.b.tif" gives "a.b", and a title without a dot is kept
        // whole.
        String name = title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title;
        Experiment ex = new Experiment(name, "", "", file, new ImPlus(imp), settings);
        ex.run();
        return ex;
    }

    /**
     * The outlines of every list of the experiment (its features too), labelled with the particle
     * names.
     */
    public static Overlay getOverlay(Experiment ex) {
        Overlay overlay = new Overlay();
        for (ListOfParticle list : ex.getAllLists()) {
            for (Roi r : list.getOverlay(true, false).toArray()) {
                overlay.add(r);
            }
        }
        return overlay;
    }

    /**
     * Runs on a worker thread, so the window stays responsive while detecting.
     */
    public static void run(final MainWindow window) {
        final ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.error(MainWindow.TITLE, "There is no image to detect on.");
            return;
        }
        // Read before the thread starts, so later changes in the panel do not affect this run.
        final Property settings = window.getSettingsPanel().getParameters();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IJ.showStatus("Detecting on " + imp.getTitle() + "...");
                Experiment ex = detect(imp, settings);
                last = ex;
                imp.setOverlay(getOverlay(ex));
                // The counts cover only the particle lists, not the feature lists drawn in the
                // overlay; rejected is the difference, e.g. 40 particles with 31 relevant reports
                // 9 rejected.
                int kept = 0, all = 0;
                for (ListOfParticle list : ex.getLists()) {
                    kept += list.getRelevantParticles().size();
                    all += list.size();
                }
                IJ.showStatus(imp.getTitle() + ": " + kept + " particle(s) kept, " + (all - kept) + " rejected");
                // The measurement names (with the PARENT sub-headings) become the words the criteria fields complete.
                final ArrayList<String> words = new ArrayList<String>(Arrays.asList(ex.getResult().getModel().getHeadings(Association.getListProperty())));
                // Swing components must be updated on the event thread, hence the hand-off from
                // the worker.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        window.getSettingsPanel().setAutoTextField(words);
                    }
                });
            }
        }, "Detect").start();
    }
}
