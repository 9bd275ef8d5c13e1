/*
 * A button that shows a small square color icon to the left of its text and keeps one current
 * color. A click opens a popup ColorSwatch seeded with that color at full opacity; each wheel
 * notch moves transparency by 25 within 0 to 255. Both a swatch pick and a wheel move go through
 * setColor, which updates the color, its alpha and the icon, and then reach every registered
 * ColorSelectorListener through selectColor.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.ui.MicrobeJButtonUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A JButton that displays a color next to its title. The mouse wheel changes
 * the color transparency.
 */
public class ColorSelector extends JButton implements ColorListener,
		MouseWheelListener {

	private Color color;
	/**
	 * Mirrors the alpha of the current color; setColor keeps them equal, so wheel steps start from
	 * the transparency that is shown.
	 */
	private int alpha = 255;
	private boolean isEditable = true;
	private final static int WIDTH = 10;
	private JPopupMenu popup;
	private ArrayList<ColorSelectorListener> listeners;
	private boolean autoColorActive;

	public ColorSelector() {
		super();
		this.color = Color.red;
		this.listeners = new ArrayList<ColorSelectorListener>();
		this.setUI(new MicrobeJButtonUI());
		this.setHorizontalTextPosition(SwingConstants.LEFT);
		this.updateColor();
		this.setOpaque(false);
		this.addMouseWheelListener(this);
	}

	public void setAutoColorActive(boolean autoColorActive) {
		this.autoColorActive = autoColorActive;
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		super.fireActionPerformed(event);
		if (isEditable()) {
			// A new popup is built on each click and kept in the field so handleColor can hide it
			// after a pick.
			popup = new JPopupMenu();
			popup.setOpaque(false);
			// The swatch gets the current color with alpha forced to 255; transparency is changed
			// only with the wheel.
			Color c = new Color(color.getRed(), color.getGreen(),
					color.getBlue(), 255);
			ColorSwatch swatch = new ColorSwatch(c, autoColorActive);
			swatch.addColorListener(this);
			popup.add(swatch);
			popup.show(this, 0, this.getHeight());
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (this.isEnabled() && isEditable()) {
			int rotation = e.getWheelRotation();
			// Example: alpha 240 and a rotation of 2 gives 290, clamped to 255; alpha 10 and a
			// rotation of -1 gives -15, clamped to 0.
			alpha += 25 * rotation;
			if (alpha < 0) {
				alpha = 0;
			}
			if (alpha > 255) {
				alpha = 255;
			}
			Color c = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
			setColor(c);
			for (ColorSelectorListener listener : listeners) {
				listener.selectColor(c);
			}
		}
	}

	@Override
	public void handleColor(ColorEvent event) {
		Color col = event.getColor();
		// event from popup menu; the swatch sends null for its margin or an empty cell, which
		// only closes the popup
		if (col != null) {
			this.setColor(col);
		}
		// The popup is null if a color event arrives before the first click.
		if (popup != null) {
			popup.setVisible(false);
		}
		if (col == null) {
			return;
		}
		for (ColorSelectorListener listener : listeners) {
			listener.selectColor(col);
		}
	}

	public void addColorSelectorListener(ColorSelectorListener listener) {
		listeners.add(listener);
	}

	public void removeColorSelectorListener(ColorSelectorListener listener) {
		listeners.remove(listener);
	}

	public Color getColor() {
		return this.color;
	}

	public boolean isActive() {
		// A color whose alpha has been wheeled down to 0 counts as inactive.
		return color.getAlpha() > 0;
	}

	public ColoredLabel getColoredLabel() {
		return new ColoredLabel(this.getText(), color);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateColor();
	}

	public void setEditable(boolean editable) {
		this.isEditable = editable;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public void set(ColoredLabel coloredLabel) {
		if (coloredLabel != null) {
			this.setText(coloredLabel.getTitle());
			this.setColor(coloredLabel.getColor());
		}
	}

	public void setColor(Color color) {
		if (color != null) {
			this.color = color;
			this.alpha = color.getAlpha();
			updateColor();
		}
	}

	public final void updateColor() {
		// A disabled button shows a gray icon but keeps its real color, which is why setEnabled
		// redraws the icon.
		this.setIcon(new ColorIcon(this.isEnabled() ? color : Color.GRAY, WIDTH, WIDTH));
	}

	public static ColorSelector[] toColorSelector(JButton[] buttons) {
		ColorSelector[] sel = new ColorSelector[buttons.length];
		// Entries that are not ColorSelector stay null, so the result has the same length and
		// indices as the input.
		for (int i = 0; i < sel.length; i++) {
			if (buttons[i] instanceof ColorSelector) {
				sel[i] = (ColorSelector) buttons[i];
			}
		}
		return sel;
	}
}
