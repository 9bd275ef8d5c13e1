/*
 * Evaluates arithmetic expressions with javaluator's DoubleEvaluator and adds sqrt, dist, bin, if
 * and concat to its default functions in one shared static Parameters set. The Double form of
 * evaluate handles each function. It sends if and concat through an Object form that subclasses
 * can widen with toObject and fromObject to carry text and booleans, and it computes the other
 * functions with Math or Geometry or leaves them to the superclass. Each result is checked for NaN
 * and reported by error message, and getFunction looks functions up in the same set by name and
 * argument count.
 */
package com.quatetec.resultJ;

import com.fathzer.soft.javaluator.DoubleEvaluator;
import com.fathzer.soft.javaluator.Function;
import com.fathzer.soft.javaluator.Parameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An extension of DoubleEvaluator
 * 
 */ 


public class ExtendedDoubleEvaluator extends DoubleEvaluator {
    /** A function to compute the square root. */
    private static final Function SQRT = new Function("sqrt", 1);
    /** A function to compute the distance (x,y) to (x2,y2). */
    private static final Function DIST = new Function("dist", 4);
    /** A function to get the bin ID using coord and pixel size. */
    private static final Function BIN = new Function("bin", 4);
    /** A function if expression. */
    private static final Function IF = new Function("if", 3);    
    /** A function to concatenate string and evaluated mathematical expressions */    
    private static final Function CONCAT = new Function("concat", 1, Integer.MAX_VALUE);    
            
    /**
     * Evaluator parameters.
     */
    private static final Parameters PARAMS;

    static {
        // We get the default DoubleEvaluator parameters
        PARAMS=DoubleEvaluator.getDefaultParameters();
        // And we add the new operators
        PARAMS.add(SQRT);
        PARAMS.add(DIST);
        PARAMS.add(BIN);
        PARAMS.add(IF);
        PARAMS.add(CONCAT);        
    }

    /**
     * Every instance built this way shares the one static PARAMS set.
     */
    public ExtendedDoubleEvaluator() {
        super(PARAMS);
    }

    /**
     * For evaluators that add operators: the parameters must hold this class's functions.
     */
    protected ExtendedDoubleEvaluator(Parameters parameters) {
        super(parameters);
    }

    /**
     * The raw value a Double stands for, and back: these let subclasses carry text and booleans
     * through if and concat. Here a value is itself, and an object its number.
     */
    protected Object toObject(Double value) {
        return value;
    }

    protected Double fromObject(Object value) {
        return value instanceof Double ? (Double) value : Property.toDouble(value);
    }

    /**
     * Raw-object form for if and concat; any other function has its arguments converted to Doubles
     * and goes to the Double form with no evaluation context.
     */
    protected Object evaluate(Function function, Iterator<Object> arguments) {
        // if reads exactly three arguments in order: the condition, the value for true and the
        // value for false. Only a Boolean condition picks a branch; anything else, including the
        // Double the base toObject supplies, gives null.
        if (IF.equals(function)) {
            Object expr = arguments.next();
            Object tValue = arguments.next();
            Object fValue = arguments.next();
            if (expr instanceof Boolean) {
                return (Boolean) expr ? tValue : fValue;
            } else {
                return null;
            }
        } else if (CONCAT.equals(function)) {
            // Joins each argument's toString, with null as empty text; for example 1.0 and 2.5
            // give "1.02.5".
            StringBuilder sb = new StringBuilder();
            while (arguments.hasNext()) {
                Object val = arguments.next();
                sb.append(val != null ? val.toString() : "");
            }
            return sb.toString();            
        } else {
            return evaluate(function, toDouble(arguments), null);
        }  
    }
    
    public static Iterator<Double> toDouble(Iterator<Object> vIter) {
        List<Double> d = new ArrayList<Double>();
        if (vIter != null) {           
            while (vIter.hasNext()) {
                d.add(Property.toDouble(vIter.next()));
            }
        }
        return d.iterator();
    }
    
