/*
 * Holds one source image with an optional mask and caches what is derived from it: filtered images
 * per filter, thresholded masks per threshold setting, background statistics and auto-threshold
 * levels per method. Each cache map is created on first use, and each result is computed once and
 * then reused. The parent channel supplies the mask for background statistics, so setParent must
 * come before the first statistics call.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.value.Signal;

import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import java.util.HashMap;

public class ImFiltered {
  
  private ImChannel parent;
  private final ImageProcessor source;
  private final ImageProcessor mask;
  private Signal background;
  private HashMap<AutoThresholder.Method, Integer> threshold;
  
  private HashMap<ImFilter, ImageProcessor> processed;
  private HashMap<ImFilter, Signal> pBackground;
  private HashMap<ThresholdParameter, ImageProcessor> thresholded;
  
  public ImFiltered(ImageProcessor source) {
    this(source, null);
  }
  
  public ImFiltered(ImageProcessor source, ImageProcessor mask) {
    this.source = source;
    this.mask = mask;
  }
  
  public void setParent(ImChannel parent) {
    this.parent = parent;
  }
  
  public ImageProcessor getProcessor() {
    return source;
  }
  
  public ImageProcessor getMaskProcessor() {
    // With no separate mask, the source doubles as the mask.
    return mask != null ? mask : source;
  }
  
  public ImFiltered crop(int x, int y, int width, int height, double rotation) {
    // The cropped copy has no parent and empty caches.
    ImageProcessor nipS = ImProcessor.cropProcessor(source, x, y, width, height, rotation);
    ImageProcessor nipM = ImProcessor.cropProcessor(mask, x, y, width, height, rotation);
    return new ImFiltered(nipS, nipM);
  }
  
  public ImageProcessor getFilteredProcessor(ImFilter filter, boolean isDark) {
    if (processed == null) {
      processed = new HashMap<>();
    }
    // A non-operating filter yields the source, which is returned without being cached.
    ImageProcessor nip = filter.isOperating() ? processed.get(filter) : source;
    if (nip == null) {
      nip = filter.get(source, isDark);
      processed.put(filter, nip);
    }
    return nip;
  }
  
  public ImageProcessor getFilteredMaskProcessor(ImFilter filter, ThresholdParameter tPar, boolean isDark) {
    if (thresholded == null) {
      thresholded = new HashMap<>();
    }
    // The cache is keyed only by tPar: a later call with the same tPar but another filter gets the
    // mask built from the first filter.
    ImageProcessor nip = thresholded.get(tPar);
    if (nip == null) {
      ImageProcessor ip = this.getFilteredProcessor(filter, isDark);
      nip = tPar.getThresholder().threshold(ip, tPar.scale);
      thresholded.put(tPar, nip);
    }
    return nip;
  }
  
  public int getWidth() {
    return source.getWidth();
  }
  
  public int getHeight() {
    return source.getHeight();
  }
  
  public Signal getBackgroundSignal() {
    if (background == null) {
      // Computed once with the parent's mask as it is at this first call; a later setParent does
      // not refresh it.
      background = ImStatistics.getStatistics(source, parent != null ? parent.getMask() : null, true);
    }
    return background;
  }
  
  public Signal getFilteredBackgroundSignal(ImFilter filter, boolean isDark) {
    if (pBackground == null) {
      pBackground = new HashMap<>();
    }
    Signal signal = pBackground.get(filter);
    if (signal == null) {
      ImageProcessor nip = this.getFilteredProcessor(filter, isDark);
      signal = ImStatistics.getStatistics(nip, parent != null ? parent.getMask() : null, true);
      pBackground.put(filter, signal);
    }
    return signal;
  }
  
  public int getThreshold(AutoThresholder.Method method) {
    if (threshold == null) {
      threshold = new HashMap<>();
    }
    Integer th = threshold.get(method);
    if (th == null) {
      // Computed on the unfiltered source and cached per method.
      th = ImProcessor.getThreshold(source, method, 0.0, true);
      threshold.put(method, th);
    }
    return th;
  }
}
