/*
 * Runs Cellpose segmentation, model training and the mode-8 detection pipeline against the
 * executable scripts under stubs/conda, which answer as conda and as each environment's python.
 * setUp moves java.io.tmpdir to a fresh folder, marks the scripts executable, points the
 * MicrobeJ.Conda.path preference at their condabin folder and clears the stored cellpose
 * environment. tearDown restores the changed system properties, clears the environment setting
 * again and deletes the folder, so each test starts from the same state. Tests reach the scripts
 * only through these settings, never by calling them directly.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatetec.microbeJ.Experiment;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Cellpose segmentation, training and mode-8 detection through the stand-ins of stubs/conda
 * (conda, and each environment's python running ImageJ), reached only through the settings the
 * code reads: the conda path and environment preferences.
 */
public class CellposeThresholderTest {

    /**
     * The path is made absolute because it is written into shell scripts and preferences that
     * child processes read, and those processes may run from another working directory.
     */
    private static final File STUBS = new File("stubs/conda").getAbsoluteFile();
    /** Two touching ellipses, then two apart. */
    private static final int[][] CELLS = {{20, 30, 40, 18}, {59, 30, 40, 18}, {30, 90, 16, 44}, {120, 100, 50, 20}};

    /**
     * The test's own temporary folder, plus the original tmpdir and home values, which tearDown
     * puts back.
     */
    private File tmp;
    private String tmpdir;
    private String home;

    @Before
    public void setUp() throws Exception {
        tmp = Files.createTempDirectory("cellpose").toFile();
        tmpdir = System.getProperty("java.io.tmpdir");
        home = System.getProperty("user.home");
        System.setProperty("java.io.tmpdir", tmp.getPath());
        // The scripts are run directly as programs, so each must carry the executable bit.
        for (String stub : new String[]{"condabin/conda", "envs/cellpose/bin/python", "envs/omnipose/bin/python"}) {
            new File(STUBS, stub).setExecutable(true);
        }
        Prefs.set("MicrobeJ.Conda.path", new File(STUBS, "condabin").getPath());
        // An empty value clears the stored environment directory, so the first lookup has to go
        // through conda's environment list, as the first test then checks.
        CondaInterface.setEnvDirectoryFromPref("cellpose", "");
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        // One test points user.home at the temporary folder, so it is restored here for every
        // test.
        System.setProperty("user.home", home);
        CondaInterface.setEnvDirectoryFromPref("cellpose", "");
        delete(tmp);
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * A 200 by 160 8-bit image: background 30 and the four cells filled at 220.
     */
    private static ImagePlus cells() {
        ByteProcessor ip = new ByteProcessor(200, 160);
        ip.setColor(30);
        ip.fill();
        ip.setColor(220);
        for (int[] c : CELLS) {
            ip.fill(new OvalRoi(c[0], c[1], c[2], c[3]));
        }
        return new ImagePlus("cells.tif", ip);
    }

    @Test
    public void segmentsAnImageIntoALabelMask() {
        // The mask is named after the image title without its extension, plus "_mask", and is
        // 16-bit, one label per cell.
        ImagePlus mask = new CellposeThresholder("cyto2", "").threshold(cells(), -1);
        // the environment came from the conda stand-in's list, through the settings
        assertEquals(new File(STUBS, "envs/cellpose").getPath(), CondaInterface.getEnvDirectoryFromPref("cellpose"));
        assertNotNull(mask);
        assertEquals("cells_mask", mask.getTitle());
        assertEquals(16, mask.getBitDepth());
        // the run's folder is gone: the runner wrote nothing else
        assertArrayEquals(new String[0], new File(tmp, "cellpose").list());
    }

    @Test
    public void condaAnswersFromAFolderWithASpace() throws Exception {
        // a conda whose folder holds a space and whose active environment is cellpose (marked *)
        File conda = new File(tmp, "my conda/conda");
        conda.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(conda)) {
            // The wrapper sets CONDA_DEFAULT_ENV and then execs the script under STUBS with all
            // its arguments. Single quotes keep the spaced path as one word for the shell.
            w.write("#!/bin/sh\nCONDA_DEFAULT_ENV=cellpose exec '" + STUBS + "/condabin/conda' \"$@\"\n");
        }
        conda.setExecutable(true);
        // The preference names the folder with the space, so the code must quote or pass that path
        // intact when it starts conda.
        Prefs.set("MicrobeJ.Conda.path", conda.getParent());
        assertEquals("23.1.0", CondaInterface.getCondaVersion());
        assertEquals(new File(STUBS, "envs/cellpose").getPath(), CondaInterface.getEnvDirectoryFromName("cellpose"));
    }

