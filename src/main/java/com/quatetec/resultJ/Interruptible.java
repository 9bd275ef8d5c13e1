/*
 * Declares one no-argument interrupt method for implementers to provide.
 */
package com.quatetec.resultJ;

public interface Interruptible {
 
  public void interrupt();
}
