/*
 * Keeps named settings in an ordered map and offers typed getters that accept either text or
 * objects, converting through shared static helpers and falling back to a default. Changes go
 * through set(), which calls the updateProperty hook unless the store is silent; setRange silences
 * the store for two writes and then fires the hook once. For files, toText encodes each value with
 * a one-letter type tag and escapes separators so that each key fits on one line. fromText
 * reverses this through decode and split, and nested stores and arrays are encoded recursively
 * through the same pair.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.AbstractValue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The settings store: keys mapped to values, kept in insertion order. Values may be stored as
 * text (a panel writes what the user typed) or as objects; the typed getters parse either form and
 * fall back to their default when the key is missing or the text does not parse.
 * 
 * save(File) and the File constructor write and read a text file, one key a line, which keeps the
 * kind of each value: text, numbers, booleans, colours, String[], Color[], double[], nested
 * Property and Property[]. Other serializable objects are kept in serialized form.
 */
public class Property implements Serializable {

    /**
     * Written on the header line by toText, and replaced by the header's text when a file is read.
     */
    public String name;
    /**
     * Insertion order sets the order of the saved lines; putting an existing key again keeps its
     * place.
     */
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
    /**
     * While silent, set() does not call updateProperty().
     */
    private boolean silent;
    /**
     * Transient, so it is not written when the store is serialized, and it is shared rather than
     * copied by the copy constructor.
     */
    private transient ImPlus image;

    /** Upper bound written as "max" in a range text. */
    public static final String MAX = "max";

    /**
     * Marks the first line of a saved file; fromText treats any line starting with it as the
     * header.
     */
    private static final String HEADER = "#Property";
    private static final long serialVersionUID = 1L;

    public Property() {
        this("", null, true);
    }

    public Property(String name) {
        this(name, null, true);
    }

    /**
     * Copies the keys of p. With isCopy, nested Property values and arrays are copied too, so the
     * two stores can change apart; without it the values themselves are shared.
     */
    public Property(String name, Property p, boolean isCopy) {
        this.name = name != null ? name : "";
        if (p != null) {
            for (Map.Entry<String, Object> e : p.map.entrySet()) {
                map.put(e.getKey(), isCopy ? copyOf(e.getValue()) : e.getValue());
            }
            // The image reference is passed on even when isCopy is set.
            image = p.image;
        }
    }

    public Property(Property p) {
        this(p != null ? p.getName() : "", p, true);
    }

    /**
     * Loads the keys saved by save(File). An unreadable file gives an empty store named after the
     * file.
     */
    public Property(File file) {
        this(file != null ? file.getName() : "", null, true);
        if (file != null) {
            try {
                // read builds the whole text before parsing it, so an error while reading leaves
                // the store with no keys rather than some of them.
                read(file);
            } catch (IOException ex) {
                RJ.showError("Unable to read " + file.getPath(), ex);
            }
        }
    }

    public String getName() {
        return name;
    }

    public boolean contains(String key) {
        return key != null && map.containsKey(key);
    }

    /**
     * The raw stored value, or null.
     */
    public Object g(String key) {
        return map.get(key);
    }

    public Object get(String key) {
        return get(key, null);
    }

