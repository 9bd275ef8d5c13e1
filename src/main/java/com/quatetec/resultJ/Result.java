/*
 * Holds a title and a list of ResultItem rows and moves them to and from disk with Java
 * serialization. The table model is made lazily and reads the live list, so it needs no copy of
 * the rows and, being transient, is rebuilt after loading. Loading several files merges their rows
 * into one new Result, skipping any file that is absent, unreadable or not a Result.
 */
package com.quatetec.resultJ;

import ij.IJ;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one or more analyses, as stored in ".res" files: one row per particle, one column
 * per measure. The charts and the results window read it through getModel.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String EXTENSION = ".res";

    private final String title;
    private final ArrayList<ResultItem> items = new ArrayList<>();
    /**
     * Transient: not written to .res files; getModel makes it again on demand.
     */
    private transient EditListTableModel model;

    public Result(String title, List<ResultItem> items) {
        this.title = title;
        // The rows are copied into this object's own list, so later changes to the given list do
        // not reach it.
        this.items.addAll(items);
    }

    public String getTitle() {
        return title;
    }

    public EditListTableModel getModel() {
        // Every call after the first returns the same model, whose count and rows follow the items
        // list.
        if (model == null) {
            model = new EditListTableModel() {
                private static final long serialVersionUID = 1L;

                @Override
                public int getItemCount() {
                    return items.size();
                }

                @Override
                public EditListItem getItem(int index) {
                    return items.get(index);
                }
            };
        }
        return model;
    }

    public void save(String path) throws IOException {
        // The whole object, rows included, is written; the stream is closed even when writing
        // fails, and the IOException goes to the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeObject(this);
        }
    }

    /**
     * One result file, or null when it cannot be read.
     */
    public static Result load(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            Object o = in.readObject();
            // A readable file holding another type gives null without a log line, unlike a read
            // error.
            return o instanceof Result ? (Result) o : null;
        } catch (IOException | ClassNotFoundException e) {
            IJ.log("Cannot read the result " + file + ": " + e);
            return null;
        }
    }

    /**
     * The rows of every readable file, in order, in one result named after the first file.
     * Missing or unreadable files are left out.
     */
    public static Result load(File[] files) {
        String title = "";
        List<ResultItem> all = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                Result r = load(f);
                if (r != null) {
                    // The title comes from the first readable file with a non-empty title; with
                    // none, the merged result has an empty title.
                    if (title.isEmpty()) {
                        title = r.getTitle();
                    }
                    all.addAll(r.items);
                }
            }
        }
        // A new Result is always returned, empty when nothing could be read, so only the
        // single-file load ever gives null.
        return new Result(title, all);
    }
}
