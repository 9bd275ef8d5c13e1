/*
 * Static helpers for the detection package: icon loading, operating-system checks delegated to
 * ImageJ, and showing a debug plot when there is a display or logging its title when there is
 * none.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.RJ;

import ij.IJ;

import java.awt.GraphicsEnvironment;

import javax.swing.ImageIcon;

/**
 * Shared helpers of the detection package: icons, system checks and the debug plots.
 */
public class MJ {

    /**
     * Only static members, so the class is never instantiated.
     */
    private MJ() {
    }

    /**
     * The icon name + ".png" under the icons folder of the class path. Never null: a missing icon
     * is a blank image.
     */
    public static ImageIcon getIcon(String name) {
        return RJ.getIcon(MJ.class, name);
    }

    public static boolean isWindows() {
        return IJ.isWindows();
    }

    public static boolean isMac() {
        return IJ.isMacintosh();
    }

    /**
     * Shows a debug plot of a detection step (asked for by the feature settings). Without a display
     * the plot's title goes to the log.
     */
    public static void addDebugItems(FeaturePlot plot) {
        if (plot == null) {
            return;
        }
        // On a machine with no display, showing a window would fail, so only the plot's title is
        // logged.
        if (GraphicsEnvironment.isHeadless()) {
            IJ.log("Debug plot: " + plot.getTitle());
        } else {
            plot.show();
        }
    }
}
