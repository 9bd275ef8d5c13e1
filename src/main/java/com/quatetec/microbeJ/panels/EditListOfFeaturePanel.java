/*
 * Edits a list of features with a single enable tool and no overlay handling. The feature
 * parameters are taken once at construction and are null when no list is given. In that case
 * setIJTools adds only the selecter, deleter and hider; otherwise it also appends each editing
 * tool the feature instance supplies.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.microbeJ.FeatureParameter;
import com.quatetec.microbeJ.ListOfFeature;
import com.quatetec.resultJ.EditTool;
import com.quatetec.resultJ.OverlaySelectionEvent;
import com.quatetec.resultJ.ParticleDeleter;
import com.quatetec.resultJ.ParticleHidder;
import com.quatetec.resultJ.ParticleSelecter;

import ij.gui.Toolbar;
import ij.plugin.tool.PlugInTool;

public class EditListOfFeaturePanel extends EditListOfParticlePanel {

    private final FeatureParameter fParameters;


    public EditListOfFeaturePanel(ListOfFeature listOfFeature) {
        this(listOfFeature, true);
    }

    public EditListOfFeaturePanel(ListOfFeature listOfFeature, boolean enableSelection) {
        super(listOfFeature, enableSelection);
        fParameters = (listOfFeature != null) ? listOfFeature.getFeatureParameters() : null;
        EditTool[] tools = new EditTool[]{
                new EditTool("accept_mini", "Enable the Particle(s)", "E")
        };
        initTools(listOfFeature, tools);
    }

    @Override
    public void updateTools(int transformation) {
        super.updateTools(transformation);
    }

    @Override
    public void toolAction(int toolIndex, EditTool tool) {
        // Only index 1, the enable tool, is forwarded; any other index does nothing.
        switch (toolIndex) {
            case 1: // enable
                super.toolAction(toolIndex, tool);
                break;
        }
    }

    /**
     * Left empty, so this panel neither consumes overlay clicks nor turns them into ROIs.
     */
    @Override
    public void overlayAction(OverlaySelectionEvent event) {
    }

    @Override
    public boolean isParticleDrawerJoinActive() {
        return false;
    }

    @Override
    public void setIJTools() {
        Toolbar.removeMacroTools();
        Toolbar toolbar = Toolbar.getInstance();
        Toolbar.addPlugInTool(new ParticleSelecter());
        // Read after the selecter is added, as in the bacteria panel, so the final setTool goes
        // back to the selecter.
        int mainToolsLength = Toolbar.getToolId();
        Toolbar.addPlugInTool(new ParticleDeleter());
        Toolbar.addPlugInTool(new ParticleHidder());
        if (fParameters != null) {
            // Tools from the feature instance go after the deleter and hider, in the order
            // getEditingTools returns them.
            for (PlugInTool tool : fParameters.getFeatureInstance().getEditingTools()) {
                Toolbar.addPlugInTool(tool);
            }
        }
        toolbar.setTool(mainToolsLength);
    }

}
