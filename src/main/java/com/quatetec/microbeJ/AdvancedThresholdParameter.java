/*
 * A ThresholdParameter built straight from a Property; it adds nothing here beyond a fixed
 * serialization version, so every setting lives in ThresholdParameter.
 */
package com.quatetec.microbeJ;

import com.quatetec.resultJ.Property;
import com.quatetec.resultJ.ThresholdParameter;

/**
 * The threshold settings of a particle type. Parameter fills the edge-correction fields from its
 * shape filters after building it.
 */
public class AdvancedThresholdParameter extends ThresholdParameter {

    private static final long serialVersionUID = 1L;

    public AdvancedThresholdParameter(Property property) {
        super(property);
    }
}
