/*
 * A single method that exports the value under a variable name the caller chooses.
 */
package com.quatetec.resultJ;

import com.jmatio.types.MLArray;

/**
 * A value that can be exported to a MATLAB file as one named array (see MatLabSaver).
 */
public interface MatLable {

    MLArray getMLArray(String name);
}
