/*
 * Summarizes pulses found between start and end. The integer value is the pulse count. The
 * constructor works out the gaps between consecutive pulse times and each pulse's lifespan, and
 * wraps each list in a named StatValue. Optional slot flags add a slot count and a hit count. get
 * maps labels to these figures and passes dotted "interval." and "lifespan." paths on to the
 * matching StatValue.
 */
package com.quatetec.resultJ.value;

import com.quatetec.resultJ.Pulse;
import com.quatetec.resultJ.PulseNumber;

import java.io.Serializable;
import java.util.Arrays;

public class PulseValue extends IntegerValue implements Serializable {

	private final Pulse[] pulses;
	private final double start;
	private final double end;
	private final double resolution;
	private final StatValue interval;
	private final StatValue lifespan;
	private final int slot;
	private final int hit;
	
	public static final String[] LABELS = {"count", "interval", "duration", "lifespan", "slots", "hits", "freq"};
	private static final long serialVersionUID = 1L;
	
	public PulseValue(double start, double end, double resolution, Pulse[] pulses) {
		this(start, end, resolution, pulses, null);
	}

	public PulseValue(double start, double end, double resolution, Pulse[] pulses, boolean[] slots) {
		// pulses must be non-null, because its length becomes the count.
		super(pulses.length);
		// Copies the array so later changes to the caller's array don't alter this value.
		this.pulses = Arrays.copyOf(pulses, pulses.length);
		this.start = start;
		this.end = end;
		this.resolution = resolution;
		double[] intervals = new double[0];
		double[] lifespans = new double[pulses.length];
		if (pulses.length > 0) {
			// N pulses give N-1 intervals: times 0, 2 and 5 give intervals 2 and 3. With fewer
			// than two pulses the interval array stays empty.
			if (pulses.length > 1) {
				intervals = new double[pulses.length - 1];
				for (int i = 1; i < pulses.length; i++) {
					intervals[i - 1] = pulses[i].time - pulses[i - 1].time;
				}
			}
			for (int i = 0; i < pulses.length; i++) {
				lifespans[i] = pulses[i].lifespan;
			}
		}
		if (slots != null) {
			this.slot = slots.length;
			int h = 0;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i]) h++;
			}
			this.hit = h;
		} else {
			// -1 records that no slot flags were given, and getLabels checks for it.
			this.slot = -1;
			this.hit = -1;
		}
		interval = new StatValue(intervals);
		interval.setName("interval");
		lifespan = new StatValue(lifespans);
		lifespan.setName("lifespan");
	}

	@Override
	public Object get(String label) {
		if ("count".equals(label)) return getI();
		if ("start".equals(label)) return start;
		if ("end".equals(label)) return end;
		// The time span the pulses were looked for in.
		if ("duration".equals(label)) return end - start;
		if ("slots".equals(label)) return slot;
		if ("hits".equals(label)) return hit;
		// With 10 slots and 4 of them hit, this gives 0.4.
		if ("freq".equals(label)) return ((double)hit)/slot;
		if (label.startsWith("interval")) {
			if (label.contains(".")) {
				return interval.get(label.substring(label.indexOf(".") + 1));
			} else {
				return interval;
			}
		}
		if (label.startsWith("lifespan")) {
			if (label.contains(".")) {
				return lifespan.get(label.substring(label.indexOf(".") + 1));
			} else {
				return lifespan;
			}
		}
		return super.get(label);
	}
	
	public Pulse[] getPulses() {
		return pulses;
	}
	
	public PulseNumber getPulseNumber() {
		return new PulseNumber(start, end, resolution, pulses);
	}
	
	@Override
	public String[] getLabels() {
		// Without slot flags only the first four labels are listed: count, interval, duration and
		// lifespan.
		return slot >= 0 ? LABELS : Arrays.copyOf(LABELS, 4);
	}

}
