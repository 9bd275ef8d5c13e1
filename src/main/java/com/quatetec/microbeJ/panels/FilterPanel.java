/*
 * Lets the user pick an image filter with its size and up to two options, saves those choices to a
 * Property and restores them from one, and can preview the filter on the current image. The combo
 * box drives the rest: a selection change runs refreshControls, which reads the ImFilter name
 * arrays at the selected index to relabel, enable or hide the three text fields. getParameters
 * writes the same four keys that setParameters reads, and testFilter builds its filter from
 * getParameters, so the preview matches what would be saved.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.microbeJ.Parameter;
import com.quatetec.resultJ.AutoComboBox;
import com.quatetec.resultJ.ImFilter;
import com.quatetec.resultJ.ImProcessor;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.RJ;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJButton;
import com.quatetec.resultJ.ui.MicrobeJTextField;

import ij.process.ImageProcessor;

import javax.swing.DefaultComboBoxModel;

public class FilterPanel extends AbstractPanel {

	/**
	 * initComponents must run first because it creates every widget; the icon and the model below
	 * are set on objects that exist only after it returns. The model set here replaces the fixed
	 * list from initComponents, so the entries and their indices come from ImFilter.FILTER_NAME.
	 */
	public FilterPanel(ParentPanel parent) {
		super(parent);
		initComponents();
		bFilterTest.setIcon(RJ.getIcon("test"));
		cbFilterMethod.setModel(new DefaultComboBoxModel(ImFilter.FILTER_NAME));
	}

	public void setParameters(Property p) {
		// A null argument is read as an empty Property, so each key falls back to its default:
		// size "1", both options "0".
		Property property = (p == null) ? new Property() : p;
		// Changing the selected index can fire the combo box action event, which calls
		// refreshControls and relabels the fields for the restored filter.
		cbFilterMethod.setSelectedIndex(property.getI("FILTER_TYPE"));
		tFilterSize.setText(property.getS("FILTER_SIZE", "1"));
		// All three values stay text until a filter parses them.
		tFilterOption.setText(property.getS("FILTER_OPTION", "0"));
		tFilterOption2.setText(property.getS("FILTER_OPTION_2", "0"));
	}

	public Property getParameters(Property property, int flags) {
		// The Property returned by super is the one written to, not the argument; testFilter
		// passes null here and uses whatever comes back.
		property = super.getParameters(property, flags);
		// The filter is kept as its position in the combo list, not its name, so a saved value
		// depends on the order of FILTER_NAME.
		property.set("FILTER_TYPE", cbFilterMethod.getSelectedIndex());
		property.set("FILTER_SIZE", tFilterSize.getText());
		property.set("FILTER_OPTION", tFilterOption.getText());
		property.set("FILTER_OPTION_2", tFilterOption2.getText());
		return property;
	}

	
	/**
	 * The three ImFilter name arrays are read at the selected index, so each needs an entry for
	 * every item in the combo list; an empty name marks a parameter the filter does not take. The
	 * size row is then only disabled, while the option rows are also hidden, caption included. A
	 * field is enabled only when this panel is enabled and the filter uses it.
	 */
	public void refreshControls() {
		int opt = cbFilterMethod.getSelectedIndex();
		String size = ImFilter.FILTER_SIZE_NAME[opt];
		String option = ImFilter.FILTER_OPTION_NAME[opt];
		String option2 = ImFilter.FILTER_OPTION2_NAME[opt];

		tFilterSize.setEnabled(isEnabled() && !size.isEmpty());
		tFilterOption.setEnabled(isEnabled() && !option.isEmpty());
		tFilterOption.setVisible(!option.isEmpty());
		tFilterOption2.setEnabled(isEnabled() && !option2.isEmpty());
		tFilterOption2.setVisible(!option2.isEmpty());
		// The captions from getLabel replace the "Size:" placeholders set in initComponents.
		jLabel147.setText(getLabel(size));
		jLabel150.setText(getLabel(option));
		jLabel150.setVisible(!option.isEmpty());
		jLabel151.setText(getLabel(option2));
		jLabel151.setVisible(!option2.isEmpty());
	}

	public ImFilter getImageFilter() {
		return new ImFilter(cbFilterMethod.getSelectedIndex(), Property.toDouble(tFilterSize.getText()));
	}
	
	/**
	 * Runs the current settings on one channel of the current image and shows the result. It does
	 * nothing if there is no parent, the source gives a negative channel index, there is no image,
	 * or no processor exists for that channel.
	 */
	public void testFilter() {
		if (parent != null) {
			int index = Parameter.toChannelIndex(parent.getSource());
			if (index >= 0 && getImage() != null) {
				ImageProcessor ip = getImage().getCurrentProcessor(index);
				if (ip != null) {
					// The second argument is the negation of the parent's dark background setting,
					// and the result ip1 gets a contrast range of 0.35 before display. The title
					// joins the selected item and the size text: item median with size 3 gives
					// "Filter: median(3)".
					ImageProcessor ip1 = new ImFilter(getParameters(null, 0)).get(ip, !parent.isDarkBackground());
					ImProcessor.setEnhanceContrastRange(ip1, 0.35);
					ImProcessor.show("Filter: " + cbFilterMethod.getSelectedItem() + "(" + tFilterSize.getText() + ")", ip1);
				}
			}
		}
	}
	
	/**
	 * Builds the widgets, their listeners and a two-level GroupLayout: a bordered inner panel of
	 * four rows, placed in this panel at its preferred width.
	 */
	private void initComponents() {

		jPanelFilter = new javax.swing.JPanel();
		jLabel146 = new javax.swing.JLabel();
		jLabel147 = new javax.swing.JLabel();
		tFilterSize = new MicrobeJTextField();
		cbFilterMethod = new AutoComboBox();
		jLabel150 = new javax.swing.JLabel();
		tFilterOption = new MicrobeJTextField();
		bFilterTest = new MicrobeJButton();
		jLabel151 = new javax.swing.JLabel();
		tFilterOption2 = new MicrobeJTextField();

		jPanelFilter.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

		jLabel146.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel146.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel146.setText("Method:");

		jLabel147.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel147.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel147.setText("Size:");

		tFilterSize.setFont(new java.awt.Font("Tahoma", 0, 10));
		tFilterSize.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
		tFilterSize.setToolTipText("Selects the size of the kernel used to filter Image. Value is expressed in pixels");

		cbFilterMethod.setFont(new java.awt.Font("Tahoma", 0, 10));
		// Placeholder list; the constructor replaces this model as soon as this method returns.
		cbFilterMethod.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "*none*", "median", "mean", "min", "max", "variance", "smooth", "sharpen" }));
		cbFilterMethod.setToolTipText("Allows none or any of the different image filters to be selected");
		// Each selection change decides which fields are enabled and shown and how they are
		// captioned.
		cbFilterMethod.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cbFilterMethodActionPerformed(evt);
			}
		});

		jLabel150.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel150.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		// Placeholder caption, overwritten by refreshControls from the option name.
		jLabel150.setText("Size:");

		tFilterOption.setFont(new java.awt.Font("Tahoma", 0, 10));
		tFilterOption.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
		tFilterOption.setToolTipText("Selects the size of the kernel used to filter Image. Value is expressed in pixels");

		bFilterTest.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bFilterTestActionPerformed(evt);
			}
		});

		jLabel151.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel151.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel151.setText("Size:");

		tFilterOption2.setFont(new java.awt.Font("Tahoma", 0, 10));
		tFilterOption2.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
		tFilterOption2.setToolTipText("Selects the size of the kernel used to filter Image. Value is expressed in pixels");

		javax.swing.GroupLayout jPanelFilterLayout = new javax.swing.GroupLayout(jPanelFilter);
		jPanelFilter.setLayout(jPanelFilterLayout);
		// Horizontally each row is a 70 px caption, a 4 px gap and a 70 px field inside 5 px
		// margins; in the size row the field takes whatever width is left beside the 20 px test
		// button.
		jPanelFilterLayout.setHorizontalGroup(
				jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				jPanelFilterLayout.createSequentialGroup()
				.addGap(5, 5, 5)
				.addGroup(jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelFilterLayout.createSequentialGroup()
				.addComponent(jLabel151, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(4, 4, 4)
				.addComponent(tFilterOption2, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(jPanelFilterLayout.createSequentialGroup()
				.addComponent(jLabel150, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(4, 4, 4)
				.addComponent(tFilterOption, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
				.addGroup(jPanelFilterLayout.createSequentialGroup()
				.addComponent(jLabel146, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(4, 4, 4)
				.addComponent(cbFilterMethod, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(jPanelFilterLayout.createSequentialGroup()
				.addComponent(jLabel147, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
				javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(4, 4, 4)
				.addComponent(tFilterSize)
				.addGap(2, 2, 2)
				.addComponent(bFilterTest, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
				javax.swing.GroupLayout.PREFERRED_SIZE))))
				.addGap(5, 5, 5)));

		// Vertically the rows run method, size with test button, option, second option, each 20 px
		// high with 2 px between rows and 5 px above and below.
		jPanelFilterLayout
				.setVerticalGroup(jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(jPanelFilterLayout.createSequentialGroup().addGap(5, 5, 5)
								.addGroup(
									jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
											.addComponent(cbFilterMethod, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE)
											.addComponent(jLabel146, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(2, 2, 2)
								.addGroup(
									jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
											.addComponent(bFilterTest, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE)
											.addComponent(tFilterSize, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE)
											.addComponent(jLabel147, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(2, 2, 2)
								.addGroup(
									jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
											.addComponent(tFilterOption, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE)
											.addComponent(jLabel150, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(2, 2, 2)
								.addGroup(
									jPanelFilterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
											.addComponent(tFilterOption2, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE)
											.addComponent(jLabel151, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
												javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(5, 5, 5)));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The inner panel keeps its preferred width and a trailing gap takes any extra width,
		// while vertically it stretches to fill this panel.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addComponent(jPanelFilter, javax.swing.GroupLayout.PREFERRED_SIZE,
				javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(0, 0, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
			jPanelFilter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
	}

	private void cbFilterMethodActionPerformed(java.awt.event.ActionEvent evt) {
		refreshControls();
	}

	private void bFilterTestActionPerformed(java.awt.event.ActionEvent evt) {
		testFilter();
	}


	/**
	 * jLabel147, jLabel150 and jLabel151 caption the size, option and second option rows and are
	 * rewritten by refreshControls.
	 */
	private javax.swing.JButton bFilterTest;
	private javax.swing.JComboBox cbFilterMethod;
	private javax.swing.JLabel jLabel146;
	private javax.swing.JLabel jLabel147;
	private javax.swing.JLabel jLabel150;
	private javax.swing.JLabel jLabel151;
	private javax.swing.JPanel jPanelFilter;
	private javax.swing.JTextField tFilterSize;
	private javax.swing.JTextField tFilterOption;
	private javax.swing.JTextField tFilterOption2;

}
