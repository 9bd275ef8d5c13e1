/*
 * Stores the items found on a set of images and lets the edit window show, hide, delete, re-detect
 * and export them. Subclasses supply the images, outlines, items and settings panel. This class
 * adds the logic shared by all lists: how many reset modes to offer, the set of hidden items and
 * the two export formats. Each hide or show fires a table change. That change also renews the data
 * id and the heading cache kept by EditListTableModel.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.panels.ParameterPanel;
import com.quatetec.resultJ.panels.ParentPanel;

import ij.IJ;
import ij.gui.Roi;
import ij.io.SaveDialog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A list of items found on images, as the edit window shows it: the images it was found on, the
 * settings panel it was found with, its export, and its reset (detect again).
 */
public abstract class EditList extends EditListTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Any other mode given to export writes the coordinates text file instead.
     */
    public static final int EXPORT_ROIS = 0;

    /**
     * The images the items lie on.
     */
    public abstract ImPlus[] getImages();

    public abstract void setImage(ImPlus image);

    /**
     * The outline of each item, in row order.
     */
    public abstract Roi[] getRois();

    /**
     * Finds the items again: mode 0 on every position, mode 1 on the active one.
     */
    public abstract void reset(int mode);

    /**
     * The number of reset modes: 2 (all positions or the active one) for a stack, 1 otherwise.
     */
    public int getResetModeCount() {
        ImPlus[] images = getImages();
        // Only the first image is checked, so an empty array or a null first image gives 1. For
        // example, a first image with 5 positions gives 2.
        return images.length > 0 && images[0] != null && images[0].getNPositions() > 1 ? 2 : 1;
    }

    /**
     * The panel that edits the settings of this list, or null when it has none.
     */
    public abstract ParameterPanel getParametersPanel(ParentPanel parent);

    /**
     * Takes the settings back from the panel once it is closed or left.
     */
    public abstract void updateParametersPanel();

    public boolean isExportActive() {
        return true;
    }

    // Hidden items stay in the list but are left out of its table and overlay.
    private final Set<EditListItem> hidden = Collections.newSetFromMap(new IdentityHashMap<EditListItem, Boolean>());

    /**
     * The hidden set compares by identity, so an item that is equal to a hidden one but is a
     * different object is not hidden.
     */
    public boolean isHidden(EditListItem item) {
        return hidden.contains(item);
    }

    /**
     * Hides the items (hide true) or shows them again.
     */
    public void setHidden(EditListItem[] items, boolean hide) {
        for (EditListItem item : items) {
            if (hide) {
                hidden.add(item);
            } else {
                hidden.remove(item);
            }
        }
        // Fired even when no item changed state, so every call bumps the data version and clears
        // the cached headings.
        fireTableDataChanged();
    }

    /**
     * Removes the items from the list and returns the ones removed.
     */
    public abstract EditListItem[] delete(EditListItem[] items);

    public String getExportTag() {
        return "roi";
    }

    /**
     * Mode 0 writes the outlines to a ROI Manager zip file, mode 1 the name and centre of each
     * row to a text file; both ask for the file.
     */
    public void export(int mode) {
        if (mode == EXPORT_ROIS) {
            ListOfRoi.storeRoistoZipFile(getRois(), null, getExportTag());
        } else {
            SaveDialog sd = new SaveDialog("Save Coordinates...", getExportTag(), ".txt");
            // SaveDialog gives a null file name when the dialog is cancelled, and then nothing is
            // written.
            if (sd.getFileName() != null) {
                exportCoordinates(sd.getDirectory() + sd.getFileName());
            }
        }
    }

    /**
     * Writes one tab-separated line per row: name, x and y of its outline's centre (pixels).
     */
    public boolean exportCoordinates(String path) {
        Roi[] rois = getRois();
        // FileWriter replaces any existing file at the path, and try-with-resources closes the
        // writer on both paths.
        try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
            out.println("NAME\tX\tY");
            for (int i = 0; i < rois.length; i++) {
                if (rois[i] != null) {
                    // getContourCentroid gives the centre as [x, y].
                    double[] c = rois[i].getContourCentroid();
                    // A row is named by its item's id when that row exists; outlines past the item
                    // count fall back to the Roi's own name.
                    EditListItem item = i < getItemCount() ? getItem(i) : null;
                    String name = item != null ? item.getItemId() : rois[i].getName();
                    // IJ.d2s keeps three decimals, so an x of 12.3456 is written as 12.346.
                    out.println(name + "\t" + IJ.d2s(c[0], 3) + "\t" + IJ.d2s(c[1], 3));
                }
            }
            // PrintWriter does not throw on write errors, so only a failure to open the file
            // reaches the catch below.
            return true;
        } catch (IOException e) {
            IJ.error("Export", "Cannot write " + path + ": " + e.getMessage());
            return false;
        }
    }
}
