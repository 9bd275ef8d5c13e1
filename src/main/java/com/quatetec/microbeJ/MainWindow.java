/*
 * Builds the plug-in's single main window and connects its buttons to loading and saving settings,
 * detection, editing, results and batch runs. open() creates the window on the event thread, keeps
 * it in the static instance field, and registers it with ImageJ's WindowManager. Closing disposes
 * the window; the close listener then unregisters it and clears instance, so the next open()
 * builds a new one. Load and Save remember the last file, use its name in the title and offer it
 * as the default name on the next save.
 */
package com.quatetec.microbeJ;

import com.quatetec.microbeJ.panels.SettingsPanel;

import ij.IJ;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.io.SaveDialog;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The plug-in's main window: the settings of one particle type (a SettingsPanel) above a row of
 * buttons. Load and Save read and write the settings file. One window at a time: open() brings it
 * forward when it is already open.
 */
public class MainWindow extends JFrame {

    public static final String TITLE = "Bacteria Analysis";
    public static final String SETTINGS_EXTENSION = ".txt";

    /**
     * Created and cleared only on the event thread, by open() and the close listener.
     */
    private static MainWindow instance;

    private final SettingsPanel settingsPanel;
    /**
     * The row of command buttons under the settings.
     */
    private final JPanel buttonRow;
    /**
     * The settings file last loaded or saved, or null.
     */
    private File settingsFile;

    public MainWindow() {
        super(TITLE);
        settingsPanel = new SettingsPanel();
        // Buttons are right-aligned with 4-pixel gaps, in the order addButton is called below.
        buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(settingsPanel, BorderLayout.CENTER);
        getContentPane().add(buttonRow, BorderLayout.SOUTH);
        addButton("Load", "Loads the settings from a file", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loadSettings();
            }
        });
        addButton("Save", "Saves the settings to a file", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });
        addButton("Detect", "Detects the particles on the current image", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes this window to Detector.run, giving it access to this window's settings
                // panel.
                Detector.run(MainWindow.this);
            }
        });
        addButton("Edit", "Edits the particles of the last detection: tables, overlay and image tools", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the last experiment, which may be null before any detection.
                EditWindow.open(Detector.getLastExperiment());
            }
        });
        addButton("Results", "Shows the results of the last detection: table and charts", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null experiment means no detection has run yet; the result window is only
                // opened once there is one.
                Experiment ex = Detector.getLastExperiment();
                if (ex == null) {
                    IJ.error(TITLE, "There are no results yet: detect first.");
                    return;
                }
                // The result window gets the last result, the current panel parameters and the
                // association property list.
                new com.quatetec.resultJ.ResultWindow(ex.getResult(), getSettingsPanel().getParameters(), Association.getListProperty()).setVisible(true);
            }
        });
        addButton("Batch", "Analyses the images of a folder with these settings", new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BatchJ.open();
            }
        });
        // DISPOSE_ON_CLOSE lets windowClosed fire, and that is where the singleton is cleared.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                WindowManager.removeWindow(MainWindow.this);
                // Clears the field only if this window is the current instance, so an older window
                // closing late does not drop the newer one.
                if (instance == MainWindow.this) {
                    instance = null;
                }
            }
        });
        // pack() sizes the frame to the preferred size of the panel and button row.
        pack();
    }

    /**
     * Opens the main window, or brings the open one forward (the "main" command).
     */
    public static void open() {
        // Swing components must be created and shown on the event thread, so open() can be called
        // from any thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    instance = new MainWindow();
                    // Centres the window over the ImageJ main window.
                    instance.setLocationRelativeTo(IJ.getInstance());
                    // Registered once, when created; the close listener removes it again.
                    WindowManager.addWindow(instance);
                }
                instance.setVisible(true);
                instance.toFront();
            }
        });
    }

    /**
     * The open main window, or null.
     */
    public static MainWindow getInstance() {
        return instance;
    }

    public SettingsPanel getSettingsPanel() {
        return settingsPanel;
    }

    /**
     * Adds a button at the end of the button row.
     */
    private void addButton(String text, String toolTip, ActionListener action) {
        JButton b = new JButton(text);
        b.setToolTipText(toolTip);
        b.addActionListener(action);
        buttonRow.add(b);
    }

    /**
     * Asks for a settings file and shows its settings.
     */
    private void loadSettings() {
        OpenDialog od = new OpenDialog("Load settings");
        // A cancelled dialog gives a null file name, so nothing changes.
        if (od.getFileName() == null) {
            return;
        }
        File file = new File(od.getDirectory(), od.getFileName());
        try {
            settingsPanel.load(file);
            // The file and title are updated only after load() returns without an exception, so a
            // failed read keeps the previous file.
            settingsFile = file;
            setTitle(TITLE + " - " + file.getName());
        } catch (IOException ex) {
            IJ.error(TITLE, "Unable to read " + file.getPath() + "\n" + ex.getMessage());
        }
    }

    /**
     * Asks for a file name and saves the settings to it.
     */
    private void saveSettings() {
        // Offers the last file's name, or "settings.txt" when none has been loaded or saved yet.
        String name = settingsFile != null ? settingsFile.getName() : "settings" + SETTINGS_EXTENSION;
        SaveDialog sd = new SaveDialog("Save settings", name, SETTINGS_EXTENSION);
        if (sd.getFileName() == null) {
            return;
        }
        File file = new File(sd.getDirectory(), sd.getFileName());
        try {
            settingsPanel.save(file);
            // Like loading, the remembered file and the title change only after a successful
            // write.
            settingsFile = file;
            setTitle(TITLE + " - " + file.getName());
        } catch (IOException ex) {
            IJ.error(TITLE, "Unable to write " + file.getPath() + "\n" + ex.getMessage());
        }
    }
}
