/*
 * Collects the shape measurements of a contour in one value whose integer is the morphology code.
 * Scalar measurements sit in a float array in LABELS order and start as NaN, so getLabels leaves
 * out any that were never set. Width, angularity, feret and symmetry are optional sub-values that
 * exist only after their setter runs, and get reaches them through dotted paths. The contour
 * itself is the Scorable this container hands out.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.ContourShape;
import com.quatetec.resultJ.Scorable;
import com.quatetec.resultJ.ScorableContainer;
import com.quatetec.resultJ.Stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapeValue extends IntegerValue implements Serializable, ScorableContainer {

	public static final String[] LABELS = {"area", "length", "circularity", "perimeter", "roundness", "solidity", "aspectRatio", "curvature", "sinuosity", "orientation", "pole"};
	public static final String[] LABELS_SHORT = {""};
	public StatValue width;
	public StatValue angularity;
	public RangeValue feret;
	public SymmetryValue symmetry;
	public ContourShape shape;
	/**
	 * transient, so it is not serialized and is null after deserialization.
	 */
	public transient Object series;
	/**
	 * Stays NaN until set, which keeps "constriction" out of getLabels.
	 */
	public float constrictionRatio = Float.NaN;
	/**
	 * Index i holds the measurement named LABELS[i]. Each setter below writes a fixed index, so
	 * the setters and LABELS must change together.
	 */
	private final float[] values = new float[LABELS.length];
	private static final long serialVersionUID = 1L;

	public ShapeValue(int morphology) {
		super(morphology);
		Arrays.fill(values, Float.NaN);
	}

	public void setMorphology(int morphology) {
		super.set(morphology);
	}

	public void setArea(float area) {
		values[0] = area;
	}

	public void setLength(float length) {
		values[1] = length;
	}

	public void setCircularity(float circularity) {
		values[2] = circularity;
	}

	public void setPerimeter(float perimeter) {
		values[3] = perimeter;
	}

	public void setRoundness(float roundness) {
		values[4] = roundness;
	}

	public void setSolidity(float solidity) {
		values[5] = solidity;
	}

	public void setAspectRatio(float aspectRatio) {
		values[6] = aspectRatio;
	}

	public void setCurvature(float curvature) {
		values[7] = curvature;
	}

	public void setSinuosity(float sinuosity) {
		values[8] = sinuosity;
	}

	public void setOrientation(float orientation) {
		values[9] = orientation;
	}

	public void setPoleCount(int count) {
		// The pole count is stored as a float like the other measurements, so get returns it as a
		// Float.
		values[10] = count;
	}
	
	public void setWidth(float width) {
		// A single width is wrapped in a one-element StatValue, so it is read through the same
		// "width." paths as a full statistic.
		this.width = new StatValue(new double[]{width});
		this.width.setName("width");
	}
	
	public void setWidth(Stat width) {
		this.width = new StatValue(width);
		this.width.setName("width");
	}
	
	public void setAngularity(float angularity) {
		this.angularity = new StatValue(new double[]{angularity});
		this.angularity.setName("angularity");
	}
	
	public void setAngularity(Stat angularity) {
		this.angularity = new StatValue(angularity);
		this.angularity.setName("angularity");
	}
	
	/**
	 * With feretMin 3 and feretMax 7, "feret.min" gives 3 and "feret.max" gives 7.
	 */
	public void setFeret(float feretMin, float feretMax) {
		// the reported value of the range is the maximum Feret diameter
		feret = new RangeValue(feretMax, feretMin, feretMax);
		feret.setName("feret");
	}
	
	public void setSymmetry(float symmetry, float asymmetry) {
		this.symmetry = new SymmetryValue(symmetry, asymmetry);
		// Named "asymmetry", the prefix that get and getLabels use for this sub-value.
		this.symmetry.setName("asymmetry");
	}
	
	public void setConstrictionRatio(float ratio) {
		this.constrictionRatio = ratio;
	}
	
	public void setShape(ContourShape shape) {
		this.shape = shape;
	}
	
	public ContourShape getShape(){
		return shape;
	}
	
	@Override
	public Scorable getScorable() {
		return getShape();
	}
	
	public boolean isShapeActive() {
		return shape != null;
	}

	@Override
	public Object get(String label) {
		if ("morphology".equals(label)) return getI();
		if ("shape".equals(label)) return shape;
		// Each sub-value is checked for null first, so when it is unset the label falls through to
		// the later checks and finally to the superclass. Text after the first dot goes to the
		// sub-value: "feret.min" asks the feret range for "min".
		if (width != null && label.startsWith("width")) {
			if (label.contains(".")) {
				return width.get(label.substring(label.indexOf(".") + 1));
			} else {
				return width;
			}
		}
		if (feret != null && label.startsWith("feret")) {
			if (label.contains(".")) {
				return feret.get(label.substring(label.indexOf(".") + 1));
			} else {
				return feret;
			}
		}
		if (angularity != null && label.startsWith("angularity")) {
			if (label.contains(".")) {
				return angularity.get(label.substring(label.indexOf(".") + 1));
			} else {
				return angularity;
			}
		}
		if (symmetry != null && label.startsWith("asymmetry")) {
			if (label.contains(".")) {
				return symmetry.get(label.substring(label.indexOf(".") + 1));
			} else {
				return symmetry;
			}
		}
		if ("constriction".equals(label)) return constrictionRatio;
		// A known label returns its float, and an unset one returns NaN instead of falling
		// through.
		for (int i = 0; i < LABELS.length; i++) {
			if (LABELS[i].equals(label)) return values[i];
		}
		return super.get(label);
	}

	@Override
	public String[] getLabels() {
		final List<String> l = new ArrayList<String>();
		// "morphology" is listed whatever else is set, though it is not part of LABELS.
		l.add("morphology");
		for (int i = 0; i < LABELS.length; i++) {
			if (!Float.isNaN(values[i])) l.add(LABELS[i]);
		}
		if (width != null) l.add("width");
		if (feret != null) l.add("feret");
		if (angularity != null) l.add("angularity");
		if (symmetry != null) l.add("asymmetry");
		if (!Float.isNaN(constrictionRatio)) l.add("constriction");
		return l.toArray(new String[l.size()]);
	}
}
