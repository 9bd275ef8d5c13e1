/*
 * Lets a value expose the Scorable it holds.
 */
package com.quatetec.resultJ;

/**
 * A value that holds a Scorable, so the charts can reach it through ResultData.toScorable.
 */
public interface ScorableContainer {

    Scorable getScorable();
}
