/*
 * Binds an EditList, used as the TableModel, to a JTable whose row sorter filters out hidden
 * items, and keeps overlays on the list's images in step. Every model change, and every finished
 * selection change, tells the TableListeners and redraws the overlay. Presses on a canvas are
 * paired with their releases to make selection events, and one key listener serves both the table
 * and the canvases, placed ahead of each canvas's own key listeners. setList, setOverlayActive and
 * close decide which canvases are listened to, and the selection helpers translate between view
 * rows, model rows and items, matched by identity.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * An EditList as a table (one row per item, hidden items left out) and as the overlay of its
 * images (the outline of each shown item, the selected ones highlighted). It listens to the
 * canvases of the list's images while its overlay is active: a press and release there becomes an
 * ImageSelectionEvent, or an OverlaySelectionEvent with the items the selection meets when the
 * ImageJ tool is one of the list tools (ImageSelectionEvent.isToolActive). Keys typed on the table
 * or on the images go to the listeners too.
 */
public class MicrobeJTable extends JTable {

    private static final long serialVersionUID = 1L;

    /**
     * Stroke colours for shown, selected and not relevant items; COLOR only replaces a roi's
     * missing or default colour.
     */
    public static final Color COLOR = Color.cyan;
    public static final Color COLOR_SELECTED = Color.yellow;
    public static final Color COLOR_REJECTED = Color.gray;

    private EditList list;
    /**
     * Each dispatch loops over an array copy, so a listener added during a call is told only from
     * the next event.
     */
    private final List<TableListener> listeners = new ArrayList<>();
    private boolean popupActive;
    private boolean overlayActive;
    private boolean overlayVisible = true;
    /**
     * The canvases that currently carry canvasMouse and keys; it prevents adding the same
     * listeners twice and tells detachCanvases what to undo.
     */
    private final List<ImageCanvas> canvases = new ArrayList<>();
    /**
     * The last press on a canvas, waiting for its release; it is cleared on release and on detach.
     */
    private MouseEvent pressed;

