/*
 * Runs one of several ImageJ filters, picked by an integer type and a size, on a copy of an image
 * processor. Its settings come either from a Property store or straight from a type and radius.
 * The rank and Gaussian helpers are made on first use, and get dispatches on the type to the
 * matching filter. The static blitter combines two processors pixel by pixel and is used by the
 * Savitzky-Golay and local-background cases.
 */
package com.quatetec.resultJ;

import ij.plugin.filter.BackgroundSubtracter;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.Blitter;
import ij.process.ByteBlitter;
import ij.process.ByteProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortBlitter;
import ij.process.ShortProcessor;

import java.io.Serializable;

public class ImFilter implements Serializable {
  
  /**
   * Display labels indexed by the type value that get switches on, where index 0 means no
   * filtering; the size-label array beside it uses the same indexing.
   */
  public static final String[] FILTER_NAME = new String[]{"*none*", "median", "mean", "min", "max", "variance", "blur", "sharpen", "sub. bgd", "SavitskyGolay", "LoG", "local bgd"};
  public static final String[] FILTER_SIZE_NAME = new String[]{"", "size [p]", "size [p]", "size [p]", "size [p]", "size [p]", "radius [p]", "", "size [p]", "size [p]", "size [p]", "size [p]"};
  public static final String[] FILTER_OPTION_NAME = new String[]{"", "", "", "", "", "", "", "", "", "", "", "pre-blur", ""};
  public static final String[] FILTER_OPTION2_NAME = new String[]{"", "", "", "", "", "", "", "", "", "", "", "post-blur", ""};
  /**
   * One flag per type, in FILTER_NAME order.
   */
  public static final boolean[] FILTER_NAME_SIZE = new boolean[]{false, true, true, true, true, true, false, false, true, true, false, false};
  
  private boolean active;
  private final double radius;
  private final int type;
  private final String option;
  private final String option2;
  private final double optionN;
  private final double option2N;
  
  /**
   * Transient, so after deserialization these are null until the lazy getters below rebuild them.
   */
  private transient GaussianBlur gaussianBlur;
  private transient RankFilters rFilter;
  
  private static final long serialVersionUID = 1L;

  
  public ImFilter(Property property) {
    // Missing keys give an active filter of type 0 with size 0, which get treats as no filtering.
    active = property.getB("FILTER", true);
    type = property.getI("FILTER_TYPE", 0);
    radius = property.getD("FILTER_SIZE", 0.0);
    option = property.getS("FILTER_OPTION", "");
    // Numeric form of the first option; in type 11 a NaN here skips the pre-blur.
    optionN = Property.toDouble(option);
    option2 = property.getS("FILTER_OPTION_2", "");
    option2N = Property.toDouble(option2);
  }
  
  /**
   * Both options are NaN, so type 11 built here does neither the pre-blur nor the post-blur.
   */
  public ImFilter(int type, double radius) {
    this.active = true;
    this.radius = radius;
    this.type = type;
    this.option = "";
    this.optionN = Double.NaN;
    this.option2 = "";
    this.option2N = Double.NaN;
  }

  public RankFilters getRankFilters() {
    if (rFilter == null) {
      rFilter = new RankFilters();
    }
    return rFilter;
  }
  
  public GaussianBlur getGaussianBlur() {
    if (gaussianBlur == null) {
      gaussianBlur = new GaussianBlur();
    }
    return gaussianBlur;
  }
  
  public void setActive(boolean active) {
    this.active = active;
  }
  
  public boolean isActive() {
    return active;
  }
  
  /**
   * The same test get uses to decide whether to filter at all.
   */
  public boolean isOperating() {
    return active && type > 0;
  }
  
  public int getType() {
    return type;
  }
  
  public double getRadius() {
    return radius;
  }
  
