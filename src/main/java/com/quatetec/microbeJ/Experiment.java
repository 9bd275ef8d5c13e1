/*
 * Holds one image with one particle list per particle type, built in the constructor from the
 * settings, and fills them when run is called. Each list detects first, then feature lists are
 * derived from all of them, then events are marked. Results are assembled on demand from the kept,
 * unhidden particles of all lists. Saving serializes the whole object with the list listeners
 * detached, and loading links each parameter back to its list. runAndFlush chains opening, running
 * and writing both files for batch use.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Criteria;
import com.quatetec.resultJ.EditListTableModel;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Result;
import com.quatetec.resultJ.ResultItem;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.FolderOpener;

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
import java.util.Arrays;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * One analysis of one image (a file, or a folder read as a sequence): the particles of each type
 * the settings define, found on every position the settings select and sorted by the shape
 * filters. It is written as "name.description.exp" beside the image, and its result (one row per
 * kept particle) as ".res".
 */
public class Experiment implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String EXTENSION = ".exp";
    /**
     * The key of an array of particle-type settings, when the settings define more than one type.
     */
    public static final String PARTICLES = "PARTICLES";

    private final String name;
    private final String description;
    private final String index;
    private final File file;
    private final ImPlus image;
    /**
     * Parallel to lists: parameters[i] configures lists[i], a pairing that load restores.
     */
    private final Parameter[] parameters;
    private final ListOfParticle[] lists;
    /**
     * Empty until run, so getAllLists and getResult work on an experiment that has not run.
     */
    private ListOfFeature[] features = new ListOfFeature[0];

    public Experiment(String name, String description, String index, File file, ImPlus image, Property settings) {
        this.name = name;
        this.description = description != null ? description : "";
        this.index = index != null ? index : "";
        this.file = file;
        this.image = image;
        // Every type gets the shared image before its list is made from it.
        parameters = getParameters(settings);
        lists = new ListOfParticle[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].setImage(image);
            lists[i] = new ListOfBacteria(parameters[i], image);
        }
    }

    /**
     * One Parameter per particle type: the PARTICLES array when there is one, otherwise the
     * settings themselves.
     */
    public static Parameter[] getParameters(Property settings) {
        // Null settings give a single Parameter from its no-argument constructor.
        if (settings == null) {
            return new Parameter[]{new Parameter()};
        }
        if (settings.contains(PARTICLES)) {
            return Parameter.toParameter(settings.getArrayP(PARTICLES));
        }
        // A Parameter is passed through duplicate, and any other Property is wrapped in a new
        // Parameter; either way the result is one type.
        return new Parameter[]{settings instanceof Parameter ? ((Parameter) settings).duplicate() : new Parameter(settings)};
    }

    /**
     * The image of a batch entry: the file, or the images of the folder as one stack; null when
     * it cannot be opened.
     */
    public static ImPlus getImage(String name, File file, Property parameters) {
        if (file == null || !file.exists()) {
            return null;
        }
        // A folder is opened by ImageJ's FolderOpener as one stack and a file with IJ.openImage;
        // either may return null, which gives null here.
        ImagePlus imp = file.isDirectory() ? FolderOpener.open(file.getPath()) : IJ.openImage(file.getPath());
        return imp != null ? new ImPlus(imp) : null;
    }

    /**
     * Finds the particles of every type.
     */
    public void run() {
        for (ListOfParticle l : lists) {
            l.detect();
        }
        // the features of each cell with their link to it, then events on the cells, which may
        // use the features' values
        features = ListOfFeature.detect(lists);
        for (ListOfParticle l : lists) {
            // When a list's parameters have no FlagParameter, no events are marked on that list.
            FlagParameter events = FlagParameter.get(l.getParameters());
            if (events != null) {
                events.mark(l);
            }
        }
    }

    public String getName() {
        return name;
    }

    public ImPlus getImage() {
        return image;
    }

    public ListOfParticle[] getLists() {
        return lists;
    }

    public ListOfFeature[] getFeatures() {
        return features;
    }

    /**
     * The particle lists, then the feature lists.
     */
    public ListOfParticle[] getAllLists() {
        // Copies into a ListOfParticle[] array so the feature lists fit after the particle lists.
        // For example, 2 lists and 3 features give 5 entries, with the features at indexes 2 to 4.
        // A new array is made on every call.
        ListOfParticle[] all = Arrays.copyOf(lists, lists.length + features.length, ListOfParticle[].class);
        System.arraycopy(features, 0, all, lists.length, features.length);
        return all;
    }

    private String getFullName() {
        // Name "exp1" with description "ctrl" gives "exp1.ctrl"; an empty description gives
        // "exp1". This is also the file stem.
        return description.isEmpty() ? name : name + "." + description;
    }

    /**
     * The result: one row per kept particle (and feature) of every type that is not hidden, with the experiment's name,
     * description and image, limited to the rows the criteria accept (all for an empty one).
     */
    public Result getResult(String criteria) {
        // Null or blank criteria leave c null, which accepts every row.
        Criteria c = criteria != null && !criteria.trim().isEmpty() ? new Criteria(criteria) : null;
        List<ResultItem> items = new ArrayList<>();
        for (ListOfParticle l : getAllLists()) {
            for (Particle p : l.getRelevantParticles()) {
                if (l.isHidden(p)) {
                    continue; // hidden in the edit window
                }
                ResultItem item = new ResultItem(p, getFullName());
                item.put("EXPERIMENT", name);
                item.put("DESCRIPTION", description);
                item.put("IMAGE", image != null ? image.getTitle() : "");
                // The criteria are tested after the EXPERIMENT, DESCRIPTION and IMAGE columns are
                // set, so they can refer to them.
                if (c == null || c.isTrue(EditListTableModel.toProperty(item))) {
                    items.add(item);
                }
            }
        }
        // Rows keep list order: the particle lists first, then the features.
        return new Result(getFullName(), items);
    }

    public Result getResult() {
        return getResult("");
    }

    /**
     * Writes the result of the rows the criteria accept to path.
     */
    public void storeResult(String path, String criteria) {
        try {
            // A write failure is logged and not rethrown.
            getResult(criteria).save(path);
        } catch (IOException e) {
            IJ.log("Cannot write the result " + path + ": " + e);
        }
    }

    public void save(String path) throws IOException {
        ListOfParticle[] lists = getAllLists();
        EventListenerList[] listeners = new EventListenerList[lists.length];
        for (int i = 0; i < lists.length; i++) {
            // The listeners are taken off before writing so they are not written with the lists;
            // the array is index-aligned with lists.
            listeners[i] = lists[i].detachListeners();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeObject(this);
        } finally {
            // Reattached in finally, so the lists keep their listeners even when writing fails.
            for (int i = 0; i < lists.length; i++) {
                lists[i].attachListeners(listeners[i]);
            }
        }
    }

    /**
     * The experiment written at path, or null when it cannot be read.
     */
    public static Experiment load(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            Object o = in.readObject();
            // Any other object in the file gives null, the same as a read error.
            if (o instanceof Experiment) {
                Experiment ex = (Experiment) o;
                // Links each parameter back to its list by index, since the two arrays are
                // parallel.
                for (int i = 0; i < ex.lists.length; i++) {
                    ex.parameters[i].setListOfParticle(ex.lists[i]);
                }
                return ex;
            }
        } catch (IOException | ClassNotFoundException e) {
            IJ.log("Cannot read the experiment " + path + ": " + e);
        }
        return null;
    }

    /**
     * Opens the image, finds the particles, writes the experiment and its result beside the
     * image (in the folder itself for a folder) as fullName.exp and fullName.res, and returns
     * {experiment files, result files}; both are empty when the image cannot be opened or written.
     */
    public static File[][] runAndFlush(String name, String description, String index, File file, Property parameters) {
        ImPlus image = getImage(name, file, parameters);
        // A null file, a missing file and one that cannot be opened all end here, so file is
        // non-null below.
        if (image == null) {
            IJ.log("Cannot open the image " + file);
            return new File[][]{new File[0], new File[0]};
        }
        Experiment ex = new Experiment(name, description, index, file, image, parameters);
        ex.run();
        // For a folder the files go inside it; for a file, beside it. For example, file
        // /data/a.tif with name "a" and description "ctrl" writes /data/a.ctrl.exp and the
        // matching result file.
        String dir = file.isDirectory() ? file.getPath() : file.getAbsoluteFile().getParent();
        // Adds the separator only when the path lacks one, since a root directory path may already
        // end with it.
        dir = dir.endsWith(File.separator) ? dir : dir + File.separator;
        File exp = new File(dir + ex.getFullName() + EXTENSION);
        File res = new File(dir + ex.getFullName() + Result.EXTENSION);
        try {
            ex.save(exp.getPath());
            ex.getResult("").save(res.getPath());
        } catch (IOException e) {
            IJ.log("Cannot write the experiment " + exp + ": " + e);
            // If either write fails, empty arrays are returned, even if the .exp file was already
            // written.
            return new File[][]{new File[0], new File[0]};
        }
        return new File[][]{{exp}, {res}};
    }
}
