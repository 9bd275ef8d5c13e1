/*
 * Holds one p-value between two labelled categories, along with how it is drawn (colour, line
 * thickness, visibility) and how it is formatted as text. The static getPValue runs a chosen
 * Apache Commons Math test on two samples. For t-tests, both samples must first pass a
 * Shapiro-Wilk normality check, or the result is NaN. getLabel turns the value into text according
 * to the display mode.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.inference.TTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class PValue {

    /**
     * Indexed by the STAT_ constants: 0 none, 1 t-Test, 2 paired t-Test, 3 MannWhitney.
     */
    public static final String[] STATISTIC_TEST_NAME = new String[]{"*none*", "t-Test", "paired t-Test", "MannWhitney"};
    /**
     * Indexed by the MODE_ constants: raw, threshold and stars.
     */
    public static final String[] DISPLAY_MODE = new String[]{"raw", "<0.001", "****"};
    public static final int MODE_RAW = 0;
    public static final int MODE_LOWER = 1;
    public static final int MODE_STARS = 2;
    public static final int STAT_NONE = 0;
    public static final int STAT_MANN_WHITNEY = 3;
    public static final int STAT_T_TEST = 1;
    public static final int STAT_T_TEST_PAIRED = 2;

    private final double value;
    private final Comparable label1, label2;
    private Color color;
    private float thickness;
    private int mode;
    private boolean visible;

    public PValue(double value, final Comparable label1, final Comparable label2){
        this.value = value;
        this.visible = true;
        this.label1 = label1;
        this.label2 = label2;
        this.color = Color.GRAY;
        this.thickness = .5f;
        this.mode = MODE_RAW;
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    public int getMode(){
        return mode;
    }

    public void setVisible(boolean visible){
        this.visible = visible;
    }

    public boolean isVisible(){
        return visible;
    }

    public double getValue(){
        return value;
    }

    public Color getColor(){
        return color;
    }

    public void setColor(Color color){
        this.color = color;
    }

    public void setThickness(float thickness){
        this.thickness = thickness;
    }

    public float getThickness(){
        return thickness;
    }

    /**
     * A new stroke is built on each call from the current thickness, which is 0.5 by default.
     */
    public Stroke getStroke(){
        return new BasicStroke(thickness);
    }

    /**
     * Index 0 gives the first label and any other index the second.
     */
    public String getCategoryLabel(int index){
        return (index == 0) ? label1.toString() : label2.toString();
    }

    public String getLabel(){
        return getLabel(value);
    }

    /**
     * In stars mode, 0.003 gives "**" and 0.03 gives "*"; in lower mode, 0.0004 gives "p<0.001"
     * while 0.002 keeps the raw text. A NaN value fails every comparison, so it shows "ns" in
     * stars mode and the raw text otherwise.
     */
    public String getLabel(double value){
        String s = "p=" + RJ.d2s(value, -1);
        switch(mode){
            case MODE_LOWER : return (value < .001) ? "p<0.001" : s;
            case MODE_STARS : if (value < .0001) return "****";
                else if (value < .001) return "***";
                else if (value < .01) return "**";
                else if (value < .05) return "*";
                else return "ns";
            default: return s;
        }
    }

    public static PValue getPValue(int test, double[] group1, double[] group2, int sides, double alpha, final Comparable label1, final Comparable label2){
        return new PValue(getPValue(test, group1, group2, sides, alpha), label1, label2);
    }

    public static double getPValue(int test, double[] group1, double[] group2, int sides, double alpha){
        double pvalue = Double.NaN;
        switch (test){
            case STAT_MANN_WHITNEY:
                // Missing values are dropped and ties get averaged ranks before the test.
                MannWhitneyUTest mann = new MannWhitneyUTest(NaNStrategy.REMOVED, TiesStrategy.AVERAGE);
                try {
                    pvalue = mann.mannWhitneyUTest(group1, group2);
                } catch (Exception e) {
                    RJ.showError("ResulTestStat.MannWhitneyUTest:" + e, e);
                }
                // sides is used only here: a one-sided request halves the p-value, and a failed
                // test leaves NaN as NaN.
                if (sides == 1){
                    pvalue /= 2;
                }
                return pvalue;
            case STAT_T_TEST:
            case STAT_T_TEST_PAIRED:
                TTest t = new TTest();
                double statW1 = NormalityTest.shapiro_wilk_statistic(group1, true);
                double statW2 = NormalityTest.shapiro_wilk_statistic(group2, true);
                // alpha is the normality cutoff, not the significance level of the t-test: with
                // alpha 0.05, a group whose Shapiro-Wilk p is 0.03 makes the method return NaN,
                // and so does a NaN p.
                double pW1 = NormalityTest.shapiro_wilk_pvalue(statW1, group1.length);
                double pW2 = NormalityTest.shapiro_wilk_pvalue(statW2, group2.length);
                // the t-test is only run when both groups pass the normality test
                if (!(pW1 > alpha && pW2 > alpha)) {
                    return pvalue;
                }
                else {
                    try {
                        if (test == STAT_T_TEST){
                            pvalue = t.tTest(group1, group2);
                        } else {
                            pvalue = t.pairedTTest(group1, group2);
                        }
                    } catch (Exception e) {
                        RJ.showError("ResulTestStat.TTest:" + e, e);
                    }
                }
                return pvalue;
            // STAT_NONE and any unknown code give NaN.
            default:
                return Double.NaN;
        }
    }

    /**
     * Matches the pair in either order, so (A,B) equals (B,A); gives false if either stored label
     * is null.
     */
    public boolean equals(final Comparable label1, final Comparable label2){
        if (this.label1 == null || this.label2 == null) return false;
        return (this.label1.equals(label1) && this.label2.equals(label2)) || (this.label1.equals(label2) && this.label2.equals(label1));
    }

    /**
     * Unlike the two-label form, this requires the same order, so a pair stored as (A,B) differs
     * from (B,A); value, colour and mode are not compared.
     */
    public boolean equals(Object o){
        return o instanceof PValue && this.label1 != null && this.label1.equals(((PValue)o).label1) && this.label2 != null && this.label2.equals(((PValue)o).label2);
    }
}
