/*
 * Keeps one image processor per channel, with one selected channel stored as the superclass value.
 * get resolves a label in this order: a "chN" channel number, then a processor name, then the
 * superclass. getLabels gives each channel's name, or "chN" when the processor has no name.
 * getMLArray exports every channel's pixels as a MATLAB structure through MatLabSaver.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.ImProcessor;
import com.quatetec.resultJ.MatLabSaver;
import com.quatetec.resultJ.MatLable;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLStructure;

import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessorValue extends AbstractValue implements Serializable, MatLable {

	private final ImProcessor[] processors;
	private static final long serialVersionUID = 1L;

	public ProcessorValue(final ImProcessor[] processors) {
		this(0, processors);
	}

	public ProcessorValue(final int c, final ImProcessor[] processors) {
		// Channel c becomes the stored value. A null array or an out-of-range c stores null, and
		// getProcessor then returns null.
		super(processors != null && processors.length > c ? processors[c] : null);
		// Copies only the array, so the caller can't swap channels later. The processor objects
		// themselves are shared.
		this.processors = processors != null ? Arrays.copyOf(processors, processors.length) : new ImProcessor[0];
	}

	@Override
	public Object get(final String label) {
		// When any processors exist, "ch" followed by digits is read as a 1-based channel number.
		// Other labels, such as a processor named "chlorophyll", go to the name search below.
		if (label.matches("ch\\d+") && processors.length > 0) {
			// "ch3" gives index 2. "ch0" or a number past the last channel returns null without
			// trying the name search.
			final int c = Integer.parseInt(label.substring(2)) -1;
			if (c >= 0 && c < processors.length) {
				return processors[c];
			}
			return null;
		}
		for (int i = 0; i < processors.length; i++) {
			if (processors[i] != null && label.equals(processors[i].getName())) {
				return processors[i];
			}
		}
		return super.get(label);
	}
	
	public ImageProcessor getProcessor() {
		final ImProcessor p = (ImProcessor) get();
		return p != null ? p.getProcessor() : null;
	}
	
	public ImProcessor getP() {
		return (ImProcessor) get();
	}
	
	public ImProcessor[] getImProcessors() {
		return processors;
	}

	@Override
	public String[] getLabels() {
		final List<String> l = new ArrayList<String>();
		if (processors.length >= 1) {
			for (int c = 0; c < processors.length; c++) {
				if (processors[c] != null) {
					if (processors[c].getName() != null) {
						l.add(processors[c].getName());
					} else {
						// This fallback uses the same "chN" form that get understands, so the
						// second unnamed channel is listed as "ch2". Null entries are left out.
						l.add("ch" + (c + 1));
					}
				}
			}
		}
		return l.toArray(new String[l.size()]);
	}
	
	@Override
	public MLArray getMLArray(final String pName) {
		final MLStructure struct = new MLStructure(pName, new int[] {1, 1});
		// An N-by-1 struct array whose element i holds channel i's pixels in field "pixel". It is
		// placed in field "ch" of a 1-by-1 outer struct, and both structs use pName.
		final MLStructure imStruct = new MLStructure(pName, new int[] {processors.length, 1});
		for (int i = 0; i < processors.length; i++) {
			imStruct.setField("pixel", MatLabSaver.getMLArray("ch" + (i + 1), processors[i] != null ? processors[i].getProcessor() : null), i);
		}
		struct.setField("ch", imStruct, 0);
		return struct;
	}

}
