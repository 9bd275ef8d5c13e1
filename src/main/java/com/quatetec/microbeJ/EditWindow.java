/*
 * Builds a tabbed frame of edit panels for an experiment's lists and keeps at most one panel
 * active, switching it when the selected tab changes. The panels are created once in the
 * constructor, and each is also registered as a listener of this window. Closing disposes the
 * frame, which calls close: every panel is deactivated and closed, the ImageJ tools are reset and
 * the experiment's overlay is redrawn. The frame is shown through open on the event thread and
 * stays in ImageJ's window list until closed.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.panels.EditListOfBacteriaPanel;
import com.quatetec.microbeJ.panels.EditListOfFeaturePanel;
import com.quatetec.microbeJ.panels.EditListOfParticlePanel;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.ResultWindow;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Toolbar;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The edit window of a detection: one tab per list (the cells of each particle type, then each
 * feature list), each an edit panel with the list as a table, its overlay on the image and its
 * ImageJ tools. Only the panel of the chosen tab is active: its overlay is shown, the image's
 * clicks go to it and its tools are in the ImageJ toolbar. Closing the window leaves the edited
 * outlines as the image's overlay.
 */
public class EditWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    public static final String TITLE = "Edit";

    private final Experiment experiment;
    /**
     * Kept in the same order as the tabs, so a tab index is a panel index.
     */
    private final List<EditListOfParticlePanel> panels = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * The panel whose overlay, clicks and tools are live, or null when none is.
     */
    private EditListOfParticlePanel active;

    public EditWindow(Experiment experiment) {
        super(TITLE + " - " + experiment.getName());
        this.experiment = experiment;
        ListOfParticle[] lists = experiment.getLists();
        // Only cell lists get a tab. The default title numbers each list by its position among all
        // lists, so skipped lists leave gaps in the numbering.
        for (int i = 0; i < lists.length; i++) {
            ListOfParticle list = lists[i];
            if (list instanceof ListOfBacteria) {
                addPanel(new EditListOfBacteriaPanel((ListOfBacteria) list), getTitle(list, "Cells " + (i + 1)));
            }
        }
        ListOfFeature[] features = experiment.getFeatures();
        for (int i = 0; i < features.length; i++) {
            addPanel(new EditListOfFeaturePanel(features[i]), getTitle(features[i], "Features " + (i + 1)));
        }
        // Added after the tabs, so adding them fires no activation; the first panel is activated
        // explicitly below.
        tabs.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                activate(tabs.getSelectedIndex());
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        JButton results = new JButton("Results");
        results.setToolTipText("Shows the results of the edited lists: table and charts");
        results.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the whole current result of the experiment, with no criteria applied.
                new ResultWindow(EditWindow.this.experiment.getResult(), null, Association.getListProperty()).setVisible(true);
            }
        });
        buttons.add(results);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setIconImage(RJ.getIcon("icone").getImage());
        // Disposing rather than hiding the frame is what fires windowClosed and so runs close.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                close();
            }
        });
        pack();
        if (!panels.isEmpty()) {
            activate(0);
        }
    }

    /**
     * Prefers the list's own non-empty parameter title, otherwise the numbered default.
     */
    private static String getTitle(ListOfParticle list, String title) {
        Parameter p = list.getParameters();
        return p != null && p.getTitle() != null && !p.getTitle().isEmpty() ? p.getTitle() : title;
    }

    private void addPanel(EditListOfParticlePanel panel, String title) {
        panels.add(panel);
        tabs.addTab(title, panel);
        // The panel receives this window's events directly, as a window listener.
        addWindowListener(panel);
    }

    /**
     * Makes panel i the active one (its overlay, clicks and tools) and the others inactive.
     */
    private void activate(int i) {
        // An index of -1, which the tab pane reports when nothing is selected, deactivates the
        // current panel without activating another.
        EditListOfParticlePanel panel = i >= 0 && i < panels.size() ? panels.get(i) : null;
        // Reselecting the same panel does nothing, so it is not switched off and on again.
        if (panel == active) {
            return;
        }
        // The old panel is turned off before the new one is turned on, so two panels are never
        // active together.
        if (active != null) {
            active.setActive(false);
        }
        active = panel;
        if (panel != null) {
            panel.setActive(true);
        }
    }

    /**
     * Lets every panel go, and leaves the edited outlines of every list on the image.
     */
    private void close() {
        for (EditListOfParticlePanel panel : panels) {
            // Every panel is deactivated, not only the active one, before it is closed.
            panel.setActive(false);
            panel.close();
        }
        active = null;
        // the list tools do nothing without the window
        if (Toolbar.getInstance() != null) {
            Toolbar.removeMacroTools();
            IJ.setTool(Toolbar.RECTANGLE);
        }
        ImPlus image = experiment.getImage();
        ImagePlus imp = image != null ? image.getImagePlus() : null;
        // The overlay includes the feature lists and shows the lists as edited in the panels.
        if (imp != null) {
            imp.setOverlay(Detector.getOverlay(experiment));
        }
        // Balances the addWindow call in open.
        WindowManager.removeWindow(this);
    }

    /**
     * Opens the edit window of the experiment (the main window's Edit command).
     */
    public static void open(final Experiment experiment) {
        if (experiment == null) {
            IJ.error(TITLE, "There is nothing to edit yet: detect first.");
            return;
        }
        // The frame is built and shown on the event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                EditWindow w = new EditWindow(experiment);
                w.setLocationRelativeTo(IJ.getInstance());
                WindowManager.addWindow(w);
                w.setVisible(true);
            }
        });
    }
}
