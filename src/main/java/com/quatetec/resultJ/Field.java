/*
 * Parses one token of a filter expression into an operator or an operand and keeps its
 * classification. The constructor forces " ", "or" and "and" to be operators and normalises
 * operator text. For operands it records whether the label is a quoted string, a number, a boolean
 * or another value. getValue then returns operators and literal values as written and resolves any
 * other operand to its field value in a Property.
 */
package com.quatetec.resultJ;

import java.io.Serializable;

public class Field implements Serializable {
    public final boolean operator;
    public final String label;
    private final boolean isNumeric;
    private final boolean isString;
    private final boolean isComparator;
    private final boolean isLogicalOperator;
    private final boolean isAlphaNumeric;
    private final boolean isBoolean;
    private final boolean isValue;
    
    private static final long serialVersionUID = 1L;

    /**
     * A null label is treated as empty; "or" and "and" become "|" and "&" and count as operators
     * even when the operator argument is false.
     */
    public Field(boolean operator, String label) {
        label = label !=null ? label : "";
        if (" ".equals(label)) {
            this.operator = true;
            label = " ";
        } else if ("or".equals(label)) {
            this.operator = true;
            label = "|";
        } else if ("and".equals(label)) {
            this.operator = true;
            label = "&";
        } else {           
            this.operator = operator;
        }
        
        // define the field type
        if (this.operator) {
            isString = false;
            isNumeric = false;
            isComparator = Property.isComparator(label);
            isLogicalOperator = Property.isLogicalOperator(label); 
            isAlphaNumeric = false;
            isBoolean = false;
            isValue = false; 
            // A logical operator is padded by getLogicalOperator; any other operator loses its
            // spaces, so "> =" becomes ">=".
            this.label = isLogicalOperator ? getLogicalOperator(label) : label.replace(" ", "");
        } else {
            this.label = label;
            // A leading single quote marks a string literal and true or false marks a boolean;
            // isValue is set for these and for labels Property reads as numeric.
            isString = this.label.startsWith("'");
            isNumeric = Property.isNumeric(this.label);
            isComparator = Property.isComparator(label);
            isLogicalOperator = Property.isLogicalOperator(label);  
            isAlphaNumeric = Property.isAlphaNumeric(this.label);      
            isBoolean = ("true".equals(this.label) || "false".equals(this.label));
            isValue = (isString || isNumeric || isBoolean);
        }
    }
    
    public String getLabel() {
        return label;
    }

    public String getValue(Property prop) {
        if (isOperator() || isValue()) {
            return getLabel();
        } else {
            return getField(prop);
        }
    }
    
    /**
     * Looks the label up in the property and quotes the result unless it is numeric or boolean, so
     * abc becomes 'abc' and 12 stays 12; a null property gives an empty string.
     */
    private String getField(Property prop) {
        if (label == null || prop == null) {
            return "";
        }
        String value = prop.getField(label, 10);
            return (Property.isNumeric(value) || Property.isBoolean(value)) ? 
                value : "'" + value + "'";        
    }
    
    /**
     * Maps "&" to " && " and "|" to " || "; any other operator keeps its text with its spaces
     * removed and is padded with one space on each side.
     */
    public static String getLogicalOperator(String str) {
        str = str.replace(" ", "");
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        if ("&".equals(str)) {
            sb.append("&&");
        } else if ("|".equals(str)) {
            sb.append("||");
        } else {
            sb.append(str);
        }
        sb.append(" ");
        return sb.toString();
    }
    
    public boolean isOperator() {
        return operator;
    }

    public boolean isString() {
        return isString;
    }

    public boolean isComparator() {
        return isComparator;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public boolean isAlphaNumeric() {
        return isAlphaNumeric;
    }

    public boolean isBoolean() {
        return isBoolean;
    }

    public boolean isValue() {
        return isValue;
    }

    @Override
    public String toString() {
        return label;
    }
}
