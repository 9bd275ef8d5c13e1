/*
 * Wraps a particle type's EVENT settings and applies them. mark() checks each kept particle of a
 * list against the event criteria in order, then writes the first matching event's number and
 * title onto the particle, or removes them when nothing matches.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Criteria;
import com.quatetec.resultJ.EditListTableModel;
import com.quatetec.resultJ.Property;

import java.awt.Color;
import java.io.Serializable;

/**
 * The event settings of one particle type, as EventParameter.toArray builds them from the Events
 * tab of each type (kept under EVENT in the particle settings). Each event is named by its title
 * and coloured by its colour; mark() gives it to the particles that meet its criterion.
 */
public class FlagParameter extends EventParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public FlagParameter(Property prop) {
        // A null Property is replaced by an empty one, so the superclass always has settings to
        // read.
        super(prop != null ? prop : new Property());
    }

    /**
     * The event settings of a particle type (its EVENT entry), or null when it has none.
     */
    public static FlagParameter get(Parameter parameter) {
        Property p = parameter != null ? parameter.getP("EVENT") : null;
        return p != null ? new FlagParameter(p) : null;
    }

    /**
     * Marks each kept particle of the list with the first event whose criterion it meets (an
     * empty criterion marks none), as the edit window's event tool does: EVENT is the event's
     * number (1-based; none when no criterion is met) and EVENT_TITLE its title. With the canvas
     * output (1 or 2) a marked particle takes the event's colour. Returns how many particles were
     * marked; nothing is marked when the settings are off.
     */
    public int mark(ListOfParticle list) {
        int count = 0;
        if (!isActive() || list == null) {
            return count;
        }
        Criteria[] criteria = getCriteria();
        for (Particle p : list.getRelevantParticles()) {
            int event = 0;
            // The criteria are tested against the particle's values gathered into one Property.
            Property values = EditListTableModel.toProperty(p);
            // The loop stops at the first match because event becomes non-zero. For example, with
            // criterion 0 inactive and criterion 1 met, event is 2.
            for (int i = 0; i < criteria.length && event == 0; i++) {
                if (criteria[i] != null && criteria[i].isActive() && criteria[i].isTrue(values)) {
                    event = i + 1;
                }
            }
            if (event > 0) {
                String title = getTitle(event - 1);
                p.setProperty(ListOfParticle.EVENT, event);
                // An empty or missing title falls back on a numbered name, such as Flag 2.
                p.setProperty("EVENT_TITLE", title != null && !title.isEmpty() ? title : "Flag " + event);
                Color color = getColor(event - 1);
                if (getOutputMode() >= 1 && color != null) {
                    p.setColor(color);
                }
                count++;
            } else {
                // A particle that no longer meets any criterion loses the marks of an earlier run,
                // so running mark again leaves no stale event.
                p.getProperties().remove(ListOfParticle.EVENT);
                p.getProperties().remove("EVENT_TITLE");
            }
        }
        return count;
    }
}
