/*
 * Dispatches an ImageJ plug-in command by its argument. The commands open the main window, run or
 * train Cellpose or Omnipose segmentation, open the batch window or open the conda setup.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.CellposeThresholder;
import com.quatetec.resultJ.CondaInterface;

import ij.IJ;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * The plug-in's start: every command of plugins.config runs this class with
 * its own argument.
 */
public class Launcher implements PlugIn {

    @Override
    public void run(String arg) {
        // A null argument is switched on as an empty string, which falls through to the error
        // below.
        switch (arg == null ? "" : arg) {
            case "main":
                MainWindow.open();
                break;
            case "cellpose":
            case "omnipose":
                // on the current image, or on a folder when no image is open
                CellposeThresholder.threshold(WindowManager.getCurrentImage(),
                        "cellpose".equals(arg) ? "Cellpose" : "Omnipose");
                break;
            case "train":
                GenericDialog gd = new GenericDialog("Train");
                gd.addChoice("Engine:", new String[]{"Cellpose", "Omnipose"}, "Cellpose");
                gd.showDialog();
                if (!gd.wasCanceled()) {
                    // The chosen engine name, Cellpose or Omnipose, is passed on; cancelling the
                    // dialog trains nothing.
                    CellposeThresholder.train(gd.getNextChoice());
                }
                break;
            case "batch":
                // The main window is opened before the batch window.
                MainWindow.open();
                BatchJ.open();
                break;
            case "conda":
                CondaInterface.config();
                break;
            default:
                IJ.error("Unknown command: " + arg);
        }
    }
}
