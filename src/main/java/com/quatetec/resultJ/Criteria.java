/*
 * Tokenizes the expression once, in the constructor, into Fields. On every evaluation the Fields
 * are written back as text: quoted text is swapped for numbered placeholder names and a lone =
 * becomes ==. The result goes to CriteriaEvaluator. That evaluator carries texts and booleans as
 * distinct Double objects and keeps an identity map from each carrier back to what it stands for;
 * both are cleared at the start of each call. isTrue turns the result into a boolean and turns any
 * evaluation failure into false. The evaluator and the error flag are transient, so they are
 * rebuilt, or reset, after deserialization.
 */
package com.quatetec.resultJ;

import com.fathzer.soft.javaluator.Function;
import com.fathzer.soft.javaluator.Operator;
import com.fathzer.soft.javaluator.Parameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A filter expression over the values of a particle's Property, e.g.
 * "length > 2 && type == 'rod'" or "area >= 1 or if(width < 0.5, 'thin', 'wide') == 'thin'".
 * 
 * Names are field keys (a dotted name reads inside a value, see Property.getField); text is
 * quoted with '; true and false are booleans. Besides the arithmetic and functions of
 * ExtendedDoubleEvaluator there are the comparisons ==, = (same), !=, <, <=, >, >= and the
 * logical &&, & , ||, |, and, or (&& before ||, comparisons before both). Numbers compare as
 * numbers, text as text; a number and a text are never equal and never ordered.
 * An empty expression is inactive and accepts everything.
 */
public class Criteria implements Serializable {

    private final String criteria;
    private final Field[] fields;
    /**
     * Created lazily in evaluate, so an instance read back from a stream still works.
     */
    private transient CriteriaEvaluator evaluator;
    /**
     * Starts false again after deserialization, so the error can be shown once more by that
     * instance.
     */
    private transient boolean errorShown;

    private static final long serialVersionUID = 1L;

    public Criteria(String criteria) {
        // Trimmed so that an expression made only of whitespace counts as inactive.
        this.criteria = criteria != null ? criteria.trim() : "";
        this.fields = toFields(this.criteria);
    }

    /**
     * One Criteria per expression; a null array gives an empty one.
     */
    public static Criteria[] toArray(String[] criteria) {
        if (criteria == null) {
            return new Criteria[0];
        }
        Criteria[] array = new Criteria[criteria.length];
        for (int i = 0; i < criteria.length; i++) {
            array[i] = new Criteria(criteria[i]);
        }
        return array;
    }

    public boolean isActive() {
        return !criteria.isEmpty();
    }

    public String getCriteria() {
        return criteria;
    }

    /**
     * Whether the values of p pass the filter. An empty expression passes everything; an
     * expression that cannot be evaluated passes nothing (the error is shown once).
     */
    public boolean isTrue(Property p) {
        if (!isActive()) {
            return true;
        }
        try {
            return Property.toBoolean(evaluate(p));
        } catch (RuntimeException ex) {
            // Only the first failure of this instance is reported; every later failing row just
            // returns false without a message.
            if (!errorShown) {
                errorShown = true;
                RJ.showError("Criteria \"" + criteria + "\": "
                        + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            }
            return false;
        }
    }

    /**
     * The value of the expression over p: a Boolean, a String or a Double.
     * 
     * @throws IllegalArgumentException when the expression is malformed
     */
    public synchronized Object evaluate(Property p) {
        // Synchronized because the one evaluator's texts list and carrier map are refilled on
        // every call and must not be shared by two calls at once.
        if (evaluator == null) {
            evaluator = new CriteriaEvaluator();
        }
        // Cleared on every call, so placeholder numbers start again at 0 and the carrier map does
        // not grow from row to row.
        evaluator.texts.clear();
        evaluator.values.clear();
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            String v = f.getValue(p);
            // Comparators are checked before text, so a comparator is never mistaken for a quoted
            // operand.
            if (f.isComparator() && "=".equals(v)) {
                // Only == is registered as an operator, so a single = has to be rewritten to it.
                v = "==";
            } else if (!f.isOperator() && v.startsWith("'")) {
                // Text goes in as a name, so that spaces, commas or operators inside it stay
                // whole.
                String text = v.length() > 1 && v.endsWith("'") ? v.substring(1, v.length() - 1)
                        : v.substring(1);
                // The placeholders are __text0, __text1 and so on, in order of appearance. toValue
                // reads the number back as an index into texts.
                v = TEXT_PREFIX + evaluator.texts.size();
                evaluator.texts.add(text);
            }
            // The fields are joined with spaces so that neighbouring tokens cannot run together
            // when the evaluator reads the string again.
            sb.append(v).append(' ');
        }
        Double result = evaluator.evaluate(sb.toString());
        // Maps a carrier Double back to its String or Boolean; a plain number comes back as the
        // same Double.
        return evaluator.toObject(result);
    }

