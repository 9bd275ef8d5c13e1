/*
 * Reads a column-oriented table from an EditListTableModel, stored as rawData[column][row], with
 * its columns laid out by a heading list: the requested value columns, then item, filter, series
 * and group columns. setModel, which both constructors call last, optionally drops rows whose
 * filter column is false and lets CategoryHeading objects rewrite columns into categories. It then
 * splits the table by series into a map and collects the distinct series, group and category
 * values. The getO family slices single columns by series and group, and getD, getItems,
 * getScorable and getArrayPoint build on those slices. Static helpers split, deduplicate, sort,
 * transpose and filter arrays and parse range strings; datasets are cached per series.
 */
package com.quatetec.resultJ;

import ij.IJ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.general.AbstractDataset;

/**
 * This class provide methods for data extracted from an EditListTableModel
 */
public class ResultData {
    /** S serie category , G subgroup category of a category (e.g. number of nuclei by infection group): Sx.Gy (2 series, 3 subgroups ) -> ( S1G1,S1G2,S1G3,S2G1,S2G2,S2G3 ) **/
    private String idParent;
    /**
     * Column-major table, rawData[col][row], whose columns line up with headings; every column is
     * expected to hold the same number of rows.
     */
    private Object[][] rawData;
    /**
     * Distinct values found by setModel; in multi-column mode series holds the sub-column names
     * rather than values of the series column.
     */
    private Object[] series, groups, categories;
    /**
     * Series key (the toString form, with null as " ") mapped to a sub-table with the same column
     * layout as rawData.
     */
    private Map<String,Object[][]> data;
    /**
     * The four fixed columns follow the value columns: iID = rawCount, iFilter = rawCount+1,
     * iSerie = rawCount+2, iGroup = rawCount+3; iCategory is the slot whose heading is "Category",
     * or -1.
     */
    private final int iSerie, iGroup, iCategory, iID, iFilter;
    private boolean filterActive;
    private final String[] headings;
    /**
     * Number of value columns ahead of the fixed ones; the two-dimensional getO and getD return
     * only these.
     */
    private final int rawCount;
    /**
     * True when the X or Y heading holds several column names separated by ';'; only the X/Y/Z
     * constructor can set them.
     */
    private final boolean multiX, multiY;
    public final static String ALL = "all";
    /**
     * Categorizers for the X, Y and Z value columns; all three slots are null when the value-list
     * constructor is used.
     */
    private final CategoryHeading[] hXYZ;
    private final CategoryHeading hSeries,hGroups;
    private String dataId;
    /**
     * Per-series dataset cache; a null series is stored under the key "null".
     */
    private Map<Object,AbstractDataset> datasets;

    public static final int X_VALUE = 0;
    public static final int Y_VALUE = 1;
    public static final int Z_VALUE = 2;

    public ResultData(EditListTableModel model, String values, CategoryHeading hSeries, CategoryHeading hGroups) {
        this(model,new String[]{values},hSeries,hGroups);
    }

    public ResultData(EditListTableModel model, String[] values, CategoryHeading hSeries, CategoryHeading hGroups) {
        this (model,values,hSeries,hGroups,null, null, null);
    }

    public ResultData(EditListTableModel model, String[] values, CategoryHeading hSeries, CategoryHeading hGroups, String filter) {
        this (model,values,hSeries,hGroups,filter, null, null);
    }

    /**
     * With values {"Area","Perimeter"}, rawCount is 2, headings has 6 slots, and iID, iFilter,
     * iSerie and iGroup are 2, 3, 4 and 5.
     */
    public ResultData(EditListTableModel model, String[] values, CategoryHeading hSeries, CategoryHeading hGroups, String filter, String idParent, Property property) {
        rawCount = values.length;
        // Arrays.copyOf pads the four extra slots with null; they are filled just below.
        headings = Arrays.copyOf(values, rawCount+4);
        datasets = new HashMap<>();

        // Get values from the source
        iID = rawCount;
        iFilter = rawCount+1;
        iSerie = rawCount+2;
        iGroup = rawCount+3;
        multiX = false;
        multiY = false;
        headings[iID] = "@item";
        headings[iFilter] = filter != null ? filter : "";
        headings[iSerie] = hSeries != null ? hSeries.heading : "";
        headings[iGroup] = hGroups != null ? hGroups.heading : "";
        // Runs after every slot is filled, so a series or group heading named "Category" can also
        // be the category column.
        iCategory = findIndex("Category",headings);
        filterActive = (filter != null && !filter.isEmpty());
        this.hSeries = hSeries;
        this.hGroups = hGroups;
        hXYZ = new CategoryHeading[3];
        // Must run before setModel so that "*none*" headings reach the model as empty strings.
        removeNone(headings);
        setModel(model,idParent);
    }

