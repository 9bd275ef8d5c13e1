/*
 * Gathers static helpers that send messages to ImageJ's log and status bar, format numbers and
 * file names, switch the wait cursor and hand out class-path icons from a shared cache. The class
 * cannot be instantiated. Its only state is the debug level, the icon cache and the Cellpose log
 * window, which is made on first use. Icon lookups are synchronized, while the cursor change and
 * the Cellpose window are handled on the Swing event thread.
 */
package com.quatetec.resultJ;

import ij.IJ;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Shared helpers of the results package: log, status and error messages through ImageJ, number
 * formatting, file names, the busy state and the icons.
 */
public class RJ {

    /** A fully transparent colour. */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /** Messages given to show(level, text) are logged when level is at most this. */
    public static int debugLevel = 0;

    /** Icons are read from this folder of the class path, as name + ".png". */
    public static final String ICON_PATH = "/icons/";
    private static final int ICON_SIZE = 16;
    /**
     * Cache keyed by name only and guarded by the synchronized getIcon. A name is read once, so
     * the class first passed for it decides the icon every later caller gets, and a blank fallback
     * is cached too.
     */
    private static final Map<String, ImageIcon> ICONS = new HashMap<String, ImageIcon>();

    private static CellposeLogger cellposeLogger;

    private RJ() {
    }

    /**
     * The icon name + ".png" under ICON_PATH. Never null: a missing icon is a blank 16x16 image.
     */
    public static ImageIcon getIcon(String name) {
        return getIcon(RJ.class, name);
    }

    /**
     * The icon from the class path of c (shared by both packages' helpers). Never null.
     */
    public static synchronized ImageIcon getIcon(Class<?> c, String name) {
        ImageIcon icon = ICONS.get(name);
        if (icon == null) {
            // A null name skips the lookup and gets the blank icon, cached under the null key that
            // HashMap allows.
            URL url = name != null ? c.getResource(ICON_PATH + name + ".png") : null;
            icon = url != null ? new ImageIcon(url) : null;
            // A width of 0 or less means the image data could not be loaded, so a broken file is
            // treated like a missing one.
            if (icon == null || icon.getIconWidth() <= 0) {
                // A new TYPE_INT_ARGB image starts fully transparent, so the fallback draws
                // nothing.
                icon = new ImageIcon(new BufferedImage(ICON_SIZE, ICON_SIZE,
                        BufferedImage.TYPE_INT_ARGB));
            }
            ICONS.put(name, icon);
        }
        return icon;
    }

    public static void log(String s) {
        IJ.log(s);
    }

    /**
     * Logs s when level is at most debugLevel (0 is always logged).
     */
    public static void show(int level, String s) {
        // Level 0 and negative levels are always logged; raising debugLevel lets higher-numbered
        // messages through.
        if (level <= debugLevel) {
            IJ.log(s);
        }
    }

    public static void showStatus(String s) {
        IJ.showStatus(s);
    }

    /**
     * Errors go to the ImageJ log and the status bar, so that a worker thread or a loop over many
     * particles is never stopped by a dialog.
     */
    public static void showError(String s) {
        IJ.log("Error: " + s);
        IJ.showStatus("Error: " + s);
    }

    public static void showError(String s, Exception e) {
        // The exception's toString is appended in brackets after the message; a null exception
        // leaves the message as it is.
        showError(e != null ? s + " (" + e + ")" : s);
    }

    public static boolean escapePressed() {
        return IJ.escapePressed();
    }

    /**
     * ImageJ's number format: n decimals, or with a negative n that many significant digits in
     * scientific notation when needed.
     */
    public static String d2s(double d, int n) {
        return IJ.d2s(d, n);
    }

    /**
     * The file with the suffix before its extension: a.tif and "_m" give a_m.tif, in the same
     * folder.
     */
    public static File addSuffix(File file, String suffix) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot from counting as an extension: ".cfg" with "_m" becomes
        // ".cfg_m", and a name without a dot gets the suffix at its end.
        String newName = dot > 0 ? name.substring(0, dot) + suffix + name.substring(dot)
                : name + suffix;
        return new File(file.getParentFile(), newName);
    }

    /**
     * Shows the wait cursor on every window while a long task runs, and the status.
     */
    public static void setLoadingState(final boolean loading) {
        IJ.showStatus(loading ? "Loading..." : "");
        // Without a display there are no windows to change, so the AWT window calls are never
        // reached.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = loading ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
                        : Cursor.getDefaultCursor();
                for (Window w : Window.getWindows()) {
                    w.setCursor(cursor);
                }
            }
        };
        // Window cursors are changed only on the event dispatch thread: a direct run when already
        // there, otherwise queued, so the change may come after this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Adds a line to the Cellpose/Omnipose log window, made on first use. Safe from any thread;
     * without a display the line goes to the ImageJ log.
     */
    public static void cellPose_log(final String s) {
        // A headless run cannot open a window, so the line falls back to the ImageJ log.
        if (GraphicsEnvironment.isHeadless()) {
            IJ.log(s);
            return;
        }
        // Every access to the one shared logger happens on the event thread, so the field needs no
        // lock, and lines are added in the order they were queued.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (cellposeLogger == null) {
                    cellposeLogger = new CellposeLogger();
                }
                // A logger that is not visible is shown again when the next line arrives.
                if (!cellposeLogger.isVisible()) {
                    cellposeLogger.setVisible(true);
                }
                cellposeLogger.add(s);
            }
        });
    }
}
