/*
 * A callback without arguments; listeners read the list again themselves.
 */
package com.quatetec.resultJ;

/**
 * Told when the rois of a ListOfRoi change.
 */
public interface ListRoiListener {

    public void listRoiChanged();
}
