/*
 * Turns one association's localization into a fixed list of answers, one per entry of LABELS, and
 * also stores the localization name as the string value. The constructor fills the objects array
 * in the same order as LABELS. get(label) finds the label's position and returns the object at
 * that position, and any other label goes to the superclass.
 */
package com.quatetec.microbeJ.value;

import com.quatetec.microbeJ.Association;
import com.quatetec.resultJ.RelativePosition;
import com.quatetec.resultJ.value.StringValue;

import java.io.Serializable;

public class AssociationLocalizationValue extends StringValue implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Position i here names objects[i], so any reordering must also reorder the writes in the
     * constructor.
     */
    public static final String[] LABELS = new String[]{
            "title", 
            "index", 
            "side", 
            "axis", 
            "inside", 
            "outside",
            "branch",
            "pole",
            "midcell",
            "polar",
            "betwixt",
            "tip",
            "midmost",
    };
	
	final public Object[] objects;
    
    public AssociationLocalizationValue(Association association) {
        RelativePosition rel = association.getRelativePosition();
        objects = new Object[LABELS.length];
        int index = 0;
        int loc = association.getLocalisation();
        // loc is used as an index into LOCALISATION_NAME, so it must be a valid position in that
        // array.
        objects[index++] = Association.LOCALISATION_NAME[loc];
        set(Association.LOCALISATION_NAME[loc]);
        objects[index++] = loc;
        // Side and axis split the normalized y at 0.5: norm.y 0.7 gives side true and axis false,
        // while 0.3 gives the reverse. With no relative position, both are false.
        objects[index++] = rel!=null && rel.norm.y >= 0.5;
        objects[index++] = rel!=null && rel.norm.y < 0.5;
        objects[index++] = association.isInside();
        objects[index++] = !association.isInside();
        // Branch and pole are stored one-based, so an axisId of 0 is reported as 1.
        objects[index++] = association.axisId + 1;
        objects[index++] = association.indicePole + 1;        
        objects[index++] = loc == Association.MIDCELL;
        objects[index++] = loc == Association.POLAR;
        objects[index++] = loc == Association.BETWIXT;
        // Tip is true only for a polar association whose polar.a is at most 1. It is false when
        // there is no relative position.
        objects[index++] = loc==Association.POLAR&&rel!=null&&rel.polar.a<=1;
        objects[index++] = association.isMidmost();
    }
	
	 @Override
	public Object get(String label) {
	    if(objects != null) {
	    	// The loop is bounded by the shorter of the two arrays so that an index never runs
	    	// past either one.
	    	int n = Math.min(LABELS.length, objects.length);
	        for(int i=0; i<n; i++) {
	            if(LABELS[i].equals(label)) return objects[i];
	        }
	    }
	    return super.get(label);
	}
	    
    @Override
    public String[] getLabels() {
        return LABELS;
    }
    
}
