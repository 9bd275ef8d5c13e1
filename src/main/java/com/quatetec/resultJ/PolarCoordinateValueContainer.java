/*
 * Lets a result value hand its cell-frame positions to the charts as one array.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.PolarCoordinateValue;

/**
 * A result value that holds positions in the frame of their cell, as the cell charts plot them.
 */
public interface PolarCoordinateValueContainer {

    PolarCoordinateValue[] getPolarCoordinates();
}
