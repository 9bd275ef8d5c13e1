/*
 * Runs one analysis per image entry of a folder tree and shows the rows in a Swing table.
 * setFolder lists the entries and wraps each in an Exp, and the table model reads and edits those
 * rows. start runs them on a worker thread that marks them all pending and runs each with the main
 * window's settings, reporting back through updateModel and showStatus, which move to the Swing
 * thread. The row list is shared by that worker and the Swing thread, so it is synchronized and
 * read through copies; the worker field is also the running flag that blocks loading, editing and
 * clicks.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultWindow;

import ij.IJ;
import ij.Prefs;
import ij.WindowManager;
import ij.io.DirectoryChooser;
import ij.io.Opener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The batch window: a table of Exp rows (status icon, name, description, index, reset, open
 * image, active) built from a chosen folder, one row per image file or per folder holding images
 * (read as one sequence). Run analyses every analyzable active row, one after the other in a
 * worker thread, with the main window's settings; an analysis that throws leaves its row in ERROR
 * and the run goes on. A click on a row's reset or image cell resets the row or opens its image;
 * Results (or a double click) shows the row's results. The rows keep their state in the status
 * files Exp writes beside each entry, so the same folder opened again shows them back.
 * The table model and the run work without the window (show() builds it).
 */
public class BatchJ {

    public static final String TITLE = "Batch";
    /**
     * The index into ENTRIES is what ENTRIES_KEY stores: 0 for image files, 1 for folders.
     */
    public static final String[] ENTRIES = {"Image files", "Folders of images"};
    public static final String FOLDER_KEY = "BatchJ.folder";
    public static final String ENTRIES_KEY = "BatchJ.entries";
    /**
     * Column indices used by the renderers, the click handler and the model; they follow the order
     * of HEADINGS and of the values Exp returns.
     */
    public static final int COLUMN_STATUS = 0;
    public static final int COLUMN_RESET = 4;
    public static final int COLUMN_IMAGE = 5;
    public static final int COLUMN_ACTIVE = 6;
    /**
     * Headings of the columns Exp leaves unnamed.
     */
    private static final String[] HEADINGS = {"", "Name", "Description", "Index", "Reset", "Image", "Active"};
    /**
     * The words shown beside the status icons, indexed by status.
     */
    public static final String[] STATUS_NAMES = {"Ready", "Analysing", "Done", "Error", "Pending", "Experiment"};
    /**
     * A file counts as an image when Opener reports one of these types; any other type, unknown
     * ones included, is skipped.
     */
    private static final List<Integer> IMAGE_TYPES = Arrays.asList(Opener.TIFF, Opener.TIFF_AND_DICOM,
            Opener.DICOM, Opener.FITS, Opener.PGM, Opener.JPEG, Opener.GIF, Opener.BMP, Opener.PNG, Opener.AVI);

    /**
     * The one window opened by open(). It is read and written only on the Swing thread, and it is
     * cleared when its frame closes, so the next open builds a new batch.
     */
    private static BatchJ instance;

    /**
     * Shared by the worker and the Swing thread: single calls are synchronized by the wrapper, and
     * the loops copy it or index it while holding its lock.
     */
    private final List<Exp> exps = Collections.synchronizedList(new ArrayList<Exp>());
    private final ExpTableModel model = new ExpTableModel();
    private File folder;
    private boolean folders;
    /**
     * Non-null exactly while a run is going: start sets it before the thread starts, and the
     * thread clears it when it ends. It is volatile so the Swing thread sees the change.
     */
    private volatile Thread worker;
    /**
     * The run loop checks this only between rows, and run resets it, so a stop before a run has no
     * effect.
     */
    private volatile boolean stopped;

    /**
     * The Swing parts stay null until buildFrame, and the methods check for null, so a batch
     * without a window still lists and runs rows.
     */
    private JFrame frame;
    private JTable table;
    private JTextField folderField;
    private JComboBox<String> entriesBox;
    private JButton runButton;
    private JButton stopButton;
    private JLabel status;

    /**
     * An empty batch; setFolder builds its rows.
     */
    public BatchJ() {
    }

