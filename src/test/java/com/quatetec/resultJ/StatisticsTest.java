/*
 * Checks the statistics helpers against fixed numbers: Shapiro-Wilk W and p, the p-values of the
 * t-tests and the Mann-Whitney test with their labels, the binning of a numeric column into
 * labelled categories, and series titles that act as dataset keys.
 */
package com.quatetec.resultJ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class StatisticsTest {

    private static final double[] G1 = {2.1, 3.4, 1.9, 5.6, 4.4, 3.3, 2.8, 3.9, 4.1, 3.6, 2.2, 3.0, 4.8, 3.1, 2.7, 3.5, 4.0, 2.9, 3.8, 3.2};
    /**
     * Each value of G2 is 1.2 times the matching G1 value plus 0.77, so the pairs differ by an
     * amount with little spread.
     */
    private static final double[] G2 = {3.29, 4.85, 3.05, 7.49, 6.05, 4.73, 4.13, 5.45, 5.69, 5.09, 3.41, 4.37, 6.53, 4.49, 4.01, 4.97, 5.57, 4.25, 5.33, 4.61};
    /**
     * Nineteen evenly spaced values and one outlier of 100 make a sample far from normal.
     */
    private static final double[] SKEWED = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 100};

    /**
     * W and p of samples of 3, 5, 11 and 20 values (each branch of the coefficients and the
     * p-value) against a reference implementation.
     */
    @Test
    public void shapiroWilkOnKnownData() {
        double[][] data = {{1, 2, 4}, {12, 1, 7, 2, 4}, {148, 154, 158, 160, 161, 162, 166, 170, 182, 195, 236}, G1};
        double[][] expected = {{0.9642857142857142, 0.6368868450289689}, {0.9207291922919809, 0.5346547532930732},
            {0.7888146948631716, 0.006703814061898823}, {0.9777756773190309, 0.9022582552881941}};
        for (int i = 0; i < data.length; i++) {
            double w = NormalityTest.shapiro_wilk_statistic(data[i], true);
            assertEquals(expected[i][0], w, 1e-4);
            // The p-value tolerance is 1% of the expected value, so it is relative rather than
            // absolute.
            assertEquals(expected[i][1], NormalityTest.shapiro_wilk_pvalue(w, data[i].length), expected[i][1] * 1e-2);
        }
        assertTrue(Double.isNaN(NormalityTest.shapiro_wilk_statistic(new double[]{1, 2, Double.NaN}, true)));
        // A NaN in the sample and a sample with no spread both give NaN for W.
        assertTrue(Double.isNaN(NormalityTest.shapiro_wilk_statistic(new double[]{3, 3, 3, 3}, true)));
    }

    @Test
    public void pValuesOfTheThreeTests() {
        assertEquals(5.672594738126681e-05, PValue.getPValue(PValue.STAT_T_TEST, G1, G2, 2, 0.05), 1e-9);
        // Paired by index, the differences are nearly constant, which drives the paired p far
        // below the unpaired one.
        assertEquals(7.663117727182186e-19, PValue.getPValue(PValue.STAT_T_TEST_PAIRED, G1, G2, 2, 0.05), 1e-22);
        assertEquals(0.00012247789094552256, PValue.getPValue(PValue.STAT_MANN_WHITNEY, G1, G2, 2, 0.05), 1e-8);
        // Passing 1 instead of 2 as the fourth argument halves the Mann-Whitney p.
        assertEquals(0.00012247789094552256 / 2, PValue.getPValue(PValue.STAT_MANN_WHITNEY, G1, G2, 1, 0.05), 1e-8);
        // a group that fails the normality test gets no t-test
        assertTrue(Double.isNaN(PValue.getPValue(PValue.STAT_T_TEST, G1, SKEWED, 2, 0.05)));
        assertTrue(Double.isNaN(PValue.getPValue(PValue.STAT_NONE, G1, G2, 2, 0.05)));

        PValue p = PValue.getPValue(PValue.STAT_MANN_WHITNEY, G1, G2, 2, 0.05, "a", "b");
        p.setMode(PValue.MODE_STARS);
        // A p of about 0.00012 is below 0.001, which earns three stars, while 0.05 passed to
        // getLabel is labelled not significant.
        assertEquals("***", p.getLabel());
        assertEquals("ns", p.getLabel(0.05));
        p.setMode(PValue.MODE_LOWER);
        assertEquals("p<0.001", p.getLabel());
    }

    /**
     * Lengths binned in 4 bins over 0..10; the bin labels sort by index.
     */
    @Test
    public void categoryBinsValuesWithBinLabels() {
        Property p = new Property();
        p.set("P", "length");
        p.set("P_RANGE_MIN", 0.0);
        p.set("P_RANGE_MAX", 10.0);
        p.set("P_BIN_ACTIVE", true);
        p.set("P_BIN", 4);
        CategoryHeading heading = new CategoryHeading(p, "P");
        Object[][] category = {{0.5, 3.0, 9.9, 12.0}};
        heading.setCategory(category, 0);
        BinLabel[] labels = heading.binLabels;
        // With 4 bins over 0..10, each bin is 2.5 wide: 0.5 lands in bin 0, 3.0 in bin 1 and 9.9
        // in bin 3, and 12.0, above the range, also lands in the last bin. The values are replaced
        // in place by their labels.
        assertArrayEquals(new Object[]{labels[0], labels[1], labels[3], labels[3]}, category[0]);
        assertEquals("2.5-5", labels[1].toString());
        assertTrue(labels[0].compareTo(labels[3]) < 0);
    }

    /**
     * A series title is the dataset key: equal by value whatever the count, shown with the count,
     * and found by a colour label that names its value.
     */
    @Test
    public void seriesTitleIsTheSeriesKey() {
        SeriesTitle wt = new SeriesTitle("WT", 12);
        assertEquals(new SeriesTitle("WT", 3), wt);
        assertEquals(new SeriesTitle("WT", 3).hashCode(), wt.hashCode());
        assertEquals("WT (n=12)", wt.toString());
        Comparable[] keys = {new SeriesTitle("mutant", 4), wt};
        // The label "WT" matches the key at index 1, although that key also carries its count.
        assertEquals(1, new ColoredLabel("WT", Color.RED).getIndex(keys));
    }
}
