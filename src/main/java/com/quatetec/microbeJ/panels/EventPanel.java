/*
 * Builds a Swing editor for a list of numbered event rows, each holding a title, a criterion
 * expression, a lifespan and a colour. It also holds one choice of where the colour is applied.
 * setParameters rebuilds the rows from parallel arrays in a Property, and getParameters writes the
 * rows back as arrays of the same length under the same keys. The + and - buttons add or remove
 * the last row. After any change to the row array, updateFlags must run: it redraws the scroll
 * area, the count field and the enabled state. One autocompletion word list is shared by the
 * criterion fields of all rows.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.AutoComboBox;
import com.quatetec.resultJ.AutoTextField;
import com.quatetec.resultJ.ColorSelector;
import com.quatetec.resultJ.ColorSelectorListener;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJButtonUI;
import com.quatetec.resultJ.ui.MicrobeJMenuRightButtonUI;
import com.quatetec.resultJ.ui.MicrobeJTextField;
import com.quatetec.resultJ.ui.MicrobeJTextHintUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class EventPanel extends AbstractPanel {

	/**
	 * Rows in display order; the row at index i has position i+1. This is empty right after
	 * construction, and setParameters always leaves at least one row.
	 */
	private Event[] events;
	/**
	 * Completion words for the criterion fields. When set through the ArrayList overload, the
	 * caller's list itself is kept and handed to every row, so later changes to that list reach
	 * all rows.
	 */
	private ArrayList<String> autoTextFields;
	private JToggleButton bOption1;
	private JToggleButton bOption2;
	/**
	 * The selected index is saved as COLOR_OUTPUT and follows the model order set in
	 * initComponents.
	 */
	private JComboBox cbColorType;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JPanel jPanel1;
	private JScrollPane jScrollType;
	/**
	 * Shows the number of rows. updateFlags overwrites it on every rebuild, so the initial text
	 * "2" only lasts until the first rebuild.
	 */
	private JTextField tCount;

	/**
	 * initComponents must run first, because it creates the buttons whose UI is replaced below. No
	 * rows are shown until setParameters or addEvent runs, since updateFlags is not called here.
	 */
	public EventPanel(ParentPanel parent) {
		super(parent);
		initComponents();
		events = new Event[0];
		autoTextFields = new ArrayList<String>();
		bOption1.setUI(new MicrobeJButtonUI());
		bOption2.setUI(new MicrobeJMenuRightButtonUI());
	}

	@Override
	public void setParameters(Property data) {
		// A null argument is treated as an empty Property, so every key below falls back to its
		// default.
		Property parameters = (data == null) ? new Property() : data;
		// The default of 0 selects the first item, "Trajectory".
		cbColorType.setSelectedIndex(parameters.getI("COLOR_OUTPUT", 0));
		// The length of the CRITERIUM array sets the number of rows. The default, a one-element
		// array holding null, gives a single row with an empty criterion.
		String[] criterium = (String[]) parameters.get("CRITERIUM",
				new String[1]);
		int count = criterium.length;
		// An empty stored array still yields one row, so a loaded panel never has zero rows.
		if (count == 0) {
			count = 1;
			criterium = new String[count];
		}
		// Arrays.copyOf cuts or pads each array with nulls to the row count, so arrays of
		// different lengths still line up. For example, with CRITERIUM of length 3 and TITLE of
		// length 2, title[2] is null, and set shows that title as empty.
		String[] title = Arrays
				.copyOf((String[]) parameters.get("TITLE", new String[count]),
						count);
		Color[] color = Arrays
				.copyOf((Color[]) parameters.get("COLOR", new Color[count]),
						count);
		String[] lifespan = Arrays
				.copyOf((String[]) parameters.get("LIFESPAN",
						new String[count]), count);
		// Each row is rebuilt from scratch, and its position starts at 1.
		events = new Event[count];
		for (int i = 0; i < count; i++) {
			events[i] = new Event(i + 1, this);
			events[i].set(title[i], criterium[i], color[i], lifespan[i]);
			// Each row is given the current word list here, and updateFlags gives it again; a
			// list replaced later reaches the rows through setAutoTextField.
			events[i].setAutoTextField(autoTextFields);
		}
		// The new rows only appear once updateFlags puts them in the scroll view.
		updateFlags();
	}

	/**
	 * Builds a new vertical box holding the rows in array order and makes it the viewport. Any row
	 * dropped from the array disappears from the screen this way. It then refreshes the count and
	 * applies the panel's enabled state to every row, new rows included.
	 */
	public void updateFlags() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		for (Event e : events) {
			e.setAutoTextField(autoTextFields);
			p.add(e);
		}
		tCount.setText(Integer.toString(events.length));
		jScrollType.setViewportView(p);
		refreshControls();
	}

	/**
	 * Copies the array into a new list, and a null argument keeps the current list. Unlike the
	 * ArrayList overload, this does not push the list to existing rows; they receive it at the
	 * next updateFlags.
	 */
	public void setAutoTextField(String[] textField) {
		if (textField != null)
			autoTextFields = new ArrayList<String>(Arrays.asList(textField));
	}

	/**
	 * Stores the given list itself and passes it at once to every current row.
	 */
	@Override
	public void setAutoTextField(ArrayList<String> textField) {
		autoTextFields = textField;
		for (Event e : events) {
			e.setAutoTextField(autoTextFields);
		}
	}

	/**
	 * The parent's result comes first, then four arrays each of length events.length, where
	 * element i belongs to row i+1. For example, three rows give three-element arrays, so
	 * setParameters rebuilds exactly three rows. The index argument is used only by the parent
	 * call.
	 */
	@Override
	public Property getParameters(Property parameters, int index) {
		parameters = super.getParameters(parameters, index);
		String[] title = new String[events.length];
		String[] criterium = new String[events.length];
		Color[] color = new Color[events.length];
		String[] lifespan = new String[events.length];
		for (int i = 0; i < events.length; i++) {
			title[i] = events[i].getTitle();
			criterium[i] = events[i].getCriteria();
			color[i] = events[i].getColor();
			lifespan[i] = events[i].getLifespan();
		}
		parameters.set("TITLE", title);
		parameters.set("CRITERIUM", criterium);
		parameters.set("LIFESPAN", lifespan);
		parameters.set("COLOR", color);
		parameters.set("COLOR_OUTPUT", cbColorType.getSelectedIndex());
		return parameters;
	}

	/**
	 * Copies the panel's own enabled flag onto each row and each header control. updateFlags calls
	 * this last, so newly added rows match the panel.
	 */
	@Override
	public final void refreshControls() {
		for (Event event : events) {
			event.refreshControls(isEnabled());
		}
		tCount.setEnabled(isEnabled());
		bOption1.setEnabled(isEnabled());
		bOption2.setEnabled(isEnabled());
		cbColorType.setEnabled(isEnabled());
	}

	/**
	 * Grows the array by one and appends a row whose position equals the new length: going from 2
	 * rows to 3 adds a row labelled "3". set is not called here, so the green default that set
	 * applies to a null colour is not applied to the new row.
	 */
	public void addEvent() {
		events = Arrays.copyOf(events, events.length + 1);
		events[events.length - 1] = new Event(events.length, this);
		updateFlags();
	}

	/**
	 * Drops only the last row and never goes below one row. With zero or one row nothing is
	 * removed, but the view is still rebuilt.
	 */
	public void removeEvent() {
		if (events.length > 1) {
			events = Arrays.copyOf(events, events.length - 1);
		}
		updateFlags();
	}

	@Override
	public String getLabel() {
		return "Event";
	}

	/**
	 * One row of the list. Its number is kept both as an int for layout and as a String for the
	 * label.
	 */
	class Event extends JPanel implements ColorSelectorListener {

		private String index;
		private int position;
		private ColorSelector sColor;
		private JLabel label;
		private AutoTextField tCriteria;
		private JTextField tName;
		private JTextField tLifespan;
		private JLabel jLabel1;
		private JLabel jLabel2;
		private final EventPanel parent;

		/**
		 * initComponent creates sColor, so it must run before the listener is registered. position
		 * must be assigned first because the layout reads it for the top gap.
		 */
		public Event(int position, EventPanel parent) {
			this.parent = parent;
			this.position = position;
			this.index = Integer.toString(position);
			initComponent();
			sColor.addColorSelectorListener(this);
		}

		/**
		 * A null title or criterion becomes empty text, and a null colour becomes green. A null
		 * lifespan leaves the field empty, since JTextComponent.setText treats null as clearing
		 * the text. The label is also reset to the row number.
		 */
		public void set(String title, String criterium, Color color, String span) {
			label.setText(index);
			tName.setText(title != null ? title : "");
			tCriteria.setText(criterium != null ? criterium : "");
			sColor.setColor(color != null ? color : Color.green);
			tLifespan.setText(span);
		}

		public void setColor(Color color) {
			sColor.setColor(color);
		}

		/**
		 * Gives the criterion field the shared word list along with a fixed set of space and
		 * operator characters that can appear in a criterion expression. A new character array is
		 * built on each call.
		 */
		public void setAutoTextField(ArrayList<String> textField) {
			Character[] ex = new Character[] { ' ', '>', '<', '=', '&', '|',
					'+', '-', '*', '/' };
			tCriteria.set(textField, ex);
		}

		public String getTitle() {
			return tName.getText();
		}

		public String getCriteria() {
			return tCriteria.getText();
		}

		public Color getColor() {
			return sColor.getColor();
		}

		public String getLifespan() {
			return tLifespan.getText();
		}

		/**
		 * The parent panel's refreshControls calls this with its own enabled state.
		 */
		public void refreshControls(boolean enabled) {
			label.setEnabled(enabled);
			tName.setEnabled(enabled);
			tCriteria.setEnabled(enabled);
			sColor.setEnabled(enabled);
			tLifespan.setEnabled(enabled);
		}

		@Override
		public void selectColor(Color color) {
			if (parent != null) {
			}
		}

		/**
		 * Lays out the label, title, criterion, lifespan and colour from left to right. Only the
		 * criterion field stretches horizontally (preferred 120, unbounded maximum); the others
		 * keep fixed widths of 20, 90, 40 and 30 with 2-pixel gaps. Every component is 20 pixels
		 * high.
		 */
		public final void initComponent() {
			label = new JLabel();
			tName = new JTextField();
			tCriteria = new AutoTextField();
			sColor = new ColorSelector();
			jLabel1 = new javax.swing.JLabel();
			jLabel2 = new javax.swing.JLabel();
			tLifespan = new javax.swing.JTextField();

			jLabel1.setText("Occurence:");
			jLabel2.setText("L:");
			tName.setUI(new MicrobeJTextHintUI("Title"));
			tCriteria.setUI(new MicrobeJTextHintUI("Criteria"));
			tLifespan.setUI(new MicrobeJTextHintUI("LifeSpan"));

			label.setFont(new Font("Tahoma", 1, 14));
			label.setBackground(new Color(230, 230, 230));
			label.setOpaque(true);
			label.setForeground(Color.darkGray);
			label.setBorder(BorderFactory.createLineBorder(new Color(204, 204,
					204)));
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			label.setText(index);
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			tName.setFont(new Font("Tahoma", 0, 10));
			tName.setToolTipText("");
			tCriteria.setFont(new Font("Tahoma", 0, 10));
			tCriteria
					.setToolTipText("Particles that fit critrerium defined in this field or do not fit the other Critrium defined in other fields are defined as Type 1.");
			tLifespan.setFont(new Font("Tahoma", 0, 10));
			sColor.setMargin(new Insets(0, 0, 0, 0));

			// The first row gets a 5-pixel top gap and every later row gets 2, so the first row
			// sits lower from the top of the scroll area while later rows stack tightly.
			int padding = position == 1 ? 5 : 2;
			javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
			this.setLayout(layout);
			layout.setHorizontalGroup(layout.createParallelGroup(
					javax.swing.GroupLayout.Alignment.LEADING).addGroup(
					layout.createSequentialGroup().addGap(5, 5, 5)
							.addComponent(label, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(2, 2, 2)
							.addComponent(tName, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(2, 2, 2)
							.addComponent(tCriteria, javax.swing.GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
							.addGap(2, 2, 2)
							.addComponent(tLifespan, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(2, 2, 2)
							.addComponent(sColor, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGap(5, 5, 5)));
			layout.setVerticalGroup(layout
					.createParallelGroup(
							javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(
							layout.createSequentialGroup()
									.addGap(padding, padding, padding)
									.addGroup(
											layout.createParallelGroup(
													javax.swing.GroupLayout.Alignment.LEADING)
													.addComponent(label, javax.swing.GroupLayout.PREFERRED_SIZE,
															20, javax.swing.GroupLayout.PREFERRED_SIZE)
													.addComponent(tName, javax.swing.GroupLayout.PREFERRED_SIZE, 20,
															javax.swing.GroupLayout.PREFERRED_SIZE)
													.addComponent(tCriteria, javax.swing.GroupLayout.PREFERRED_SIZE,
															20, javax.swing.GroupLayout.PREFERRED_SIZE)
													.addComponent(tLifespan, javax.swing.GroupLayout.PREFERRED_SIZE,
															20, javax.swing.GroupLayout.PREFERRED_SIZE)
													.addComponent(sColor, javax.swing.GroupLayout.PREFERRED_SIZE,
															20, javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(0,
											0, 0)));
		}
	}

	/**
	 * Builds the header strip and the scroll area below it. The header holds the count field, the
	 * + and - buttons and the colour-target choice; setParameters and updateFlags later fill the
	 * scroll area with rows. Every field used by the other methods is created here, so this must
	 * run before them.
	 */
	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		tCount = new MicrobeJTextField();
		bOption1 = new javax.swing.JToggleButton();
		bOption2 = new javax.swing.JToggleButton();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		cbColorType = new AutoComboBox();
		jScrollType = new javax.swing.JScrollPane();

		jPanel1.setBorder(javax.swing.BorderFactory
				.createLineBorder(new java.awt.Color(204, 204, 204)));

		tCount.setFont(new java.awt.Font("Tahoma", 1, 10));
		tCount.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		tCount.setText("2");
		tCount.setToolTipText("The maximum number of Pixels a Maxima is allowed to move between two succeeding frames. Values may range between 0 (no displacement) and ?Infinity?.");

		bOption1.setFont(new java.awt.Font("Tahoma", 0, 10));
		bOption1.setText("+");
		bOption1.setToolTipText("Opens the Advanced Contour Options dialog box");
		bOption1.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// Pressing + appends a row through addEvent.
		bOption1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bOption1ActionPerformed(evt);
			}
		});

		bOption2.setFont(new java.awt.Font("Tahoma", 0, 10));
		bOption2.setText("-");
		bOption2.setToolTipText("Opens the Advanced Contour Options dialog box");
		bOption2.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// Pressing - removes the last row through removeEvent.
		bOption2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bOption2ActionPerformed(evt);
			}
		});

		jLabel2.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel2.setText("Count:");

		jLabel3.setFont(new java.awt.Font("Tahoma", 0, 10));
		jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jLabel3.setText("Apply Color to :");

		cbColorType.setFont(new java.awt.Font("Tahoma", 0, 10));
		// The item order defines the saved COLOR_OUTPUT value: 0 is Trajectory, 1 is Canvas and 2
		// is Both. Reordering the items changes what stored values mean.
		cbColorType.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "Trajectory", "Canvas", "Both" }));
		cbColorType.setToolTipText("");
		cbColorType.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cbColorTypeActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Lays the header out in one line: count label, count field, the two 15-pixel buttons with
		// no gap between them, the colour label and the choice box. A trailing gap absorbs the
		// extra width.
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGap(5, 5, 5)
										.addComponent(jLabel2,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												40,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												tCount,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												40,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(2, 2, 2)
										.addComponent(
												bOption1,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												15,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(0, 0, 0)
										.addComponent(
												bOption2,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												15,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(5, 5, 5)
										.addComponent(
												jLabel3,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												88,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												cbColorType,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												81,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addContainerGap(153, Short.MAX_VALUE)));
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(
								javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGap(5, 5, 5)
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																		.addComponent(
																				cbColorType,
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				20,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				jLabel3,
																				javax.swing.GroupLayout.Alignment.TRAILING,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				20,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addComponent(
																bOption2,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																20,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																bOption1,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																20,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																tCount,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																20,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jLabel2,
																javax.swing.GroupLayout.Alignment.TRAILING,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																20,
																javax.swing.GroupLayout.PREFERRED_SIZE))
										.addGap(5, 5, 5)));

		jScrollType.setBorder(javax.swing.BorderFactory
				.createLineBorder(new java.awt.Color(204, 204, 204)));
		// Both the header and the scroll area span the full width inside 2-pixel margins.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addGap(2, 2, 2)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(jScrollType)
												.addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)).addGap(2, 2, 2)));
		// The header keeps its preferred height, and the scroll area (preferred 228) takes all
		// remaining vertical space.
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addGap(2, 2, 2)
						.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(2, 2, 2)
						.addComponent(jScrollType, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE).addGap(2, 2,
								2)));
	}

	/**
	 * Handler for the + button.
	 */
	private void bOption1ActionPerformed(java.awt.event.ActionEvent evt) {
		addEvent();
	}

	/**
	 * Handler for the - button.
	 */
	private void bOption2ActionPerformed(java.awt.event.ActionEvent evt) {
		removeEvent();
	}

	private void cbColorTypeActionPerformed(java.awt.event.ActionEvent evt) {

	}
}
