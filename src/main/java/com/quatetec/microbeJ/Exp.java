/*
 * Represents one batch item, a file or folder found below a root folder, as a seven-column table
 * row with a status. That status is persisted to a hidden ".properties" file beside the item. The
 * constructor derives name and description from the path relative to the root, then checkStatus
 * reads the status file and looks for existing experiment and result files. run analyzes the item
 * through Experiment.runAndFlush and records the produced files with their modification
 * timestamps. Every setStatus refreshes the parent model and rewrites the status file. getResult
 * reloads results, first regenerating those whose experiment file changed after analysis, or
 * creates them from the experiments when no results exist.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;

public class Exp implements Runnable {

    private boolean active;
    private final File file;
    private final String directory;
    private final String fullName;
    private final File statusFile;
    /**
     * One of the STATUS_ constants; it indexes statusIcon, so it must stay within 0 to 5.
     */
    private int status;
    private String description  = "";
    private String name;
    private String index = "";
    private File[] results;
    private File[] experiments;
    /**
     * lastModified values as strings, parallel to experiments and results, captured when analysis
     * finishes.
     */
    private String[] eTimestamps;
    private String[] rTimestamps;
    private final BatchJ parent;
    private final ImageIcon[] statusIcon;
    private final ImageIcon resetIcon;
    private final ImageIcon openImage;
    private Property parameters;

    /**
     * These values double as indices into statusIcon.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_ANALYZING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_PENDING = 4;
    public static final int STATUS_EXP = 5;

    public Exp(BatchJ parent, File file, File folder) {
        this.parent = parent;
        this.file = file;
        resetIcon = MJ.getIcon("reset");
        openImage = MJ.getIcon("image2");

        statusIcon = new ImageIcon[6];
        statusIcon[STATUS_READY]     = MJ.getIcon("play");
        statusIcon[STATUS_ANALYZING] = MJ.getIcon("inProgress");
        statusIcon[STATUS_DONE]      = MJ.getIcon("done");
        statusIcon[STATUS_ERROR]     = MJ.getIcon("error");
        statusIcon[STATUS_PENDING]   = MJ.getIcon("pending");
        statusIcon[STATUS_EXP]       = MJ.getIcon("pending2");

        // Example: root "/data" and file "/data/exp1/img.tif" give "exp1/img.tif" once the leading
        // separator is dropped; the prefix test is purely textual.
        String root = folder.getPath();
        String absolutePath = file.getPath();
        String relativePath = absolutePath.startsWith(root) ? absolutePath.substring(root.length()) : absolutePath;
        relativePath = (relativePath.startsWith(File.separator)) ? relativePath.substring(1) : relativePath;

        String dir = null;

        if (file.isFile()) {
            // The extension, from the last "." of the file name, is dropped (a name without one is
            // kept whole) and separators become dots.
            String fileName = file.getName();
            // ext is the extension length including the dot. Example: "img.tif" has its last dot
            // at 3 and length 7, so ext is 4. A name whose only dot is its first character keeps
            // ext 0.
            int ext = (fileName.lastIndexOf(".") > 0) ? fileName.length() - fileName.lastIndexOf(".") : 0;
            // The first path segment becomes the name and the rest the description. Example:
            // "exp1/sub/img.tif" gives name "exp1" and description "sub.img".
            if (relativePath.contains(File.separator)) {
                name = relativePath.substring(0, relativePath.indexOf(File.separator));
                description = relativePath.substring(relativePath.indexOf(File.separator) + 1, relativePath.length() - ext).replace(File.separator, ".");
            } else {
                name = fileName.substring(0, fileName.length() - ext);
                description = "";
            }
            // For a file the working directory is its parent; for a folder it is the folder
            // itself.
            dir = file.getParent();
        } else {
            if (relativePath.contains(File.separator)) {
                name = relativePath.substring(0, relativePath.indexOf(File.separator));
                description = relativePath.substring(relativePath.indexOf(File.separator) + 1, relativePath.length()).replace(File.separator, ".");
            } else {
                name = file.getName();
                description = "";
            }
            dir = file.getPath();
        }
        // Example: name "exp1" and description "sub.img" give status file
        // "<directory>exp1.sub.img.properties".
        fullName = (description.isEmpty()) ? name : name + "." + description;
        directory = (dir.endsWith(File.separator)) ? dir : dir + File.separator;
        statusFile = new File(directory + fullName + ".properties");
        active = true;
        status = STATUS_READY;
        index = "";
        // Must run last because it needs directory, fullName and statusFile. It may replace the
        // READY status, and through setStatus it writes the status file immediately.
        checkStatus();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Side effects run on every call, including from the constructor: the parent model refreshes
     * and the status file is rewritten.
     */
    public void setStatus(int i) {
        status = i;
        if (parent != null) {
            parent.updateModel();
        }
        updateStatus();
    }

    /**
     * Does nothing when results is null. An empty array, as set by checkStatus, still passes the
     * check, so status returns to READY with no file deleted.
     */
    public void reset() {
        if (results != null) {
            for (File file : results) {
                file.delete();
            }
            results = null;
            setStatus(STATUS_READY);
        }
    }

    /**
     * Null and empty arrays count as missing, and a single absent file makes the whole set
     * missing.
     */
    private boolean exists(File[] files) {
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.exists()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public ImPlus getImage() {
        return Experiment.getImage(name, file, parameters);
    }

    public Result getResult() {
        return getResult(true);
    }

    public Result getResult(boolean close) {
        // Results exist, so a result is regenerated only where its experiment's lastModified
        // differs from the stored one. Example: stored "1000" and current "2000" for experiment 0
        // rewrite result 0 before loading.
        if (results != null && exists(results)) {
            String[] timestamps = toTimestamps(experiments);
            for (int i = 0; i < eTimestamps.length; i++) {
                if (i < experiments.length && experiments[i] != null) {
                    if (i < timestamps.length && i < results.length && !eTimestamps[i].equals(timestamps[i])) {
                        Experiment ex = Experiment.load(experiments[i].toString());
                        ex.storeResult(results[i].toString(), "");
                    }
                }
            }
            return Result.load(results);
        } else if (experiments != null && exists(experiments)) {
            results = new File[experiments.length];
            for (int i = 0; i < experiments.length; i++) {
                if (experiments[i] != null) {
                    Experiment ex = Experiment.load(experiments[i].toString());
                    // Each experiment writes its result beside it under its own name: a.exp gives
                    // a.res.
                    String path = experiments[i].getPath();
                    results[i] = new File(path.replaceFirst("\\.exp$", "") + Result.EXTENSION);
                    ex.storeResult(results[i].toString(), "");
                }
            }
            return Result.load(results);
        }
        // Null when neither the results nor the experiments all exist.
        return null;
    }

    public File[] getResults() {
        return results;
    }

    public boolean isAnalyzed() {
        return active && status == STATUS_DONE;
    }

    /**
     * EXP means the experiment files already exist, so only missing results remain; ERROR, PENDING
     * and ANALYZING items stay analyzable while active.
     */
    public boolean isAnalyzable() {
        return active && status != STATUS_DONE && status != STATUS_EXP;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean b) {
        active = b;
    }

    /**
     * Name, description and index (columns 1 to 3) are editable only while READY or ERROR. The
     * status icon is never editable; the reset, open and active columns always are.
     */
    public boolean isColumnEditable(int column) {
        switch (column) {
            case 0:
                return false;
            case 1:
                if (status == STATUS_READY || status == STATUS_ERROR) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (status == STATUS_READY || status == STATUS_ERROR) {
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (status == STATUS_READY || status == STATUS_ERROR) {
                    return true;
                } else {
                    return false;
                }
            default:
                return true;
        }
    }

    /**
     * row must follow getValueAt's layout. row[6] must be a non-null Boolean to unbox, and columns
     * 0, 4 and 5 are ignored.
     */
    public void setModel(Object[] row) {
        name            = (String) row[1];
        description     = (String) row[2];
        index           = (String) row[3];
        active          = (Boolean) row[6];
    }

    public Object[] getModel() {
        Object[] row = new Object[7];
        for (int i = 0; i < row.length; i++) {
            row[i] = getValueAt(i);
        }
        return row;
    }

    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return statusIcon[status];
            case 1:
                return name;
            case 2:
                return description;
            case 3:
                return index;
            case 4:
                return resetIcon;
            case 5:
                return openImage;
            case 6:
                return active;
            default:
                return null;
        }
    }

    public String[] getHeading() {
        return new String[]{"", "Name", "Description", "", "", "", ""};
    }

    public void set(Property parameters) {
        this.parameters = parameters;
    }

    @Override
    public void run() {
        if (isAnalyzable()) {
            setStatus(STATUS_ANALYZING);
            // files[0] holds the experiment files and files[1] the result files.
            File[][] files = Experiment.runAndFlush(name, description, index, file, parameters);
            experiments = files[0];
            results = files[1];

            // Captured right after analysis so that getResult can detect later edits to the
            // experiment files.
            eTimestamps = toTimestamps(experiments);
            rTimestamps = toTimestamps(results);
            // DONE requires every result file to exist; anything less is ERROR.
            checkStatusResult();
        }
    }

    public void checkStatusResult() {
        if (results != null && exists(results)) {
            setStatus(STATUS_DONE);
        } else {
            setStatus(STATUS_ERROR);
        }
    }


    @Override
    public String toString() {
        return file.getPath();
    }

    /**
     * Final because the constructor calls it. Without a status file the status is READY. Otherwise
     * the stored status is used, but it becomes EXP when all experiments exist and DONE when all
     * results also exist; a stored DONE whose result was deleted therefore drops to EXP.
     */
    public final void checkStatus() {
        int newStatus = STATUS_READY;
        // Cleared first so that stale results do not survive a missing or unreadable status file.
        results = new File[0];
        if (statusFile.exists()) {
            Properties props = new Properties();
            InputStream is = null;
            try {
                is = new FileInputStream(statusFile);
                props.load(is);
                newStatus = Property.toInt(getProperty(props, "status"));
                // Values from the file fill only fields the path left empty.
                if (description.isEmpty()) {
                    description = Property.toString(getProperty(props, "description"));
                }
                if (index.isEmpty()) {
                    index = Property.toString(getProperty(props, "index"));
                }
                results = toFiles(getProperty(props, "results"));
                experiments = toFiles(getProperty(props, "experiments"));
                // String.split drops trailing empty strings, so "1000;2000;" gives two entries and
                // an empty property gives one empty string.
                eTimestamps = getProperty(props, "eTimestamps").split(";");
                rTimestamps = getProperty(props, "rTimestamps").split(";");
                // When the listed files are incomplete, a single file named after fullName in the
                // item's directory is tried instead.
                if (!exists(experiments)) {
                    File exp = new File(directory + fullName + Experiment.EXTENSION);
                    if (exp.exists()) {
                        experiments = new File[1];
                        experiments[0] = exp;
                    }
                }
                if (!exists(results)) {
                    File res = new File(directory + fullName + Result.EXTENSION);
                    if (res.exists()) {
                        results = new File[1];
                        results[0] = res;
                    }
                }
                if (exists(experiments)) {
                    newStatus = STATUS_EXP;
                    if (exists(results)) {
                        newStatus = STATUS_DONE;
                    }
                }
            } catch (IOException ex) {
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException ex) {}
                }
            }
        }
        // Writes the status file back even when it was just read, which normalizes its contents.
        setStatus(newStatus);
    }

    public String getProperty(Properties props, String name) {
        String property = props.getProperty(name);
        return (property != null) ? property : "";
    }

    /**
     * Names are resolved against this item's directory; empty entries from a trailing ";" are
     * skipped.
     */
    private File[] toFiles(String filesNames) {
        List<File> filesList = new ArrayList<>();
        if (!filesNames.isEmpty()) {
            for (String name : filesNames.split(";")) {
                if (!name.isEmpty()) {
                    filesList.add(new File(directory + name));
                }
            }
        }
        return filesList.toArray(new File[0]);
    }

    /**
     * Only bare names are stored, for example "a.exp;b.exp;", which toFiles resolves against the
     * directory again.
     */
    private String toString(File[] files) {
        StringBuilder sb = new StringBuilder();
        if (files != null) {
            for (File file : files) {
                sb.append(file.getName());
                sb.append(";");
            }
        }
        return sb.toString();
    }

    private String toString(String[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                sb.append(value);
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * The old file is deleted, so a new file is created each time and must be hidden again after
     * closing.
     */
    public void updateStatus() {
        Properties props = new Properties();
        OutputStream os = null;
        try {
            if (statusFile.exists()) {
                statusFile.delete();
            }
            os = new FileOutputStream(statusFile);
            props.setProperty("status", Integer.toString(status));
            props.setProperty("name", name);
            props.setProperty("description", description);
            props.setProperty("index", index);
            props.setProperty("results", toString(results));
            props.setProperty("experiments", toString(experiments));
            // A null array is written as an empty string.
            props.setProperty("eTimestamps", toString(eTimestamps));
            props.setProperty("rTimestamps", toString(rTimestamps));
            props.store(os, null);


        } catch (IOException ex) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                    // Runs only after the stream is closed, so the hidden attribute is applied to
                    // the finished file.
                    setHiddenProperty(statusFile);
                } catch (IOException | InterruptedException ex) {}
            }
        }
    }

    /**
     * On Windows the path is quoted inside a single command string. On systems other than Windows
     * and macOS nothing is done. waitFor blocks until the command ends.
     */
    void setHiddenProperty(File file) throws InterruptedException, IOException {
        if (file != null) {
            if (MJ.isWindows()) {
                Runtime.getRuntime().exec("attrib +h \"" + file.getPath() + "\"").waitFor();
            } else if (MJ.isMac()) {
                // path passed as a single argument so that spaces are kept
                Runtime.getRuntime().exec(new String[]{"chflags", "hidden", file.getPath()}).waitFor();            }
        }
    }

    /**
     * Null in gives null out; File.lastModified returns 0 for a file that does not exist.
     */
    private String[] toTimestamps(File[] files) {
        if (files != null) {
            String[] timestamps = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                timestamps[i] = Long.toString(files[i].lastModified());
            }
            return timestamps;
        }
        return null;
    }
}
