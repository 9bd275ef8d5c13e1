/*
 * Groups a cell's child particles into lists by type index and finds the ones near a point. add
 * grows the type lists on demand and get reads one list. toParticleArray walks the lists
 * recursively through children that are cells themselves, keeps those whose outline is within the
 * distance, and sorts the hits nearest first.
 */
package com.quatetec.microbeJ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The particles that belong to a cell (its features and associated spots), by type: type i holds
 * the children found with the i-th feature or particle type.
 */
public class Affiliation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The outer index is the type. Each inner list keeps its children in the order they were
     * added, and a type never added to has an empty list once a higher type exists.
     */
    private final ArrayList<ArrayList<Particle>> children = new ArrayList<>();

    public void add(int type, Particle child) {
        // Pads with empty lists until the index exists: add(3, p) on a new affiliation creates
        // types 0 to 3 and leaves 0 to 2 empty.
        while (children.size() <= type) {
            children.add(new ArrayList<Particle>());
        }
        children.get(type).add(child);
    }

    public List<Particle> get(int type) {
        // An in-range type returns the live list, so changes to it change this affiliation; an
        // out-of-range or negative type gets a new empty list that is not kept.
        return type >= 0 && type < children.size() ? children.get(type) : new ArrayList<Particle>();
    }

    /**
     * The children of the type (every type for a negative one) whose outline lies within
     * distance pixels of (x, y), nearest first. Depth 1 takes the cell's own children; a larger
     * depth also takes the children of those that are cells themselves.
     */
    public Particle[] toParticleArray(int depth, int type, final float x, final float y, double distance) {
        List<Particle> list = new ArrayList<>();
        collect(list, depth, type, x, y, distance);
        Collections.sort(list, new Comparator<Particle>() {
            @Override
            public int compare(Particle a, Particle b) {
                return Double.compare(a.getDistWith(x, y, 0), b.getDistWith(x, y, 0));
            }
        });
        return list.toArray(new Particle[0]);
    }

    private void collect(List<Particle> list, int depth, int type, float x, float y, double distance) {
        // Depth counts down by one per level, so the call for a child cell at depth 1 passes 0 and
        // returns here at once.
        if (depth < 1) {
            return;
        }
        for (int t = 0; t < children.size(); t++) {
            if (type < 0 || t == type) {
                for (Particle p : children.get(t)) {
                    if (p.getDistWith(x, y, 0) <= distance) {
                        list.add(p);
                    }
                    // The descent into a child cell happens whether or not that cell was itself
                    // within the distance, and uses the same type filter at every level.
                    if (p instanceof Bacteria) {
                        ((Bacteria) p).affiliation.collect(list, depth - 1, type, x, y, distance);
                    }
                }
            }
        }
    }
}