    public ResultData(EditListTableModel model, CategoryHeading hX, CategoryHeading hY, CategoryHeading hZ, CategoryHeading hSeries, CategoryHeading hGroups, String filter) {
        this(model,hX, hY,hZ, hSeries, hGroups, filter, null, null);
    }

    /**
     * Same layout as the value-list constructor, with exactly three value columns taken from the
     * X, Y and Z headings.
     */
    public ResultData(EditListTableModel model, CategoryHeading hX, CategoryHeading hY, CategoryHeading hZ, CategoryHeading hSeries, CategoryHeading hGroups, String filter, String idParent, Property property) {
        rawCount = 3;
        headings = new String[rawCount+4];
        datasets = new HashMap<>();

        // Get values from the source
        hXYZ = new CategoryHeading[] {hX,hY,hZ};
        for (int i=0; i<hXYZ.length; i++) headings[i] = hXYZ[i]!=null? hXYZ[i].heading:"";
        iID = rawCount;
        iFilter = rawCount+1;
        iSerie = rawCount+2;
        iGroup = rawCount+3;
        headings[iID] = "@item";
        headings[iFilter] = filter != null ? filter : "";
        String series = hSeries != null ? hSeries.heading : "";
        // A heading such as "A;B" switches setModel to multi-column mode, where each listed column
        // becomes one series.
        multiX = headings[X_VALUE].contains(";");
        multiY = headings[Y_VALUE].contains(";");
        // In multi-column mode the series heading is left empty, because the series are the listed
        // column names.
        headings[iSerie] = (!multiX && !multiY ) ? series : "";
        headings[iGroup] = hGroups != null ? hGroups.heading : "";
        iCategory = findIndex("Category",headings);
        filterActive = (filter != null && !filter.isEmpty());
        this.hSeries = hSeries;
        this.hGroups = hGroups;
        removeNone(headings);
        setModel(model,idParent);
    }


    /**
     * Rewrites the array in place; other entries are left unchanged.
     */
    public static void removeNone(String[] headings) {
        for (int i=0; i<headings.length; i++) {
            if ("*none*".equals(headings[i])) headings[i] = "";
        }
    }
    /**
     * Reloads from another result's model while keeping this object's headings, filter and
     * categorizers.
     */
    public final void setResult(Result result, String idParent) {
        setModel(result.getModel(),idParent);
    }

