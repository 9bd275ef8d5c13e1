/*
 * Parses text expressions with Criteria and evaluates them against a Property of named values.
 * cell stores length as a number and width as the string "0.8". Comparisons therefore also
 * exercise string-to-number conversion.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CriteriaTest {

    private static Property cell(double length, String type) {
        Property p = new Property();
        p.set("length", length);
        p.set("width", "0.8");
        p.set("type", type);
        return p;
    }

    @Test
    public void filterOnAParticlesValues() {
        // Width 0.8 keeps the width >= 1 branch false, so each result depends on the length and
        // type tests.
        Criteria c = new Criteria("length > 2 && type == 'rod shape' or width >= 1");
        assertTrue(c.isTrue(cell(3, "rod shape")));
        assertFalse(c.isTrue(cell(1.5, "rod shape")));
        assertFalse(c.isTrue(cell(3, "coccus")));
        // A single "=" compares for equality, and the string "0.8" is used as a number: 0.8 * 2 =
        // 1.6 < 2.
        assertTrue(new Criteria("length = 3 and width*2 < 2").isTrue(cell(3, "")));
        // An unknown name, an empty expression and a truncated one give false, true and false;
        // none of them throws.
        assertFalse(new Criteria("missing > 0").isTrue(cell(3, "")));
        assertTrue(new Criteria("").isTrue(cell(0, "")));
        assertFalse(new Criteria("length >").isTrue(cell(3, "")));
    }

    @Test
    public void ifAndConcatInAnExpression() {
        Criteria c = new Criteria("concat(if(length > 2, 'long', 'short'), '-', type) == 'long-rod'");
        assertTrue(c.isTrue(cell(3, "rod")));
        assertFalse(c.isTrue(cell(1, "rod")));
        assertEquals("short-rod", new Criteria("concat(if(length > 2, 'long', 'short'), '-', type)")
                .evaluate(cell(1, "rod")));
        // Type equals "rod", so the else branch is taken: length + 1 = 4.0, returned as a Double.
        assertEquals(4.0, new Criteria("if(type != 'rod', 1, length + 1)").evaluate(cell(3, "rod")));
    }
}