    /**
     * The stored value, or defaultValue when the key is missing or holds null.
     */
    public Object get(String key, Object defaultValue) {
        Object o = key != null ? map.get(key) : null;
        // A key stored with a null value is treated like a missing key, so every typed getter
        // returns its default for it.
        return o != null ? o : defaultValue;
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public int size() {
        return map.size();
    }

    /**
     * Stores the value, and calls updateProperty() unless the store is silent.
     */
    public void set(String key, Object value) {
        // Every call fires the hook separately. Callers writing several keys can set the store
        // silent first and fire the hook once, as setRange does.
        map.put(key, value);
        if (!silent) {
            updateProperty();
        }
    }

    /**
     * Sets the silent mode and returns the previous one, so that callers can restore it.
     */
    public boolean setSilent(boolean silent) {
        boolean old = this.silent;
        this.silent = silent;
        return old;
    }

    /**
     * Called after each set() when not silent. Subclasses rebuild their derived fields here.
     */
    public void updateProperty() {
    }

    public ImPlus getImage() {
        return image;
    }

    public void setImage(ImPlus image) {
        this.image = image;
    }

    public Property duplicate() {
        return duplicate(true);
    }

    public Property duplicate(boolean isCopy) {
        return new Property(name, this, isCopy);
    }

    // ------------------------------------------------------------------ typed getters

    public String getS(String key) {
        return getS(key, "");
    }

    public String getS(String key, String defaultValue) {
        Object o = get(key, null);
        // Goes through toString(Object), so a stored 3.0 reads as "3" and a colour reads as
        // "#rrggbb".
        return o != null ? toString(o) : defaultValue;
    }

    public int getI(String key) {
        return getI(key, 0);
    }

    public int getI(String key, int defaultValue) {
        Object o = get(key, null);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        double d = toDouble(o);
        return Double.isNaN(d) ? defaultValue : (int) d;
    }

    public boolean getB(String key) {
        return getB(key, false);
    }

    public boolean getB(String key, boolean defaultValue) {
        Object o = get(key, null);
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // The checks run in order: a Boolean, then "true" or "false" in any case, then a number
        // (non-zero is true), else the default. So "0" gives false and "yes" gives the default.
        if (o != null && isBoolean(o.toString().trim().toLowerCase(Locale.ROOT))) {
            return Boolean.parseBoolean(o.toString().trim());
        }
        if (o instanceof Number || (o != null && isNumeric(o.toString()))) {
            return toDouble(o) != 0;
        }
        return defaultValue;
    }

    public float getF(String key, float defaultValue) {
        return (float) getD(key, defaultValue);
    }

    /**
     * The stored number; text that does not parse gives the default. "max" gives
     * Double.MAX_VALUE, the open upper bound of a Range.
     */
    public double getD(String key, double defaultValue) {
        Object o = get(key, null);
        if (o == null) {
            return defaultValue;
        }
        // Checked before parsing, since "max" would otherwise give NaN and fall back to the
        // default.
        if (MAX.equalsIgnoreCase(o.toString().trim())) {
            return Double.MAX_VALUE;
        }
        double d = toDouble(o);
        return Double.isNaN(d) ? defaultValue : d;
    }

    /**
     * A stored double[], float[], int[], Number[] or text list ("1,2,3" or "1 2 3").
     */
    public double[] getArrayD(String key, double[] defaultValue) {
        Object o = get(key, null);
        if (o == null) {
            return defaultValue;
        }
        double[] d = toDoubleArray(o);
        return d != null ? d : defaultValue;
    }

    public Color getC(String key, Color defaultValue) {
        Object o = get(key, null);
        Color c = o != null ? toColor(o) : null;
        return c != null ? c : defaultValue;
    }

    public Property getP(String key) {
        return getP(key, null);
    }

    public Property getP(String key, Property defaultValue) {
        Object o = get(key, null);
        // Only a stored Property counts; text is not parsed into one.
        return o instanceof Property ? (Property) o : defaultValue;
    }

    /**
     * A stored Property[] (or a single Property as a one-element array); otherwise empty.
     */
    public Property[] getArrayP(String key) {
        Object o = get(key, null);
        if (o instanceof Property[]) {
            // The stored array itself is returned, so changing its elements changes the store.
            return (Property[]) o;
        } else if (o instanceof Property) {
            return new Property[]{(Property) o};
        } else if (o instanceof Object[]) {
            List<Property> list = new ArrayList<Property>();
            for (Object e : (Object[]) o) {
                if (e instanceof Property) {
                    list.add((Property) e);
                }
            }
            return list.toArray(new Property[0]);
        }
        return new Property[0];
    }

    /**
     * The range stored under two keys. A missing or unreadable bound takes its default; "max"
     * gives an open upper bound.
     */
    public Range getRange(String keyMin, String keyMax, double defaultMin, double defaultMax) {
        return new Range(getD(keyMin, defaultMin), getD(keyMax, defaultMax));
    }

    /**
     * The range stored under two keys as the text "min-max", e.g. "0-max".
     */
    public String getRange(String keyMin, String keyMax, String defaultMin, String defaultMax) {
        // Each bound goes through getS, so a stored 0.0 and "max" give "0-max".
        return getS(keyMin, defaultMin) + "-" + getS(keyMax, defaultMax);
    }

    /**
     * Stores the bounds of a range text ("a-b", "a-max", or a single number for both) under the two
     * keys. Text that is not a range stores both keys empty.
     */
    public void setRange(String keyMin, String keyMax, String text) {
        String[] bounds = Range.split(text);
        // Silenced so the two writes fire no hook; the previous mode is then put back and, if it
        // was not silent, the hook runs once.
        boolean s = setSilent(true);
        set(keyMin, bounds != null ? bounds[0] : "");
        set(keyMax, bounds != null ? bounds[1] : "");
        setSilent(s);
        if (!s) {
            updateProperty();
        }
    }

    /**
     * The value of a field as text for an expression: numbers are written with at most
     * `precision` decimals. A dotted label such as "width.mean" reads "mean" from the value stored
     * under "width" (a nested Property or a value cell) when the label itself is not a key.
     */
    public String getField(String label, int precision) {
        Object o = getFieldValue(label);
        if (o == null) {
            return "";
        }
        if (o instanceof Number) {
            // Numbers are rounded by toString(double, int): 3.14159 with precision 2 gives "3.14",
            // and an Integer 5 gives "5".
            return toString(((Number) o).doubleValue(), precision);
        }
        return toString(o);
    }

    private Object getFieldValue(String label) {
        if (label == null) {
            return null;
        }
        // A key that itself contains a dot, such as "width.mean", wins over the nested lookup.
        if (contains(label)) {
            return get(label, null);
        }
        int dot = label.indexOf('.');
        // Tries each dot from the left: for "a.b.c" it first reads "b.c" under "a", then, when "a"
        // holds neither a Property nor a value cell, "c" under "a.b". The first head that holds
        // one of these decides, even when its lookup gives null. A leading dot never splits, since
        // dot must be above 0.
        while (dot > 0) {
            String head = label.substring(0, dot);
            String tail = label.substring(dot + 1);
            Object o = get(head, null);
            if (o instanceof Property) {
                // The recursion applies the same rules, so deeper paths such as "p.q.mean" work
                // through nested stores.
                return ((Property) o).getFieldValue(tail);
            } else if (o instanceof AbstractValue) {
                return ((AbstractValue) o).get(tail);
            }
            dot = label.indexOf('.', dot + 1);
        }
        return null;
    }

    // ------------------------------------------------------------------ file

    /**
     * Writes every key to the file (UTF-8). Values with no text form that are not serializable are
     * left out.
     */
    public void save(File file) throws IOException {
        // The file is overwritten, and the writer is closed even when writing fails.
        Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            w.write(toText());
        } finally {
            w.close();
        }
    }

