/*
 * Extends a color value, built from a Type's index, title and color, with the Type's optional
 * range. The range is reached through the label "range" and through dotted "range." paths.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Type;

import java.io.Serializable;
import java.util.Arrays;

public class TypeValue extends ColorValue implements Serializable {

	private final RangeValue range;
	private static final long serialVersionUID = 1L;
	
	public TypeValue(Type type) {
		super(type.index, type.title, type.color);
		if (type.range != null) {
			range = new RangeValue(type.range);
			range.setName("range");
		} else {
			range = null;
		}
	}

	@Override
	public Object get(String label) {
		if (range != null && label.startsWith("range")) {
			if (label.contains(".")) {
				return range.get(label.substring(label.indexOf(".") + 1));
			} else {
				return range;
			}
		}
		return super.get(label);
	}

	@Override
	public String[] getLabels() {
		String[] labels = super.getLabels();
		if (range != null) {
			// Appends "range" to the parent's labels only when a range exists, matching the null
			// check in get.
			labels = Arrays.copyOf(labels, labels.length + 1);
			labels[labels.length - 1] = "range";
		}
		return labels;
	}

}
