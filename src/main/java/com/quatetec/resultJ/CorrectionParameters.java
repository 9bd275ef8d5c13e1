/*
 * Reads one correction definition from a Property: its name, active flag, mode, statistic index,
 * value, reference and criteria headings, and series. The definition then builds a Correcter over
 * a reference array. The Correcter computes once either a single statistic of that array, for
 * subtract and ratio, or its range, for normalize, and then applies it to each value. Static
 * helpers give the formula text and the Swing tree nodes that show active corrections.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.CorrectedValue;
import com.quatetec.resultJ.value.FloatValue;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

public class CorrectionParameters implements Serializable
{

	private final boolean active;
	private final String name;
	/**
	 * The raw name keeps its spaces, while name replaces them with underscores, so "cell size"
	 * becomes "cell_size".
	 */
	private final String nameRaw;
	private final int mode;
	private final int stat;
	private final String[] headings; // value, reference, criteria
	private final CategoryHeading series;
	/**
	 * True only when a criteria heading was given at construction.
	 */
	private final boolean criteria;

	public static final String[] CORRECTION_MODE = new String[] { "Subtract", "Ratio", "Normalize" };
	public static final int CORRECTION_SUBTRACT = 0;
	public static final int CORRECTION_RATIO = 1;
	public static final int CORRECTION_NORMALIZE = 2;
	/**
	 * This array runs parallel to STATISTIC_INDEX, and stat indexes both, so stat must be 0 to 8
	 * for getFormula and the Correcter.
	 */
	public static final String[] STATISTIC_NAME = new String[] { "mean", "stdv", "max", "Q3", "median", "Q1", "min", "sum", "count" };
	public static final int[] STATISTIC_INDEX = new int[] { Geometry.MEAN, Geometry.STDV, Geometry.MAX, Geometry.Q3, Geometry.MEDIAN, Geometry.Q1, Geometry.MIN, Geometry.SUM, Geometry.COUNT };

	public CorrectionParameters()
	{
		this(new Property());
	}

	public CorrectionParameters(Property property)
	{
		this.nameRaw = property.getS("NAME", "");
		this.name = nameRaw.replace(" ", "_");
		this.active = property.getB("ACTIVE", true);
		this.mode = property.getI("MODE", CORRECTION_SUBTRACT);
		// The default 0 selects the mean.
		this.stat = property.getI("STAT", 0);
		this.headings = new String[3];
		this.headings[0] = property.getS("VALUE_HEADING", "");
		this.headings[1] = property.getS("REF_HEADING", "");
		this.headings[2] = property.getS("CRITERIA", "");
		this.criteria = !headings[2].isEmpty();
		// With no reference heading, a value is corrected against its own column.
		if (headings[1].isEmpty()) {
			headings[1] = headings[0];
		}
		this.series = new CategoryHeading(property, "SERIE");
	}

	public String[] getHeadings()
	{
		// Returns the internal array itself, so changes made by a caller alter this object.
		return headings;
	}

	public CategoryHeading getSeries()
	{
		return series;
	}

	public boolean isCriteriaActive()
	{
		return this.criteria;
	}

	/**
	 * Returns false only for the value 2, which equals CORRECTION_NORMALIZE, the one mode whose
	 * Correcter ignores stat.
	 */
	public static boolean isStatActive(final int stat)
	{
		switch (stat) {
			case 2:
				return false;
			default:
				return true;
		}
	}

	/**
	 * For example, mode 1 with stat 4 gives "x = value / median(R)"; any mode other than 0 or 1
	 * gets the normalize formula.
	 */
	public static String getFormula(final int mode, final int stat)
	{
		if (mode == CORRECTION_SUBTRACT || mode == CORRECTION_RATIO) {
			StringBuilder formula = new StringBuilder();
			formula.append("x = value ");
			formula.append((mode == CORRECTION_SUBTRACT) ? "-" : "/");
			formula.append(" ");
			formula.append(STATISTIC_NAME[stat]);
			formula.append("(R)");
			return formula.toString();
		} else {
			// CORRECTION_NORMALIZE
			return "x = (value - min(ref)) / (max(ref) - min(ref))";
		}
	}

	public Correcter getCorrecter(double[] ref)
	{
		return new Correcter(mode, stat, ref);
	}

	public String getName()
	{
		return name;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * An unnamed correction is labelled by its index, so 3 gives "CORRECTED_3".
	 */
	public String getLabel(final int index)
	{
		if (name.isEmpty()) {
			return "CORRECTED_" + index;
		}
		return name;
	}

	public int getMode()
	{
		return mode;
	}

	public static DefaultMutableTreeNode getTreeNode(String name, Property[] array)
	{
		DefaultMutableTreeNode treeNorm = new IconNode(name, RJ.getIcon("type_mini"));

		// Inactive corrections are left out of the tree.
		for (CorrectionParameters c : toArray(array)) {
			if (c.isActive()) {
				final DefaultMutableTreeNode node = getTreeNode(c);
				treeNorm.add(node);
			}
		}

		return treeNorm;
	}

	/**
	 * The criteria child, when present, comes first, followed by the value and reference children.
	 * Any unknown mode is labelled "Subtract".
	 */
	public static DefaultMutableTreeNode getTreeNode(CorrectionParameters c)
	{
		DefaultMutableTreeNode node = null;
		final int mode = c.getMode();
		switch (mode) {
			case CORRECTION_RATIO:
				node = new IconNode("Ratio", RJ.getIcon("normalize_mini"));
				break;
			case CORRECTION_NORMALIZE:
				node = new IconNode("Normalize", RJ.getIcon("normalize_mini"));
				break;
			default: // CORRECTION_SUBTRACT
				node = new IconNode("Subtract", RJ.getIcon("normalize_mini"));
				break;
		}

		final String[] heading = c.getHeadings();
		if (!heading[2].isEmpty()) {
			node.add(new IconNode(heading[2], RJ.getIcon("type_criteria")));
		}
		node.add(new IconNode("Value : " + heading[0], RJ.getIcon("type_number")));

		node.add(new IconNode("Reference : " + heading[1], RJ.getIcon("type_number")));

		return node;
	}

	@Override
	public String toString()
	{
		return name + "[" + active + "]";
	}

	public static CorrectionParameters[] toArray(Property[] array)
	{
		// A null input gives an empty array; otherwise the result keeps the input order.
		if (array != null) {
			CorrectionParameters[] results = new CorrectionParameters[array.length];
			for (int i = 0; i < array.length; i++) {
				results[i] = new CorrectionParameters(array[i]);
			}
			return results;
		} else {
			return new CorrectionParameters[0];
		}
	}

	private static final long serialVersionUID = 1L;

	public class Correcter
	{
		private final int mode;
		private final double ref;
		private final Range range;

		public Correcter(int mode, int stat, double[] ref)
		{
			this.mode = mode;
			switch (this.mode) {
				case CORRECTION_NORMALIZE:
					// Normalize uses only the range, so ref is left as NaN.
					this.ref = Double.NaN;
					this.range = Geometry.range(ref);
					break;
				case CORRECTION_RATIO:
				case CORRECTION_SUBTRACT:
				// Unknown modes also compute the statistic here, although get then returns values
				// unchanged.
				default:
					this.ref = Geometry.getStat(STATISTIC_INDEX[stat], ref);
					this.range = null;
					break;
			}
		}

		/**
		 * For example, with ref as the mean of {2,4,6}, which is 4, the value 10 gives 6 when
		 * subtracting and 2.5 as a ratio. A zero ref in ratio mode gives an infinite or NaN result
		 * under floating-point rules.
		 */
		public double get(final double value)
		{
			switch (this.mode) {
				case CORRECTION_SUBTRACT:
					return value - ref;
				case CORRECTION_RATIO:
					return value / ref;
				case CORRECTION_NORMALIZE:
					return range.normalize(value);
				default:
					return value;
			}
		}
		
		/**
		 * The subtract and ratio modes keep ref alongside the result in a CorrectedValue, while
		 * normalize returns a plain FloatValue.
		 */
		public FloatValue getValue(double value)
		{
			switch (this.mode) {
				case CORRECTION_SUBTRACT:
					return new CorrectedValue(value - ref, ref);
				case CORRECTION_RATIO:
					return new CorrectedValue(value / ref, ref);
				case CORRECTION_NORMALIZE:
					return new FloatValue(range.normalize(value));
				default:
					return new FloatValue(value);
			}
		}
	}
}
