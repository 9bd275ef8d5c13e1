/*
 * A Swing panel that shows an EditList in a MicrobeJTable, with an optional toolbar strip above it
 * and a row of buttons and a criteria field below it. Button clicks, Enter in the criteria field,
 * listed keys and clicks from the particle deleter and hider tools all end up as calls on the
 * table, which selects, hides, deletes or toggles its items and overlay. Table callbacks keep the
 * selected/total counter and the enabled state of the hide and delete buttons in step with the
 * table. Image and overlay selection events record the active image and ROI, which the position
 * getters turn from ImageJ's 1-based indices into 0-based ones.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.EditList;
import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.ImageSelectionEvent;
import com.quatetec.resultJ.ListOfRoi;
import com.quatetec.resultJ.MicrobeJTable;
import com.quatetec.resultJ.OverlaySelectionEvent;
import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.TableListener;
import com.quatetec.resultJ.TableSelectionEvent;
import com.quatetec.resultJ.ui.MicrobeJButtonUI;
import com.quatetec.resultJ.ui.MicrobeJScrollBarUI;
import com.quatetec.resultJ.ui.MicrobeJTextHintUI;
import com.quatetec.resultJ.ui.MicrobeJTextUI;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

/**
 * Listens to its own scroll pane for resizes and to its table for data and selection changes; a
 * window closing event closes the table, as close does.
 */
public class EditListPanel extends PanelTree implements ComponentListener, TableListener, WindowListener {
    
    /**
     * May be null; the constructor and setImage both guard against that.
     */
    protected EditList editList;
    protected MicrobeJTable table;
    /**
     * Starts as the first image of the edit list, if there is one, and is then replaced by every
     * image or overlay selection event; it stays null when the list is null or has no images.
     */
    protected ImagePlus activeImage;
    protected ImPlus activeImPlus;
    protected Roi activeRoi;
    /**
     * Stored from each selection event, but getActivePosition computes its result from activeImage
     * and does not read this field.
     */
    protected int activePosition;

    /**
     * Builds the panel in tree mode.
     */
    public EditListPanel(EditList editList) {
        this(editList, true);
    }
    
    /**
     * initComponents must come first because it creates every button, field and the scroll pane
     * that the following lines configure; the table is built only after the scroll pane exists so
     * it can become the viewport view.
     */
    public EditListPanel(final EditList editList, boolean isTree) {
        super(isTree);
        initComponents();
        this.editList = editList;
        this.bAdd.setIcon(RJ.getIcon("addRow"));
        this.bAdd1.setIcon(RJ.getIcon("plus"));
        this.bSelect.setIcon(RJ.getIcon("test_2"));
        this.bInverse.setIcon(RJ.getIcon("inverse"));
        this.bHide.setIcon(RJ.getIcon("hide"));
        this.bCancelHide.setIcon(RJ.getIcon("refresh_small"));
        this.bInverseHide1.setIcon(RJ.getIcon("inverse2"));
        this.bDelete.setIcon(RJ.getIcon("erase"));
        this.bAdd.setUI(new MicrobeJButtonUI(false));
        this.bAdd1.setUI(new MicrobeJButtonUI());
        this.bCancelHide.setUI(new MicrobeJButtonUI());
        this.bDelete.setUI(new MicrobeJButtonUI());
        this.bHide.setUI(new MicrobeJButtonUI());
        this.bInverse.setUI(new MicrobeJButtonUI());
        this.bSelect.setUI(new MicrobeJButtonUI());
        this.bInverseHide1.setUI(new MicrobeJButtonUI());
        this.jTCriteria.setUI(new MicrobeJTextHintUI("Criteria"));
        this.jTextField1.setUI(new MicrobeJTextUI());
        this.jScrollTable.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        this.jScrollTable.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        this.jScrollTable.addComponentListener(this);
        // The table is registered with this panel as its TableListener, so its data and selection
        // changes reach tableChanged and selectionChanged.
        table = new MicrobeJTable(this.editList);
        table.setPopupActive(true);
        table.addTableListener(this);
        jScrollTable.setViewportView(table);
        // A null list gives an empty array, so the length check skips the block and the active
        // image stays null; a list whose first image is null is treated the same way.
        ImPlus[] images = editList != null ? editList.getImages() : new ImPlus[0];
        if (images.length > 0 && images[0] != null) {
            this.activeImPlus = images[0];
            this.activeImage = images[0].getImagePlus();
        }
        // Only the add row button bAdd1 starts disabled; bAdd is left enabled. The counter is then
        // set from the table, so a table of 12 rows with none selected shows "0/12".
        setAddState(false);
        updateCount();
    }
    