    private static final String TEXT_PREFIX = "__text";

    /**
     * Splits the expression into operators (symbols, brackets, commas, function names, and/or)
     * and operands (numbers, 'text', names).
     */
    private static Field[] toFields(String s) {
        List<Field> list = new ArrayList<Field>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = s.indexOf('\'', i + 1);
                // A quote with no closing quote runs to the end of the expression.
                end = end < 0 ? n : end + 1;
                list.add(new Field(false, s.substring(i, end)));
                i = end;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
                        || ((s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-')))) {
                    // e or E is taken together with the character after it, which must be a digit
                    // or '-'. For 1e-3, the e and the - are consumed in one step and the 3 in the
                    // next. A bare trailing e is left out and starts a name.
                    j += (s.charAt(j) == 'e' || s.charAt(j) == 'E') ? 2 : 1;
                }
                list.add(new Field(false, s.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                // Dots are part of names, so a dotted key such as shape.length stays one token.
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.')) {
                    j++;
                }
                String name = s.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                // A name before '(' is a function; and/or are logical operators (Field maps them).
                boolean function = k < n && s.charAt(k) == '(';
                list.add(new Field(function, name));
                i = j;
            } else if ("<>=!&|".indexOf(c) >= 0) {
                int j = i;
                // A run of these symbols makes one token, so <= and && stay whole. In "a >= !b",
                // >= and ! are separated by the space.
                while (j < n && "<>=!&|".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                list.add(new Field(true, s.substring(i, j)));
                i = j;
            } else {
                // Any other character stands alone as an operator token: brackets, commas, + - * /
                // and so on.
                list.add(new Field(true, String.valueOf(c)));
                i++;
            }
        }
        return list.toArray(new Field[0]);
    }

    @Override
    public String toString() {
        return criteria;
    }

    /**
     * ExtendedDoubleEvaluator with comparisons, logical operators, text and booleans. Text and
     * booleans travel as Double objects of their own (NaN for text, 1 or 0 for booleans) that
     * this evaluator maps back to what they stand for, so that if and concat get the raw values.
     */
    private static class CriteriaEvaluator extends ExtendedDoubleEvaluator {

        /**
         * All comparisons share precedence 0, above && at -1 and || at -2, so "a > 1 && b < 2 ||
         * c" groups as ((a > 1) && (b < 2)) || c. The evaluate override also recognises
         * comparisons by this precedence.
         */
        static final Operator EQUAL = new Operator("==", 2, Operator.Associativity.LEFT, 0);
        static final Operator NOT_EQUAL = new Operator("!=", 2, Operator.Associativity.LEFT, 0);
        static final Operator LOWER = new Operator("<", 2, Operator.Associativity.LEFT, 0);
        static final Operator LOWER_EQUAL = new Operator("<=", 2, Operator.Associativity.LEFT, 0);
        static final Operator GREATER = new Operator(">", 2, Operator.Associativity.LEFT, 0);
        static final Operator GREATER_EQUAL = new Operator(">=", 2, Operator.Associativity.LEFT, 0);
        static final Operator AND = new Operator("&&", 2, Operator.Associativity.LEFT, -1);
        static final Operator OR = new Operator("||", 2, Operator.Associativity.LEFT, -2);

        /**
         * Index i holds the text of placeholder __text<i>.
         */
        final List<String> texts = new ArrayList<String>();
        /**
         * An identity map is used because Double.equals treats every NaN carrier as equal, and all
         * text carriers are NaN. Only object identity tells two texts apart.
         */
        final Map<Double, Object> values = new IdentityHashMap<Double, Object>();

        CriteriaEvaluator() {
            super(getParameters());
        }

        private static Parameters getParameters() {
            Parameters p = getDefaultParameters();
            // Each name is looked up with the argument count in counts, and it is added only when
            // getFunction finds it.
            String[] names = {"sqrt", "dist", "bin", "if", "concat"};
            int[] counts = {1, 4, 4, 3, 1};
            for (int i = 0; i < names.length; i++) {
                Function f = ExtendedDoubleEvaluator.getFunction(names[i], counts[i]);
                if (f != null) {
                    p.add(f);
                }
            }
            p.add(EQUAL);
            p.add(NOT_EQUAL);
            p.add(LOWER);
            p.add(LOWER_EQUAL);
            p.add(GREATER);
            p.add(GREATER_EQUAL);
            p.add(AND);
            p.add(OR);
            return p;
        }

        @Override
        protected Object toObject(Double value) {
            Object o = values.get(value);
            // Plain numbers are not in the map and come back unchanged.
            return o != null ? o : value;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Double fromObject(Object value) {
            if (value instanceof Double) {
                // Numbers pass straight through and are never recorded as carriers.
                return (Double) value;
            } else if (value == null) {
                // null becomes an unrecorded NaN, so toObject later returns it as a Double, not as
                // a text.
                return Double.NaN;
            }
            // A new object each time, told apart by identity.
            Double d = new Double(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Double.NaN);
            values.put(d, value);
            return d;
        }

        @Override
        protected Double toValue(String literal, Object evaluationContext) {
            if (literal.startsWith(TEXT_PREFIX)) {
                // A placeholder whose number is out of range falls through to the parent's literal
                // handling.
                int i = Property.toInt(literal.substring(TEXT_PREFIX.length()));
                if (i >= 0 && i < texts.size()) {
                    return fromObject(texts.get(i));
                }
            } else if ("true".equals(literal) || "false".equals(literal)) {
                return fromObject(Boolean.valueOf(literal));
            }
            return super.toValue(literal, evaluationContext);
        }

        @Override
        protected Double evaluate(Operator operator, Iterator<Double> operands,
                Object evaluationContext) {
            if (AND.equals(operator) || OR.equals(operator)) {
                // Both operands are always taken, so there is no short-circuit: both sides are
                // evaluated before the operator applies.
                boolean a = Property.toBoolean(toObject(operands.next()));
                boolean b = Property.toBoolean(toObject(operands.next()));
                return fromObject(AND.equals(operator) ? a && b : a || b);
            } else if (operator.getPrecedence() == 0 && operator.getOperandCount() == 2) {
                return fromObject(compare(operator, toObject(operands.next()),
                        toObject(operands.next())));
            }
            return super.evaluate(operator, operands, evaluationContext);
        }

        private static boolean compare(Operator operator, Object a, Object b) {
            boolean textA = a instanceof String;
            boolean textB = b instanceof String;
            // A text against a number is never equal and never ordered, so only != is true. 'a' !=
            // 3 is true, while 'a' < 3 and 'a' == 3 are false.
            if (textA != textB) {
                return NOT_EQUAL.equals(operator);
            }
            int c;
            if (textA) {
                // Text compares by String.compareTo, character code by character code, so upper
                // case sorts before lower case: 'B' < 'a' is true.
                c = ((String) a).compareTo((String) b);
            } else {
                double x = Property.toDouble(a);
                double y = Property.toDouble(b);
                // A NaN on either side makes every comparison except != false.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    return NOT_EQUAL.equals(operator);
                }
                c = Double.compare(x, y);
            }
            if (EQUAL.equals(operator)) {
                return c == 0;
            } else if (NOT_EQUAL.equals(operator)) {
                return c != 0;
            } else if (LOWER.equals(operator)) {
                return c < 0;
            } else if (LOWER_EQUAL.equals(operator)) {
                return c <= 0;
            } else if (GREATER.equals(operator)) {
                return c > 0;
            }
            // The only operator left is >=.
            return c >= 0;
        }
    }
}