    @Override
    protected Double evaluate(Function function, Iterator<Double> arguments,
            Object anEvaluationContext) {
        // javaluator 3 calls only this form, so if and concat go from here to the raw-object form
        // above, and its result comes back as a Double.
        if (IF.equals(function) || CONCAT.equals(function)) {
            List<Object> objects = new ArrayList<Object>();
            while (arguments.hasNext()) {
                objects.add(toObject(arguments.next()));
            }
            return fromObject(evaluate(function, objects.iterator()));
        }
        Double result;
        if (ABS.equals(function)) {
            result=Math.abs(arguments.next());
        } else if (CEIL.equals(function)) {
            result=Math.ceil(arguments.next());
        } else if (FLOOR.equals(function)) {
            result=Math.floor(arguments.next());
        } else if (ROUND.equals(function)) {
            Double value = arguments.next();
            // Infinities are returned as they are because Math.round would clamp them to
            // Long.MAX_VALUE or Long.MIN_VALUE; NaN becomes 0 through Math.round.
            if ((value == Double.NEGATIVE_INFINITY) || (value==Double.POSITIVE_INFINITY)) {
                result=value;
            } else {
                result=(double)Math.round(value);                
            }
        } else if (SINEH.equals(function)) {
            result=Math.sinh(arguments.next());
        } else if (COSINEH.equals(function)) {
            result=Math.cosh(arguments.next());
        } else if (TANGENTH.equals(function)) {
            result=Math.tanh(arguments.next());
        } else if (SINE.equals(function)) {
            result=Math.sin(arguments.next());
        } else if (COSINE.equals(function)) {
            result=Math.cos(arguments.next());
        } else if (TANGENT.equals(function)) {
            result=Math.tan(arguments.next());
        } else if (ACOSINE.equals(function)) {
            result=Math.acos(arguments.next());
        } else if (ASINE.equals(function)) {
            result=Math.asin(arguments.next());            
        } else if (ATAN.equals(function)) {
            result=Math.atan(arguments.next());        
        } else if (MIN.equals(function)) {
            // The first argument seeds the result and each later one is compared with it, so
            // min(3, 1, 2) gives 1; max works the same way.
            result=arguments.next();
            while (arguments.hasNext()) {
                result=Math.min(result, arguments.next());
            }
        } else if (MAX.equals(function)) {
            result=arguments.next();
            while (arguments.hasNext()) {
                result=Math.max(result, arguments.next());
            }
        } else if (SUM.equals(function)) {
            result=0d;
            while (arguments.hasNext()) {
                result=result + arguments.next();
            }
        } else if (AVERAGE.equals(function)) {
            // With no arguments, count stays 0 and 0/0 gives NaN, which errIfNaN then reports.
            Double sum = 0d;
            int count = 0;
            while (arguments.hasNext()) {
                sum = sum + arguments.next();
                count++;
            }
            result = sum / count;
        } else if (LN.equals(function)) {
            result=Math.log(arguments.next());
        } else if (LOG.equals(function)) {
            result=Math.log10(arguments.next());
        } else if (RANDOM.equals(function)) {
            result=Math.random();
        } else if (SQRT.equals(function)) {
            result = Math.sqrt(arguments.next());
        } else if (function == DIST) {
            result = Geometry.getDist(arguments.next(), arguments.next(), arguments.next(), arguments.next());
        } else if (BIN.equals(function)) {
            // The first three arguments are narrowed to float and the fourth is truncated to int,
            // so 7.9 becomes 7 before Geometry.getBin runs.
            result = (double) Geometry.getBin((float) (double) arguments.next(), 
                (float) (double) arguments.next(), 
                (float) (double) arguments.next(), 
                (int) (double) arguments.next());
        } else {
            // Every other function is left to DoubleEvaluator.
            result = super.evaluate(function, arguments, anEvaluationContext);
        }

        errIfNaN(result, function);

        return result;
    }
    
    /**
     * Returns the first function in PARAMS whose name matches and whose argument range holds
     * nArgs, or null otherwise; dist with 4 gives DIST, dist with 3 gives null, and concat accepts
     * any count from 1 up.
     */
    public static Function getFunction(String fName, int nArgs) {
        for (Function f : PARAMS.getFunctions()) {
            String name = f.getName();
            if (name.equals(fName)) {
                if (nArgs >= f.getMinimumArgumentCount() 
                        && nArgs <= f.getMaximumArgumentCount()) {
                    return f;
                }
            }
        }
        return null;
    }
    
    /**
     * Double.equals treats NaN as equal to NaN where == would not, so the check works; the message
     * is shown, but the NaN result is still returned.
     */
    private void errIfNaN(Double val, Function f) {
        if (val.equals(Double.NaN)) {
            RJ.showError("DoubleEvaluator : Invalid argument passed to "+f.getName());
        }
    }    
}
