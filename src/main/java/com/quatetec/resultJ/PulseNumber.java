/*
 * Builds the per-slot counts once, in the constructor, by testing every pulse against every slot
 * with Pulse.isOn; the counts do not change afterwards.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * The number of pulses on in each time slot from start to end, one slot per resolution step:
 * slot i covers [start + i * resolution, start + (i + 1) * resolution).
 */
public class PulseNumber implements Serializable {

    private final int[] counts;
    private static final long serialVersionUID = 1L;

    /**
     * A resolution of 0 or less, or an end before start, gives no slot.
     */
    public PulseNumber(double start, double end, double resolution, Pulse[] pulses) {
        // The last slot starts at or before end, so end itself is covered: start 0, end 10 and
        // resolution 2.5 give floor(4) + 1 = 5 slots, starting at 0, 2.5, 5, 7.5 and 10.
        final int n = resolution > 0 && end >= start ? (int) Math.floor((end - start) / resolution) + 1 : 0;
        counts = new int[n];
        for (int i = 0; i < n; i++) {
            // The slot start is computed from i rather than summed step by step, so rounding does
            // not build up over many slots.
            double time = start + i * resolution;
            for (Pulse p : pulses) {
                if (p.isOn(time, resolution)) counts[i]++;
            }
        }
    }
}
