/*
 * Holds one category heading, read from properties under a key prefix, with optional binning: a
 * range, a bin count and the bin labels built from the two. setCategory replaces one row of raw
 * category values with the bin label of each value when binning is active. A heading containing
 * ";" stands for several names, which getHeadings splits apart.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

public class CategoryHeading implements Serializable {

	public final String heading;
	public final Range binRange;
	public final int binCount;
	public final boolean multi;
	public final BinLabel[] binLabels;
	
	public CategoryHeading(Property properties, String prefix) {
		heading = cleanLabel(properties.getS(prefix, ""));
		// Missing min or max keys default to NaN.
		binRange = properties.getRange(prefix + "_RANGE_MIN",
				prefix + "_RANGE_MAX",
				Double.NaN,
				Double.NaN);
		binRange.setActive(properties.getB(prefix + "_BIN_ACTIVE", false));
		binCount = properties.getI(prefix + "_BIN", 1);
		multi = heading.contains(";");
		// Bin labels are built even when the range is inactive; they are used only once binning is
		// active.
		binLabels = Geometry.getBinLabel(binRange, binCount);
	}
	
	public CategoryHeading(String heading) {
		this.heading = cleanLabel(heading);
		// A heading built from text alone has no range, so toString and setCategory never bin it.
		binRange = null;
		binCount = 1;
		multi = this.heading.contains(";");
		binLabels = new BinLabel[0];
	}
	
	public static String cleanLabel(String label) {
		// A label wrapped in asterisks, such as "*x*" or a lone "*", becomes an empty heading, and
		// setCategory then leaves its values untouched.
		if (label.startsWith("*") && label.endsWith("*")) {
			return "";
		}
		return label;
	}

	public boolean isEmpty() {
		return heading.isEmpty();
	}
	
	public boolean isMultiHeadings() {
		return multi;
	}
	
	public String[] getHeadings() {
		return heading.split(";");
	}

	public String getHeading() {
		return heading;
	}

	@Override
	public String toString() {
		if (binRange != null && binRange.isActive()) {
			return heading + " #" + binCount + " " + binRange;
		}
		return heading;
	}
	
	/**
	 * Modifies the given array in place and returns that same array. An out-of-range index leaves
	 * it unchanged.
	 */
	public Object[][] setCategory(Object[][] category, int index) {
		if (binRange != null && binRange.isActive() && !heading.isEmpty() &&
				index >= 0 && index < category.length) {
			for (int i = 0; i < category[index].length; i++) {
				double d = Property.toDouble(category[index][i]);
				int bin = Geometry.getBin(d, binRange, binCount);
				// bin - 1 indexes binLabels, so this relies on getBin returning values from 1 to
				// binCount.
				category[index][i] = binLabels[bin - 1];
			}
		}
		return category;
	}
}