    @Test
    public void trainsAModelAndAddsItToTheLocalModels() throws Exception {
        // an environment whose python runs the stand-in with this test's home folder
        File env = new File(tmp, "env");
        File python = new File(env, "bin/python");
        python.getParentFile().mkdirs();
        // The location of the jar that ImageJ's classes were loaded from, resolved through the
        // class's code source.
        String ij = new File(IJ.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        try (FileWriter w = new FileWriter(python)) {
            // HOME and IJ_JAR reach the python script through its environment: HOME is the
            // temporary folder and IJ_JAR is the jar found above.
            w.write("#!/bin/sh\nHOME='" + tmp + "' IJ_JAR='" + ij + "' exec '" + STUBS + "/envs/cellpose/bin/python' \"$@\"\n");
        }
        python.setExecutable(true);
        CondaInterface.setEnvDirectoryFromPref("cellpose", env.getPath());
        // getLocalModelNames looks under user.home, so pointing it at the temporary folder keeps
        // the lookup away from the real home directory.
        System.setProperty("user.home", tmp.getPath());
        // A new user: no local models folder gives no names and logs nothing.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured to prove nothing is printed, and the finally block restores it
        // even if the assertion fails.
        System.setOut(new PrintStream(log));
        try {
            assertEquals(0, CellposeThresholder.getLocalModelNames("cellpose").length);
        } finally {
            System.setOut(out);
        }
        assertEquals("", log.toString());

        File dir = new File(tmp, "train");
        dir.mkdirs();
        ImagePlus img = cells();
        ByteProcessor masks = new ByteProcessor(200, 160);
        // Label i + 1 per cell gives labels 1 to 4 on a background of 0. Image and mask share the
        // file prefix "1".
        for (int i = 0; i < CELLS.length; i++) {
            masks.setColor(i + 1);
            masks.fill(new OvalRoi(CELLS[i][0], CELLS[i][1], CELLS[i][2], CELLS[i][3]));
        }
        IJ.saveAsTiff(img, new File(dir, "1_img.tif").getPath());
        IJ.saveAsTiff(new ImagePlus("m", masks), new File(dir, "1_masks.tif").getPath());

        // train returns only when the run has finished. Afterwards the model file exists and no
        // conda process is held under the job name "job".
        CellposeThresholder.train("cellpose", dir, "cyto2", "mine", 1, 2, 0.1, 1e-4, 12, "", true, "job");
        assertTrue(new File(dir, "models/mine").isFile());
        assertTrue(Arrays.asList(CellposeThresholder.getLocalModelNames("cellpose")).contains("mine"));
        assertEquals(null, CellposeThresholder.getCondaProcess("job"));
    }

    @Test
    public void mode8DetectionKeepsTouchingCellsApart() throws Exception {
        File file = new File(tmp, "cells.tif");
        IJ.saveAsTiff(cells(), file.getPath());
        Property p = new Property();
        p.set("BACKGROUND", 0);
        // Mode 8 sends detection through Cellpose with the cyto2 model; BACKGROUND 0 marks the
        // image as dark background with bright cells.
        p.set("THRESHOLD_MODE", 8);
        p.set("THRESHOLD_CELLPOSE_MODEL", "cyto2");
        // The first file returned is reloaded as an Experiment. Four particles means the touching
        // pair was counted as two cells.
        File[][] files = Experiment.runAndFlush("cells", "", "", file, p);
        Experiment ex = Experiment.load(files[0][0].getPath());
        assertEquals(CELLS.length, ex.getLists()[0].getRelevantParticles().size());
    }
}
