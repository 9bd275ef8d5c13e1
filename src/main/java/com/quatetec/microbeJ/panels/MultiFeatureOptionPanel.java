/*
 * Wraps a MultiFeaturePanel in the expandable frame of OptionExpandPanel, giving it the property
 * key FEATURE, a title, label, icon and output level 1; color updates are ignored.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.panels.ParentPanel;

import java.awt.Color;

import javax.swing.ImageIcon;

public class MultiFeatureOptionPanel extends OptionExpandPanel {

	public MultiFeatureOptionPanel(ParentPanel parent) {
		this(parent, false);
	}

	/**
	 * The all flag goes straight to MultiFeaturePanel; the one-argument form passes false.
	 */
	public MultiFeatureOptionPanel(ParentPanel parent, boolean all) {
		super(parent, new MultiFeaturePanel(parent, all));
	}

	public String getProperty() {
		return "FEATURE";
	}

	@Override
	public String getTitle() {
		return "Features detection Parameters";
	}

	@Override
	public String getOptionLabel() {
		return "Features";
	}

	@Override
	public int getLevelOutput() {
		return 1;
	}

	public void updateColor(Color color) {
		// do nothing
	}

	public void updateColors(Color[] color) {
		// do nothing
	}

	public ImageIcon getIcon() {
		return RJ.getIcon("constriction");
	}

}
