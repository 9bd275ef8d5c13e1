/*
 * Wraps an option's settings panel in a collapsible frame: a header toggle button shows or hides
 * the content, which sits under a titled border. Parameters pass straight through to the content,
 * either into the same Property or into a sub-Property under getProperty(). Unit and completion
 * words also pass straight through. This panel's enabled state is copied onto the content and the
 * header by refreshControls. The constructor builds the components and calls getOptionLabel,
 * getTitle and getIcon before a subclass's own fields are set, so overrides must not rely on them.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParentPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Collapsible frame around an option's settings panel: a header button with the option's icon and
 * label shows or hides the content, framed under getTitle(). The content's entries are kept in a
 * Property of their own under getProperty() (in the same Property when that is null).
 */
public abstract class OptionExpandPanel extends AbstractPanel {

    /**
     * Placed inside jPanelContent by initComponents; every parameter, unit and enabled call is
     * forwarded to it.
     */
    protected final AbstractPanel content;
    private JToggleButton bHeader;
    private JPanel jPanelContent;

    public OptionExpandPanel(ParentPanel parent, AbstractPanel content) {
        super(parent);
        this.content = content;
        initComponents();
    }

    /**
     * Title of the frame around the content.
     */
    public abstract String getTitle();

    /**
     * Label of the header button.
     */
    public abstract String getOptionLabel();

    /**
     * Level of the results output that this option adds to (read by the owner).
     */
    public abstract int getLevelOutput();

    /**
     * Key under which the content's entries are nested, or null to keep them in the same Property.
     */
    public String getProperty() {
        return null;
    }

    /**
     * Icon of the header button, or null for none.
     */
    public ImageIcon getIcon() {
        return null;
    }

    @Override
    public String getLabel() {
        return getOptionLabel();
    }

    @Override
    public void setParameters(Property p) {
        // A null p becomes an empty Property, so the content never receives null in the flat case.
        Property property = (p == null) ? new Property() : p;
        // If getProperty() returns "X", the content reads only the entries under p's "X"
        // sub-Property; otherwise it reads p itself.
        content.setParameters(getProperty() != null ? property.getP(getProperty()) : property);
        // Reapplies this panel's enabled state once the content has loaded its values.
        refreshControls();
    }

    @Override
    public Property getParameters(Property property, int flags) {
        // The base class writes its own entries first; the content's entries are then added to the
        // same Property.
        Property p = super.getParameters(property, flags);
        if (getProperty() != null) {
            // In the nested case the content writes into a fresh Property, which is stored whole
            // under the key.
            p.set(getProperty(), content.getParameters(null, flags));
        } else {
            content.getParameters(p, flags);
        }
        return p;
    }

    @Override
    public void refreshControls() {
        // The content and the header always follow this panel's enabled state.
        content.setEnabled(isEnabled());
        bHeader.setEnabled(isEnabled());
    }

    @Override
    public void setUnit(String unit) {
        content.setUnit(unit);
    }

    @Override
    public void setAutoTextField(ArrayList<String> words) {
        content.setAutoTextField(words);
    }

    /**
     * Shows (true) or hides the content.
     */
    private void setExpanded(boolean expanded) {
        // Keeps the button in step when expansion is set from code, as in initComponents.
        bHeader.setSelected(expanded);
        jPanelContent.setVisible(expanded);
        // Revalidation is needed because hiding the content changes this panel's preferred size.
        revalidate();
        repaint();
    }

    private void initComponents() {
        bHeader = new JToggleButton(getOptionLabel(), getIcon());
        bHeader.setFont(new Font("Tahoma", 1, 10));
        bHeader.setHorizontalAlignment(SwingConstants.LEFT);
        bHeader.setToolTipText("Shows or hides the " + getTitle());
        bHeader.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button has already toggled when the action fires, so its new state gives the
                // wanted expansion.
                setExpanded(bHeader.isSelected());
            }
        });
        jPanelContent = new JPanel(new BorderLayout());
        jPanelContent.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(204, 204, 204)), getTitle()));
        jPanelContent.add(content, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        add(bHeader, BorderLayout.NORTH);
        add(jPanelContent, BorderLayout.CENTER);
        // Every option starts expanded.
        setExpanded(true);
    }
}
