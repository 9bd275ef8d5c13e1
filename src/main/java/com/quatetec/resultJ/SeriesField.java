/*
 * Describes one table column: its label, default value, whether it can be edited and its width,
 * plus a lookup of a field's position by label.
 */
package com.quatetec.resultJ;

public class SeriesField {

    public final String label;
    public final boolean editable;
    public final int width;
    public final Object defaultValue;

    public SeriesField(String label, Object defaultValue) {
        this(label, defaultValue, false, 40);
    }

    public SeriesField(String label, Object defaultValue, boolean editable, int width) {
        this.label = label;
        this.editable = editable;
        this.width = width;
        this.defaultValue = defaultValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public Class getFieldClass() {
        // The column type comes from the default value's runtime class, so an Integer default
        // gives Integer; a null default gives String.
        return (defaultValue != null) ? defaultValue.getClass() : String.class;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Linear search that returns the first field whose label matches, or -1 if none does; a null
     * label throws.
     */
    public static int getFieldIndex(String label, SeriesField[] fields) {
        for (int i = 0; i < fields.length; i++) {
            if (label.equals(fields[i].getLabel())) {
                return i;
            }
        }
        return -1;
    }
}
