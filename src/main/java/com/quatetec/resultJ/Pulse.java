/*
 * Holds one timed event as two final numbers and answers whether it overlaps a time slot, which is
 * how PulseNumber counts the events on per slot.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

/**
 * One event over time: when it starts and how long it lasts, in the time unit of its series.
 */
public class Pulse implements Serializable {

    public final double time;
    public final double lifespan;
    private static final long serialVersionUID = 1L;

    public Pulse(double time, double lifespan) {
        this.time = time;
        this.lifespan = lifespan;
    }

    /**
     * True when the pulse is on during [t, t + dt): it starts in the slot, or starts before and
     * lasts past the slot's start.
     */
    public boolean isOn(double t, double dt) {
        // A pulse at time 2 lasting 3 is on in the slot [4, 5) because 2 + 3 > 4, but off in [5,
        // 6) because 5 > 5 fails, so it covers [2, 5) with its end excluded.
        return time < t + dt && (time >= t || time + lifespan > t);
    }

    @Override
    public String toString() {
        return "pulse(" + time + ";" + lifespan + ")";
    }
}
