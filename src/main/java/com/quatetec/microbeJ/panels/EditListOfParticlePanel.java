/*
 * Routes edits on a particle list to the list itself. Table tool buttons act on the selected rows
 * through toolAction, while clicks and shapes drawn with the image tools arrive in
 * handleOverlayEvent, which picks the handling by tool name. Each edit returns particles, and
 * these are then selected in the table so the user sees what changed. Subclasses supply the image
 * tools and a hook that can intercept selector clicks, and the tools are installed each time the
 * panel turns active.
 */
package com.quatetec.microbeJ.panels;

import com.quatetec.microbeJ.ListOfParticle;
import com.quatetec.microbeJ.Particle;
import com.quatetec.resultJ.EditListPanelTool;
import com.quatetec.resultJ.EditTool;
import com.quatetec.resultJ.ImPosition;
import com.quatetec.resultJ.ImageSelectionEvent;
import com.quatetec.resultJ.OverlaySelectionEvent;
import com.quatetec.resultJ.ParticleSorter;
import com.quatetec.resultJ.TypeParameters;

import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.gui.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Editing panel for a particle list: the list's table and overlay with the tools every particle
 * list has (enable, join, cancel segmentation, cell type), and the results of the ImageJ tools
 * the subclass installs (selector, deleter, hider, drawer, cutter, slicer, outliner, spot drawer,
 * sorter) applied to the list.
 */
public abstract class EditListOfParticlePanel extends EditListPanelTool {

    /**
     * May be null; toolAction and handleOverlayEvent then do nothing, and updateTools disables the
     * list tools.
     */
    protected ListOfParticle listOfParticle;

    public EditListOfParticlePanel(ListOfParticle listOfParticle, boolean enableSelection) {
        super(listOfParticle, enableSelection);
        this.listOfParticle = listOfParticle;
    }

    /**
     * The particles of the selected rows.
     */
    public Particle[] getSelectedParticles() {
        List<Particle> list = new ArrayList<>();
        // Rows holding anything other than a Particle are skipped, so the result can be shorter
        // than the selected row count.
        for (Object o : table.getSelectedObject()) {
            if (o instanceof Particle) {
                list.add((Particle) o);
            }
        }
        return list.toArray(new Particle[0]);
    }

    /**
     * Tools 1 enable, 3 join, 4 cancel segmentation and 5 cell type act on the selected
     * particles; the edited particles are selected afterwards.
     */
    @Override
    public void toolAction(int id, EditTool tool) {
        if (listOfParticle == null) {
            return;
        }
        Particle[] selected = getSelectedParticles();
        // Stays null when the type dialog is skipped or cancelled, which leaves the table
        // selection as it is.
        Particle[] result = null;
        switch (id) {
            case 1: // enable
                result = listOfParticle.enable(selected);
                break;
            case 3: // join
                result = listOfParticle.join(selected);
                break;
            case 4: // cancel segmentation
                result = listOfParticle.cancelSegmentation(selected);
                break;
            case 5: // type
                // The dialog is built from the first selected particle's shape filter, and the
                // answer is applied to every selected particle.
                if (selected.length > 0) {
                    String type = askType(selected[0]);
                    if (type != null) {
                        result = listOfParticle.setType(selected, type);
                    }
                }
                break;
            default:
                // Any other id returns before the active roi is cleared, unlike the handled ids.
                return;
        }
        if (result != null) {
            table.selectRows(result);
        }
        // Runs even when nothing was edited, for example after a cancelled type dialog.
        clearActiveRoi();
    }

    /**
     * Asks for the cell type among the types of the particle's shape filter (or any name); null
     * when cancelled.
     */
    private String askType(Particle p) {
        List<String> titles = new ArrayList<>();
        // Types without a title are left out of the choice.
        for (TypeParameters t : p.getShapeFilter().types) {
            if (t.title != null && !t.title.isEmpty()) {
                titles.add(t.title);
            }
        }
        GenericDialog dlg = new GenericDialog("Cell Type");
        if (titles.isEmpty()) {
            // Free text prefilled with the sorter's current type, used when the filter names no
            // type.
            dlg.addStringField("Cell type:", ParticleSorter.getType(), 15);
        } else {
            // An extra entry that lets the user clear the type; it is mapped to the empty string
            // below.
            titles.add("None");
            dlg.addChoice("Cell type:", titles.toArray(new String[0]), titles.get(0));
        }
        dlg.showDialog();
        if (dlg.wasCanceled()) {
            return null;
        }
        // Read back with the getter that matches the one field that was added: a string field or a
        // choice.
        String type = titles.isEmpty() ? dlg.getNextString().trim() : dlg.getNextChoice();
        // Only the choice list maps None to the empty string; typed text None is kept as typed,
        // and blank typed text returns an empty string, not null.
        return "None".equals(type) && !titles.isEmpty() ? "" : type;
    }

    /**
     * Tools needing a selection are enabled only with one: join needs two.
     */
    @Override
    public void updateTools(int count) {
        // count is the number of selected rows: join needs at least two particles, the other tools
        // need one.
        super.updateTools(count);
        boolean enable = listOfParticle != null;
        setToolActive(0, enable && count > 0); // enable
        setToolActive(2, enable && count > 1); // join
        setToolActive(3, enable && count > 0); // cancel segmentation
        setToolActive(4, enable && count > 0); // type
    }

    /**
     * The subclass's own handling of a click with the selector, before the selecting; it
     * consumes the event to stop the selecting.
     */
    public abstract void overlayAction(OverlaySelectionEvent event);

    /**
     * Installs the list's ImageJ tools in the toolbar.
     */
    public abstract void setIJTools();