    /**
     * Final, so subclasses can change the add row button's state but not what this method touches.
     */
    public final void setAddState(boolean enabled) {
        bAdd1.setEnabled(enabled);
    }
    
    @Override
    public void setLoadingState(boolean enabled) {
    }
    
    /**
     * The image goes to the edit list only; the table and the active image fields are left as they
     * are, and the call does nothing when there is no list.
     */
    @Override
    public void setImage(ImPlus imp) {
        if (editList != null) editList.setImage(imp);
    }

    @Override
    public void setCalibration(ImCalibration cal) {
    }
    
    /**
     * The table is given the same list so both stay on one data source, and the counter is
     * recomputed for the new row count; the active image and ROI are not reset.
     */
    public void setList(EditList editList) {
        this.editList = editList;
        this.table.setList(editList);
        updateCount();
    }
    
    public Object[] getSelectedObject() {
        return table.getSelectedObject();
    }
    
    public void setSelectedObject(Object[] objects) {
        table.selectRows(objects);
    }

    public void addItem() {
    }
    
    /**
     * Tool names are matched as exact strings as they stand. For either tool the clicked item is
     * selected in the table and then deleted or hidden; the event is then consumed and its ROI
     * reset so nothing else acts on it. Events from any other tool pass through untouched.
     */
    public void handleOverlayEvent(OverlaySelectionEvent evt) {
        if (evt.isTool("Particle deleter")) {
            table.selectRows(evt.getSelectedItem());
            table.deleteSelection(true);
            evt.consume();
            evt.resetRoi();
        } else if (evt.isTool("Particle hidder")) {
            table.selectRows(evt.getSelectedItem());
            table.hideSelection();
            evt.consume();
            evt.resetRoi();
        }
    }
    
    /**
     * Clears the ROI both here and on the image, and does only the first when there is no active
     * image.
     */
    public void clearActiveRoi() {
        activeRoi = null;
        if (activeImage != null) activeImage.setRoi((Roi) null);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        updateCount();
    }

    /**
     * The counter and the button states both follow the selection; the event's count decides
     * whether hide and delete are enabled.
     */
    @Override
    public void selectionChanged(TableSelectionEvent evt) {
        updateCount();
        updateTools(evt.getCount());
    }

    @Override
    public void imageSelected(ImageSelectionEvent evt) {
        this.activeImage = evt.getImageSource();
        this.activeRoi = evt.getActiveRoi();
        this.activePosition = evt.getActivePosition();
    }
    

    /**
     * The active image, ROI and position are recorded before the tool check, so they change even
     * when the event is then consumed.
     */
    @Override
    public void overlaySelected(OverlaySelectionEvent evt) {
        this.activeImage = evt.getImageSource();
        this.activeRoi = evt.getActiveRoi();
        this.activePosition = evt.getActivePosition();
        handleOverlayEvent(evt);
    } 
    
    @Override
    public void keyPressed(KeyEvent evt) {
        // Keys are compared by the text KeyEvent.getKeyText gives for the key code, not by the
        // code itself. "D" and "Delete" both delete the selection. Any key not listed goes to
        // keyAction. A key of the list typed on an image is consumed, so ImageJ runs no shortcut
        // for it.
        if (isActive()) {
            String key = KeyEvent.getKeyText(evt.getKeyCode());
            // Starts true so each listed key counts as handled; only the keyAction branch can make
            // it false.
            boolean used = true;
            if ("A".equals(key)) {
                addItem();
            } else if ("H".equals(key)) {
                table.hideSelection();
            } else if ("D".equals(key)) {
                table.deleteSelection();
            } else if ("Delete".equals(key)) {
                table.deleteSelection();
            } else if ("Space".equals(key)) {
                table.toggleOverlay();
            } else {
                used = keyAction(key);
            }
            if (used && evt.getSource() instanceof ImageCanvas) {
                evt.consume();
            }
        }
    }
    
    /**
     * Hook for keys that keyPressed does not handle itself: true when the key is one of the
     * list's. It does nothing here.
     */
    public boolean keyAction(String key) {
        return false;
    }
    
    /**
     * Shows selected rows over all rows, for example "3/12" when 3 of 12 rows are selected,
     * replacing the "0" that initComponents puts in the field.
     */
    public void updateCount() {
        jTextField1.setText(Integer.toString(table.getSelectedRowCount()) + "/" + Integer.toString(table.getRowCount()));    
    }
    
    /**
     * active is always true, so add, select, inverse and reset are always enabled and only hide
     * and delete depend on the count: a count of 0 disables both and any count above 0 enables
     * them. The add row and inverse hidden buttons are not touched.
     */
    public void updateTools(int count) {
        boolean active = true;
        bAdd.setEnabled(active);
        bSelect.setEnabled(active);
        bInverse.setEnabled(active);
        bHide.setEnabled(active && count > 0);
        bCancelHide.setEnabled(active);
        bDelete.setEnabled(active && count > 0);
    }
    
