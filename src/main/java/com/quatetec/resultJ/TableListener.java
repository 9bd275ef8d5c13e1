/*
 * Callback interface a table notifies about five kinds of events. Row data changes arrive as Swing
 * TableModelEvents. Selection, image and overlay events carry their own details. Key presses pass
 * through as AWT KeyEvents. Every implementer must provide all five methods.
 */
package com.quatetec.resultJ;

import java.awt.event.KeyEvent;

import javax.swing.event.TableModelEvent;

/**
 * Listener of a MicrobeJTable: its rows changed, its selection changed, the user clicked or
 * dragged on one of its images (with an ImageJ tool of the list, imageSelected, or on the shapes of
 * its overlay, overlaySelected), or pressed a key on the table or on an image.
 */
public interface TableListener {

    public void tableChanged(TableModelEvent e);

    public void selectionChanged(TableSelectionEvent evt);

    public void imageSelected(ImageSelectionEvent evt);

    public void overlaySelected(OverlaySelectionEvent evt);

    public void keyPressed(KeyEvent evt);
}
