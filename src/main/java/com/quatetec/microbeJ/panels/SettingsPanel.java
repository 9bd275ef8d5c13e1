/*
 * Builds the settings editor for one particle type and converts it to and from a single Property.
 * The source channel and background are plain controls, and each settings panel is wrapped in a
 * Tab with an "Active" box. setParameters keeps the given Property and hands it to every Tab.
 * getParameters starts from that Property, overwrites what the controls show, then lets each Tab
 * write its entries, so keys no control owns survive a round trip. load and save go through these
 * two methods.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.resultJ.ImCalibration;
import com.quatetec.resultJ.ImPlus;
import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.panels.AbstractPanel;
import com.quatetec.resultJ.panels.ParameterPanel;
import com.quatetec.resultJ.panels.ParentPanel;
import com.quatetec.resultJ.ui.MicrobeJComboBox;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The settings of one particle type, kept as one Property: the image source and background on
 * top, then one tab per settings panel (Filter, Peak fit, Direction, Shift, Events), each with an
 * on/off box that enables the panel. It is the panels' parent (source, background, image for the
 * Filter test) and loads and saves the settings file.
 *
 * Keys: CHANNEL (0-based source channel, read by Parameter), BACKGROUND (0 dark, 1 light, read by
 * ThresholdParameter), the Filter, Peak fit, Direction and Shift entries side by side with their
 * on/off keys FILTER, PEAK_FIT, DIRECTION and SHIFT, and the Events entries as a Property of their
 * own under EVENT (with ACTIVE and NAME, read by EventParameter).
 */
public class SettingsPanel extends JPanel implements ParentPanel, ParameterPanel {

    public static final String EVENT = "EVENT";
    public static final int CHANNEL_COUNT = 6;

    /**
     * Kept in insertion order, which is the tab order and the order in which tabs read and write
     * settings.
     */
    private final ArrayList<Tab> tabs = new ArrayList<Tab>();
    private final FilterPanel filterPanel;
    private final PeakFitPanel peakFitPanel;
    private final DirectionPanel directionPanel;
    private final ShiftPanel shiftPanel;
    private final EventPanel eventPanel;
    private JComboBox cbSource;
    private JCheckBox cDarkBackground;
    private JTabbedPane jTabs;
    /**
     * The last settings shown: their keys no tab writes are kept by getParameters.
     */
    private Property settings = new Property();
    /**
     * Set by setImage and cleared by close; while it is null, getImage falls back to ImageJ's
     * current image.
     */
    private ImPlus image;

    public SettingsPanel() {
        // Must come first, because addTab uses jTabs and setParameters uses the source and
        // background controls.
        initComponents();
        filterPanel = new FilterPanel(this);
        peakFitPanel = new PeakFitPanel(this);
        directionPanel = new DirectionPanel(this);
        shiftPanel = new ShiftPanel(this);
        eventPanel = new EventPanel(this);
        // The on/off defaults are the readers' defaults.
        addTab("Filter", filterPanel, "FILTER", null, true);
        addTab("Peak fit", peakFitPanel, "PEAK_FIT", null, false);
        addTab("Direction", directionPanel, "DIRECTION", null, false);
        addTab("Shift", shiftPanel, "SHIFT", null, false);
        addTab("Events", eventPanel, AbstractPanel.ACTIVE, EVENT, true);
        // The feature types, under FEATURE (read by FeatureParameter.toArray), on with FEATURE_ACTIVE.
        addTab("Features", new MultiFeatureOptionPanel(this), "FEATURE_ACTIVE", null, false);
        // The tabs already showed defaults as they were added; this call also resets the source
        // and background and replaces settings with a fresh Property.
        setParameters(null);
    }