    public boolean isParameterActive() {
        return false;
    }
    
    public void setSlice(int slice) {
    }

    /**
     * Turns ImageJ's 1-based stack position into a 0-based one, so position 5 gives 4.
     */
    public int getActivePosition() {
        return ImPlus.getPosition(activeImage) - 1;
    }
    
    /**
     * The reverse of getActivePosition: a 0-based 4 sets ImageJ position 5. Nothing happens when
     * there is no active image.
     */
    public void setActivePosition(int pos) {
        if (activeImage != null) ImPlus.setPosition(activeImage, pos + 1);
    }
    
    public Roi getActiveRoi() {
        return activeRoi;
    }
    
    /**
     * getT is 1-based, so frame 1 gives 0; with no image the result is also 0, so the two cases
     * can't be told apart.
     */
    public int getActiveFrame() {
        return activeImage != null ? activeImage.getT() - 1 : 0;
    }
    
    /**
     * Same rule as getActiveFrame, using the 1-based getZ.
     */
    public int getActiveSlice() {
        return activeImage != null ? activeImage.getZ() - 1 : 0;
    }
    
    /* componentListener */
    @Override
    public void componentHidden(ComponentEvent ce) {
    }

    @Override
    public void componentMoved(ComponentEvent ce) {
    }

    /**
     * The panel is registered on the scroll pane, so a resize of the table area revalidates and
     * repaints the whole panel.
     */
    @Override
    public void componentResized(ComponentEvent ce) {
        this.validate();
        this.repaint();
    }

    @Override
    public void componentShown(ComponentEvent ce) {
    }
    
    ////// window listener
    @Override
    public void windowClosing(WindowEvent we) {
        table.close();
    }

    @Override
    public void windowActivated(WindowEvent we) {
    }

    @Override
    public void windowClosed(WindowEvent we) {
    }

    @Override
    public void windowDeactivated(WindowEvent we) {
    }

    @Override
    public void windowDeiconified(WindowEvent we) {
    }

    @Override
    public void windowIconified(WindowEvent we) {
    }

    @Override
    public void windowOpened(WindowEvent we) {
    }
    
    /**
     * The table's overlay is switched on and off with the panel; the null check lets this run
     * before the constructor has built the table.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (table != null) table.setOverlayActive(active);
    }
    
    /**
     * Same pattern as setActive, for overlay visibility.
     */
    @Override
    public void setOverlayVisible(boolean active) {
        super.setOverlayVisible(active);
        if (table != null) table.setOverlayVisible(active);
    }
    
    @Override
    public void updatePanel() {}
    
    @Override
    public void updateSelection() {
        if (table != null) table.updateSelection();
    }

    /**
     * Copies the table's overlay for the given image into the overlay passed in.
     */
    @Override
    public void setToOverlay(Overlay overlay, ImPlus imp) {
        ListOfRoi.copyOverlay(overlay, table.getOverlay(imp));
    }
    
    @Override
    public void close() {
        table.close();
    }
    
    /**
     * Exposes the toolbar strip above the table, which this class leaves empty, so callers can add
     * their own controls to it.
     */
    public JPanel getToolBarPanel() {
        return jPanelToolBar;
    }
    
