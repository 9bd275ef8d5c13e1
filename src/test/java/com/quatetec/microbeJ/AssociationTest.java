/*
 * Builds oval cells with Bacteria and 4 px children with link. One test orders a list with
 * setAssociationIndex, one sets an outside parent anchor before computing the relative position,
 * and one reads the orthogonal location keys through the association's properties.
 */
package com.quatetec.microbeJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quatetec.resultJ.FloatPoint;
import com.quatetec.resultJ.ImPosition;

import ij.gui.OvalRoi;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The links of children to a cell beyond the drawn-image path: the ranking of children of which
 * some could not be placed, and the location of a child whose parent is not kept.
 */
public class AssociationTest {

    private static Association link(Particle cell, double x, double y) {
        // The child is a 4 by 4 oval centred on (x, y), and its anchor is that centre, marked as
        // inside the parent.
        Particle child = new Particle(-1, "c", new OvalRoi(x - 2, y - 2, 4, 4), new ImPosition(), null, new Parameter());
        ParentAssociation pa = new ParentAssociation();
        pa.setInside(true);
        pa.setChildAnchor(new FloatPoint(child.getX(), child.getY()));
        return new Association(cell, child, pa);
    }

    @Test
    public void unplacedChildrenAreRankedLast() {
        // Both cells are 70 by 20 ovals. This one has its centre at (55, 30); the rejected one
        // lies 40 px lower, and its child at (50, 70) sits at that cell's centre.
        Bacteria cell = new Bacteria(1, "b1", new OvalRoi(20, 20, 70, 20), new ImPosition(), null, new Parameter());
        Bacteria rejected = new Bacteria(2, "b2", new OvalRoi(20, 60, 70, 20), new ImPosition(), null, new Parameter());
        rejected.setRelevant(false);
        Association unplaced = link(rejected, 50, 70);
        Association far = link(cell, 55, 36);
        Association near = link(cell, 40, 31);
        ArrayList<Association> list = new ArrayList<Association>();
        // Added far, unplaced, near, so the expected order can only come from setAssociationIndex
        // and not from insertion order.
        list.add(far);
        list.add(unplaced);
        list.add(near);
        Association.setAssociationIndex(list);
        assertSame(near, list.get(0));
        assertSame(far, list.get(1));
        assertSame(unplaced, list.get(2));
        // Ranks are 1-based among the placed children; the unplaced child is only checked to come
        // last.
        assertEquals(1, near.getRelativePosition().index);
        assertEquals(2, far.getRelativePosition().index);

        // the child of a cell that is not kept has no location, and asking for it gives nothing
        assertNull(unplaced.getLocationValue().get("relative_position"));
        assertNull(unplaced.getLocationValue().get("orthogonal.x"));
        assertNull(unplaced.getProperties().get("location.cartesian.x"));
    }

    @Test
    public void outsideChildIsClassedByItsOwnPosition() {
        Bacteria cell = new Bacteria(1, "b1", new OvalRoi(20, 20, 70, 20), new ImPosition(), null, new Parameter());
        // below the cell past its body, while the outline point nearest to it is not
        Association a = link(cell, 84, 50);
        // The anchor settings go in before setRelativePosition, which reads them; the nearest
        // outline point is taken from a.ref.
        a.parentAssociation.setInside(false);
        a.parentAssociation.setUseParentAnchor(true);
        a.parentAssociation.setParentAnchor(cell.getNearestPoint(a.ref));
        a.setRelativePosition();
        assertTrue(a.isPolar());
    }

    @Test
    public void orthogonalLocationKeysResolve() {
        Bacteria cell = new Bacteria(1, "b1", new OvalRoi(20, 20, 70, 20), new ImPosition(), null, new Parameter());
        Association a = link(cell, 40, 34);
        // Each key must be listed with the PARENT. prefix and must also resolve without it on the
        // association's own properties.
        for (String label : new String[]{"location.orthogonal.x", "location.orthogonal.y"}) {
            assertTrue(Association.getListProperty().contains("PARENT." + label));
            assertNotNull(label, a.getProperties().get(label));
        }
        // The property must equal rel.y of the relative position, compared as a double within
        // 1e-6.
        assertEquals(a.getRelativePosition().rel.y, ((Number) a.getProperties().get("location.orthogonal.y")).doubleValue(), 1e-6);
    }
}