    /**
     * Rebuilds rawData, data, series, groups and categories from the model and leaves the datasets
     * cache untouched.
     */
    private void setModel(EditListTableModel model, String idParent) {
        this.idParent = idParent;
        if (model != null) {
            dataId = model.getDataId();
            if (!multiX && !multiY) {

                // Get values from the model
                this.rawData = model.getValues(headings,this.idParent);
                // Filtering comes before categorizing, so the distinct values reflect only the
                // active rows.
                if (filterActive) rawData = getActiveData(rawData, iFilter);

                // Set categories
                for (int i=0; i<hXYZ.length; i++) {
                    // Categories are applied before the split, so the series keys and distinct
                    // values are the categorized values, not the raw ones.
                    if (hXYZ[i] !=null) rawData = hXYZ[i].setCategory(rawData, i);
                }
                if (hSeries != null) rawData = hSeries.setCategory(rawData, iSerie);
                if (hGroups != null) rawData = hGroups.setCategory(rawData, iGroup);

                // Get distinct data
                data = ResultData.splitObjectArray(rawData, iSerie);
                series = ResultData.getUniqueObject(rawData[iSerie]);
                groups = ResultData.getUniqueObject(rawData[iGroup]);
                // With no "Category" heading, categories is empty rather than null, so
                // categoriesCount returns 0.
                categories = (iCategory<0) ? new Object[0] : ResultData.getUniqueObject(rawData[iCategory]);

            } else {

                // Get categories from multiple column same category
                int index = multiX ? X_VALUE : Y_VALUE;
                String[] s = headings[index].split(";");
                data = new HashMap<>();
                // Columns start as null; concatenate copies the second array when the first is
                // null, so the first sub-table seeds each column.
                rawData = new Object[headings.length][];
                for (String valueName : s) {
                    if(!valueName.isEmpty()) {
                        String[] headingSubCategory = Arrays.copyOf(headings, headings.length);
                        headingSubCategory[index] = valueName;
                        // The series column is blanked for each sub-query, so the series column is
                        // not filled for these rows.
                        headingSubCategory[iSerie] = ""; // Do not split subcategories

                        // Get values from the model
                        Object[][] data = model.getValues(headingSubCategory,this.idParent);
                        if (filterActive) data = getActiveData(data, iFilter);

                        // Prepare data table
                        this.data.put(valueName,data);
                        for (int j = 0; j < headings.length; j++) {
                            rawData[j] = concatenate(rawData[j], data[j]);
                        }
                    }
                }
                // The keys come from a HashMap, so their order is not sorted, unlike the
                // single-column branch.
                series = this.data.keySet().toArray(new String[0]);

                // Set group categories
                if (hGroups != null) rawData = hGroups.setCategory(rawData, iGroup);
                groups = ResultData.getUniqueObject(rawData[iGroup]);
                categories = (iCategory<0) ? new Object[0] : ResultData.getUniqueObject(rawData[iCategory]);
            }
        } else {
            // Without a model every column is empty; splitting zero rows yields an empty map and
            // dataId is cleared, so isIdentical returns false.
            rawData = new Object[headings.length][0];
            data = splitObjectArray(rawData, iSerie);
            series = new Object[0];
            groups = new Object[0];
            categories = new Object[0];
            dataId = null;
        }
    }

