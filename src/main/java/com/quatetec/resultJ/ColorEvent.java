package com.quatetec.resultJ;

import java.awt.Color;

/**
 * Passed to ColorListener.handleColor; both fields are public and may be read or replaced
 * directly.
 */
public class ColorEvent {

	/**
	 * color
	 */
	public Color color;
	/**
	 * source invoking this color event
	 */
	public Object source;

	/**
	 * Constructs a new color event
	 *
	 * @param color the color
	 * @param source invoking this color event
	 */
	public ColorEvent(Color color, Object source) {
		this.color = color;
		this.source = source;
	}

	/**
	 * Returns the color attached to this event.
	 *
	 * @return the color attached to this event
	 */
	public Color getColor() {
		return color;
	}
}
