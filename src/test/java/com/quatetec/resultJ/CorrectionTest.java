/*
 * Builds CorrectionParameters from a Property and checks the Correcter each produces from the
 * reference values REF. REF = 2, 4, 6, 8, 10 has median 6, mean 6 and max 10. Subtracting the
 * median from 7 gives 1, and dividing 5 by the max gives 0.5.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetec.resultJ.value.CorrectedValue;
import com.quatetec.resultJ.value.FloatValue;

import org.junit.Test;

public class CorrectionTest {

    private static final double[] REF = {2, 4, 6, 8, 10};

    private static CorrectionParameters rule(int mode, String stat) {
        Property p = new Property();
        p.set("NAME", "corrected length");
        p.set("MODE", mode);
        // STAT is stored as the index of the statistic's name; indexOf gives -1 for a name not in
        // STATISTIC_NAME, so names must match exactly.
        p.set("STAT", java.util.Arrays.asList(CorrectionParameters.STATISTIC_NAME).indexOf(stat));
        p.set("VALUE_HEADING", "length");
        return new CorrectionParameters(p);
    }

    @Test
    public void correcterSubtractsDividesOrNormalizes() {
        CorrectionParameters.Correcter subtract = rule(CorrectionParameters.CORRECTION_SUBTRACT, "median").getCorrecter(REF);
        assertEquals(1, subtract.get(7), 1e-9);
        FloatValue v = subtract.getValue(7);
        // Subtraction yields a CorrectedValue that carries its reference, the median 6, under
        // "ref". The normalized value below does not.
        assertTrue(v instanceof CorrectedValue);
        assertEquals(6, ((Number) v.get("ref")).doubleValue(), 1e-9);

        CorrectionParameters.Correcter ratio = rule(CorrectionParameters.CORRECTION_RATIO, "max").getCorrecter(REF);
        assertEquals(0.5, ratio.get(5), 1e-9);

        CorrectionParameters normalize = rule(CorrectionParameters.CORRECTION_NORMALIZE, "mean");
        CorrectionParameters.Correcter n = normalize.getCorrecter(REF);
        assertEquals(0.25, n.get(4), 1e-9);
        assertFalse(n.getValue(4) instanceof CorrectedValue);
        assertEquals("Normalize", CorrectionParameters.getTreeNode(normalize).toString());
        // The space in "corrected length" becomes an underscore in the column name.
        assertEquals("corrected_length", normalize.getName());
        // an empty reference heading means the value column itself
        assertEquals("length", normalize.getHeadings()[1]);
    }
}
