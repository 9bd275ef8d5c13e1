/*
 * Adds a one-row toolbar and a floating parameters window to an EditListPanel that edits an
 * EditList. initTools builds the numbered tool buttons plus export, reset and parameter buttons
 * and lays them out. Button clicks and shortcut keys both end in toolAction with a one-based tool
 * number, which subclasses override. The parameters panel comes from the list, follows the panel's
 * image and calibration, and is shown in its own frame by openParameters. Reset and export forward
 * to the list, and reset asks first when the table has rows.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.panels.EditListPanel;
import com.quatetec.resultJ.panels.ParameterPanel;
import com.quatetec.resultJ.ui.MicrobeJButtonUI;
import com.quatetec.resultJ.ui.MicrobeJMultiButtonUI;

import ij.IJ;
import ij.gui.YesNoCancelDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class EditListPanelTool extends EditListPanel {

    /**
     * Tool buttons in slot order, index i holding tool number i + 1; each initTools call rebuilds
     * them.
     */
    public JButton[] buttons;
    public JButton buttonParameter;
    public JButton buttonReset;
    public JButton buttonExport;
    public JPanel toolbar;
    /**
     * Window showing pParameters; null until openParameters first runs.
     */
    public JFrame parametersFrame;
    /**
     * Parameters panel taken from the list, or null when the list has none; null also keeps
     * buttonParameter disabled.
     */
    public ParameterPanel pParameters;

    
    /**
     * The list this panel edits, and the target of reset, export and parameter updates; the
     * constructor sets it after initTools, and setList replaces it.
     */
    public EditList listObject;
    /**
     * Shortcut key of each slot, parallel to buttons; keyAction matches a key against it in slot
     * order.
     */
    public String[] shortCut;

    /**
     * Tools behind the buttons; the click handler reads this field at click time, so it reflects
     * the latest initTools call.
     */
    protected EditTool[] tools;
    
    public EditListPanelTool(EditList list) {
        this(list, true);
    }

    /**
     * Builds with no tools first, then takes the parameters panel from the list; buttonParameter
     * already exists because initTools creates it, and it is enabled only when the list supplied a
     * panel.
     */
    public EditListPanelTool(EditList list, boolean activeEditing) {
        super(list, activeEditing);
        initTools(list, new EditTool[]{});
        
        this.listObject = list;
        pParameters = (this.listObject != null) ? this.listObject.getParametersPanel(null) : null;
        buttonParameter.setEnabled(pParameters != null);
    }

    @Override
    public void setList(EditList list) {
        super.setList(list);
        listObject = list;
        if (pParameters != null) {
            pParameters = (list != null) ? list.getParametersPanel(null) : null;
            if (parametersFrame != null) {
                parametersFrame.dispose();
                parametersFrame = null;
            }
        }
    }
        
    /**
     * Replaces the tool set and rebuilds every toolbar button and the layout. It is final and runs
     * inside the constructor before listObject and pParameters are set, so it reads the list only
     * through its argument; with a null list the reset button gets a single mode and export stays
     * disabled.
     */
    public final void initTools(EditList list, EditTool[] tools) {
        this.tools = tools;
        ActionListener aL = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();
                if (obj instanceof JButton) {
                    // The button name is the tool number, slot + 1 (EditTool.getButton), the
                    // same id a shortcut key passes (keyAction). An out-of-range number still
                    // reaches toolAction, with a null tool.
                    int num = Integer.parseInt((((JButton) obj).getName()));
                    EditTool t = EditListPanelTool.this.tools != null
                            && num >= 1 && num <= EditListPanelTool.this.tools.length ? EditListPanelTool.this.tools[num - 1] : null;
                    toolAction(num, t);
                }
            }
        };
                
        // getButton receives the zero-based slot and the shared listener; shortCut[i] takes the
        // tool's key, and a null or empty key is skipped by keyAction.
        int nTools = tools.length;
        buttons = new JButton[nTools];
        shortCut = new String[nTools];
        for (int i = 0 ; i < nTools ; i++) {
            buttons[i] = tools[i].getButton(i, aL);
            shortCut[i] = tools[i].key;
        }
        
        buttonParameter = new JButton();
        buttonParameter.setIcon(RJ.getIcon("parameters_mini"));
        buttonParameter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                openParameters();
            }
        });

        // With more than one reset mode, the reset button gets a wheel listener over two tools and
        // passes the chosen number to reset; otherwise a plain click calls reset(0).
        int rModes = list != null ? list.getResetModeCount() : 0;
        if (rModes > 1) {
            buttonParameter.setUI(new MicrobeJButtonUI());
            EditTool[] rTools = new EditTool[]{
                new EditTool(RJ.getIcon("refresh_small"), "Reset all the position",""),
                new EditTool(RJ.getIcon("refresh_small_position"), "Reset the active position","")
            };
            buttonReset = new JButton();
            buttonReset.addMouseWheelListener(new JButtonWheelListener(buttonReset, rTools) {
                @Override
                public void action(int num) {
                    reset(num);
                }
            });
            buttonReset.setUI(new MicrobeJMultiButtonUI());
        } else {
            buttonReset = new JButton();
            buttonReset.setIcon(RJ.getIcon("refresh_small"));
            buttonReset.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    reset(0);
                }
            });
        }

        // Export is wired to two tools through a wheel listener only when the list allows export;
        // otherwise the button is disabled and has no listener.
        EditTool[] eTools = new EditTool[] {
                new EditTool(RJ.getIcon("export"), "Export Roi(s) to zip (RoiManager)", ""),
                new EditTool(RJ.getIcon("spot"), "Export Coord(s) to file","")
            };
            buttonExport = new JButton();
            if (list != null && list.isExportActive()) {
                buttonExport.setEnabled(true);
                buttonExport.addMouseWheelListener(new JButtonWheelListener(buttonExport, eTools) {
                        @Override
                        public void action(int num) {
                            export(num);
                        }
                });
            } else {
                buttonExport.setEnabled(false);
            }
            buttonExport.setUI(new MicrobeJMultiButtonUI());
            
        // Each tool button is 22 px wide with a 2 px gap, then a gap that can stretch to
        // Short.MAX_VALUE pushes export, reset and parameters to the right edge; the vertical
        // group is parallel, so every button sits in the same row.
        toolbar = getToolBarPanel();
        GroupLayout gp = new GroupLayout(toolbar);
        toolbar.setLayout(gp);
            
        // group layout of the toolbar
        GroupLayout.SequentialGroup hGroup = gp.createSequentialGroup();

        GroupLayout.ParallelGroup vGroup = gp.createParallelGroup(GroupLayout.Alignment.LEADING);
        for (int i = 0 ; i < nTools ; i++) {
            hGroup.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE).addGap(2,2,2);
            vGroup.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE);
        }
        hGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE);
        
        hGroup.addComponent(buttonExport, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE).addGap(2,2,2);
        hGroup.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE).addGap(2,2,2);
        hGroup.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE);
            
        vGroup.addComponent(buttonExport, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE);
        vGroup.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE);
        vGroup.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22,
                    GroupLayout.PREFERRED_SIZE);

        gp.setHorizontalGroup(gp.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(hGroup));
        gp.setVerticalGroup(vGroup);
    }

    /**
     * Items are not added from this panel, so the method does nothing.
     */
    @Override
    public void addItem() {}

    /**
     * Takes a zero-based slot, unlike the one-based number toolAction receives; a slot out of
     * range gives null.
     */
    public JButton getTool(int num) {
        if (buttons != null && num >= 0 && num < buttons.length) {
            return buttons[num];
        }
        return null;
    }

    /**
     * Uses the same zero-based slot as getTool; a slot out of range is ignored.
     */
    public void setToolActive(int num, boolean active) {
        if (buttons != null && num >= 0 && num < buttons.length) {
            buttons[num].setEnabled(active);
        }
    }

    @Override
    public void setImage(ImPlus imp) {
        super.setImage(imp);
        if (imp != null && pParameters != null) {
            pParameters.setImage(imp);
        }
    }
    
    @Override
    public void setCalibration(ImCalibration c) {
        super.setCalibration(c);
        if (pParameters != null) {
            pParameters.setCalibration(c);
        }
    }
    
    @Override
    public void updateTools(int n) {
        super.updateTools(n);
    }

    @Override
    public void close() {
        super.close();
        if (pParameters != null) {
            pParameters.close();
        }
        if (parametersFrame != null) {
            parametersFrame.dispose();
        }
    }

    @Override
    public boolean isParameterActive() {
        return parametersFrame != null && parametersFrame.isShowing();
    }
    
    @Override
    public void setParameters(Property prop) {
        if (pParameters != null) {
            pParameters.setParameters(prop);
            pParameters.setEnabled(true);
        }
    }
    
    /**
     * Opens a new frame only when the panel is a JPanel and no frame is showing; while one is
     * showing the call does nothing. A frame closed earlier was disposed, so each call builds a
     * new one.
     */
    public void openParameters() {
        if (pParameters != null && pParameters instanceof JPanel
                && (parametersFrame == null || !parametersFrame.isShowing())) {
            parametersFrame = new JFrame();
            parametersFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            pParameters.setEnabled(true);
            JPanel panel = (JPanel) pParameters;
            parametersFrame.getContentPane().add(panel);
            parametersFrame.pack();
            parametersFrame.setTitle("Parameters");
            parametersFrame.setResizable(false);
            parametersFrame.setIconImage(RJ.getIcon("icone").getImage());
            parametersFrame.setVisible(true);
            // windowDeactivated calls updateParametersPanel each time the frame loses focus, the
            // same step closing takes first, so edits reach the list without closing the window.
            parametersFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    if (listObject != null) {
                        listObject.updateParametersPanel();
                    }
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    if (listObject != null) {
                        listObject.updateParametersPanel();
                    }
                    // Closing first saves the values to the list and then closes the panel. The
                    // frame is then disposed; the field is kept, but it no longer shows.
                    pParameters.close();
                }
            });            
        }
    }

    /**
     * Same as reset(0), the mode the single-mode reset button uses.
     */
    public void reset() {
       reset(0);
    }

    /**
     * Confirmation text that reset shows; a subclass can override it to change the question.
     */
    public String getDefaultResetMsg() {
        return "Are you sure you want to re-detect these Particles?";
    }
    
    public void export(int num) {
        listObject.export(num);
    }
    /**
     * Asks for confirmation only when the table has rows, and an empty table resets at once.
     * Answering No, pressing Cancel or closing the dialog leaves the list unchanged.
     */
    public void reset(int num) {
        if (table.getRowCount() > 0) {
            YesNoCancelDialog d = new YesNoCancelDialog(IJ.getInstance(),
                    "Detection", getDefaultResetMsg());
            if (d.yesPressed()) {
                RJ.setLoadingState(true);
                listObject.reset(num);
                RJ.setLoadingState(false);
            }
        } else {
            RJ.setLoadingState(true);
            listObject.reset(num);
            RJ.setLoadingState(false);
        }
    }

    @Override
    public boolean keyAction(String key) {
        for (int i = 0 ; i < shortCut.length ; i++) {
            if (shortCut[i] != null && shortCut[i].length() > 0
                    && shortCut[i].equals(key)) {
                toolAction(i + 1, tools != null
                        && i >= 0 && i < tools.length ? tools[i] : null);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty hook that subclasses override. The id is the tool number (slot + 1), from a button or
     * from keyAction.
     */
    public void toolAction(int id, EditTool tool) {}
}
