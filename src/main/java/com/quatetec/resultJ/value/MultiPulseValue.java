/*
 * Holds a total count together with a set of pulse series and resolves dotted label paths into
 * them. The constructor names each pulse after the label at the same position, so a series is
 * reached either by that label or by its position. get splits off the part before the first dot
 * and passes the rest of the path to the chosen PulseValue.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultiPulseValue extends IntegerValue implements Serializable {

	public final PulseValue[] pulsesValue;
	public final String[] pulsesLabel;

	public MultiPulseValue(final int count, final String[] labels, final PulseValue[] pulses) {
		super(count);
		// Null arrays become empty arrays, so the lookups and getLabels loop over empty arrays
		// instead of null.
		pulsesLabel = labels != null ? labels : new String[0];
		pulsesValue = pulses != null ? pulses : new PulseValue[0];
		for (int i = 0; i < pulsesValue.length; i++) {
			if (i < pulsesLabel.length) pulsesValue[i].setName(pulsesLabel[i]);
		}
	}

	@Override
	public Object get(final String label) {
		final String prefix = label.contains(".") ? label.substring(0, label.indexOf(".")) : label;
		int index = -1;
		if ("total".equals(prefix)) return getI();
		if (Property.isNumeric(prefix)) {
			// Numbers are 1-based: "2.interval" selects index 1 and passes "interval" to the
			// second pulse series.
			index = Property.toInt(prefix) - 1;
		} else {
			for (int i = 0; i < pulsesLabel.length; i++) {
				if (prefix.equals(pulsesLabel[i])) index = i;
			}
		}
		if (index >= 0 && index < pulsesValue.length) {
			if (label.contains(".")) {
				return pulsesValue[index].get(label.substring(label.indexOf(".") + 1));
			} else {
				return pulsesValue[index];
			}
		}
		return super.get(label);
	}

	@Override
	public String[] getLabels() {
		final List<String> l = new ArrayList<String>();
		l.add("total");
		for (final String label : pulsesLabel) {
			if (label != null) l.add(label);
		}
		return l.toArray(new String[l.size()]);
	}

}
