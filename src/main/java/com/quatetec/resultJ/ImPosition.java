/*
 * Immutable set of 0-based channel, position, slice and frame indices, optionally tied to the
 * ImPlus they belong to. It converts from the 1-based positions of an ImageJ Roi and tests whether
 * a Roi applies to this position.
 */
package com.quatetec.resultJ;

import ij.gui.Roi;

import java.io.Serializable;

public class ImPosition implements Serializable {

  
  /**
   * Stack position; isRoiActive matches it against the Roi position minus one.
   */
  public final int position;
  public final int channel;
  public final int slice;
  public final int frame;
  public final ImPlus parent;
 
  private static final long serialVersionUID = 1L;
  
  public ImPosition() {
    this(null, 0, 0, 0, 0);
  }
  
  /**
   * Arguments come in the order channel, position, slice, frame, which differs from the field
   * order.
   */
  public ImPosition(int c, int p, int s, int f) {
    this(null, c, p, s, f);
  }
  
  public ImPosition(ImPlus parent, int c, int p, int s, int f) {
    this.parent = parent;
    position = p;
    channel = c;
    slice = s;
    frame = f;
  }
  
  public ImPlus getParent() {
    return parent;
  }
  
  public ImChannel getChannels() {
    return parent != null ? parent.getImChannel(this) : null;
  }
  
  public boolean isHyperStack() {
    return parent != null && parent.isHyperstack;
  }
    
  public int getPosition() {
    return position;
  }
  
  public int getChannel() {
    return channel;
  }
  
  public boolean isBinaryActive() {
    // A negative channel index marks the binary mode.
    return channel < 0;
  }
  
  public int getSlice() {
    return slice;
  }
  
  public int getFrame() {
    return frame;
  }
  
  public ImPosition copyNewChannel(int num) {
    return new ImPosition(parent, num, position, slice, frame);
  }
  
  @Override
  public String toString() {
    return "[c=" + channel + ";p=" + position + ";s=" + slice + ";f=" + frame + "]";
  }
    
  /**
   * Only pos.slice is read from pos. If the slices differ, the given slice becomes both position
   * and slice and the frame is kept; otherwise it becomes position and frame and the slice is
   * kept. With this.slice 2, pos.slice 5 and slice 3, the result has p=3, s=3 and this frame.
   */
  public ImPosition interpolate(ImPosition pos, int slice) {
    if (this.slice != pos.slice) {
      return new ImPosition(parent, channel, slice, slice, frame);
    } else {
      return new ImPosition(parent, channel, slice, this.slice, slice);
    }
  }

  public static ImPosition getImPosition(Roi roi) {
    if (roi != null) {
      // Roi positions are 1-based with 0 for "any", which maps to 0 here.
      return new ImPosition(Math.max(roi.getCPosition() - 1, 0), Math.max(roi.getPosition() - 1, 0),
            Math.max(roi.getZPosition() - 1, 0), Math.max(roi.getTPosition() - 1, 0));
    } else {
      // No Roi gives the all-zero position.
      return new ImPosition();
    }
  }
  
  /**
   * roi must not be null unless the parent is a channel stack, which accepts any Roi. A Roi with
   * position 0 matches on Z and T, each 0 as a wildcard; otherwise its stack position must equal
   * position + 1, so position 4 matches Roi position 5.
   */
  public boolean isRoiActive(Roi roi) {
    if (parent != null && parent.isChannelStack()) {
      return true;
    }
    if (roi.getPosition() == 0) {
      return (roi.getTPosition() == 0 || roi.getTPosition() == frame + 1)
            && (roi.getZPosition() == 0 || roi.getZPosition() == slice + 1);
    } else {
      return roi.getPosition() == position + 1;
    }
  }
}
