/*
 * Builds a grid form for the conda settings. Row 0 holds the conda folder with Check and Search,
 * row 1 its status line, and each later row one environment folder with a Find button. Edits are
 * checked as they happen: the conda folder through CondaInterface.getCondaVersion, each
 * environment folder by looking for its python file, both coloured COLOR_OK or COLOR_RED.
 * Preferences are written only by store, so closing the form without calling it leaves them
 * unchanged.
 */
package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.CondaInterface;

import ij.IJ;
import ij.Prefs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The settings CondaInterface runs with: the folder of the conda program (MicrobeJ.Conda.path,
 * empty for the shell's PATH) and the folder of each environment of LIST_ENV_CONDA (the
 * environment preferences). Check asks conda for its version, Search tries the usual install
 * folders, Find takes an environment's folder from "conda env list". A conda folder that does not
 * answer, or an environment folder without its python, is shown in COLOR_RED. Nothing is stored
 * before store().
 */
public class CondaConfigPanel extends JPanel {

    /**
     * Preference key under which store writes the conda folder; an empty value is reported as
     * looking up conda on the PATH.
     */
    public static final String CONDA_PATH_KEY = "MicrobeJ.Conda.path";

    private final JTextField condaPath;
    private final JLabel condaStatus;
    private final JTextField[] envPaths;

    public CondaConfigPanel() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Starts from the folder CondaInterface reports as default; 36 is the column width of the
        // field.
        condaPath = new JTextField(CondaInterface.getDefaultCondaPath(), 36);
        condaStatus = new JLabel(" ");
        JButton check = new JButton("Check");
        check.setToolTipText("Ask conda for its version");
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkConda(true);
            }
        });
        JButton search = new JButton("Search");
        search.setToolTipText("Try this folder, then the usual install folders");
        search.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // On a hit the field is updated first, so checkConda tests the found folder and
                // fills empty environments. With no hit the field keeps its text, and
                // checkConda(false) only recolours it.
                String found = CondaInterface.checkCondaPath(condaPath.getText().trim(), false);
                if (found != null) {
                    condaPath.setText(found);
                }
                checkConda(found != null);
            }
        });
        addRow(0, new JLabel("Conda path:"), condaPath, check, search);
        GridBagConstraints c = constraints(1, 1);
        c.gridwidth = 3;
        add(condaStatus, c);

        // One field per entry of LIST_ENV_CONDA, in the same order, so index i ties a field to its
        // environment name in checkConda and store.
        envPaths = new JTextField[CondaInterface.LIST_ENV_CONDA.length];
        for (int i = 0; i < envPaths.length; i++) {
            final String name = CondaInterface.LIST_ENV_CONDA[i];
            final JTextField field = new JTextField(CondaInterface.getEnvDirectoryFromPref(name), 36);
            // Every edit checks the folder again, so the colour follows the text live; all three
            // document events run the same check.
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    checkEnv(field);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    checkEnv(field);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    checkEnv(field);
                }
            });
            JButton find = new JButton("Find");
            find.setToolTipText("Take the folder of \"" + name + "\" from conda env list");
            find.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Uses the current text of the conda field, not the stored preference, so an
                    // unsaved conda folder is already used.
                    field.setText(CondaInterface.getEnvDirectoryFromName(condaPath.getText().trim(), name));
                }
            });
            envPaths[i] = field;
            // Colours the starting preference value, because the listener fires only on later
            // edits.
            checkEnv(field);
            // Rows start at 2 because rows 0 and 1 hold the conda path and its status; environment
            // rows have no second button.
            addRow(i + 2, new JLabel(CondaInterface.getEnvName(name) + " env:"), field, find, null);
        }
        // Runs once at build time without filling, so opening the form reports whether conda
        // answers but never changes the environment fields.
        checkConda(false);
    }

    private GridBagConstraints constraints(int x, int y) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.insets = new Insets(2, 3, 2, 3);
        c.anchor = GridBagConstraints.WEST;
        // Only column 1, the text field, stretches to take extra width; labels and buttons keep
        // their preferred size.
        c.fill = x == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.weightx = x == 1 ? 1 : 0;
        return c;
    }

    private void addRow(int y, JLabel label, JTextField field, JButton b1, JButton b2) {
        add(label, constraints(0, y));
        add(field, constraints(1, y));
        if (b1 != null) {
            add(b1, constraints(2, y));
        }
        if (b2 != null) {
            add(b2, constraints(3, y));
        }
    }

    /**
     * Asks the conda of the path field for its version and shows the answer; when it answers and
     * fill is set, empty environment fields are filled from its environment list.
     */
    private void checkConda(boolean fill) {
        String path = condaPath.getText().trim();
        String version = CondaInterface.getCondaVersion(path, true);
        // An empty version string is taken as no answer.
        boolean ok = !version.isEmpty();
        condaPath.setBackground(ok ? CondaInterface.COLOR_OK : CondaInterface.COLOR_RED);
        condaStatus.setText(ok ? "Conda v" + version
                : "Conda does not answer from " + (path.isEmpty() ? "the PATH" : path));
        if (ok && fill) {
            for (int i = 0; i < envPaths.length; i++) {
                // Only blank fields are filled, so folders the user typed are never replaced from
                // the list.
                if (envPaths[i].getText().trim().isEmpty()) {
                    envPaths[i].setText(CondaInterface.getEnvDirectoryFromName(path, CondaInterface.LIST_ENV_CONDA[i]));
                }
            }
        }
    }

    /**
     * An environment folder is valid when it holds python where CondaInterface.getPythonPath
     * looks for it; an empty field is left unmarked.
     */
    private static void checkEnv(JTextField field) {
        String dir = field.getText().trim();
        // On Windows python may sit directly in the folder as python.exe or python; elsewhere it
        // must be bin/python. Empty text counts as valid, so an unset environment is not shown
        // red.
        boolean ok = dir.isEmpty() || (IJ.isWindows()
                ? new File(dir, "python.exe").exists() || new File(dir, "python").exists()
                : new File(new File(dir, "bin"), "python").exists());
        field.setBackground(ok ? CondaInterface.COLOR_OK : CondaInterface.COLOR_RED);
    }

    /**
     * Stores the conda path and each environment folder as shown.
     */
    public void store() {
        // Values are trimmed as in the checks. The conda folder goes straight to Prefs, while
        // environment folders go through the CondaInterface setter.
        Prefs.set(CONDA_PATH_KEY, condaPath.getText().trim());
        for (int i = 0; i < envPaths.length; i++) {
            CondaInterface.setEnvDirectoryFromPref(CondaInterface.LIST_ENV_CONDA[i], envPaths[i].getText().trim());
        }
    }
}