    /**
     * Adds a settings panel as a tab. activeKey is the on/off entry its reader expects (written by
     * the panel from its enabled state); nestKey, when not null, keeps the panel's entries in a
     * Property of their own under that key.
     */
    private void addTab(String title, AbstractPanel panel, String activeKey, String nestKey, boolean defaultOn) {
        final Tab tab = new Tab(title, panel, activeKey, nestKey, defaultOn);
        tabs.add(tab);
        // The panel learns which key holds its on/off state before it is asked for parameters.
        panel.setActiveKey(activeKey);
        JPanel p = new JPanel(new BorderLayout());
        tab.cActive.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ticking the box enables the panel only if the whole settings panel is enabled
                // too.
                tab.panel.setEnabled(isEnabled() && tab.cActive.isSelected());
            }
        });
        p.add(tab.cActive, BorderLayout.NORTH);
        p.add(panel, BorderLayout.CENTER);
        jTabs.addTab(title, p);
        // The tab shows the current settings as soon as it is added.
        tab.set(settings);
    }

    /**
     * Shows the settings of p (null shows the defaults).
     */
    @Override
    public void setParameters(Property p) {
        settings = (p == null) ? new Property() : p;
        int channel = settings.getI("CHANNEL", 0);
        // A channel outside 0..CHANNEL_COUNT-1 falls back to 0: CHANNEL=7 or CHANNEL=-1 both
        // select "Channel 1".
        cbSource.setSelectedIndex(channel >= 0 && channel < CHANNEL_COUNT ? channel : 0);
        // A missing BACKGROUND counts as 1 (light), which leaves the box unticked; only 0 ticks
        // it.
        cDarkBackground.setSelected(settings.getI("BACKGROUND", 1) == 0);
        for (Tab tab : tabs) {
            tab.set(settings);
        }
    }

    /**
     * The settings as shown, in a new Property that also keeps the keys of the last settings shown
     * that no tab writes.
     */
    @Override
    public Property getParameters() {
        // Starts from the last settings shown, so keys that neither the controls nor the tabs
        // write are kept.
        Property p = new Property(settings);
        // The value returned by setSilent is put back once all the writes are done.
        boolean silent = p.setSilent(true);
        p.set("CHANNEL", cbSource.getSelectedIndex());
        // The reverse of the mapping in setParameters: a ticked box is 0, an unticked box is 1.
        p.set("BACKGROUND", cDarkBackground.isSelected() ? 0 : 1);
        for (Tab tab : tabs) {
            tab.get(p);
        }
        p.setSilent(silent);
        return p;
    }

    /**
     * Shows the settings saved in file.
     */
    public void load(File file) throws IOException {
        Property p = new Property();
        // If reading fails, the exception leaves before setParameters, so the settings shown stay
        // unchanged.
        p.read(file);
        setParameters(p);
    }

    /**
     * Saves the settings shown to file.
     */
    public void save(File file) throws IOException {
        // Goes through getParameters, so the file also keeps keys from the last settings shown
        // that no control writes.
        getParameters().save(file);
    }

    @Override
    public String getSource() {
        // Returns the item's label, such as "Channel 1", not the 0-based index that is stored
        // under CHANNEL.
        return (String) cbSource.getSelectedItem();
    }

    @Override
    public boolean isDarkBackground() {
        return cDarkBackground.isSelected();
    }

    /**
     * The image given by setImage, or else ImageJ's current image (null when none is open).
     */
    @Override
    public ImPlus getImage() {
        // An image given by setImage takes precedence over whatever ImageJ has open.
        if (image != null) {
            return image;
        }
        ImagePlus imp = WindowManager.getCurrentImage();
        // Each call wraps the current ImageJ image in a new ImPlus.
        return imp != null ? new ImPlus(imp) : null;
    }

    @Override
    public void setImage(ImPlus image) {
        this.image = image;
        // Clearing the image with null leaves the unit the panels already have.
        if (image != null) {
            setCalibration(image.getImCalibration());
        }
    }

    /**
     * Gives the panels the unit of the calibration.
     */
    @Override
    public void setCalibration(ImCalibration calibration) {
        // A null calibration is ignored, and the previous unit stays.
        if (calibration != null) {
            setUnit(calibration.getFormattedUnit());
        }
    }

    /**
     * Gives every panel the words its criteria fields complete.
     */
    public void setAutoTextField(ArrayList<String> words) {
        for (Tab tab : tabs) {
            tab.panel.setAutoTextField(words);
        }
    }

    /**
     * Tells every panel the length unit ("p" for pixels).
     */
    private void setUnit(String unit) {
        for (Tab tab : tabs) {
            tab.panel.setUnit(unit);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cbSource.setEnabled(enabled);
        cDarkBackground.setEnabled(enabled);
        for (Tab tab : tabs) {
            tab.cActive.setEnabled(enabled);
            // A panel is enabled only when the whole panel is enabled and the panel's own box is
            // ticked.
            tab.panel.setEnabled(enabled && tab.cActive.isSelected());
        }
    }

    @Override
    public void close() {
        // After close, getImage returns ImageJ's current image again.
        image = null;
    }

    private void initComponents() {
        Font font = new Font("Tahoma", 0, 10);
        JLabel lSource = new JLabel("Source:");
        lSource.setFont(font);
        String[] channels = new String[CHANNEL_COUNT];
        for (int i = 0; i < channels.length; i++) {
            // The labels are 1-based while the index is 0-based: index 0 is "Channel 1".
            channels[i] = "Channel " + (i + 1);
        }
        cbSource = new MicrobeJComboBox();
        cbSource.setFont(font);
        cbSource.setModel(new DefaultComboBoxModel(channels));
        cbSource.setToolTipText("Channel of the image the particles are detected in");
        cDarkBackground = new JCheckBox("Dark background");
        cDarkBackground.setFont(font);
        cDarkBackground.setToolTipText("Bright particles on a dark background");
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        top.add(lSource);
        top.add(cbSource);
        top.add(cDarkBackground);
        jTabs = new JTabbedPane();
        jTabs.setFont(font);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        add(top, BorderLayout.NORTH);
        add(jTabs, BorderLayout.CENTER);
    }

    /**
     * One settings panel, its on/off box and where its entries are kept.
     */
    private final class Tab {

        final AbstractPanel panel;
        final String activeKey;
        final String nestKey;
        final boolean defaultOn;
        final JCheckBox cActive;

        Tab(String title, AbstractPanel panel, String activeKey, String nestKey, boolean defaultOn) {
            this.panel = panel;
            this.activeKey = activeKey;
            this.nestKey = nestKey;
            this.defaultOn = defaultOn;
            this.cActive = new JCheckBox("Active");
            this.cActive.setFont(new Font("Tahoma", 1, 10));
            this.cActive.setToolTipText("Turns the " + title + " settings on or off");
        }

        /**
         * Shows the tab's entries of p (the defaults when they are missing).
         */
        void set(Property p) {
            // With no nestKey the tab reads the shared Property; Events, for example, reads the
            // sub-Property under EVENT.
            Property q = nestKey == null ? p : p.getP(nestKey);
            // A missing Property or a missing key gives the default: with no FILTER key, the
            // Filter tab is on.
            boolean on = (q != null && activeKey != null) ? q.getB(activeKey, defaultOn) : defaultOn;
            // q may be null here when the nested Property is absent; the panel then shows its own
            // defaults.
            panel.setParameters(q);
            cActive.setSelected(on);
            // The panel follows the box, but only while the settings panel as a whole is enabled.
            panel.setEnabled(SettingsPanel.this.isEnabled() && on);
        }

        /**
         * Writes the tab's entries into p.
         */
        void get(Property p) {
            // The box, not the panel's enabled state, tells whether the tab is on, so a disabled
            // window still saves the tab as it is.
            boolean enabled = panel.isEnabled();
            // The panel is briefly given the box's state because it writes its activeKey from its
            // enabled state.
            panel.setEnabled(cActive.isSelected());
            if (nestKey == null) {
                panel.getParameters(p, 0);
            } else {
                // Nested entries are written to a fresh Property, which is then stored whole under
                // nestKey.
                p.set(nestKey, panel.getParameters(null, 0));
            }
            // Restores the panel's previous enabled state, so reading the parameters does not
            // change what is shown.
            panel.setEnabled(enabled);
        }
    }
}
