/*
 * Fits one, two or three peaks to a profile by handing a PeakFunction to a Nelder-Mead simplex
 * optimizer. It keeps the fitted parameters, the peak points, the number of active peaks, the
 * residuals and R squared. The getters return only the empty initial state until doFit succeeds; a
 * failed fit returns an empty array and leaves the results of any earlier fit in place.
 */
package com.quatetec.resultJ;

import java.util.ArrayList;

import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

public class PeakFit {
    
    /**
     * Indexed by the MODE_ constants, with auto at 0.
     */
    public static final String[] FIT_MODE_LABEL = new String[]{"auto", "mono", "bi", "tri"};
    public static final int MODE_MONO = 1;
    public static final int MODE_BI = 2;
    public static final int MODE_TRI = 3;
    public static final int MODE_AUTO = 0;
    public static final int[] ALL_MODE = new int[]{MODE_MONO, MODE_BI, MODE_TRI};
    private final PeakFunction peakFunction;
    private double[] params;
    private PeakPoint[] peaks;
    private double residuals, rSquared;
    private int activePeaks;

    public PeakFit(){
        this(MODE_MONO);
    }
    
    /**
     * Any mode other than bi or tri, including auto, builds a mono peak function.
     */
    public PeakFit(int mode){
        switch (mode){
            case MODE_BI : peakFunction = new PeakFunction(MODE_BI); break;
            case MODE_TRI : peakFunction = new PeakFunction(MODE_TRI); break;
            default : peakFunction = new PeakFunction(MODE_MONO); break;
        }
        this.params = new double[]{};
        this.peaks = null;   
        this.residuals = Double.NaN;
        this.rSquared = Double.NaN;
    }
    
    public void setDistanceThreshold(double distanceThreshold){
        this.peakFunction.setDistanceThreshold(distanceThreshold);
    }

    public static int[] getPeakFitModes(int mode){
        // Auto expands to mono, bi and tri so that each can be tried; any other mode is returned
        // alone.
        if (mode == MODE_AUTO) return ALL_MODE;
        else return new int[]{mode};
    }
    
    public double[] doFit(final double[] r, final double[] p, double k, int maxIters){
        peakFunction.setProfile(r, p, k);
        // A relative threshold of 0.0001 ends the search, and the negative absolute threshold
        // turns the absolute check off.
        SimplexOptimizer optimizer = new SimplexOptimizer(.0001, -1);
        ArrayList<OptimizationData> data = new ArrayList<OptimizationData>();
        // maxIters caps function evaluations, not simplex iterations; going past it throws and
        // ends in the empty result below.
        data.add(new MaxEval(maxIters));
        data.add(new ObjectiveFunction(peakFunction) );
        data.add(GoalType.MINIMIZE);
        data.add(new InitialGuess(peakFunction.getInitialGuess()) );
        data.add(new NelderMeadSimplex(peakFunction.getSteps()));
        try {
            final PointValuePair fit = optimizer.optimize(data.toArray(new OptimizationData[0]));
            this.params = fit.getPoint();
            // Peak points are derived from the parameters first because both the active count and
            // the residuals need them.
            this.peaks = peakFunction.getPeakPoints(params);
            this.activePeaks = PeakFit.getActivePeakPoints(peaks);
            this.residuals = peakFunction.getResiduals(params, peaks);
            this.rSquared = peakFunction.getRsquared(params);
            return this.params;
        }
        catch (Exception ex) {
            if (ex.toString().contains("TooManyEvaluationsException")){
            }
            return new double[]{};
        }
    }
    
    public boolean isActive(){
        // True only after a fit with at least one active peak; activePeaks starts at 0.
        return params != null && params.length > 0 && activePeaks >= 1;
    }
    
    public double[] getValues(){
        return peakFunction.getValues(params);
    }
    
    public double[] getValuesPeaks(){
        return peakFunction.getValues(params, peaks);
    }
    
    public DoublePolygon getCurve(){
        return peakFunction.getFittedCurve(params);
    }
    
    public PeakPoint[] getPeakPoints(){
        return peaks;
    }
    
    public double getRsquared(){
        return rSquared;
    }

    public double getResiduals(){
        return residuals;
    }
    
    public static int getActivePeakPoints(PeakPoint[] peaks){
        int count = 0;
        // Null entries are skipped, so three slots holding one active, one inactive and one null
        // give 1.
        for(PeakPoint p : peaks) if (p != null && p.isActive()) count++;
        return count;
    }
}
