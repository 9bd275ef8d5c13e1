/*
 * Edits the peak-fitting settings: a fit mode from PeakFit.FIT_MODE_LABEL, a minimum r² and a
 * minimum distance whose caption carries the unit given to setUnit. setParameters and
 * getParameters use the same three keys, so values saved from the panel restore it. The field
 * handlers have empty bodies, so values are gathered only when getParameters is called.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.AutoComboBox;
import com.quatetec.resultJ.PeakFit;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJTextField;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class PeakFitPanel extends AbstractPanel {

	/**
	 * The model from initComponents is replaced here, so modes and their indices come from
	 * PeakFit.FIT_MODE_LABEL; initComponents must run first to create the combo box.
	 */
	public PeakFitPanel(ParentPanel parent) {
		super(parent);
		initComponents();
		cbPeakFitType.setModel(new DefaultComboBoxModel(PeakFit.FIT_MODE_LABEL));
	}

	public void setParameters(Property p) {
		// With a null argument the defaults apply: mode index 1, the second entry of
		// FIT_MODE_LABEL, r² "0.8" and distance "0".
		Property property = (p == null) ? new Property() : p;
		cbPeakFitType.setSelectedIndex(property.getI("PEAK_FIT_TYPE", 1));
		tPeakRsquared.setText(property.getS("PEAK_FIT_RSQUARED", "0.8"));
		tPeakMinDist.setText(property.getS("PEAK_FIT_MIN_DIST", "0"));
	}

	public Property getParameters(Property property, int flags) {
		// The mode is stored as its combo index, and both numbers as the raw field text.
		property = super.getParameters(property, flags);
		property.set("PEAK_FIT_TYPE", cbPeakFitType.getSelectedIndex());
		property.set("PEAK_FIT_RSQUARED", tPeakRsquared.getText());
		property.set("PEAK_FIT_MIN_DIST", tPeakMinDist.getText());
		return property;
	}

	/**
	 * No control here depends on another, so there is nothing to refresh.
	 */
	public void refreshControls() {
		// do nothing
	}

	/**
	 * The unit is put in brackets inside the distance caption: setUnit("px") shows "min dist
	 * [px]:".
	 */
	public void setUnit(String unit) {
		jLabel167.setText("min dist [" + unit + "]:");
	}
	
	/**
	 * Initializes GUI components
	 */
	private void initComponents() {

		jLabel166 = new JLabel();
		// Both text fields get the same pattern of letters, digits, underscore, semicolon, period
		// and hyphen, handed to MicrobeJTextField.
		tPeakRsquared = new MicrobeJTextField("[A-Za-z0-9_;.-]+");
		jLabel149 = new JLabel();
		cbPeakFitType = new AutoComboBox();
		jLabel167 = new JLabel();
		tPeakMinDist = new MicrobeJTextField("[A-Za-z0-9_;.-]+");

    	setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));

		jLabel166.setFont(new Font("Tahoma", 0, 10));
		jLabel166.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel166.setText("r\u00b2 min:");

		tPeakRsquared.setFont(new Font("Tahoma", 0, 10));
		tPeakRsquared.setHorizontalAlignment(JTextField.RIGHT);
		// This "0" lasts only until setParameters runs, which puts "0.8" when no value is stored.
		tPeakRsquared.setText("0");
		tPeakRsquared.setToolTipText("");
		tPeakRsquared.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tPeakRsquaredActionPerformed(evt);
			}
		});

		jLabel149.setFont(new Font("Tahoma", 0, 10));
		jLabel149.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel149.setText("Mode:");

		cbPeakFitType.setFont(new Font("Tahoma", 0, 10));
		// Placeholder entries; the constructor installs the real list.
		cbPeakFitType.setModel(new DefaultComboBoxModel(new String[] {"Gaussian","Gamma"}));
		cbPeakFitType.setToolTipText("");
		cbPeakFitType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cbPeakFitTypeActionPerformed(evt);
			}
		});

		jLabel167.setFont(new Font("Tahoma", 0, 10));
		jLabel167.setHorizontalAlignment(SwingConstants.RIGHT);
		// Shown until setUnit replaces it with a caption naming the unit.
		jLabel167.setText("min dist :");

		tPeakMinDist.setFont(new Font("Tahoma", 0, 10));
		tPeakMinDist.setHorizontalAlignment(JTextField.RIGHT);
		tPeakMinDist.setText("0");
		tPeakMinDist.setToolTipText("");
		tPeakMinDist.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tPeakMinDistActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally each row is a 70 px caption, a 4 px gap and a 65 px field after a 5 px
		// margin.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGap(5, 5, 5)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
								.addComponent(jLabel166, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addGap(4, 4, 4)
								.addComponent(tPeakRsquared, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))
							.addGroup(layout.createSequentialGroup()
								.addComponent(jLabel149, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addGap(4, 4, 4)
								.addComponent(cbPeakFitType, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE))))
					.addGroup(layout.createSequentialGroup()
						.addGap(5, 5, 5)
						.addComponent(jLabel167, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
						.addGap(4, 4, 4)
						.addComponent(tPeakMinDist, GroupLayout.PREFERRED_SIZE, 65, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);
		// Vertically the rows run mode, r², min distance, each 20 px high with 2 px above each.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(2, 2, 2)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(cbPeakFitType, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel149, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
				.addGap(2, 2, 2)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel166, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addComponent(tPeakRsquared, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
				.addGap(2, 2, 2)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel167, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
					.addComponent(tPeakMinDist, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);
	}

	private void tPeakRsquaredActionPerformed(ActionEvent evt) {
	}

	private void cbPeakFitTypeActionPerformed(ActionEvent evt) {
	}

	private void tPeakMinDistActionPerformed(ActionEvent evt) {
	}


	/**
	 * jLabel149, jLabel166 and jLabel167 caption the mode, r² and min distance rows.
	 */
	private JComboBox cbPeakFitType;
	private JLabel jLabel149;
	private JLabel jLabel166;
	private JLabel jLabel167;
	private JTextField tPeakMinDist;
	private JTextField tPeakRsquared;
}
