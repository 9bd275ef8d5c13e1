/*
 * Builds a temporary folder of test files, loads it into BatchJ as one Exp per image, and runs it
 * twice with the same settings, checking each row's status, item count and what the second run
 * redoes. A fresh BatchJ then reads the statuses back and reset clears a row. The last part builds
 * Exps directly to check rows that list several experiments, descriptions and names.
 */
package com.quatetec.microbeJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetec.resultJ.Property;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The batch window's run, headless: a folder of images (one with cells, one blank, one that
 * cannot be read, one in a sub-folder) analysed row by row through Exp.
 */
public class BatchJTest {

    private static void draw(File file, boolean blank) {
        // A 160 by 120 byte image; when not blank it gets two ovals filled at 200 on a 0
        // background, the two items later asserted for a.tif.
        ByteProcessor ip = new ByteProcessor(160, 120);
        ip.setColor(200);
        if (!blank) {
            ip.fill(new OvalRoi(20, 20, 50, 18));
            ip.fill(new OvalRoi(90, 60, 16, 40));
        }
        IJ.saveAsTiff(new ImagePlus(file.getName(), ip), file.getPath());
    }

    private static int[] statuses(BatchJ batch) {
        List<Exp> exps = batch.getExps();
        int[] s = new int[exps.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = exps.get(i).getStatus();
        }
        return s;
    }

    private static void delete(File f) {
        // Children go first because File.delete removes only empty folders; listFiles returns null
        // for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    public void runsEveryRowKeepsTheStatesAndResets() throws Exception {
        File dir = Files.createTempDirectory("batch").toFile();
        // The finally clause removes the folder even when an assertion fails.
        try {
            run(dir);
        } finally {
            delete(dir);
        }
    }

    private void run(File dir) throws Exception {
        draw(new File(dir, "a.tif"), false);
        draw(new File(dir, "b.tif"), true);
        // a TIFF header and nothing readable after it
        Files.write(new File(dir, "c.tif").toPath(), new byte[]{0x49, 0x49, 0x2A, 0, 0x7F, 0x7F, 0x7F, 0x7F});
        new File(dir, "sub").mkdir();
        draw(new File(dir, "sub/d.tif"), false);
        // The text file checks that a non-image is not made a row.
        Files.write(new File(dir, "notes.txt").toPath(), "text".getBytes("UTF-8"));

        // Only folders come back, the root before its sub-folder.
        assertEquals(Arrays.asList(dir, new File(dir, "sub")), BatchJ.getEntries(dir, true));
        BatchJ batch = new BatchJ();
        batch.setFolder(dir, false);
        List<Exp> exps = batch.getExps();
        assertEquals(4, exps.size());
        // The image in the sub-folder becomes a row named after the folder, with the file name
        // without extension as the description.
        assertEquals("sub", exps.get(3).getName());
        assertEquals("d", exps.get(3).getDescription());

        Property settings = new Property();
        settings.set("BACKGROUND", 0);
        // BACKGROUND 0 matches the 0 background drawn above; run returns how many rows it
        // analysed.
        assertEquals(4, batch.run(settings));
        int[] expected = {Exp.STATUS_DONE, Exp.STATUS_DONE, Exp.STATUS_ERROR, Exp.STATUS_DONE};
        assertArrayEquals(expected, statuses(batch));
        // a.tif yields its two ovals; the blank b.tif yields none.
        assertEquals(2, exps.get(0).getResult().getModel().getItemCount());
        assertEquals(0, exps.get(1).getResult().getModel().getItemCount());
        assertEquals(1, batch.run(settings)); // only the unreadable row is analysed again
        assertArrayEquals(expected, statuses(batch));

        // the states come back from the status files
        BatchJ again = new BatchJ();
        again.setFolder(dir, false);
        assertArrayEquals(expected, statuses(again));

        // The result file is checked before reset, so its removal below is shown to come from
        // reset.
        File res = again.getExps().get(0).getResults()[0];
        assertTrue(res.exists());
        again.reset(0);
        assertEquals(Exp.STATUS_READY, again.getExps().get(0).getStatus());
        assertFalse(res.exists());

        // a row listing two experiments gets the result of each, the blank one's included
        Files.copy(new File(dir, "b.exp").toPath(), new File(dir, "a2.exp").toPath());
        Files.write(new File(dir, "a.properties").toPath(), "experiments=a.exp;a2.exp;".getBytes("UTF-8"));
        assertEquals(2, new Exp(null, new File(dir, "a.tif"), dir).getResult().getModel().getItemCount());

        // the folder's own path met again deeper down stays in the description, and a TIFF
        // without extension keeps its whole name
        File deep = new File(dir, "x" + dir.getPath());
        // deep is dir/x followed by dir's own path, e.g. /tmp/batch1/x/tmp/batch1. The expected
        // description drops the leading separator and joins the rest with dots: "tmp.batch1.c".
        deep.mkdirs();
        draw(new File(deep, "c.tif"), true);
        Exp x = new Exp(null, new File(deep, "c.tif"), dir);
        assertEquals(dir.getPath().substring(1).replace(File.separator, ".") + ".c", x.getDescription());
        // Moved into the root with no extension, the file must still be a row named img001.
        new File(deep, "c.tif").renameTo(new File(dir, "img001"));
        assertEquals("img001", new Exp(null, new File(dir, "img001"), dir).getName());
    }
}