    /**
     * Whether a particle drawn with the particle drawer joins the particles it overlaps (when
     * the drawer's "Allow fusion" option is on).
     */
    public boolean isParticleDrawerJoinActive() {
        // Returning false keeps drawn particles separate whatever the fusion preference says.
        return true;
    }

    @Override
    public void setActive(boolean active) {
        // Only a change from inactive to active installs the tools, so repeated setActive(true)
        // calls do not install them again.
        boolean was = isActive();
        super.setActive(active);
        // table is null while the constructor of EditListPanel runs; there is no toolbar
        // without the ImageJ window
        if (active && !was && table != null && Toolbar.getInstance() != null) {
            setIJTools();
        }
    }

    /**
     * A roi drawn with an ImageJ tool may enable the tools that use it.
     */
    @Override
    public void imageSelected(ImageSelectionEvent evt) {
        super.imageSelected(evt);
        // Re-evaluates the tool states with the current row count after the base class has handled
        // the roi.
        updateTools(table.getSelectedRowCount());
    }

    /**
     * Applies the result of the list's ImageJ tools to the list.
     */
    @Override
    public void handleOverlayEvent(OverlaySelectionEvent evt) {
        if (listOfParticle == null) {
            return;
        }
        ImPosition position = evt.getActiveImPosition();
        // Only the Particle items of the event are kept; met may be empty when nothing was hit.
        Particle[] met = toParticles(evt.getSelectedItem());
        if (evt.isTool("Particle selector")) {
            // a click with Shift or Alt only adds to or takes from the selection
            if (!evt.isShiftDown() && !evt.isAltDown()) {
                overlayAction(evt);
            }
            if (!evt.isConsumed()) {
                // Skipped when overlayAction consumed the event.
                select(met, evt.isShiftDown(), evt.isAltDown());
            }
        } else if (evt.isTool("Particle deleter") || evt.isTool("Particle hidder")) {
            // Deleting and hiding are left to the base panel.
            super.handleOverlayEvent(evt);
        } else if (evt.isTool("Particle cutter") || evt.isTool("Particle slicer")) {
            Roi line = evt.getActiveRoi();
            // With no line or no particle met, nothing is cut, but the event is still consumed
            // below.
            if (line != null && met.length > 0) {
                // Cutter and slicer share this call, each passing its drawn line as the only cut;
                // the returned particles are then selected.
                Particle[] rejected = listOfParticle.segment(met, new Roi[]{line}, false);
                table.selectRows(rejected);
            }
            consume(evt);
        } else if (evt.isTool("Particle drawer")) {
            Roi roi = evt.getActiveRoi();
            if (roi != null && roi.isArea()) {
                // Joining needs both the subclass hook and the stored fusion preference, which is
                // off unless set.
                boolean join = isParticleDrawerJoinActive()
                        && Prefs.get("MicrobeJ.ParticleDrawer.fusion", false);
                table.selectRows(listOfParticle.addParticle(roi, position, met, join));
            }
            consume(evt);
        } else if (evt.isTool("Spot drawer")) {
            Roi roi = evt.getActiveRoi();
            if (roi != null && roi.isArea()) {
                // Spots never join: no met particles are passed and join is false.
                table.selectRows(listOfParticle.addParticle(roi, position, null, false));
            }
            consume(evt);
        } else if (evt.isTool("Particle outliner")) {
            // only a closed outline (the double-click) is used; until then it stays on the image
            Roi roi = evt.getActiveRoi();
            if (roi != null && roi.getType() == Roi.POLYGON && evt.getClickCount() > 1) {
                // When exactly one particle was met, its outline is replaced; with none or
                // several, the outline becomes a new particle and the met ones are passed along.
                Particle[] result = met.length == 1 ? listOfParticle.setOutline(met[0], roi)
                        : listOfParticle.addParticle(roi, position, met, false);
                table.selectRows(result);
                // Consumed only once the outline is used, so earlier clicks leave the event
                // unconsumed.
                consume(evt);
            }
        } else if (evt.isTool("Particle sorter")) {
            if (met.length > 0) {
                // Applies the sorter's current type to every particle met.
                table.selectRows(listOfParticle.setType(met, ParticleSorter.getType()));
            }
            consume(evt);
        }
    }

    /**
     * Selects the particles met: with Shift added to the selection, with Alt taken out of it.
     */
    private void select(Particle[] met, boolean add, boolean remove) {
        // A plain click replaces the selection with the particles met, which empties it when
        // nothing was hit.
        if (!add && !remove) {
            table.selectRows(met);
            return;
        }
        // Copied into a list so entries can be removed while scanning.
        List<Object> items = new ArrayList<>();
        for (Object o : table.getSelectedObject()) {
            items.add(o);
        }
        for (Particle p : met) {
            boolean in = false;
            for (int i = 0; i < items.size(); i++) {
                // Identity comparison: a particle counts as selected only if it is the same
                // object.
                if (items.get(i) == p) {
                    in = true;
                    if (remove) {
                        items.remove(i);
                    }
                    break;
                }
            }
            // With Shift and Alt held together, each met particle is toggled: an already selected
            // one is removed, an unselected one is added.
            if (add && !in) {
                items.add(p);
            }
        }
        table.selectRows(items.toArray());
    }

    private void consume(OverlaySelectionEvent evt) {
        // Marks the event as handled and clears both its roi and the panel's active roi, so the
        // drawn shape does not stay on the image.
        evt.consume();
        evt.resetRoi();
        clearActiveRoi();
    }

    private static Particle[] toParticles(Object[] objects) {
        List<Particle> list = new ArrayList<>();
        for (Object o : objects) {
            if (o instanceof Particle) {
                list.add((Particle) o);
            }
        }
        return list.toArray(new Particle[0]);
    }
}
