/*
 * Edits a list of bacteria through eight toolbar actions and through clicks on the image overlay.
 * The constructor registers the tools, and updateTools enables them from the current
 * transformation level and the ROIs at hand. toolAction runs the chosen tool on the selected
 * particles, selects the particles it returns in the table, and clears the active ROI.
 * overlayAction stores a transversal ROI from a click inside a bacterium, which the segment action
 * then uses as its cutting line. setIJTools fills the ImageJ toolbar with the particle editing
 * tools.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.microbeJ.Bacteria;
import com.quatetec.microbeJ.ListOfBacteria;
import com.quatetec.microbeJ.Particle;
import com.quatetec.resultJ.EditTool;
import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.OverlaySelectionEvent;
import com.quatetec.resultJ.ParticleCutter;
import com.quatetec.resultJ.ParticleDeleter;
import com.quatetec.resultJ.ParticleDrawer;
import com.quatetec.resultJ.ParticleHidder;
import com.quatetec.resultJ.ParticleOutliner;
import com.quatetec.resultJ.ParticleSelecter;
import com.quatetec.resultJ.ParticleSlicer;
import com.quatetec.resultJ.ParticleSorter;
import com.quatetec.resultJ.SpotDrawer;

import ij.gui.Roi;
import ij.gui.Toolbar;

import java.awt.Color;

public class EditListOfBacteriaPanel extends EditListOfParticlePanel {

    /**
     * Set by overlayAction from a click inside a bacterium and reset at the start of every overlay
     * event; updateTools and the segment action read it.
     */
    private Roi activeTransversalRoi;
    private Particle activeFeature;


    public EditListOfBacteriaPanel(ListOfBacteria listOfParticle) {
        this(listOfParticle, true);
    }

    public EditListOfBacteriaPanel(ListOfBacteria listOfParticle, boolean enableSelection) {
        super(listOfParticle, enableSelection);
        // Array positions count from 0 while the case labels in toolAction count from 1: the cut
        // tool sits at tools[1], is switched by setToolActive(1, ...) and runs as case 2.
        EditTool[] tools = new EditTool[8];
        tools[0] = new EditTool("accept_mini", "Enable the Particle(s)", "E");
        tools[1] = new EditTool("cut", "Segment the Particle(s)", "C");
        tools[2] = new EditTool("join", "Join The Particle(s)", "J");
        tools[3] = new EditTool("remove", "Cancel Segmentation", "Z");
        tools[4] = new EditTool("type_mini", "Define the Cell Type", "T");
        tools[5] = new EditTool("flipPole", "Flip the Poles of the Particle(s)", "P");
        tools[6] = new EditTool("flipSide", "Flip the Sides of the Particle(s)", "L");
        tools[7] = new EditTool("event", "", "V", "type", 1, 6);
        initTools(listOfParticle, tools);
    }

    @Override
    public void updateTools(int transformation) {
        super.updateTools(transformation);
        boolean enable = (listOfParticle != null);
        // Segmentation also needs a cutting line, taken from either a transversal ROI picked on
        // the overlay or the active ROI. A transformation of 0 or less disables all four tools set
        // here.
        setToolActive(1, enable && transformation > 0 && (activeTransversalRoi != null || activeRoi != null)); // segment
        setToolActive(5, enable && transformation > 0); // flip poles
        setToolActive(6, enable && transformation > 0); // flip sides
        setToolActive(7, enable && transformation > 0); // event
    }

    @Override
    public void toolAction(int toolIndex, EditTool tool) {
        switch (toolIndex) {
            case 1: // enable
            case 3: // join
            case 4: // cancel segmentation
            case 5: // type
                super.toolAction(toolIndex, tool);
                break;
            case 2: // segment
                if (listOfParticle != null && (activeRoi != null || activeTransversalRoi != null)) {
                    // A transversal cut is used when there is no active ROI or when the active ROI
                    // equals the transversal one; otherwise the active ROI cuts. Only one ROI is
                    // passed in either case.
                    boolean transversal = (activeRoi == null || activeRoi.equals(activeTransversalRoi));
                    Roi[] segmentors = (transversal) ? new Roi[]{activeTransversalRoi} : new Roi[]{activeRoi};
                    Particle[] rejected = listOfParticle.segment(getSelectedParticles(), segmentors, transversal);
                    // The particles that the segment call returns as rejected become the table
                    // selection.
                    table.selectRows(rejected);
                    clearActiveRoi();
                }
                break;
            case 6: // flip poles
                if (listOfParticle != null) {
                    Particle[] p = listOfParticle.flipPoles(getSelectedParticles());
                    table.selectRows(p);
                    clearActiveRoi();
                }
                break;
            case 7: // flip sides
                if (listOfParticle != null) {
                    Particle[] p = listOfParticle.flipSides(getSelectedParticles());
                    table.selectRows(p);
                    clearActiveRoi();
                }
                break;
            case 8: // event
                if (listOfParticle != null) {
                    // Passes the index held by the eighth tool along with the selected particles.
                    Particle[] p = listOfParticle.setEvent(getSelectedParticles(), tools[7].index);
                    table.selectRows(p);
                    clearActiveRoi();
                }
                break;
        }
    }

    @Override
    public void overlayAction(OverlaySelectionEvent event) {
        // Cleared first, so a click that does not land on a qualifying bacterium leaves no
        // transversal ROI behind.
        activeTransversalRoi = null;
        if (event.isPoint() && event.getSelectedItemCount() == 1) {
            Object obj = event.getSelectedItem(0);
            if (obj instanceof Bacteria) {
                Bacteria bact = (Bacteria) obj;
                FloatPoint p = event.getStartPosition();
                // Only a single-item point click inside a relevant bacterium with mode 2 or higher
                // is handled, and such an event is marked consumed.
                if (bact.isRelevant() && bact.getMode() >= 2 && bact.contains(p.x, p.y)) {
                    event.consume();
                    Particle[] features = bact.affiliation.toParticleArray(1, 0, p.x, p.y, 2.0);
                    activeFeature = features.length > 0 ? features[0] : null;
                    if (activeFeature != null) {
                        // a feature was hit: use its ROI and color it
                        activeTransversalRoi = activeFeature.getRoi();
                        activeTransversalRoi.setStrokeColor(Color.yellow);
                    } else {
                        // otherwise build a transversal ROI at the clicked point
                        // and color it as a new one
                        activeTransversalRoi = bact.getTransversalRoi(p);
                        activeTransversalRoi.setStrokeColor(Color.green);
                    }
                    // The chosen ROI is handed back on the event, and the clicked bacterium
                    // becomes the selected table row.
                    event.setRoi(activeTransversalRoi);
                    table.selectRow(bact);
                }
            }
        }
    }

    @Override
    public void setIJTools() {
        Toolbar.removeMacroTools();
        Toolbar toolbar = Toolbar.getInstance();
        Toolbar.addPlugInTool(new ParticleSelecter());
        // The id read just after the selecter is added is the one setTool restores at the end,
        // after the other tools are appended.
        int mainToolsLength = Toolbar.getToolId();
        Toolbar.addPlugInTool(new ParticleDeleter());
        Toolbar.addPlugInTool(new ParticleHidder());
        Toolbar.addPlugInTool(new ParticleCutter());
        Toolbar.addPlugInTool(new ParticleSlicer());
        Toolbar.addPlugInTool(new ParticleDrawer());
        Toolbar.addPlugInTool(new ParticleOutliner());
        Toolbar.addPlugInTool(new SpotDrawer());
        Toolbar.addPlugInTool(new ParticleSorter());
        toolbar.setTool(mainToolsLength);
    }

}