  /**
   * Returns ip itself when inactive or type is 0 or negative; otherwise it filters a duplicate, so
   * ip is never changed. A type with no case returns an unfiltered copy, and isDark is only read
   * by type 8.
   */
  public ImageProcessor get(ImageProcessor ip, boolean isDark) {
    if (this.active && this.type > 0) {
      ImageProcessor nipT = ip.duplicate();
      switch (this.type) {
        case 1:
          this.getRankFilters().rank(nipT, this.radius, RankFilters.MEDIAN);
          break;
        case 2:
          this.getRankFilters().rank(nipT, this.radius, RankFilters.MEAN);
          break;
        case 3:
          this.getRankFilters().rank(nipT, this.radius, RankFilters.MIN);
          break;
        case 4:
          this.getRankFilters().rank(nipT, this.radius, RankFilters.MAX);
          break;
        case 5:
          this.getRankFilters().rank(nipT, this.radius, RankFilters.VARIANCE);
          break;
        case 6:
          // Radius is the sigma in both directions, with kernel accuracy 0.02.
          this.getGaussianBlur().blurGaussian(nipT, this.radius, this.radius, 0.02);
          break;
        case 7:
          nipT.sharpen();
          break;
        case 8:
          BackgroundSubtracter bS = new BackgroundSubtracter();
          // Flags in order: no background image, isDark as the light-background flag, no
          // paraboloid, no presmoothing, corner correction on.
          bS.rollingBallBackground(nipT, this.radius, false, isDark, false, false, true);
          break;
        case 9:
          // The radius is rounded to the nearest int before it is passed as the first kernel
          // argument.
          double[][] kernel = SavitzkyGolayFilter.getKernel((int) Math.round(this.radius), 4);
          float[] k = new float[kernel.length * kernel[0].length];
          // Flattens so that kernel[x][y] lands at k[y * width + x], the row order convolve
          // expects with width kernel.length; for a 3x3 kernel, i = 5 reads kernel[2][1].
          for (int i = 0; i < k.length; i++) {
            int j = i / kernel.length;
            k[i] = (float) kernel[i % kernel.length][j];
          }
          nipT.convolve(k, kernel.length, kernel[0].length);
          // Original minus the smoothed copy leaves the fine-scale residual, which is then lightly
          // blurred with sigma 1.
          nipT = ImFilter.blitter(ip, nipT, Blitter.SUBTRACT);
          this.getGaussianBlur().blurGaussian(nipT, 1, 1, 0.0002);
          break;
        case 10:
          LoG_Filter f = new LoG_Filter();
          // The LoG runs on a float copy and is scaled back to 16-bit, so this case returns a
          // short processor whatever the input type.
          FloatProcessor fp = nipT.convertToFloatProcessor();
          f.run(fp, this.radius, true);
          nipT = fp.convertToShort(true);
          break;
        case 11:
          // Difference of Gaussians: an optionally pre-blurred copy minus a copy blurred by
          // radius, then an optional post-blur. With no options and radius 10 this is the image
          // minus its sigma-10 blur, returned directly.
          ImageProcessor nipTt = nipT.duplicate();
          if (!Double.isNaN(this.optionN)) {
            this.getGaussianBlur().blurGaussian(nipTt, this.optionN, this.optionN, 0.02);
          }
          ImageProcessor nipTb = nipT.duplicate();
          this.getGaussianBlur().blurGaussian(nipTb, this.radius, this.radius, 0.02);
          nipTt = ImFilter.blitter(nipTt, nipTb, Blitter.SUBTRACT);
          if (!Double.isNaN(this.option2N)) {
            this.getGaussianBlur().blurGaussian(nipTt, this.option2N, this.option2N, 0.02);
          }
          return nipTt;
        case 15:
          // 5x5 kernel with 24 in the centre and -1 elsewhere, summing to zero, so flat areas go
          // to zero and edges stand out before the blur by radius.
          float[] k2 = new float[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 24, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
          nipT.convolve(k2, 5, 5);
          this.getGaussianBlur().blurGaussian(nipT, this.radius, this.radius, 0.0002);
          break;
      }
      return nipT;
    } else {
      return ip;
    }
  }
  
  /**
   * Copies ip1 and combines ip2 into it at the origin with the given Blitter mode, leaving ip1
   * unchanged; for a processor that is not byte, short or float the copy comes back uncombined.
   */
  public static ImageProcessor blitter(ImageProcessor ip1, ImageProcessor ip2, int mode) {
    ImageProcessor nipT = ip1.duplicate();
    if (nipT instanceof ByteProcessor) {
      ByteBlitter bB = new ByteBlitter((ByteProcessor) nipT);
      bB.copyBits(ip2, 0, 0, mode);
    } else if (nipT instanceof FloatProcessor) {
      FloatBlitter fB = new FloatBlitter((FloatProcessor) nipT);
      fB.copyBits(ip2, 0, 0, mode);
    } else if (nipT instanceof ShortProcessor) {
      ShortBlitter sB = new ShortBlitter((ShortProcessor) nipT);
      sB.copyBits(ip2, 0, 0, mode);
    }
    return nipT;    
  }
}
