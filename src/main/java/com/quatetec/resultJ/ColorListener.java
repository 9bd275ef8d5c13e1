package com.quatetec.resultJ;

/**
 * Listener for handling ColorEvent occurrences.
 */
public interface ColorListener {

	/**
	 * Invoked when a Color event occurs.
	 *
	 * @param e the color event
	 */
	void handleColor(ColorEvent e);
}
