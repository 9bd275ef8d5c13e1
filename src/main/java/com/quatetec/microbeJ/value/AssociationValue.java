/*
 * Holds a child particle's link to its parent cell as a string value, the parent's name, plus
 * optional sub-values and custom properties. get resolves a label in a fixed order: "name", "id",
 * then "location", "distance" and "localization" paths, then custom properties, and finally the
 * base value. Sub-values and properties are filled in after construction by the setters and add.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.value.AbstractValue;
import com.quatetec.resultJ.value.StringValue;

import java.io.Serializable;

/**
 * The PARENT cell of a child particle in the results: the parent's label, with the location,
 * distance and localisation of the child in the parent frame and the custom properties of the
 * link. Read by label with dot paths, e.g. "distance.center" or "location.cartesian.x".
 */
public class AssociationValue extends StringValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 when the single-argument constructor is used.
     */
    private int id = -1;
    private AssociationLocationValue location;
    private AssociationDistanceValue distance;
    private AssociationLocalizationValue localization;
    private Property properties;

    public AssociationValue(String name) {
        super();
        set(name);
    }

    /**
     * id is the parent's index, answered under "id".
     */
    public AssociationValue(String name, int id) {
        this(name);
        this.id = id;
    }

    public void setLocation(AssociationLocationValue location) {
        this.location = location;
    }

    public void setDistance(AssociationDistanceValue distance) {
        this.distance = distance;
    }

    public void setLocalization(AssociationLocalizationValue localization) {
        this.localization = localization;
    }

    /**
     * Merges p into the custom properties, created on first use. A key already present is
     * overwritten, and a null p changes nothing.
     */
    public void add(Property p) {
        if (p == null) return;
        if (properties == null) properties = new Property();
        for (String key : p.keySet()) {
            properties.set(key, p.get(key));
        }
    }

    @Override
    public Object get(String label) {
        if ("name".equals(label)) return super.get();
        if ("id".equals(label)) return id;
        // The first non-null answer wins. If a sub-value returns null for its path, lookup moves
        // on to the custom properties.
        Object o = get(label, "location", location);
        if (o == null) o = get(label, "distance", distance);
        if (o == null) o = get(label, "localization", localization);
        if (o != null) return o;
        // Custom properties are consulted only after name, id and the three prefixes, so a custom
        // key like "id" is never returned.
        if (properties != null && properties.contains(label)) return properties.get(label);
        return super.get(label);
    }

    /**
     * Matches only the exact prefix or the prefix followed by a dot: "distance" returns the whole
     * value, "distance.center" asks it for "center", and "distances" does not match. A null
     * sub-value yields null.
     */
    private static Object get(String label, String prefix, AbstractValue value) {
        if (value != null) {
            if (label.equals(prefix)) return value;
            if (label.startsWith(prefix + ".")) return value.get(label.substring(prefix.length() + 1));
        }
        return null;
    }
}
