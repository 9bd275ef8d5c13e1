/*
 * Reads a named event definition from a Property as parallel arrays: criteria, titles, colours and
 * lifespans, with one entry expected per criterion. count is the number of criteria. The array
 * getters copy exactly count entries. The indexed getters return a default whenever the index
 * falls outside the stored array. toArray is a static helper that builds FlagParameter objects
 * from several properties.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Criteria;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.Range;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

public class EventParameter implements Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean active;
    private final String name;
    private final String[] titles;
    private final Criteria[] criteria;
    private final Range[] lifespans;
    private final Color[] colors;
    /**
     * Number of criteria; it fixes the length of every array returned by the plural getters.
     */
    private int count;
    private final int colorOutput;

    public EventParameter() {
        this(new Property());
    }

    public EventParameter(Property prop) {
        active = prop.getB("ACTIVE", true);
        name   = prop.getS("NAME", "");

        colorOutput = prop.getI("COLOR_OUTPUT", 0);

        // CRITERIUM must hold a String[] (any other stored type fails the cast). A missing key
        // gives an empty array and count 0.
        criteria = Criteria.toArray((String[]) prop.get("CRITERIUM", new String[0]));
        count    = criteria.length;
        // These defaults are sized to count and filled with nulls; a stored array may have a
        // different length than count.
        titles   = (String[]) prop.get("TITLE", new String[count]);
        colors   = (Color[]) prop.get("COLOR", new Color[count]);

        // Each LIFESPAN string is parsed into a Range, so lifespans has the stored array's length,
        // which may differ from count.
        String[] ls = (String[]) prop.get("LIFESPAN", new String[count]);
        lifespans = new Range[ls.length];
        for (int i = 0; i < ls.length; i++) {
            lifespans[i] = new Range(ls[i]);
        }
    }

    public String getName() {
        return name;
    }

    public int getOutputMode() {
        return colorOutput;
    }

    public String[] getTitles() {
        // Arrays.copyOf pads with null or truncates to count. Example: count 3 and two stored
        // titles give a third entry of null.
        return Arrays.copyOf(titles, count);
    }

    /**
     * The bound here is the stored array's length, not count, so an index at or beyond count can
     * still return a stored title.
     */
    public String getTitle(int i) {
        if (i >= 0 && i < titles.length) {
            return titles[i];
        } else {
            // Fallback titles are numbered from 1: index 0 gives "Flag 1".
            return "Flag " + (i + 1);
        }
    }

    public Color[] getColors() {
        return Arrays.copyOf(colors, count);
    }

    public Color getColor(int i) {
        if (i >= 0 && i < colors.length) {
            return colors[i];
        } else {
            return Color.GREEN;
        }
    }

    public Criteria[] getCriteria() {
        return Arrays.copyOf(criteria, count);
    }

    public Criteria getCriteria(int i) {
        if (i >= 0 && i < criteria.length) {
            return criteria[i];
        } else {
            return new Criteria("");
        }
    }

    public Range[] getLifeSpans() {
        return Arrays.copyOf(lifespans, count);
    }

    public Range getLifeSpan(int i) {
        if (i >= 0 && i < lifespans.length) {
            return lifespans[i];
        } else {
            // An out-of-range index gets a lifespan from 0 up to Double.MAX_VALUE.
            return new Range(0, Double.MAX_VALUE);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A non-empty name is returned for any number. With an empty name, 1 gives "" and other
     * numbers give their digits, so getLabel(3) gives "3".
     */
    public String getLabel(int number) {
        switch (number) {
            case 1:
                return name.isEmpty() ? "" : name;
            default:
                return name.isEmpty() ? Integer.toString(number) : name;
        }
    }

    @Override
    public String toString() {
        return name + "[" + active + "]";
    }

    /**
     * A null input gives an empty array; otherwise there is one FlagParameter per Property, in the
     * same order.
     */
    public static FlagParameter[] toArray(Property[] props) {
        if (props != null) {
            FlagParameter[] flags = new FlagParameter[props.length];
            for (int i = 0; i < props.length; i++) {
                flags[i] = new FlagParameter(props[i]);
            }
            return flags;
        }
        return new FlagParameter[0];
    }
}