    /**
     * Log a data table (for debug purpose)
     * @param data table to dislay
     */
    public void log(Object[][] data) {
        // Prints one line per row: the row index followed by each column's value, tab-separated;
        // the row count is taken from the first column.
        int n = data.length>0 ? data[0].length : 0;
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < n; j++) {
            sb.setLength(0);
            sb.append(Integer.toString(j));
            for (int i = 0; i < data.length; i++) {
                sb.append("\t ");
                sb.append(data[i][j]);
            }
            IJ.log(sb.toString());
        }
    }

    public String getCategoryHeading() {
        return headings[iSerie];
    }

    public int getSeriesIndex() {
        return iSerie;
    }

    public SeriesTitle getCategoryHeading(Object o) {
        return getCategoryHeading(o,-1);
    }

    /**
     * With at most one series the series heading is used; with several, a Boolean maps to the
     * heading or its negation, e.g. heading "Infected" and false give "not Infected", and other
     * values use toString. The string "null" becomes empty.
     */
    public SeriesTitle getCategoryHeading(Object o, int choiceIndex) {
        String value;
        if (series.length<=1) value = headings[iSerie];
        else {
            if (o instanceof Boolean) {
                value = ((Boolean) o) ? headings[iSerie] : "not "+headings[iSerie] ;
            } else {
                value = o.toString();
            }
        }
        value = "null".equals(value) ? "" : value;
        return new SeriesTitle(value, choiceIndex);
    }

    public static String getSerieTitle(Object serie) {
        if (serie instanceof SeriesTitle) {
            return ((SeriesTitle) serie).getValue();
        } else if (serie!=null) {
            return serie.toString();
        }
        return "";
    }

    /**
     * Null and values whose string form is "null" both produce an empty label.
     */
    public String getLabelHeading(Object o) {
        String s = o != null ? Property.toString(o) : "";
        return "null".equals(s) ? "" : s;
    }

    public int seriesCount() {
        return series().length;
    }

    public Object[] series() {
        return series;
    }

    public int categoriesCount() {
        return categories().length;
    }

    public Object[] categories() {
        return categories;
    }

    public String[] getSeriesLabels() {
        return Property.toString(series);
    }

    public int groupsCount() {
        return groups().length;
    }

    public Object[] groups() {
        return groups(null);
    }

    /**
     * A non-null filter array replaces the stored groups as the list returned.
     */
    public Object[] groups(String[] categoryFilter) {
        return categoryFilter!=null ? categoryFilter : groups;
    }

    public String getGroupsHeading() {
        return headings[iGroup];
    }

    public String[] getGroupsLabels() {
        return Property.toString(groups);
    }

    /**
     * Get all objects for a column
     * @param index column index
     * @return a serie array
     */
    public final Object[] getO(int index) {
        return getO(index,ALL,ALL);
    }

    public Object[] getO(int index, Object serie) {
        return getO(index,serie,ALL);
    }

    /**
     * Returns one column sliced by series and group. An out-of-range index gives an empty array.
     * The whole column is returned when both selectors are ALL, or when serie is null and the
     * series count is not exactly one. A specific serie selects its sub-table only when there are
     * several series, and an unknown serie gives empty columns. With exactly one series, serie is
     * ignored. A group filter applies only when more than one group exists.
     */
    public Object[] getO(int index, Object serie, Object groupName) {
        // Check index
        if (index < 0 || index >= headings.length) return new Object[0];

        if ((series.length != 1 && serie == null) || (all(serie) && all(groupName))) return rawData[index];
        Object[][] localData = (series.length != 1 && !all(serie))
                ? (this.data.containsKey(toString(serie)) ? this.data.get(toString(serie)) : new Object[headings.length][0])
                : rawData;
        if (groups.length > 1 && !all(groupName)) {
            // Keeps the entries of the requested column whose group value equals groupName.
            return getSubData(groupName, localData[iGroup],localData[index]);
        } else return localData[index];
    }

    /**
     * Reads column index_valid and keeps only the rows where column index equals valid. For
     * example, with index_valid holding [1,2,3], index holding [true,false,true] and valid = true,
     * the result is [1,3].
     */
    public Object[] getO(int index_valid, Object serie, Object group_valid, int index, Object valid) {
            Object[] data = getO(index_valid, serie, group_valid);
           return getSubData(valid,getO(index,serie,group_valid),data);
    }

    public int getCount(int index, Object serie, Object subSerie) {
        return getO(index,serie,subSerie).length;
    }

    public EditListItem[] getItems() {
        return getItems(ALL,ALL);
    }

    public EditListItem[] getItems(Object serie) {
        return getItems(serie,ALL);
    }

    /**
     * The result has one slot per selected row; slots whose item is not an EditListItem stay null,
     * so the length matches the other columns.
     */
    public EditListItem[] getItems(Object serie, Object groupName) {
        Object[] array = getO(iID,serie,groupName);
        EditListItem[] items = new EditListItem[array.length];
        for (int i=0; i<array.length; i++) {
            if (array[i] instanceof EditListItem) items[i] = (EditListItem) array[i];
        }
        return items;
    }

    public Object[] getP() {
        return getO(iID,ALL,ALL);
    }

    public Object[] getP(Object serie) {
        return getO(iID,serie,ALL);
    }

    public Object[] getP(Object serie, Object groupName) {
        return getO(iID,serie,groupName);
    }

    public Object[] getS() {
        return getO(iSerie,ALL,ALL);
    }

    public Object[] getS(Object groupName) {
        return getO(iSerie,ALL,groupName);
    }

    public int getPIndex() {
        return iID;
    }

    /**
     * Get all objects for a column
     * @param serie if null returns all series (note: to get the current serie name for multiple serie use getCategoryHeading() )
     * @return  a serie array
     */
    public Object[][] getO(Object serie) {
        // Only the value columns are returned; the item, filter, series and group columns are left
        // out.
        Object[][] result = new Object[rawCount][0];
        for (int i=0; i<rawCount; i++) {
            result[i] = getO(i,serie);
        }
        return result;
    }

    public Object[][] getO(Object serie, Object group) {
        Object[][] result = new Object[rawCount][0];
        for (int i=0; i<rawCount; i++) {
                result[i] = getO(i,serie, group);
        }
        return result;
    }

    public Object[][] getSortedO(Object serie, int index) {
        // Rows are reordered by the value in column index, and every column moves with them.
        return ResultData.getSortedArrayCol(getO(serie),index);
    }

    public Object[][] getSortedO(Object serie, Object group, int index) {
        return ResultData.getSortedArrayCol(getO(serie,group),index);
    }


    /**
     * Get the values array for a specific category
     * @param index column index
     * @return array of double values, Double.NaN is the value is not a number
     */
    public double[] getD(int index) {
        return Property.toDouble(getO(index));
    }

    public double[] getD(int index, Object serie) {
        return Property.toDouble(getO(index,serie));
    }

    public double[] getD(int index, Object serie, Object group) {
        return Property.toDouble(getO(index,serie,group));
    }

    public double[][] getD() {
        return getD(ALL);
    }

    public double[][] getD(Object serie) {
        return Property.toDouble(getO(serie));
    }

    /**
     * Null becomes " " through toObject, so null series share one key and never cause a
     * NullPointerException here.
     */
    public static String toString(Object parent) {
        return toObject(parent).toString();
    }

    public static Object toObject(Object o) {
        return o!=null ? o : " ";
    }


    /**
     * Groups the rows of a column-major table by the string form of column i. Each unused row
     * starts a group, later rows with the same name join it, and availableRef marks them consumed,
     * so each row lands in exactly one group. For column i holding [a,b,a], key "a" gets rows 0
     * and 2 and key "b" gets row 1. Empty data or an out-of-range i gives an empty map. Keys sort
     * as strings, so "10" comes before "9".
     */
    public static Map<String,Object[][]> splitObjectArray(Object[][] data, int i) {
        Map<String,Object[][]> map = new HashMap<>();

        int grpCount;
        if (data.length>0 && i>=0 && i<data.length) {
            int objCount = data[0].length;
            int refCount = data.length;
            boolean[] availableRef = new boolean[objCount];
            Arrays.fill(availableRef, true);
            for (int ir = 0; ir < objCount; ir++) {
                if (!availableRef[ir]) continue;
                String refName = toString(data[i][ir]);
                grpCount = 0;
                Object[][] r = new Object[refCount][objCount]; // use the right size array (#objCount : to big for the last one)
                for (int io = ir; io < objCount; io++) {
                    String name = toString(data[i][io]);
                    if (availableRef[io] && refName.equals(name)) {
                        for (int j = 0; j < refCount; j++) {
                            r[j][grpCount] = data[j][io];
                        }
                        grpCount++;
                        availableRef[io] = false;
                    }
                }
                if (grpCount > 0) { // must be the case ir the ref group is not null()
                    for (int j = 0; j < refCount; j++) {
                        r[j] = Arrays.copyOf(r[j], grpCount); // right size array
                    }
                    map.put(refName, r);
                }
            }
        }
        return new TreeMap<>(map); // Sort key
    }

    public static Object[] getUniqueObject(Object[] vector) {
        return getUniqueObject(vector, null);
    }

    public static Object[] getUniqueObject(Object[] vector, Object[] filter) {
        return getUniqueObject(vector, filter, true, true, true);
    }

    /**
     * Keeps the first occurrence of each distinct value, compared with equals after null is turned
     * into " ". A filter applies only when it has the same length as vector, and then keeps
     * entries whose filter value is true. With withNull false, only values whose string form is
     * "null" are dropped. Sorting uses compareObject.
     */
    public static Object[] getUniqueObject(Object[] vector, Object[] filter, boolean withNull, boolean acceptNonNumeric, boolean sort) {
        List<Object> a = new ArrayList<>();
        if (vector != null) {
            boolean activeOnly = filter != null && filter.length == vector.length;
            for (int i = 0; i < vector.length; i++) {
                Object v = toObject(vector[i]);
                if ((!activeOnly || Property.toBoolean(filter[i])) && !a.contains(v) && (withNull || (!withNull && !"null".equals(v.toString())))) {
                    a.add(v);
                }
            }
        }
        return sort ? sortArray(a.toArray(new Object[0])) : a.toArray(new Object[0]);
    }

    /**
     * Inclusive range; min 2 and max 4 give [2,3,4], and max = min-1 gives an empty array.
     */
    public static Object[] getContinuousObject(int min, int max) {
        Integer[] o = new Integer[max - min + 1];
        for (int i = 0; i < o.length; i++) {o[i] = min + i;}
        return o;
    }

    /**
     * Sorts in place and returns the same array.
     */
    public static Object[] sortArray(Object[] a) {
        Arrays.sort(a, new Comparator<Object>() {
            public int compare(Object a1, Object a2) {
                return compareObject(a1, a2);
            }
        });
        return a;
    }

    /**
     * Sorts the rows in place by the entry at key_index; null or empty rows compare as equal to
     * everything.
     */
    public static Object[][] getSortedArrayRow(Object[][] vector, final int key_index) {
        Arrays.sort(vector, new Comparator<Object[]>() {
            public int compare(Object[] a1, Object[] a2) {
                if (a1 != null && a1.length > 0 && a2 != null && a2.length > 0) {
                    return compareObject(a1[key_index], a2[key_index]);
                }
                return 0;
            }
        });
        return vector;
    }

    /**
     * Transposes, sorts the rows, then transposes back, so whole rows move together. With key 0
     * and columns X=[3,1,2] and Y=[a,b,c], the result is X=[1,2,3] and Y=[b,c,a].
     */
    public static Object[][] getSortedArrayCol(Object[][] vector, int key_index) {
        vector = getSortedArrayRow(reverseDimension(vector), key_index);
        return reverseDimension(vector);
    }

    public static Object[][] reverseDimension(Object[][] array) {
        if (array.length > 0) {
            Object[][] result = new Object[array[0].length][array.length];
            for (int i = 0; i < array.length; i++)
                for (int j = 0; j < array[i].length; j++)
                    result[j][i] = array[i][j];
            return result;
        }
        return array;
    }

    /**
     * Compares as doubles when both string forms are numeric, so "9" comes before "10"; otherwise
     * it compares strings, so "a10" comes before "a9". It returns -1 whenever either argument is
     * null, including when both are null.
     */
    public static int compareObject(Object a1, Object a2) {
        if (a1 != null && a2 != null) {
            if (Property.isNumeric(a1.toString()) && Property.isNumeric(a2.toString())) {
                return Double.compare(Property.toDouble(a1), Property.toDouble(a2));
            } else {
                return a1.toString().compareTo(a2.toString());
            }
        }
        return -1;
    }

    public static boolean containsAlphaNumericValues(Object[] objects) {
        for (Object o : objects) if (!Property.isNumeric(o.toString())) return true;
        return false;
    }

    /**
     * Keeps the rows whose selection column converts to true, in their original order, and trims
     * every column to the number kept.
     */
    public static Object[][] getActiveData(Object[][] data, int indexSelection) {
        int n = data.length>0 ? data[0].length : 0;
        Object[][] newData = new Object[data.length][n];
        int nActive = 0;
        for (int j = 0; j < n; j++) {
            if (Property.toBoolean(data[indexSelection][j])) {
                for (int i = 0; i < data.length; i++) {
                    newData[i][nActive] = data[i][j];
                }
                nActive++;
            }
        }
        for (int i = 0; i < data.length; i++) newData[i] = Arrays.copyOf(newData[i], nActive);
        return newData;
    }

    /**
     * A null selection keeps every element; otherwise selected must be at least as long as data.
     */
    public static Object[] getActiveData(Object[] data, boolean[] selected) {
        if (data!=null) {
            Object[] newData = new Object[data.length];
            int i = 0;
            for (int j = 0; j < newData.length; j++) {
                if (selected==null || selected[j]) {
                    newData[i] = data[j];
                    i++;
                }
            }
            return Arrays.copyOf(newData, i);
        }
        return new Object[0];
    }

    
    public static Object[] getSubData(Object v, Object[] data) {
        return getSubData(v, data, null);
    }

    public static Object[] getSubData(Object v, Object[] data, Object[] source) {
        return getSubData(v, data, source, null);
    }
    
    /**
     * Keeps the positions where data equals v, with null on either side treated as " ", and where
     * selection, if given, is true. It returns source values at those positions when source is
     * given, and the matching data values otherwise. getO calls it with the group column as data
     * and the wanted column as source.
     */
    public static Object[] getSubData(Object v, Object[] data,  Object[] source, boolean[] selection) {
        if (data!=null) {
            Object[] newData = new Object[data.length];
            int n = 0;
            for (int i = 0; i < newData.length; i++) {
                if (toObject(data[i]).equals(toObject(v)) && (selection==null || selection[i])) {
                    newData[n] = source!=null ? source[i] : data[i];
                    n++;
                }
            }
            return Arrays.copyOf(newData, n);
        }
        return new Object[0];
    }

    /**
     * Returns two aligned rows for the matching positions: data1 values, or data itself when data1
     * is null, and data2 values, or null entries when data2 is null.
     */
    public static Object[][] getSubDataObject(Object v, Object[] data, Object[] data1, Object[] data2) {
        if (data!=null) {
            Object[][] newData = new Object[2][data.length];
            int n = 0;
            Object vo = toObject(v);
            for (int i = 0; i < data.length; i++) {
                Object o = toObject(data[i]);
                if (o.equals(vo)) {
                    newData[0][n] = data1!=null ? data1[i] : data[i];
                    newData[1][n] = data2!=null ? data2[i] : null;
                    n++;
                }
            }
            newData[0] = Arrays.copyOf(newData[0], n);
            newData[1] = Arrays.copyOf(newData[1], n);
            return newData;
        }
        return new Object[0][0];
    }

    public static Object[][] getSubDataObject(Object v, Object[][] data) {
        return getSubDataObject(v,data,0);
    }

    /**
     * Filters every column by the rows where column index equals v; columns that are shorter or
     * null contribute null for rows they lack.
     */
    public static Object[][] getSubDataObject(Object v, Object[][] data, int index) {
        if (data!=null && data.length>index) {
            Object[][] newData = new Object[data.length][];
            for (int j=0; j<data.length; j++) {
                newData[j] = new Object[data[index].length];
            }
            int n = 0;
            Object vo = toObject(v);
            for (int i = 0; i < data[index].length; i++) {
                Object o = toObject(data[index][i]);
                if (o.equals(vo)) {
                    for (int j=0; j<data.length; j++) {
                        newData[j][n] = (data[j]!=null && i<data[j].length ? data[j][i] : null);
                    }
                    n++;
                }
            }
            for (int j=0; j<data.length; j++) {
                newData[j] = Arrays.copyOf(newData[j], n);
            }
            return newData;
        }
        return new Object[0][0];
    }

    /**
     * Counts the elements equal to object, where null matches only null.
     */
    public static int getObjectCount(Object object, Object[] data) {
        int n = 0;
        if (data!=null) {
            for (Object o:data) {
                if ((object != null && object.equals(o)) || (object==null && o==null) )  n++;
            }
        }
        return n;
    }


    /**
     * Only a String equal to "all" counts; any other object, including null, selects a specific
     * value.
     */
    public boolean all(Object category) {
        return (category instanceof String && ALL.equals(category));
    }

    public static int getBin(String binSizeS, int binSizeDefault) {
        return (binSizeS != null && !binSizeS.isEmpty() && Property.isNumeric(binSizeS)) ? Integer.parseInt(binSizeS) : binSizeDefault;
    }

    public static Range getRange(String rangeS) {
        return getRange(rangeS,Double.NaN,Double.NaN);
    }

    /**
     * Parses "min-max" text. A leading '-' negates only the minimum, so "-5-10" gives min -5 and
     * max 10. "min" or "max" keep the defaults, as in "min-20", which gives defaultMin and 20.
     * Text with no dash, such as "3", gives min 3 and the default max. Text that Range.isRange
     * rejects returns the defaults.
     */
    public static Range getRange(String rangeS, double defaultMin, double defaultMax) {
        boolean isNegative = false;
        Range r = new Range(defaultMin,defaultMax);
        if (Range.isRange(rangeS)) {
            if (rangeS.substring(0,1).equals("-")) {
                rangeS = rangeS.substring(1);
                isNegative = true;
            }
            double min = (rangeS.length()>0)  ? (rangeS.split("-")[0].equals("min") ? defaultMin : Double.parseDouble(rangeS.split("-")[0])) : defaultMin;
            r.min = isNegative ? -min : min;
            r.max = rangeS.contains("-") ? (rangeS.split("-")[1].equals("max") ? defaultMax : Double.parseDouble(rangeS.split("-")[1])) : defaultMax;
        }
        return r;
    }

    /**
     * A null first array gives a copy of the second, and two null arrays give an empty array.
     */
    public Object[] concatenate(Object[] sl1, Object[] sl2) {
        if (sl1 != null) {
            int size1 = sl1.length;
            int size2 = sl2.length;
            Object[] combined = new Object[size1 + size2];
            System.arraycopy(sl1, 0, combined, 0, size1);
            System.arraycopy(sl2, 0, combined, size1, size2);
            return combined;
        } else if (sl2 != null) {
            return Arrays.copyOf(sl2, sl2.length);
        }
        return new Object[0];
    }

    public Scorable[] getScorable(int index) {
        return getScorable(index, ResultData.ALL);
    }
    public Scorable[] getScorable(int index, Object serie) {
        return getScorable(index,serie,ResultData.ALL);
    }

    /**
     * The value, item and series arrays come from the same serie and subSerie selection, so they
     * share row positions. Rows whose value is neither Scorable nor ScorableContainer are dropped
     * after their index has been used, and each kept entry gets its row's series value and parent
     * item.
     */
    public Scorable[] getScorable(int index, Object serie, Object subSerie) {
        List<Scorable> scorables = new ArrayList<>();
        Object[] data = getO(index, serie,subSerie);
        Object[] parents = getP(serie,subSerie);
        Object[] seriesValues = getO(iSerie, serie, subSerie);
        for (int i=0; i<data.length; i++) {
          Scorable scorable = toScorable(data[i]);
          if (scorable!=null) {
              scorable.setSeries(seriesValues[i]);
              scorable.setParent(parents[i]);
              scorables.add(scorable);
          }
        }
        return scorables.toArray(new Scorable[0]);
    }

    /**
     * A ScorableContainer is unwrapped through getScorable; anything else, including null, gives
     * null.
     */
    public static Scorable toScorable(Object o) {
        if (o instanceof Scorable) {
            return  (Scorable) o;
        } else if (o instanceof ScorableContainer) {
            return ((ScorableContainer) o).getScorable();
        } else return null;
    }

    public static Scorable[] toScorable(Object[] data) {
        List<Scorable> list = new ArrayList<>();
        for (Object o : data) {
            Scorable s = toScorable(o);
            if (s!=null) list.add(s);
        }
        return list.toArray(new Scorable[0]);
    }

    public ArrayPoint[] getArrayPoint(Object groupName) {
        List<ArrayPoint> arrayPoints = new ArrayList<>();
        double[][] d = Property.toDouble(getO(ALL, groupName));
        Object[] parent = getP(ALL, groupName);
        int n = parent.length;
        for (int i = 0; i < n; i++) {
            double[] vector = new double[rawCount];
            for (int j = 0; j < rawCount; j++) {
                vector[j] = d[j][i];
            }
            ArrayPoint a = new ArrayPoint(vector);
            a.setParent(parent[i]);
            arrayPoints.add(a);
        }
        return arrayPoints.toArray(new ArrayPoint[0]);
    }


    public static boolean compareArray(Object[] a1, Object[] a2) {
        if (a1 == null || a2 == null || a1.length != a2.length) return false;
        for(int i=0; i<a1.length; i++) if (!a1[i].equals(a2[i])) return false;
        return true;
    }

    /**
     * Two instances match only when both share the same non-null dataId and have equal series and
     * group lists in the same order; row values are not compared.
     */
    public boolean isIdentical(ResultData v1) {
        if (dataId==null || !dataId.equals(v1.dataId)) return false;
        if (!compareArray(this.series,v1.series)) return false;
        if (!compareArray(this.groups,v1.groups)) return false;
        return true;
    }

    public AbstractDataset getDataset(Object serie) {
        Object o = serie!=null ? serie : "null";
        return datasets.get(o);
    }

    public void setDataset(Object serie, AbstractDataset dataSet) {
        Object o = serie!=null ? serie : "null";
        datasets.put(o,dataSet);
    }

    /**
     * Returns the first exact match, or -1 when value is null or empty or is absent.
     */
    public static int findIndex(String value, String[] array) {
        if (value!=null && !value.isEmpty()){
            for (int i=0; i<array.length; i++) {
                if (array[i] != null && value.equals(array[i])) return i;
            }
        }
        return -1;
    }
}