    /**
     * Adds the keys of a file written by save(File).
     */
    public void read(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                // readLine drops the line ends, "\r\n" included, and a plain '\n' is put back for
                // fromText to split on.
                sb.append(line).append('\n');
            }
        } finally {
            r.close();
        }
        // Keys already in the store stay unless the file holds them too; the header line also
        // replaces the name.
        fromText(sb.toString());
    }

    /**
     * One line a key: escaped key, '=', then the encoded value.
     */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        // The name is escaped like a key, so it cannot break the line.
        sb.append(HEADER).append(' ').append(escape(name, '=')).append('\n');
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Values that encode cannot write (null from encode) are left out without notice; a
            // null value is written as "n:".
            String v = encode(e.getValue());
            if (v != null) {
                // Escaping both parts with '=' leaves exactly one unescaped '=' per line. It also
                // turns line breaks inside values, such as a nested store's own lines, into "\n",
                // so each key stays on one line.
                sb.append(escape(e.getKey(), '=')).append('=').append(escape(v, '=')).append('\n');
            }
        }
        return sb.toString();
    }

    private void fromText(String text) {
        // Splitting on real line breaks is enough, because escape never leaves one inside a key or
        // value.
        for (String line : text.split("\n")) {
            if (line.startsWith(HEADER)) {
                // The name is taken only when text follows "#Property "; a bare header keeps the
                // current name.
                if (line.length() > HEADER.length() + 1) {
                    name = unescape(line.substring(HEADER.length() + 1));
                }
                continue;
            }
            if (line.isEmpty()) {
                continue;
            }
            List<String> kv = split(line, '=');
            // A line that does not split into exactly two parts is skipped.
            if (kv.size() == 2) {
                // A key read again later in the text replaces the earlier value.
                map.put(kv.get(0), decode(kv.get(1)));
            }
        }
    }

    /**
     * Encodes one value as a tag, a colon and its text. Returns null for what cannot be written.
     */
    private static String encode(Object o) {
        if (o == null) {
            return "n:";
        } else if (o instanceof String) {
            return "s:" + o;
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return "i:" + o;
        } else if (o instanceof Long) {
            return "l:" + o;
        } else if (o instanceof Number) {
            return "d:" + toString(o);
        } else if (o instanceof Boolean) {
            return "b:" + o;
        } else if (o instanceof Color && !(o instanceof AutoColor)) {
            // An AutoColor (series colour) has no text form: it is serialized below.
            return "c:" + toString(o);
        } else if (o instanceof Property) {
            // The nested text has its own header and line breaks. The caller's escaping keeps it
            // on one line, and decode reads it back through fromText.
            return "P:" + ((Property) o).toText();
        } else if (o instanceof String[]) {
            return "S:" + encodeArray((Object[]) o);
        } else if (o instanceof Color[]) {
            return "C:" + encodeArray((Object[]) o);
        } else if (o instanceof Property[]) {
            return "A:" + encodeArray((Object[]) o);
        } else if (o instanceof double[]) {
            // The values are boxed, so each element is encoded as "d:" like a single Double.
            return "D:" + encodeArray(toObject((double[]) o));
        } else if (o instanceof Serializable) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(o);
                out.close();
                return "o:" + Base64.getEncoder().encodeToString(bytes.toByteArray());
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    private static String encodeArray(Object[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String e = encode(a[i]);
            // An element with no text form becomes "n:", so the array keeps its length. Escaping
            // with ',' keeps commas inside an element, such as in a nested store, from splitting
            // it.
            sb.append(escape(e != null ? e : "n:", ','));
        }
        return sb.toString();
    }

    private static Object decode(String s) {
        // Text without a tag, such as a hand-written "size=12", is kept as the String "12".
        if (s.length() < 2 || s.charAt(1) != ':') {
            return s;
        }
        String v = s.substring(2);
        switch (s.charAt(0)) {
            case 'n':
                return null;
            case 's':
                return v;
            case 'i':
                return Integer.valueOf(v);
            case 'l':
                return Long.valueOf(v);
            case 'd':
                return toDouble(v);
            case 'b':
                return Boolean.valueOf(v);
            case 'c':
                // A colour text that does not parse gives a null value.
                return toColor(v);
            case 'P': {
                Property p = new Property();
                p.fromText(v);
                return p;
            }
            case 'S': {
                List<Object> l = decodeArray(v);
                String[] a = new String[l.size()];
                for (int i = 0; i < a.length; i++) {
                    // An "n:" element decodes to null and stays null in the array.
                    a[i] = (String) l.get(i);
                }
                return a;
            }
            case 'C': {
                List<Object> l = decodeArray(v);
                return l.toArray(new Color[0]);
            }
            case 'A': {
                List<Object> l = decodeArray(v);
                return l.toArray(new Property[0]);
            }
            case 'D': {
                List<Object> l = decodeArray(v);
                double[] a = new double[l.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = toDouble(l.get(i));
                }
                return a;
            }
            case 'o':
                try {
                    ObjectInputStream in = new ObjectInputStream(
                            new ByteArrayInputStream(Base64.getDecoder().decode(v)));
                    try {
                        return in.readObject();
                    } finally {
                        in.close();
                    }
                } catch (IOException | ClassNotFoundException | IllegalArgumentException ex) {
                    // Corrupt Base64, broken data or an unknown class stores a null value instead
                    // of failing the read.
                    return null;
                }
            default:
                // An unknown tag keeps the whole text, tag included, as a String.
                return s;
        }
    }

    private static List<Object> decodeArray(String v) {
        List<Object> list = new ArrayList<Object>();
        // Without this check an empty array would come back with one element, the empty String,
        // since split("", ',') gives one empty part.
        if (!v.isEmpty()) {
            for (String e : split(v, ',')) {
                list.add(decode(e));
            }
        }
        return list;
    }

    /**
     * Escapes '\\', line breaks and the separator, so that split(s, sep) gives the parts back.
     */
    private static String escape(String s, char sep) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The backslash itself is doubled, so that split can tell an escaped separator from a
            // literal backslash.
            if (c == '\\' || c == sep) {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        // Reuses split only for its unescaping: '\0' serves as the separator and the first part is
        // kept.
        List<String> l = split(s, '\0');
        return l.isEmpty() ? "" : l.get(0);
    }

    /**
     * Splits at each separator that is not escaped, and unescapes the parts.
     */
    private static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash takes the next character literally, except 'n' and 'r', which give the
            // line breaks back. A backslash at the very end is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else if (c == sep) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last part is always added, so "a=" gives "a" and an empty part, and an empty string
        // gives one empty part.
        parts.add(sb.toString());
        return parts;
    }

    private static Object copyOf(Object o) {
        // Nested stores and Property[] elements are duplicated deeply. Other object arrays and
        // double[] are cloned shallowly, which is enough for String[] and Color[]. float[], int[]
        // and any other object are shared.
        if (o instanceof Property) {
            return ((Property) o).duplicate(true);
        } else if (o instanceof Property[]) {
            Property[] a = ((Property[]) o).clone();
            for (int i = 0; i < a.length; i++) {
                a[i] = a[i] != null ? a[i].duplicate(true) : null;
            }
            return a;
        } else if (o instanceof Object[]) {
            return ((Object[]) o).clone();
        } else if (o instanceof double[]) {
            return ((double[]) o).clone();
        }
        return o;
    }

    @Override
    public String toString() {
        return name + map;
    }

    // ------------------------------------------------------------------ static converters

    /**
     * "12", "12.7" (truncated) or " 3 " give ints; anything else gives 0.
     */
    public static int toInt(String s) {
        // The cast truncates toward zero, so "-2.7" gives -2; NaN gives 0.
        double d = toDouble(s);
        return Double.isNaN(d) ? 0 : (int) d;
    }

    /**
     * Parses a number written with '.' (a ',' decimal separator is accepted too). Null, empty or
     * non-numeric text gives NaN.
     */
    public static double toDouble(String s) {
        if (s == null) {
            return Double.NaN;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException ex) {
            // The comma fallback applies only when there is no '.', so "1,5" gives 1.5 while
            // "1,000.5" gives NaN.
            if (t.indexOf(',') >= 0 && t.indexOf('.') < 0) {
                try {
                    return Double.parseDouble(t.replace(',', '.'));
                } catch (NumberFormatException ex2) {
                    return Double.NaN;
                }
            }
            return Double.NaN;
        }
    }

    /**
     * Numbers give their value, booleans 1 or 0, anything else its text parsed (NaN when it does
     * not parse).
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        } else if (o == null) {
            return Double.NaN;
        }
        return toDouble(o.toString());
    }

    public static double[] toDouble(Object[] o) {
        if (o == null) {
            return new double[0];
        }
        double[] d = new double[o.length];
        for (int i = 0; i < o.length; i++) {
            d[i] = toDouble(o[i]);
        }
        return d;
    }

    public static double[][] toDouble(Object[][] o) {
        if (o == null) {
            return new double[0][];
        }
        double[][] d = new double[o.length][];
        for (int i = 0; i < o.length; i++) {
            d[i] = toDouble(o[i]);
        }
        return d;
    }

    public static float toFloat(Object o) {
        return (float) toDouble(o);
    }

    /**
     * A float[], double[], int[], Number[] or a text list ("1,2" or "1 2"); null or anything else
     * gives an empty array.
     */
    public static float[] toFloatArray(Object o) {
        if (o instanceof float[]) {
            // A float[] is returned itself, not copied. Other types are converted into a new
            // array, and unsupported types or null give an empty array.
            return (float[]) o;
        }
        double[] d = toDoubleArray(o);
        if (d == null) {
            return new float[0];
        }
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    private static double[] toDoubleArray(Object o) {
        if (o instanceof double[]) {
            return (double[]) o;
        } else if (o instanceof float[]) {
            float[] f = (float[]) o;
            double[] d = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                d[i] = f[i];
            }
            return d;
        } else if (o instanceof int[]) {
            int[] n = (int[]) o;
            double[] d = new double[n.length];
            for (int i = 0; i < n.length; i++) {
                d[i] = n[i];
            }
            return d;
        } else if (o instanceof Object[]) {
            return toDouble((Object[]) o);
        } else if (o instanceof Number) {
            return new double[]{((Number) o).doubleValue()};
        } else if (o instanceof String) {
            String t = ((String) o).trim();
            if (t.isEmpty()) {
                return new double[0];
            }
            // Parts are split at runs of commas, semicolons and white space: "1, 2;3" gives 1, 2,
            // 3, and an unparsable part gives NaN.
            String[] parts = t.split("[,;\\s]+");
            double[] d = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                d[i] = toDouble(parts[i]);
            }
            return d;
        }
        // Null tells the callers the type is unsupported, so they use their default or an empty
        // array.
        return null;
    }

    /**
     * Boxes the values, for the libraries that take lists of objects.
     */
    public static Double[] toObject(double[] d) {
        Double[] o = new Double[d.length];
        for (int i = 0; i < d.length; i++) {
            o[i] = d[i];
        }
        return o;
    }

    /**
     * Booleans as they are, "true" (any case) is true, numbers are true when not 0.
     */
    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        } else if (o != null) {
            String s = o.toString().trim();
            // Numeric text is checked first: "1" is true and "0.0" is false. Other text is true
            // only for "true" in any case.
            if (isNumeric(s)) {
                return toDouble(s) != 0;
            }
            return "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /**
     * Text for any value. Numbers use '.', whole doubles lose their ".0"; colours are written as
     * "#rrggbb" (or "#aarrggbb" when not opaque); arrays as their elements joined by ';'.
     */
    public static String toString(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Whole values below 1e15 in size are written as a long, so 3.0 gives "3". NaN fails
            // the equality and infinities are excluded, so both fall through to their usual text.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            // Float.toString keeps a float's short form: 0.1f gives "0.1", where widening it to
            // double would print many more digits.
            return o instanceof Float ? Float.toString((Float) o) : Double.toString(d);
        } else if (o instanceof Color) {
            Color c = (Color) o;
            // Red at full opacity gives "#ff0000"; with alpha 128 it gives "#80ff0000", the form
            // toColor reads back.
            return c.getAlpha() == 255
                    ? String.format(Locale.ROOT, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue())
                    : String.format(Locale.ROOT, "#%02x%02x%02x%02x", c.getAlpha(), c.getRed(),
                            c.getGreen(), c.getBlue());
        } else if (o instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object e : (Object[]) o) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(toString(e));
            }
            return sb.toString();
        } else if (o instanceof double[]) {
            // A double[] is boxed and joined like an object array: {1.0, 2.5} gives "1;2.5".
            return toString((Object) toObject((double[]) o));
        }
        return o.toString();
    }

    /**
     * The text of each element (see toString(Object)); null gives an empty array.
     */
    public static String[] toString(Object[] o) {
        if (o == null) {
            return new String[0];
        }
        String[] s = new String[o.length];
        for (int i = 0; i < o.length; i++) {
            s[i] = toString(o[i]);
        }
        return s;
    }

    /**
     * A number with at most `decimals` decimals and '.' as separator, trailing zeros removed:
     * toString(0.00012, 5) is "0.00012", toString(3.0, 2) is "3".
     */
    public static String toString(double d, int decimals) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return Double.toString(d);
        }
        // new BigDecimal(d) uses the exact binary value, so rounding follows it: 2.675 with 2
        // decimals gives "2.67", because the stored double is slightly below 2.675. toPlainString
        // keeps an exponent out of the result.
        java.math.BigDecimal b = new java.math.BigDecimal(d).setScale(Math.max(0, decimals),
                java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        String s = b.toPlainString();
        return "-0".equals(s) ? "0" : s;
    }

    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(t);
            // parseDouble also takes "NaN", "Infinity" and a trailing 'd' or 'f'.
            char last = t.charAt(t.length() - 1);
            // Requiring a digit or '.' at the end rejects those: "1e5" and "2." pass, while "5d"
            // and "Infinity" do not.
            return Character.isDigit(last) || last == '.';
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isBoolean(String s) {
        // Lower case only; getB lowercases the text before calling it.
        return "true".equals(s) || "false".equals(s);
    }

    /**
     * A name that can stand for a field in an expression: a letter or '_' first, then letters,
     * digits, '_' or '.'.
     */
    public static boolean isAlphaNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        // For example "width.mean" and "_a1" pass, while "2x" and "a-b" do not.
        char c0 = s.charAt(0);
        if (!Character.isLetter(c0) && c0 != '_') {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * One of the comparisons ==, !=, <, <=, >, >= (spaces ignored, "=" counts as "==").
     */
    public static boolean isComparator(String s) {
        if (s == null) {
            return false;
        }
        // Spaces are removed before comparing, so "< =" counts as "<=".
        String t = s.replace(" ", "");
        return "=".equals(t) || "==".equals(t) || "!=".equals(t) || "<".equals(t)
                || "<=".equals(t) || ">".equals(t) || ">=".equals(t);
    }

    /**
     * One of the logical operators &, &&, |, || (spaces ignored).
     */
    public static boolean isLogicalOperator(String s) {
        if (s == null) {
            return false;
        }
        String t = s.replace(" ", "");
        return "&".equals(t) || "&&".equals(t) || "|".equals(t) || "||".equals(t);
    }

    public static boolean isColor(Object o) {
        return toColor(o) != null;
    }

    /**
     * A Color, "#rrggbb", "#aarrggbb", "r,g,b[,a]" or a colour name ImageJ knows; null otherwise.
     */
    public static Color toColor(Object o) {
        if (o instanceof Color) {
            return (Color) o;
        }
        if (o == null) {
            return null;
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            if (s.startsWith("#") && (s.length() == 7 || s.length() == 9)) {
                // Parsed as a long because eight hex digits can exceed the int range. Six digits
                // give an opaque colour through Color(int), which ignores the top byte.
                long v = Long.parseLong(s.substring(1), 16);
                return s.length() == 7 ? new Color((int) v)
                        : new Color((int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255,
                                (int) (v >> 24) & 255);
            }
            // A comma after the first character means component form. Three or four parts give r,
            // g, b and an optional alpha; any other count gives null without trying names.
            if (s.indexOf(',') > 0) {
                String[] p = s.split(",");
                if (p.length == 3 || p.length == 4) {
                    int[] c = new int[p.length];
                    for (int i = 0; i < p.length; i++) {
                        c[i] = Integer.parseInt(p[i].trim());
                    }
                    return p.length == 3 ? new Color(c[0], c[1], c[2])
                            : new Color(c[0], c[1], c[2], c[3]);
                }
                return null;
            }
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // Otherwise the text is matched, ignoring case, against ImageJ's list of colour names.
        for (String n : ij.plugin.Colors.colors) {
            if (n.equalsIgnoreCase(s)) {
                return ij.plugin.Colors.getColor(n, null);
            }
        }
        return null;
    }
}
