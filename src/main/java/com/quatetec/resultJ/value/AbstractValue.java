/*
 * Base of the value records: it holds the main value and the name. Subclasses override get(label)
 * to answer their own labels first and pass any other label to super.get, so the main-value
 * fallback always runs last.
 */
package com.quatetec.resultJ.value;

import java.io.Serializable;

/**
 * One measurement record of an object: a main value (get()) and named parts read by label
 * (get(label)), with dot paths such as "width.mean" passed on to a part. getLabels lists the
 * labels a record answers; the name is the label it is filed under in its parent.
 */
public abstract class AbstractValue implements Serializable {

    /**
     * Boxed main value; subclasses write it directly and cast it back in their typed getters.
     */
    protected Object value;
    protected String name;
    private static final long serialVersionUID = 1L;

    public AbstractValue(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    /**
     * The base answers the main value for an empty label or the record's own name, and null for
     * any other label.
     */
    public Object get(String label) {
        // With no name set, only a null or empty label reaches the main value, since equals(null)
        // is false.
        if (label == null || label.isEmpty() || label.equals(name)) {
            return get();
        }
        return null;
    }

    public String[] getLabels() {
        return new String[0];
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        final Object v = get();
        // Goes through get(), so a subclass overriding get() prints its own main value.
        return v != null ? v.toString() : "";
    }
}