    /**
     * Opens the batch window on the folder used last, or brings the open one forward.
     */
    public static void open() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    instance = new BatchJ();
                    // Prefs.get with a number default returns a double, hence the cast; 1 means
                    // folders. A remembered folder that no longer exists leaves the batch empty.
                    String last = Prefs.get(FOLDER_KEY, "");
                    if (!last.isEmpty() && new File(last).isDirectory()) {
                        instance.setFolder(new File(last), (int) Prefs.get(ENTRIES_KEY, 0) == 1);
                    }
                }
                instance.show();
            }
        });
    }

    // ---- rows ----------------------------------------------------------------------------

    /**
     * Rebuilds the rows from folder: one Exp per image file in it and its sub-folders, or, with
     * folders set, one per folder (itself included) that directly holds images.
     */
    public void setFolder(File folder, boolean folders) {
        this.folder = folder;
        this.folders = folders;
        List<Exp> list = new ArrayList<>();
        // The new rows are built in a local list first, so the table loses its old rows only once
        // all the new ones exist.
        for (File entry : getEntries(folder, folders)) {
            list.add(new Exp(this, entry, folder));
        }
        exps.clear();
        exps.addAll(list);
        if (folderField != null) {
            folderField.setText(folder.getPath());
            // Setting the index fires the box's listener, which reloads only when the index
            // differs from folders; folders was already updated above, so nothing reloads.
            entriesBox.setSelectedIndex(folders ? 1 : 0);
        }
        model.fireTableDataChanged();
        showStatus(list.size() + " entries");
    }

    public File getFolder() {
        return folder;
    }

    /**
     * The entries of a folder, sorted by path: its image files (sub-folders included), or the
     * folders that directly hold images.
     */
    public static List<File> getEntries(File folder, boolean folders) {
        List<File> entries = new ArrayList<>();
        // One Opener serves the whole walk.
        addEntries(folder, folders, entries, new Opener());
        return entries;
    }

    private static void addEntries(File dir, boolean folders, List<File> entries, Opener opener) {
        File[] list = dir.listFiles();
        // listFiles gives null for an unreadable folder or for something that is not a folder, and
        // that adds nothing.
        if (list == null) {
            return;
        }
        // Sorted in File order, and a folder's own images are added before its sub-folders are
        // walked: root/a.tif and root/sub/b.tif give those two files in that order, or root and
        // then root/sub with folders set.
        Arrays.sort(list);
        boolean holdsImages = false;
        List<File> files = new ArrayList<>();
        for (File f : list) {
            if (f.isFile() && isImage(f, opener)) {
                holdsImages = true;
                files.add(f);
            }
        }
        if (folders) {
            // A folder holding only sub-folders is not a row itself, but its sub-folders are still
            // walked below.
            if (holdsImages) {
                entries.add(dir);
            }
        } else {
            entries.addAll(files);
        }
        for (File f : list) {
            // Names starting with a dot are skipped, for folders here and for files in isImage.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                addEntries(f, folders, entries, opener);
            }
        }
    }

    private static boolean isImage(File f, Opener opener) {
        return !f.getName().startsWith(".") && IMAGE_TYPES.contains(opener.getFileType(f.getPath()));
    }

    public List<Exp> getExps() {
        synchronized (exps) {
            // A copy taken under the lock, so callers can loop over it while the worker or the
            // table changes the rows.
            return new ArrayList<>(exps);
        }
    }

    /**
     * Called by the rows when their state changes, from any thread: refreshes the table on the
     * Swing thread.
     */
    public void updateModel() {
        if (SwingUtilities.isEventDispatchThread()) {
            // An empty table has no row range to update, so fireTableRowsUpdated(0, -1) is never
            // called.
            if (model.getRowCount() > 0) {
                model.fireTableRowsUpdated(0, model.getRowCount() - 1);
            }
        } else {
            // Off the Swing thread the call repeats itself there, so the model is only ever fired
            // on the Swing thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateModel();
                }
            });
        }
    }

    // ---- run -----------------------------------------------------------------------------

    /**
     * The main window's settings, or null (the default settings) when it is not open.
     */
    public static Property getSettings() {
        MainWindow main = MainWindow.getInstance();
        // Read at each call, so a change in the main window applies to the next run or results
        // window.
        return main != null ? main.getSettingsPanel().getParameters() : null;
    }

    /**
     * Analyses every analyzable active row with settings, in this thread: they are all marked
     * PENDING first, then each runs in turn. A row whose analysis throws is set to ERROR and the
     * run goes on; stop() ends the run after the current row and returns the rows still pending
     * to READY. Returns the number of rows analysed.
     */
    public int run(Property settings) {
        // Each run starts unstopped.
        stopped = false;
        List<Exp> todo = new ArrayList<>();
        for (Exp exp : getExps()) {
            // Every row to run is marked PENDING before the first one starts, so the table shows
            // the whole queue at once; Exp decides which rows qualify.
            if (exp.isAnalyzable()) {
                todo.add(exp);
                exp.setStatus(Exp.STATUS_PENDING);
            }
        }
        int done = 0;
        for (Exp exp : todo) {
            // A stop lets the current row finish and sends the rest back to READY: with five rows
            // and a stop during the second, rows 3 to 5 return to READY and 2 is returned.
            if (stopped) {
                exp.setStatus(Exp.STATUS_READY);
                continue;
            }
            showStatus("Analysing " + exp.getName() + " (" + (done + 1) + "/" + todo.size() + ")");
            // Every row gets the same settings object, which is null when the main window was
            // closed.
            exp.set(settings);
            try {
                exp.run();
            } catch (Throwable t) {
                // Throwable is caught, so errors as well as exceptions leave an ERROR row and a
                // log line instead of ending the run.
                IJ.log("Batch: analysis of " + exp + " failed: " + t);
                exp.setStatus(Exp.STATUS_ERROR);
            }
            // done counts the rows attempted, failed ones included.
            done++;
        }
        showStatus(done + " analysed" + (stopped ? " (stopped)" : ""));
        return done;
    }

    /**
     * Runs the batch with the main window's settings in a worker thread, unless one is running.
     */
    public void start() {
        if (isRunning()) {
            return;
        }
        // Read on the calling thread before the worker starts, so the worker never touches the
        // main window.
        final Property settings = getSettings();
        if (settings == null) {
            IJ.log("Batch: the main window is not open, the default settings are used");
        }
        // The field is set before the thread starts and isRunning checks it, so a second start
        // cannot begin another run.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BatchJ.this.run(settings);
                } finally {
                    // In finally, so the running state is cleared even if run throws; the controls
                    // are then enabled again.
                    worker = null;
                    refreshControls();
                }
            }
        }, "Batch");
        worker.start();
        // Disables Run and the entries box now; the worker refreshes them again when it ends.
        refreshControls();
    }

    /**
     * Ends the running batch after its current row.
     */
    public void stop() {
        // Does not interrupt the row being analysed.
        stopped = true;
    }

    public boolean isRunning() {
        return worker != null;
    }

    // ---- per row -------------------------------------------------------------------------

    /**
     * Deletes the row's results and returns it to READY.
     */
    public void reset(int row) {
        Exp exp = getExp(row);
        // Rows waiting for the worker or being run by it are left alone.
        if (exp != null && exp.getStatus() != Exp.STATUS_ANALYZING && exp.getStatus() != Exp.STATUS_PENDING) {
            exp.reset();
            updateModel();
        }
    }

    /**
     * Opens the row's image.
     */
    public void openImage(int row) {
        Exp exp = getExp(row);
        if (exp == null) {
            return;
        }
        ImPlus image = exp.getImage();
        // A missing image, or one without an ImagePlus, is reported to the user instead of opened.
        if (image == null || image.getImagePlus() == null) {
            IJ.error(TITLE, "Unable to open " + exp);
            return;
        }
        image.getImagePlus().show();
    }

    /**
     * Shows the row's results in a result window.
     */
    public void showResult(int row) {
        Exp exp = getExp(row);
        // An out-of-range row, such as -1 from the Results button with nothing selected, does
        // nothing.
        if (exp == null) {
            return;
        }
        Result result = exp.getResult();
        if (result == null) {
            IJ.error(TITLE, "There are no results for " + exp.getName() + ": run it first.");
            return;
        }
        // Uses the main window's settings at the time of showing, null if it is closed, and not
        // the settings the row was run with.
        ResultWindow window = new ResultWindow(result, getSettings(), Association.getListProperty());
        window.setTitle("Results - " + exp.getName());
        window.setVisible(true);
    }

    private Exp getExp(int row) {
        synchronized (exps) {
            // Out-of-range rows give null, which every caller checks.
            return row >= 0 && row < exps.size() ? exps.get(row) : null;
        }
    }

    // ---- window --------------------------------------------------------------------------

    /**
     * Builds the window the first time and shows it.
     */
    public void show() {
        if (frame == null) {
            buildFrame();
        }
        frame.setVisible(true);
        frame.toFront();
    }

    private void buildFrame() {
        frame = new JFrame(TITLE);
        frame.setIconImage(MJ.getIcon("play").getImage());
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowHeight(Math.max(table.getRowHeight(), 20));
        table.getTableHeader().setReorderingAllowed(false);
        // One preferred width per column, in column order.
        int[] widths = {96, 160, 200, 60, 64, 64, 48};
        for (int i = 0; i < widths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        table.getColumnModel().getColumn(COLUMN_STATUS).setCellRenderer(new IconCellRenderer(null, null));
        table.getColumnModel().getColumn(COLUMN_RESET).setCellRenderer(new IconCellRenderer("Reset", "Deletes the row's results"));
        table.getColumnModel().getColumn(COLUMN_IMAGE).setCellRenderer(new IconCellRenderer("Open", "Opens the row's image"));
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                // Clicks do nothing during a run, so rows cannot be reset or opened while the
                // worker uses them; the Results button is not blocked.
                if (row < 0 || isRunning()) {
                    return;
                }
                // No row sorter is installed, so the view row is also the model row passed on
                // here.
                if (column == COLUMN_RESET) {
                    reset(row);
                } else if (column == COLUMN_IMAGE) {
                    openImage(row);
                } else if (e.getClickCount() == 2 && !model.isCellEditable(row, column)) {
                    // A double click shows results only on cells that cannot be edited, so a
                    // double click on an editable cell still starts editing.
                    showResult(row);
                }
            }
        });

        folderField = new JTextField(folder != null ? folder.getPath() : "", 30);
        folderField.setEditable(false);
        entriesBox = new JComboBox<>(ENTRIES);
        entriesBox.setSelectedIndex(folders ? 1 : 0);
        JButton choose = new JButton("Folder...");
        choose.setToolTipText("Chooses the folder of the images to analyse");
        choose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DirectoryChooser dc = new DirectoryChooser("Batch folder");
                // getDirectory is null when the chooser is cancelled.
                if (dc.getDirectory() != null) {
                    load(new File(dc.getDirectory()));
                }
            }
        });
        entriesBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reloads only on a real change of the entry kind, including when setFolder set
                // the index.
                if (folder != null && (entriesBox.getSelectedIndex() == 1) != folders) {
                    load(folder);
                }
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        top.add(new JLabel("Folder:"));
        top.add(folderField);
        top.add(choose);
        top.add(entriesBox);

        runButton = new JButton("Run");
        runButton.setToolTipText("Analyses every active row not done yet with the main window's settings");
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                start();
            }
        });
        stopButton = new JButton("Stop");
        stopButton.setToolTipText("Stops after the row being analysed");
        stopButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });
        JButton results = new JButton("Results");
        results.setToolTipText("Shows the results of the selected row");
        results.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showResult(table.getSelectedRow());
            }
        });
        JButton reload = new JButton("Reload");
        reload.setToolTipText("Reads the folder and the rows' states again");
        reload.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (folder != null) {
                    // load rebuilds every Exp, so the rows' states are read again.
                    load(folder);
                }
            }
        });
        status = new JLabel(" ");
        JPanel bottom = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        buttons.add(reload);
        buttons.add(results);
        buttons.add(stopButton);
        buttons.add(runButton);
        bottom.add(status, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        frame.getContentPane().add(bottom, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Closing ends a running batch after its current row; the worker keeps going until
                // then.
                stop();
                WindowManager.removeWindow(frame);
                // Only the batch that owns this frame clears the shared instance.
                if (instance == BatchJ.this) {
                    instance = null;
                }
            }
        });
        frame.pack();
        frame.setLocationRelativeTo(IJ.getInstance());
        WindowManager.addWindow(frame);
        refreshControls();
    }

    /**
     * Rows of folder with the entries chosen in the window; remembered for the next opening.
     */
    private void load(File folder) {
        // Nothing is reloaded during a run, because that would replace rows the worker is running.
        if (isRunning()) {
            return;
        }
        // The entry kind comes from the box, and the folder and kind are saved for open() to
        // restore.
        boolean byFolder = entriesBox.getSelectedIndex() == 1;
        Prefs.set(FOLDER_KEY, folder.getPath());
        Prefs.set(ENTRIES_KEY, byFolder ? 1 : 0);
        setFolder(folder, byFolder);
    }

    private void refreshControls() {
        if (frame == null) {
            return;
        }
        // Posted to the Swing thread because the worker calls this when it ends.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean running = isRunning();
                runButton.setEnabled(!running);
                stopButton.setEnabled(running);
                entriesBox.setEnabled(!running);
            }
        });
    }

    private void showStatus(final String s) {
        // Always shown in the ImageJ status bar, and in the window's label when there is one; the
        // label is set on the Swing thread.
        IJ.showStatus(s);
        if (status != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    status.setText(s);
                }
            });
        }
    }

    /**
     * An icon cell with a word beside it: the row's status, or the action a click on it does.
     */
    private class IconCellRenderer extends DefaultTableCellRenderer {

        private final String text;
        private final String tip;

        /**
         * A null text shows the row's status.
         */
        IconCellRenderer(String text, String tip) {
            this.text = text;
            this.tip = tip;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // A null value keeps the default renderer from printing the icon as text; the icon is
            // set separately.
            super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            setIcon(value instanceof Icon ? (Icon) value : null);
            // The status word comes from the row's Exp; a missing row, or a status outside
            // STATUS_NAMES, shows no text.
            Exp exp = getExp(table.convertRowIndexToModel(row));
            int state = exp != null ? exp.getStatus() : -1;
            setText(text != null ? text : (state >= 0 && state < STATUS_NAMES.length ? STATUS_NAMES[state] : ""));
            // Action cells show their fixed tip, and status cells repeat the status word.
            setToolTipText(text != null ? tip : getText());
            return this;
        }
    }

    /**
     * The rows as the table shows them; the cells Exp allows can be edited, except the reset and
     * image cells, which act on a click.
     */
    private class ExpTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return exps.size();
        }

        @Override
        public int getColumnCount() {
            return HEADINGS.length;
        }

        @Override
        public String getColumnName(int column) {
            // Headings come from the first row where it names them; with no rows, or an empty
            // heading, HEADINGS is used.
            Exp first = getExp(0);
            String name = first != null ? first.getHeading()[column] : "";
            return name.isEmpty() ? HEADINGS[column] : name;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case COLUMN_STATUS:
                case COLUMN_RESET:
                case COLUMN_IMAGE:
                    return ImageIcon.class;
                case COLUMN_ACTIVE:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            Exp exp = getExp(row);
            return exp != null ? exp.getValueAt(column) : null;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            Exp exp = getExp(row);
            // A cell is never editable during a run, and the reset and image cells never are;
            // otherwise Exp decides.
            return exp != null && column != COLUMN_RESET && column != COLUMN_IMAGE && !isRunning()
                    && exp.isColumnEditable(column);
        }

        /**
         * The edited name, description, index or active state goes into the row and its status
         * file.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            Exp exp = getExp(row);
            if (exp == null) {
                return;
            }
            Object[] values = exp.getModel();
            // The active column is stored as a Boolean, false for anything but TRUE; other columns
            // are stored as text, with null as an empty string.
            values[column] = column == COLUMN_ACTIVE ? Boolean.valueOf(Boolean.TRUE.equals(value))
                    : (value != null ? value.toString() : "");
            // The whole row is written back before updateStatus, and then only this row is
            // repainted.
            exp.setModel(values);
            exp.updateStatus();
            fireTableRowsUpdated(row, row);
        }
    }
}
