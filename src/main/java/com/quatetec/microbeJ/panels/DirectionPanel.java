/*
 * Edits three direction settings (a minimum circularity, a dilation in pixels, and a source
 * channel or mask) and moves them to and from a Property. The constructor builds the widgets
 * through initComponents, so setParameters and getParameters may only run after it. setParameters
 * fills the fields from stored keys or defaults, and turns the boolean mask flag and zero-based
 * channel into a combo label such as "Mask 3". getParameters reads that label back into the same
 * two keys. A change of the combo selection calls refreshControls.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJComboBox;
import com.quatetec.resultJ.ui.MicrobeJTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DirectionPanel extends AbstractPanel {

	/**
	 * Holds the twelve labels "Channel 1" to "Mask 6"; the chosen label is the only place the mask
	 * flag and channel index are kept between setParameters and getParameters.
	 */
	private JComboBox cbInputChannel;
	private JLabel jLabelContact;
	private JLabel jLabelContact1;
	private JLabel jLabelContact2;
	/**
	 * Bordered inner panel that holds every label and input; this panel's own layout contains only
	 * this one component.
	 */
	private JPanel jPanelStraighten;
	private JTextField tDilate;
	private JTextField tThresholdCircularity;


	/**
	 * Constructor
	 * 
	 * @param panel	Parent panel
	 */
	public DirectionPanel(ParentPanel panel) {
		super(panel);
		initComponents();
	}

	@Override
	public void setParameters(Property properties) {
		// A null argument falls back to an empty Property, so each field below takes its default:
		// "0.9", "2" and "Channel 1".
		Property p = (properties != null) ?  properties : new Property();
		tThresholdCircularity.setText(p.getS("DIRECTION_CIRCULARITY_THRESHOLD", "0.9"));
		tDilate.setText(p.getS("DIRECTION_DILATE", "2"));
		// Builds the combo label from a flag and a zero-based index, adding one for display; for
		// example, mask true and channel 2 give "Mask 3".
		String item = (p.getB("DIRECTION_CHANNEL_MASK", false) ? "Mask" : "Channel")
			+ " " + (p.getI("DIRECTION_CHANNEL", 0)+1);
		cbInputChannel.setSelectedItem(item);
		// Runs after the fields are filled, so the enabled state is applied once the loaded values
		// are in place.
		refreshControls();
	}

	@Override
	public Property getParameters(Property properties, int nChannel) {
		// Starts from whatever the parent class puts in the Property, then overwrites only the
		// four direction keys.
		Property p = super.getParameters(properties, nChannel);
		// Text values are passed on as typed; no number parsing happens here.
		p.set("DIRECTION_CIRCULARITY_THRESHOLD", tThresholdCircularity.getText());
		p.set("DIRECTION_DILATE", tDilate.getText());
		String item = cbInputChannel.getSelectedItem().toString();
		// The mask flag comes from the label prefix, so any label not starting with "Mask" counts
		// as a channel.
		p.set("DIRECTION_CHANNEL_MASK", item.startsWith("Mask"));
		// Takes only the last character of the label and subtracts one, so "Channel 6" becomes 5
		// and "Mask 1" becomes 0; this works because every label in the list ends in a single
		// digit from 1 to 6. Math.max keeps the substring start from going below zero.
		p.set("DIRECTION_CHANNEL", Integer.parseInt(item.substring(Math.max(0,item.length()-1)))-1);
		return p;
	}

	@Override
	public void refreshControls() {
		// Only the circularity field follows the panel's enabled state; the dilate field and the
		// source combo are left as they are.
		tThresholdCircularity.setEnabled(this.isEnabled());
	}

	@Override
	public void setUnit(String unit) {}

	@SuppressWarnings("unchecked")
	private void initComponents() {
		jPanelStraighten = new JPanel();
		cbInputChannel = new MicrobeJComboBox();
		jLabelContact2 = new JLabel();
		jLabelContact1 = new JLabel();
		// The pattern matches an optional minus sign, one or more digits, then an optional point
		// and more digits, so "2", "-0.5" and "3." match while ".5" does not.
		tDilate = new MicrobeJTextField("[-]{0,1}[0-9]+[.]{0,1}[0-9]*");
		tThresholdCircularity = new MicrobeJTextField("[-]{0,1}[0-9]+[.]{0,1}[0-9]*");
		jLabelContact = new JLabel();

		jPanelStraighten.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		// Width is capped at 170 px while height may grow freely.
		jPanelStraighten.setMaximumSize(new Dimension(170, 32767));
		jPanelStraighten.setPreferredSize(new Dimension(170, 116));

		cbInputChannel.setFont(new Font("Tahoma", 0, 10));
		// The order of the list does not matter to the parameter methods, which work from the
		// label text and not from its position.
		cbInputChannel.setModel(new DefaultComboBoxModel(new String[]{
			"Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5", "Channel 6", 
			"Mask 1", "Mask 2", "Mask 3", "Mask 4", "Mask 5", "Mask 6"}));
		cbInputChannel.setMaximumSize(new Dimension(55, 20));
		cbInputChannel.setPreferredSize(new Dimension(60, 20));
		cbInputChannel.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				cbInputChannelItemStateChanged(evt);
			}
		});
		cbInputChannel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cbInputChannelActionPerformed(evt);
			}
		});

		jLabelContact2.setFont(new Font("Tahoma", 0, 10));
		jLabelContact2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelContact2.setText("Source :");

		jLabelContact1.setFont(new Font("Tahoma", 0, 10));
		jLabelContact1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelContact1.setText("Dilate [p] :");

		tDilate.setFont(new Font("Tahoma", 0, 10));
		tDilate.setHorizontalAlignment(SwingConstants.RIGHT);
		// Shows "0" until setParameters replaces it with a stored value or the default "2"; the
		// circularity field below starts the same way, with "0.9" as its default.
		tDilate.setText("0");
		tDilate.setToolTipText("Particles with a shortest distance between their respective boundaries lower than the specified are considered as being in contact.  The tolerance is expressed in pixels or in calibrated units. Values may range between 0 and ?max?");
		tDilate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tDilateActionPerformed(evt);
			}
		});

		tThresholdCircularity.setFont(new Font("Tahoma", 0, 10));
		tThresholdCircularity.setHorizontalAlignment(SwingConstants.RIGHT);
		tThresholdCircularity.setText("0");
		tThresholdCircularity.setToolTipText("Particles with a shortest distance between their respective boundaries lower than the specified are considered as being in contact.  The tolerance is expressed in pixels or in calibrated units. Values may range between 0 and ?max?");
		tThresholdCircularity.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tThresholdCircularityActionPerformed(evt);
			}
		});

		jLabelContact.setFont(new Font("Tahoma", 0, 10));
		jLabelContact.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabelContact.setText("Circ. min :");

		// Lays out a label column, 70 px wide, beside an input column that stretches, with gaps of
		// 5, 4 and 5 px across.
		GroupLayout jPanelStraightenLayout = new GroupLayout(jPanelStraighten);
		jPanelStraighten.setLayout(jPanelStraightenLayout);
		jPanelStraightenLayout.setHorizontalGroup(
				jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelStraightenLayout.createSequentialGroup()
						.addGap(5, 5, 5)
						.addGroup(jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabelContact, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelContact1, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelContact2, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE))
						.addGap(4, 4, 4)
						.addGroup(jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(tDilate, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
								.addComponent(cbInputChannel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(tThresholdCircularity))
						.addGap(5, 5, 5))
				);
		// Stacks three 20 px rows (circularity, dilate and source) from top to bottom, with 5 px
		// margins and 2 px between rows.
		jPanelStraightenLayout.setVerticalGroup(
				jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelStraightenLayout.createSequentialGroup()
						.addGap(5, 5, 5)
						.addGroup(jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(tThresholdCircularity, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelContact, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
						.addGap(2, 2, 2)
						.addGroup(jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(tDilate, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelContact1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
						.addGap(2, 2, 2)
						.addGroup(jPanelStraightenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabelContact2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
								.addComponent(cbInputChannel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))
						.addGap(5, 5, 5))
				);

		// Pins the inner panel at 166 px wide with a trailing gap of up to 14 px, and gives it a
		// preferred height of 78 px that may stretch.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(jPanelStraighten, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
						.addGap(0, 14, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanelStraighten, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 78, Short.MAX_VALUE)
				);
	}

	private void tThresholdCircularityActionPerformed(ActionEvent evt) {}

	private void tDilateActionPerformed(ActionEvent evt) {}

	private void cbInputChannelItemStateChanged(ItemEvent evt) {
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; filtering on SELECTED refreshes once per change.
		if (evt.getStateChange() == ItemEvent.SELECTED) refreshControls();
	}

	private void cbInputChannelActionPerformed(ActionEvent evt) {}
}