    private final MouseAdapter canvasMouse = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            pressed = e;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            MouseEvent p = pressed;
            // Cleared first so that a later release without a new press is ignored.
            pressed = null;
            // A release while the overlay is inactive still uses up the stored press and makes no
            // event.
            if (p != null && overlayActive) {
                imageReleased(p, e);
            }
        }
    };

    private final KeyListener keys = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            // The same listener object serves the table and every attached canvas, so a
            // TableListener can tell them apart only through e.getSource().
            for (TableListener l : listeners.toArray(new TableListener[0])) {
                l.keyPressed(e);
            }
        }
    };

    /**
     * A null list shows an empty table.
     */
    public MicrobeJTable(EditList list) {
        super();
        // No automatic sorter: setList installs its own sorter with the hidden-item filter.
        setAutoCreateRowSorter(false);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setFillsViewportHeight(true);
        addKeyListener(keys);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked because the popup trigger comes on press on
                // some platforms and on release on others.
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        setList(list);
    }

    public final void setList(EditList list) {
        // The overlay is switched off around the model change, which releases the canvases and
        // overlays of the old list's images, then switched on again for the new list's images.
        boolean active = overlayActive;
        if (active) {
            setOverlayActive(false);
        }
        this.list = list;
        // A null list gets an empty DefaultTableModel, so the table always has a model.
        TableModel model = list != null ? list : new DefaultTableModel();
        setModel(model);
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
        // The filter reads the field each time instead of the argument, so it follows later calls
        // to setList.
        sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
            @Override
            public boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
                EditList l = MicrobeJTable.this.list;
                // entry.getIdentifier() is the model row, so the item is looked up by model index.
                return l == null || !l.isHidden(l.getItem(entry.getIdentifier()));
            }
        });
        setRowSorter(sorter);
        if (active) {
            setOverlayActive(true);
        }
    }

    public void addTableListener(TableListener listener) {
        // Null and duplicates are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setPopupActive(boolean active) {
        this.popupActive = active;
    }

    /**
     * The item of a shown row.
     */
    private EditListItem getItemAt(int viewRow) {
        if (list == null || viewRow < 0 || viewRow >= getRowCount()) {
            return null;
        }
        // Once hidden items are filtered out, view rows differ from model rows, so the index is
        // converted.
        return list.getItem(convertRowIndexToModel(viewRow));
    }

    /**
     * The items of the selected rows, in the order shown.
     */
    public Object[] getSelectedObject() {
        int[] rows = getSelectedRows();
        List<Object> items = new ArrayList<>();
        for (int r : rows) {
            EditListItem item = getItemAt(r);
            if (item != null) {
                items.add(item);
            }
        }
        return items.toArray();
    }

    /**
     * Selects the rows of the given items (and only them); hidden items are left out.
     */
    public void selectRows(Object[] objects) {
        // Identity instead of equals: two equal items stay distinct, and only the rows holding the
        // given objects themselves are selected.
        IdentityHashMap<Object, Boolean> set = new IdentityHashMap<>();
        if (objects != null) {
            for (Object o : objects) {
                if (o != null) {
                    set.put(o, Boolean.TRUE);
                }
            }
        }
        ListSelectionModel sm = getSelectionModel();
        // Adjusting mode gathers the changes, so valueChanged tells the listeners once, at
        // setValueIsAdjusting(false) below.
        sm.setValueIsAdjusting(true);
        clearSelection();
        int first = -1;
        for (int r = 0; r < getRowCount(); r++) {
            if (set.containsKey(getItemAt(r))) {
                sm.addSelectionInterval(r, r);
                if (first < 0) {
                    first = r;
                }
            }
        }
        sm.setValueIsAdjusting(false);
        // Scrolls only to the first selected row; with nothing selected the view stays where it
        // is.
        if (first >= 0) {
            Rectangle rect = getCellRect(first, 0, true);
            scrollRectToVisible(rect);
        }
    }

    public void selectRow(Object object) {
        selectRows(new Object[]{object});
    }

    /**
     * Selects the rows whose values meet the criteria expression (see Criteria); an empty
     * expression selects every row.
     */
    public void setSelectedRows(String criteria) {
        // Items are tested through EditListTableModel.toProperty, and only shown rows are
        // considered.
        Criteria c = new Criteria(criteria);
        List<Object> items = new ArrayList<>();
        for (int r = 0; r < getRowCount(); r++) {
            EditListItem item = getItemAt(r);
            if (item != null && c.isTrue(EditListTableModel.toProperty(item))) {
                items.add(item);
            }
        }
        selectRows(items.toArray());
    }

    public void inverseSelection() {
        ListSelectionModel sm = getSelectionModel();
        sm.setValueIsAdjusting(true);
        // Toggles each shown row; hidden items are not rows, so they stay unselected.
        for (int r = 0; r < getRowCount(); r++) {
            if (sm.isSelectedIndex(r)) {
                sm.removeSelectionInterval(r, r);
            } else {
                sm.addSelectionInterval(r, r);
            }
        }
        sm.setValueIsAdjusting(false);
    }

    /**
     * Deletes the items of the selected rows, after a confirmation.
     */
    public void deleteSelection() {
        deleteSelection(false);
    }

    /**
     * Deletes the items of the selected rows from the list; without force, asks first.
     */
    public void deleteSelection(boolean force) {
        // The items are collected before clearSelection, which empties the selected rows.
        Object[] selected = getSelectedObject();
        if (list == null || selected.length == 0) {
            return;
        }
        // There is no dialog in a headless environment, so there a delete needs no confirmation.
        if (!force && !GraphicsEnvironment.isHeadless()
                && !IJ.showMessageWithCancel("Delete", "Delete " + selected.length + " item(s)?")) {
            return;
        }
        // The selection is cleared first, so the selection event comes while the items are still
        // in the list.
        clearSelection();
        list.delete(toItems(selected));
    }

    /**
     * Hides the items of the selected rows.
     */
    public void hideSelection() {
        Object[] selected = getSelectedObject();
        if (list == null || selected.length == 0) {
            return;
        }
        clearSelection();
        list.setHidden(toItems(selected), true);
    }

    /**
     * Shows every hidden item again.
     */
    public void resetSelection() {
        if (list != null) {
            // Shows every hidden item, not only those hidden through hideSelection.
            list.setHidden(getItems(true), false);
        }
    }

    /**
     * Hides the shown items and shows the hidden ones.
     */
    public void inverseHidden() {
        if (list == null) {
            return;
        }
        // Both sets are read before either change, so an item switched by the first setHidden is
        // not switched back by the second.
        EditListItem[] hidden = getItems(true);
        EditListItem[] shown = getItems(false);
        clearSelection();
        list.setHidden(hidden, false);
        list.setHidden(shown, true);
    }

    /**
     * The hidden items (true) or the shown ones, in list order.
     */
    private EditListItem[] getItems(boolean hidden) {
        // Expects a non-null list; both callers check it first.
        List<EditListItem> items = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            EditListItem item = list.getItem(i);
            if (item != null && list.isHidden(item) == hidden) {
                items.add(item);
            }
        }
        return items.toArray(new EditListItem[0]);
    }

    private static EditListItem[] toItems(Object[] objects) {
        List<EditListItem> items = new ArrayList<>();
        for (Object o : objects) {
            if (o instanceof EditListItem) {
                items.add((EditListItem) o);
            }
        }
        return items.toArray(new EditListItem[0]);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // a change that brings or takes away headings rebuilds the columns
        boolean columns = e.getFirstRow() != TableModelEvent.HEADER_ROW && getModel().getColumnCount() != getColumnCount();
        // Substituting a HEADER_ROW event is what makes JTable drop and recreate its columns when
        // the column counts differ.
        super.tableChanged(columns ? new TableModelEvent(getModel(), TableModelEvent.HEADER_ROW) : e);
        // The JTable constructor calls this before the fields exist.
        if (listeners != null) {
            // Listeners receive the original event, not the substituted one.
            for (TableListener l : listeners.toArray(new TableListener[0])) {
                l.tableChanged(e);
            }
            // Every model change redraws the overlay.
            updateOverlay();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // super keeps JTable's own handling; the listeners and the overlay follow only the final,
        // non-adjusting event.
        super.valueChanged(e);
        if (listeners != null && !e.getValueIsAdjusting()) {
            // The selection is sent as items read through getItemAt, not as row numbers.
            TableSelectionEvent evt = new TableSelectionEvent(this, getSelectedObject());
            for (TableListener l : listeners.toArray(new TableListener[0])) {
                l.selectionChanged(evt);
            }
            updateOverlay();
        }
    }

    ////// overlay

    /**
     * While active, the table draws its overlay on the list's images and listens to their
     * canvases; once inactive it takes both away.
     */
    public void setOverlayActive(boolean active) {
        // Set before attaching, because updateOverlay returns without drawing while the overlay is
        // inactive.
        overlayActive = active;
        if (active) {
            attachCanvases();
            updateOverlay();
        } else {
            detachCanvases();
            // Turning off removes the whole overlay of each image, including rois that were not
            // drawn by this table.
            for (ImagePlus imp : getImagePluses()) {
                imp.setOverlay(null);
            }
        }
    }

    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
        // updateOverlay does nothing while inactive, so the flag takes effect at the next
        // activation.
        updateOverlay();
    }

    public void toggleOverlay() {
        setOverlayVisible(!overlayVisible);
    }

    /**
     * Re-reads the list: listens to canvases of images shown since, and redraws the overlay.
     */
    public void updateSelection() {
        if (overlayActive) {
            // Canvases already attached are skipped, so repeated calls add no duplicate listeners.
            attachCanvases();
        }
        repaint();
        updateOverlay();
    }

    /**
     * The outline of every shown item of the list, at its position, in its own colour (grey
     * when it is not relevant) and yellow when selected; an empty overlay when the overlay is
     * hidden.
     */
    public Overlay getOverlay(ImPlus imp) {
        Overlay overlay = new Overlay();
        // An empty overlay instead of null, so setOverlay replaces any earlier drawing.
        if (list == null || !overlayVisible) {
            return overlay;
        }
        Roi[] rois = list.getRois();
        IdentityHashMap<Object, Boolean> selected = new IdentityHashMap<>();
        for (Object o : getSelectedObject()) {
            selected.put(o, Boolean.TRUE);
        }
        // getRois and the items are paired by index; extra entries on either side are ignored.
        int n = Math.min(rois.length, list.getItemCount());
        for (int i = 0; i < n; i++) {
            EditListItem item = list.getItem(i);
            if (rois[i] == null || item == null || list.isHidden(item)) {
                continue;
            }
            // A clone is styled, so the list's own rois keep their colours.
            Roi r = (Roi) rois[i].clone();
            // Selection wins over rejection, and rejection wins over the roi's own colour.
            if (selected.containsKey(item)) {
                r.setStrokeColor(COLOR_SELECTED);
                r.setStrokeWidth(2);
            } else if (Boolean.FALSE.equals(item.getValue("RELEVANT"))) {
                r.setStrokeColor(COLOR_REJECTED);
            } else if (r.getStrokeColor() == null || Roi.getColor().equals(r.getStrokeColor())) {
                r.setStrokeColor(COLOR);
            }
            overlay.add(r);
        }
        return overlay;
    }

    private void updateOverlay() {
        if (!overlayActive || list == null) {
            return;
        }
        for (ImPlus imp : list.getImages()) {
            if (imp != null && imp.getImagePlus() != null) {
                // Each image of the list gets a freshly built overlay.
                imp.getImagePlus().setOverlay(getOverlay(imp));
            }
        }
    }

    private List<ImagePlus> getImagePluses() {
        List<ImagePlus> images = new ArrayList<>();
        if (list != null) {
            for (ImPlus imp : list.getImages()) {
                if (imp != null && imp.getImagePlus() != null) {
                    images.add(imp.getImagePlus());
                }
            }
        }
        return images;
    }

    private void attachCanvases() {
        for (ImagePlus imp : getImagePluses()) {
            ImageCanvas canvas = imp.getCanvas();
            if (canvas != null && !canvases.contains(canvas)) {
                canvas.addMouseListener(canvasMouse);
                // ahead of ImageJ's own listener, which leaves alone a key the list consumed
                KeyListener[] others = canvas.getKeyListeners();
                for (KeyListener k : others) {
                    canvas.removeKeyListener(k);
                }
                canvas.addKeyListener(keys);
                // The others are re-added after ours, so they run later, in their original order.
                for (KeyListener k : others) {
                    canvas.addKeyListener(k);
                }
                canvases.add(canvas);
            }
        }
    }

    private void detachCanvases() {
        // Only the canvases recorded here are touched, so listeners that other code added stay.
        for (ImageCanvas canvas : canvases) {
            canvas.removeMouseListener(canvasMouse);
            canvas.removeKeyListener(keys);
        }
        canvases.clear();
        // A pending press is forgotten, so a later release cannot pair with it.
        pressed = null;
    }

    /**
     * A press and release on a canvas: an OverlaySelectionEvent with the shown items at the
     * image's position that the selection meets when a list tool is in use, an
     * ImageSelectionEvent otherwise. The roi of a list tool that is not kept is taken away once
     * no listener consumed the event.
     */
    private void imageReleased(MouseEvent p, MouseEvent r) {
        // Events from anything other than a canvas make no selection event.
        if (!(p.getSource() instanceof ImageCanvas) || !(r.getSource() instanceof ImageCanvas)) {
            return;
        }
        ImageSelectionEvent evt = new ImageSelectionEvent(p, r);
        String tool = evt.getTool();
        if (ImageSelectionEvent.isToolActive(tool)) {
            // Hit testing uses the image the event came from, so its current slice and frame
            // decide which rois count.
            Object[] items = getItemsAt(evt.getSelection(), evt.getImageSource());
            OverlaySelectionEvent oEvt = new OverlaySelectionEvent(p, r, items);
            for (TableListener l : listeners.toArray(new TableListener[0])) {
                l.overlaySelected(oEvt);
            }
            // A listener consumes the event to keep the tool's roi; otherwise the roi of a
            // resetting tool is removed.
            if (!oEvt.isConsumed() && ImageSelectionEvent.isToolReset(tool)) {
                oEvt.resetRoi();
            }
        } else {
            for (TableListener l : listeners.toArray(new TableListener[0])) {
                l.imageSelected(evt);
            }
        }
    }

    /**
     * The shown items whose outline, at the image's position, the selection meets: the items
     * containing a point selection (lines within two pixels of it), or met by an area or a line.
     */
    public Object[] getItemsAt(DoublePolygon selection, ImagePlus imp) {
        List<Object> items = new ArrayList<>();
        if (list == null || selection == null || selection.npoints == 0) {
            return items.toArray();
        }
        Roi[] rois = list.getRois();
        int n = Math.min(rois.length, list.getItemCount());
        // One point means a click; two or more points a line or an area.
        boolean point = selection.npoints == 1;
        for (int i = 0; i < n; i++) {
            EditListItem item = list.getItem(i);
            Roi roi = rois[i];
            if (roi == null || item == null || list.isHidden(item) || !isShown(roi, imp)) {
                continue;
            }
            DoublePolygon outline = new DoublePolygon(roi);
            // Roi.containsPoint misses points inside some sub-pixel outlines: the outline's
            // polygon is asked instead; a line is widened by two pixels on each side.
            float x = selection.xpoints[0], y = selection.ypoints[0];
            // Example: a click at (5, 5) hits a line from (0, 4) to (10, 4), one pixel away, but
            // not a line from (0, 8) to (10, 8).
            boolean hit = !point ? outline.overlaps(selection) : roi.isArea() ? roi.getFloatPolygon().contains(x, y)
                    : new BasicStroke(4).createStrokedShape(outline.getPath()).contains(x, y);
            if (hit) {
                items.add(item);
            }
        }
        return items.toArray();
    }

    /**
     * Whether the roi shows at the image's current place: a roi with no position shows
     * everywhere.
     */
    private static boolean isShown(Roi roi, ImagePlus imp) {
        if (imp == null) {
            // Without an image the position is not checked and every roi counts.
            return true;
        }
        if (roi.hasHyperStackPosition()) {
            // Hyperstack rois are matched on the image's z and t through ListOfRoi.isPresent.
            return ListOfRoi.isPresent(roi, -1, imp.getZ(), imp.getT());
        }
        int p = roi.getPosition();
        // Position 0 shows on every slice; any other position must equal the image's position from
        // ImPlus.getPosition.
        return p == 0 || p == ImPlus.getPosition(imp);
    }

    ////// popup

    private void showPopup(MouseEvent e) {
        // Without popupActive the table never shows a menu; isPopupTrigger keeps only the
        // platform's popup gesture.
        if (!popupActive || !e.isPopupTrigger()) {
            return;
        }
        // The menu is built anew each time, so its actions work on the list and selection of that
        // moment.
        JPopupMenu menu = new JPopupMenu();
        addMenu(menu, "Select all", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                selectAll();
            }
        });
        addMenu(menu, "Inverse selection", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                inverseSelection();
            }
        });
        addMenu(menu, "Hide selection", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                hideSelection();
            }
        });
        addMenu(menu, "Show hidden", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                resetSelection();
            }
        });
        addMenu(menu, "Delete selection", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                deleteSelection();
            }
        });
        menu.show(this, e.getX(), e.getY());
    }

    private static void addMenu(JPopupMenu menu, String text, ActionListener action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(action);
        menu.add(item);
    }

    /**
     * Stops listening to the images and takes the overlay away.
     */
    public void close() {
        // Listeners added with addTableListener are kept; only the canvases and overlays are
        // released.
        setOverlayActive(false);
    }
}
