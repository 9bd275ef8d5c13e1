/*
 * A float value that also carries a min and a max bound. get answers "min" and "max" itself and
 * passes every other label to FloatValue.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Range;

import java.io.Serializable;

public class RangeValue extends FloatValue implements Serializable {

	public final float min;
	public final float max;
	public static final String[] LABELS = {"min", "max"};
	private static final long serialVersionUID = 1L;
	
	public RangeValue(Range range) {
		this((float)range.getCenter(), (float)range.min, (float)range.max);
	}

	public RangeValue(float min, float max) {
		// The center is the midpoint, so min 2 and max 6 give 4.
		this(min + (max - min) / 2, min, max);
	}

	public RangeValue(float center, float min, float max) {
		super(center);
		this.min = min;
		this.max = max;
	}

	@Override
	public Object get(String label) {
		if ("min".equals(label)) return min;
		if ("max".equals(label)) return max;
		return super.get(label);
	}

	@Override
	public String[] getLabels() {
		return LABELS;
	}

}
