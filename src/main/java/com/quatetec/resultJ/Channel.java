package com.quatetec.resultJ;

import com.quatetec.resultJ.value.Signal;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.Arrays;

public class Channel implements Serializable {

	protected Signal[] signal;

	/**
	 * Constructs an empty channel
	 */
	public Channel() {
		// Five slices are reserved by default; unused ones stay null and count as inactive.
		this(5);
	}

	/**
	 * Constructs an empty channel with the given number of slices
	 *
	 * @param nSignal number of slices
	 */
	public Channel(int nSignal) {
		this.signal = new Signal[nSignal];
	}

	/**
	 * Gives the signal at slice i (start at 0) or null if signal is not
	 * defined.
	 *
	 * @param i slice index (start at 0)
	 * @return the signal, null if not defined
	 */
	public Signal get(int i) {
		return isActive(i) ? signal[i] : null;
	}

	/**
	 * Gives the signal Roi at slice i (start at 0) or null if not defined
	 *
	 * @param i slice index (start at 0)
	 * @return the signal Roi, null if not defined
	 */
	public Roi getRoi(int i) {
		return isActive(i) ? signal[i].getRoi() : null;
	}

	/**
	 * Sets the signal at the given slice, growing the channel if needed.
	 * Negative positions are ignored.
	 *
	 * @param position slice index (start at 0)
	 * @param s the signal
	 */
	public void set(int position, Signal s) {
		if (position >= signal.length) {
			// Grows to exactly position + 1; the new slots are null until set, so isActive reports
			// them as false.
			signal = Arrays.copyOf(signal, position + 1);
		}
		// Negative positions are dropped here, since the growth step above never runs for them.
		if (position >= 0 && position < signal.length) {
			signal[position] = s;
		}
	}

	/**
	 * Tells whether a signal is defined at the given slice
	 *
	 * @param position slice index (start at 0)
	 * @return true if a signal is defined
	 */
	public boolean isActive(int position) {
		return position >= 0 && position < signal.length
				&& signal[position] != null;
	}

	/**
	 * Gives the number of slice on this channel
	 *
	 * @return the channel size
	 */
	public int getSize() {
		return signal.length;
	}

	/**
	 * Gives this channel as an array of signals
	 *
	 * @return the signal array, undefined signals replaced by empty ones
	 */
	public Signal[] toArray() {
		Signal[] a = new Signal[signal.length];
		for (int i = 0; i < signal.length; i++) {
			a[i] = (signal[i] != null) ? signal[i] : new Signal();
		}
		return a;
	}

	/**
	 * Computes Pearson's correlation coefficient between all pairs of
	 * signals of this channel. This method sets it as a Signal property.
	 *
	 * @param ipl one image processor per slice
	 * @param subtractMedian passed to the Pearson coefficient computation
	 */
	public void setCorrelation(ImageProcessor[] ipl, boolean subtractMedian) {
		// The slice count comes from ipl, not from this channel; slices past getSize() give null
		// and are skipped.
		int size = ipl.length;
		if (size > 1) {
			//  measures the correlation
			float[][] pc = new float[size][size];
			for (int i = 0; i < size; i++) {
				Roi roi = this.getRoi(i);
				pc[i][i] = 1;
				// Pair (i, j) with i < j uses only the Roi of slice i. When that slice has no Roi,
				// row i past the diagonal stays 0.
				if (roi != null && i < size - 1) {
					for (int j = i + 1; j < size; j++) {
						double[][] px = ImPlus.getPixelList(ipl[i], ipl[j], roi, 0, 0);
						double c = Geometry.getPearsonCoefficient(px[0], px[1], subtractMedian);
						pc[i][j] = (float) c;
						pc[j][i] = (float) c;
					}
				}
			}
			// set as property
			for (int i = 0; i < size; i++) {
				Signal s = this.get(i);
				if (s != null) {
					s.setCorrelation(pc[i]);
				}
			}
		}
	}

	/**
	 * set a ratio between 2 channels
	 *
	 * @param ch2 the other channel
	 */
	public void setRatio(Channel ch2) {
		if (ch2 != null) {
			// copyOf truncates or pads with null to this channel's length. Slots filled by toArray
			// hold ch2's own signals, or fresh empty ones when ch2 had none there.
			Signal[] s2 = Arrays.copyOf(ch2.toArray(), this.signal.length);
			for (int i = 0; i < signal.length; i++) {
				if (signal[i] != null && s2[i] != null) {
					signal[i].setRatio(signal[i].mean / s2[i].mean);
					s2[i].setRatio(s2[i].mean / signal[i].mean);
				}
			}
		}
	}
}