    /**
     * Builds the widgets, wires each button to its handler, and lays out the toolbar on top, the
     * table in the middle and the button row at the bottom. Font style 0 is Font.PLAIN.
     */
    private void initComponents() {

        jTextField1 = new JTextField();
        bSelect = new JButton();
        jTCriteria = new JTextField();
        bHide = new JButton();
        bCancelHide = new JButton();
        bAdd = new JButton();
        bDelete = new JButton();
        bInverse = new JButton();
        jPanelToolBar = new JPanel();
        jScrollTable = new JScrollPane();
        bAdd1 = new JButton();
        bInverseHide1 = new JButton();

        jTextField1.setEditable(false);
        jTextField1.setBackground(new Color(255, 255, 255));
        jTextField1.setFont(new Font("Tahoma", 0, 10));
        jTextField1.setForeground(new Color(153, 153, 153));
        // The counter is read-only and right-aligned so the "selected/total" text lines up against
        // the add row button.
        jTextField1.setHorizontalAlignment(SwingConstants.RIGHT);
        jTextField1.setText("0");
        jTextField1.setAutoscrolls(false);
        jTextField1.setName("");

        bSelect.setToolTipText("Apply criteria to items");
        bSelect.setMargin(new Insets(3, 14, 2, 14));
        bSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bSelectActionPerformed(evt);
            }
        });

        jTCriteria.setFont(new Font("Tahoma", 0, 10));
        jTCriteria.setAutoscrolls(false);
        jTCriteria.setMinimumSize(new Dimension(50, 20));
        jTCriteria.setName("");
        jTCriteria.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTCriteriaKeyPressed(evt);
            }
        });

        bHide.setToolTipText("Hide selected items");
        bHide.setMargin(new Insets(3, 14, 2, 14));
        bHide.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bHideActionPerformed(evt);
            }
        });

        bCancelHide.setToolTipText("Reset hidden items");
        bCancelHide.setMargin(new Insets(3, 14, 2, 14));
        bCancelHide.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bCancelHideActionPerformed(evt);
            }
        });

        bAdd.setToolTipText("");
        bAdd.setMargin(new Insets(3, 14, 2, 14));
        bAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bAddActionPerformed(evt);
            }
        });

        bDelete.setMargin(new Insets(3, 14, 2, 14));
        bDelete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bDeleteActionPerformed(evt);
            }
        });

        bInverse.setToolTipText("Inverse selection");
        bInverse.setMargin(new Insets(3, 14, 2, 14));
        bInverse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bInverseActionPerformed(evt);
            }
        });

        // The toolbar's own layout holds only a gap with a preferred size of 345 by 20 and minimum
        // 0, so it takes space even when empty and can shrink or grow.
        GroupLayout jPanelToolBarLayout = new GroupLayout(jPanelToolBar);
        jPanelToolBar.setLayout(jPanelToolBarLayout);
        jPanelToolBarLayout.setHorizontalGroup(
            jPanelToolBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 345, Short.MAX_VALUE)
        );
        jPanelToolBarLayout.setVerticalGroup(
            jPanelToolBarLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 20, Short.MAX_VALUE)
        );

        jScrollTable.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

        bAdd1.setToolTipText("Add a new Row");
        bAdd1.setMargin(new Insets(3, 14, 2, 14));
        bAdd1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bAdd1ActionPerformed(evt);
            }
        });

        bInverseHide1.setToolTipText("Inverse hidden items");
        bInverseHide1.setMargin(new Insets(3, 14, 2, 14));
        bInverseHide1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bInverseHide1ActionPerformed(evt);
            }
        });

        // Horizontally, the bottom row is a fixed sequence with 2 pixel gaps in which only the
        // criteria field stretches; the table and toolbar span the full width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bAdd1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jTCriteria, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(bSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bInverse, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bCancelHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bInverseHide1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bDelete, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
            .addComponent(jScrollTable)
            .addComponent(jPanelToolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically the table takes all spare height, preferring 307; every control in the bottom
        // row is 20 pixels high.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanelToolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jScrollTable, GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(bAdd, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bAdd1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jTCriteria, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bSelect, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bInverse, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bCancelHide, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bDelete, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
                    .addComponent(bInverseHide1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)))
        );
    }

    /**
     * The criteria text is handed to the table as typed; this panel does not check or parse it.
     */
    private void bSelectActionPerformed(ActionEvent evt) {
        table.setSelectedRows(jTCriteria.getText());
    }

    private void bHideActionPerformed(ActionEvent evt) {
        table.hideSelection();
    }

    /**
     * Bound to the button whose tooltip reads "Reset hidden items"; it calls the table's
     * resetSelection.
     */
    private void bCancelHideActionPerformed(ActionEvent evt) {
        table.resetSelection();
    }

    /**
     * The bAdd button has no action and an empty tooltip.
     */
    private void bAddActionPerformed(ActionEvent evt) {
    }

    private void bDeleteActionPerformed(ActionEvent evt) {
        table.deleteSelection();
    }

    private void bInverseActionPerformed(ActionEvent evt) {
        table.inverseSelection();
    }

    /**
     * Calls addItem, which does nothing in this class; the constructor also disables this button.
     */
    private void bAdd1ActionPerformed(ActionEvent evt) {
        addItem();
    }

    private void jTCriteriaKeyPressed(KeyEvent evt) {
        // Pressing Enter in the criteria field does the same thing as the select button.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            table.setSelectedRows(jTCriteria.getText());
        }
    }

    /**
     * Swaps which items are hidden, through the table.
     */
    private void bInverseHide1ActionPerformed(ActionEvent evt) {
        table.inverseHidden();
    }

    /**
     * All of these are created in initComponents; any use before it runs throws a
     * NullPointerException.
     */
    private JButton bAdd;
    private JButton bAdd1;
    private JButton bCancelHide;
    private JButton bDelete;
    private JButton bHide;
    private JButton bInverse;
    private JButton bInverseHide1;
    private JButton bSelect;
    private JPanel jPanelToolBar;
    private JScrollPane jScrollTable;
    private JTextField jTCriteria;
    private JTextField jTextField1;
}
