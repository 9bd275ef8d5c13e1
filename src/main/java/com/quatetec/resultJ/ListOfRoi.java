/*
 * Holds an ordered list of ImageJ rois that tells its registered listeners when it changes, unless
 * silenced, and keeps the lowest and highest stack position of its rois. Static helpers trace
 * region outlines from binary or label images into ContourRoi arrays with Wand, scale and
 * translate rois, copy overlays with a new colour, alpha or position, build masks from a roi and
 * its holes, and read or write rois in zip archives of .roi entries. The set methods append to the
 * current contents, then recompute the position range and notify. Java serialization writes the
 * list as a SafeRoi array and rebuilds a listener-free list when it is read back.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.TextRoi;
import ij.gui.Wand;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;
import ij.io.SaveDialog;
import ij.process.ByteProcessor;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Elements may be null; most loops skip null entries, while duplicate and the position-based
 * contains and overlaps read each roi directly.
 */
public class ListOfRoi extends ArrayList<Roi> implements Serializable {

       /**
        * Recomputed only by updateRangePosition, which the set methods call; add and remove leave
        * these values as they were. A value of 0 means no roi with a nonzero position was seen.
        */
       public int minPosition, maxPosition;
       /**
        * While true, fireListChanged does nothing, so bulk edits can run without a notification
        * per step.
        */
       private boolean isSilent;
       /**
        * Created on the first addListRoiListener call and not serialized, so a new or deserialized
        * list has no listeners and fireListChanged skips the loop.
        */
       private transient ArrayList<ListRoiListener> listRoiListener;
       private static final long serialVersionUID = 1L;

       /**
        * Goes through set with an empty array, so the range becomes 0 and 0 and the notification
        * finds no listeners.
        */
       public ListOfRoi () {
              this(new Roi[0]);
       }

       public ListOfRoi(Roi roi) {
              this(new Roi[]{roi});
       }

       /**
        * A null array leaves the list empty; null elements inside the array are kept as entries.
        */
       public ListOfRoi (Roi[] rois) {
              if (rois != null) set(rois);
       }

       /**
        * Null SafeRoi entries, and SafeRois whose getRoi returns null, are dropped, so this list
        * holds no nulls from them.
        */
       public ListOfRoi (SafeRoi[] rois) {
              if (rois != null) set(rois);
       }

       /**
        * A null overlay gives an empty list with both range values 0.
        */
       public ListOfRoi (Overlay overlay) {
              if (overlay != null) {
                     Roi[] rois = overlay.toArray();
                     set(rois);
              }
       }

       /**
        * The same listener can be added twice and is then called twice per change.
        */
       public void addListRoiListener(ListRoiListener listener) {
              listRoiListener = (listRoiListener != null) ? listRoiListener : new ArrayList<ListRoiListener>();
              listRoiListener.add(listener);
       }

       public void setSilent(boolean isSilent) {
              this.isSilent = isSilent;
       }

       /**
        * Runs listRoiChanged on each listener in the order they were added.
        */
       public void fireListChanged() {
              if (!isSilent && listRoiListener != null) for (ListRoiListener listener : listRoiListener) listener.listRoiChanged();
       }

       /**
        * Throws IndexOutOfBoundsException when the list is empty.
        */
       public Roi getFirst() {
              return get(0);
       }

       /**
        * Appends the other list's elements, nulls included, rather than replacing the current
        * contents.
        */
       public final void set(ListOfRoi rois) {
              set(rois.toArray());
       }

       /**
        * Appends all entries, then sends a single notification after the range is recomputed.
        */
       public final void set(Roi[] rois) {
              addAll(Arrays.asList(rois));
              updateRangePosition();
              fireListChanged();
       }

       public final void set(SafeRoi[] rois) {
              for (SafeRoi roi : rois) {
                     if (roi != null) {
                            Roi r = roi.getRoi();
                            // super.add skips this class's add override, so the loop sends no
                            // notification per roi; the single notification comes after
                            // updateRangePosition.
                            if (r != null) super.add(r);
                     }
              }
              updateRangePosition();
              fireListChanged();
       }

       /**
        * A negative index returns null and changes nothing. An index past the end first pads with
        * nulls: for size 2 and i 4, three nulls are added through add, each sending a
        * notification, then slot 4 is replaced and null is returned, giving four notifications in
        * all.
        */
       @Override
       public Roi set(int i, Roi roi) {
              if (i < 0) return null;
              else {
                     while (size() < i+1) add((Roi) null);
                     Roi old = super.set(i, roi);
                     updateRangePosition();
                     fireListChanged();
                     return old;
              }
       }

       /**
        * Always returns true and notifies, but does not recompute minPosition or maxPosition.
        */
       @Override
       public boolean add(Roi roi) {
              super.add(roi);
              fireListChanged();
              return true;
       }

       /**
        * Appends the overlay's rois in their overlay order and does not call updateRangePosition
        * or fireListChanged itself.
        */
       public boolean add(Overlay o) {
              Roi[] rois = o.toArray();
              addAll(Arrays.asList(rois));
              return true;
       }

       public final void add(ListOfRoi roi) {
              Roi[] rois = roi.toArray();
              addAll(Arrays.asList(rois));
       }

       /**
        * minPosition ends as the smallest nonzero position, since a 0 minimum is overwritten by
        * the next roi's position. For positions 0, 3, 2: the first roi leaves min 0, the second
        * sets 3 because min is 0, the third lowers it to 2; max is 3.
        */
       public void updateRangePosition() {
              minPosition = 0;
              maxPosition = 0;
              for (Roi roi : this) {
                     if (roi != null) {
                            minPosition = (roi.getPosition() < minPosition || minPosition == 0) ? roi.getPosition() : minPosition;
                            maxPosition = Math.max(roi.getPosition(), maxPosition);
                     }
              }
       }


       /**
        * Notifies after removal; an out-of-range index throws before any notification.
        */
       @Override
       public Roi remove(int i) {
              Roi roi = super.remove(i);
              fireListChanged();
              return roi;
       }

       /**
        * Chosen over ArrayList.remove(Object) when the argument's static type is Roi. Null returns
        * false without removing, and listeners are told only when an element was actually removed.
        */
       public boolean remove(Roi roi) {
              if (roi != null && super.remove(roi)) {
                     fireListChanged();
                     return true;
              } else return false;
       }

       /**
        * Each element is cloned, so changes to the copy's rois do not reach this list's rois. The
        * copy has no listeners and its range is not recomputed.
        */
       public ListOfRoi duplicate() {
              ListOfRoi rois = new ListOfRoi();
              for (Roi roi : this) {
                     rois.add((Roi)roi.clone());
              }
              return rois;
       }

       /**
        * A negative position matches every roi, and a roi at position 0 matches every position.
        * Only rois that isArea accepts are tested, and the first hit ends the search.
        */
       public boolean contains(double x, double y, int position) {
              for (Roi roi : this) {
                     if ((position < 0 || roi.getPosition() == position || roi.getPosition() == 0) && isArea(roi) && contains(roi, x, y)) {
                            return true;
                     }
              }
              return false;
       }

       /**
        * Same search as the flat-position version, but membership is checked per channel, slice
        * and frame by isPresent, which also skips null entries.
        */
       public boolean contains(double x, double y, int cPosition, int zPosition, int tPosition) {
              for (Roi roi : this) {
                     if (isPresent(roi, cPosition, zPosition, tPosition) && isArea(roi) && contains(roi, x, y)) return true;
              }
              return false;
       }

       /**
        * Each axis passes when the query is negative or when the roi's value equals it or is 0. A
        * roi with c 2, z 0, t 1 passes the query 2, 5, -1: c matches, z 0 means all slices, and t
        * is not checked.
        */
       public static boolean isPresent(Roi roi, int cPosition, int zPosition, int tPosition) {
              return roi != null && (cPosition < 0 || roi.getCPosition() == cPosition || roi.getCPosition() == 0)
                      && (zPosition < 0 || roi.getZPosition() == zPosition || roi.getZPosition() == 0)
                      && (tPosition < 0 || roi.getTPosition() == tPosition || roi.getTPosition() == 0);
       }

       /**
        * The integer bounding box is an inclusive quick rejection before the exact polygon test,
        * which runs at float precision.
        */
       public boolean contains(Roi roi, double x, double y) {
              Rectangle b = roi.getBounds();
              DoublePolygon dp = new DoublePolygon(roi);
              return (x >= b.x && x <= b.x + b.width && y >= b.y && y <= b.y + b.height && dp.contains((float)x, (float)y));
       }

       /**
        * Text rois are ignored; other rois count whatever their shape type, unlike contains, which
        * needs an area.
        */
       public boolean overlaps(double x1, double y1, double x2, double y2, int position) {
              for (Roi roi : this) {
                     if (roi != null && (position < 0 || roi.getPosition() == position || roi.getPosition() == 0) && isActive(roi) && overlaps(roi, x1, y1, x2, y2)) return true;
              }
              return false;
       }

       /**
        * The box test is strict, so touching edges do not count: for bounds x 10 and width 5, a
        * rectangle with x1 15 fails because 15 < 15 is false. Only boxes that pass reach the
        * polygon overlap test.
        */
       public static boolean overlaps(Roi roi, double x1, double y1, double x2, double y2) {
              Rectangle b = roi.getBounds();
              return (x1 < b.x + b.width && x2 > b.x && y1 < b.y + b.height && y2 > b.y && new DoublePolygon(roi).overlaps(x1, y1, x2, y2));
       }

       /**
        * The same search as the rectangle version, but the shape tested is a DoublePolygon.
        */
       public boolean overlaps(DoublePolygon dp, int position) {
              for (Roi roi : this) {
                     if (roi != null && (position < 0 || roi.getPosition() == position || roi.getPosition() == 0) && isActive(roi) && dp.overlaps(roi)) return true;
              }
              return false;
       }

       /**
        * Like the flat-position version, with per-axis membership from isPresent.
        */
       public boolean overlaps(DoublePolygon dp, int cPosition, int zPosition, int tPosition) {
              for (Roi roi : this) {
                     if (isPresent(roi, cPosition, zPosition, tPosition) && isActive(roi) && dp.overlaps(roi)) return true;
              }
              return false;
       }

       /**
        * The list's own roi objects are added without cloning; null entries are skipped.
        */
       public Overlay getOverlay() {
              Overlay overlay = new Overlay();
              for (Roi roi : this) if (roi != null) overlay.add(roi);
              return overlay;
       }

       /**
        * Replaces any overlay the image had with one built from this list.
        */
       public void setOverlayTo(ImagePlus imp) {
              imp.setOverlay(getOverlay());
       }

       public void setOverlayTo(ImPlus imp) {
              imp.setOverlay(getOverlay());
       }

       /**
        * Appends to the given overlay without clearing it, and adds the rois themselves, not
        * clones.
        */
       public void setToOverlay(Overlay overlay) {
              for (Roi roi : this) if (roi != null) overlay.add(roi);
       }

       public void setToOverlay(Overlay overlay, Color color) {
              setToOverlay(overlay, color, Double.NaN);
       }

       /**
        * With a colour, each roi is cloned before recolouring, so the list's rois keep their
        * stroke; a NaN width leaves the clone's width. With a null colour the original rois are
        * added and lineWidth is ignored.
        */
       public void setToOverlay(Overlay overlay, Color color, double lineWidth) {
              for (Roi roi : this) {
                     if (roi != null) {
                            if (color != null) {
                                   Roi r = (Roi) roi.clone();
                                   r.setStrokeColor(color);
                                   if (!Double.isNaN(lineWidth)) r.setStrokeWidth(lineWidth);
                                   overlay.add(r);
                            } else overlay.add(roi);
                     }
              }
       }

       /**
        * Every roi is cloned, even one without a stroke colour, which is added unchanged. alpha
        * goes to the Color constructor, which rejects values outside 0 to 255.
        */
       public void setToOverlay(Overlay overlay, int alpha) {
              for (Roi roi : this) {
                     if (roi != null) {
                            Roi r = (Roi) roi.clone();
                            Color color = roi.getStrokeColor();
                            if (color != null) r.setStrokeColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                            overlay.add(r);
                     }
              }
       }

       /**
        * Returns a Roi-typed array so callers need no cast; nulls stay in place.
        */
       @Override
       public Roi[] toArray() {
              return toArray(new Roi[0]);
       }


       /**
        * Keeps contours that touch the border and computes no holes.
        */
       public static ContourRoi[] getContourRoi(ImageProcessor ip) {
              return getContourRoi(ip, false, false);
       }

       /**
        * Gives the top-left of the processor's roi rectangle, or 0, 0 when getRoi returns null, so
        * contours traced on a cropped copy can be moved back to full-image coordinates.
        */
       public static java.awt.Point getOrigin(ImageProcessor ip) {
              Rectangle rect = ip.getRoi();
              return (rect != null)? new java.awt.Point(rect.x, rect.y): new java.awt.Point(0,0);
       }

       /**
        * Returns an empty array for a null processor.
        */
       public static ContourRoi[] getContourRoi(ImageProcessor ip, boolean removeOnEdge, boolean isSplit) {
              if (ip != null) {
                     ArrayList<ContourRoi> polygons = new ArrayList<>();
                     java.awt.Point origin = getOrigin(ip);
                     // Tracing works on a crop or a duplicate, so the caller's processor is not
                     // the one scanned.
                     ImageProcessor ipCopy = (ip.getRoi() != null)? ip.crop(): ip.duplicate();
                     ipCopy.setValue(0);
                     Wand wand = new Wand(ipCopy);
                     int width = ipCopy.getWidth();
                     int height = ipCopy.getHeight();
                     // The scan runs column by column; each pixel above 0 starts a four-connected
                     // outline of the region that has exactly that value.
                     for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                   int v = ipCopy.getPixel(x, y);
                                   if (v > 0) {
                                          wand.autoOutline(x, y, v, v, Wand.FOUR_CONNECTED);
                                          Polygon poly = new Polygon(wand.xpoints, wand.ypoints, wand.npoints);
                                          if (poly.npoints > 0) {
                                                 RoiFiller rf = new RoiFiller(poly);
                                                 // The mask is built from the traced polygon and,
                                                 // when holes are wanted, is the image the holes are
                                                 // searched in.
                                                 ImageProcessor mask = rf.getMask(ipCopy, true);
                                                 // Edge contact is judged against the cropped size,
                                                 // before the shift by the origin.
                                                 boolean onEdge = isTouchingEdges(poly, width, height);
                                                 if (!removeOnEdge || !onEdge) {
                                                        ContourRoi[] holes = null;
                                                        // Holes are looked for only when splitting is on and
                                                        // the filler reports holes. Their polygons are found
                                                        // as 255 areas of the mask whose bounding box is
                                                        // larger than 5 pixels, then shifted by the
                                                        // contour's bounds plus the origin, so they share
                                                        // the image coordinates of the outer contour.
                                                        if (isSplit && rf.containsHoles()) {
                                                               Rectangle bound = poly.getBounds();
                                                               Polygon[] polygonHoles = getPolygon(mask, 255, 5);
                                                               holes = getRois(polygonHoles, bound.x + origin.x, bound.y + origin.y);
                                                        }
                                                        // Moves the contour by the processor roi origin:
                                                        // with a roi at 10, 20, a blob traced at 3, 4 on the
                                                        // crop ends up at 13, 24.
                                                        ContourRoi polygonRoi = ListOfRoi.getRoi(poly, origin.x, origin.y);
                                                        polygonRoi.setHoles(holes);
                                                        polygonRoi.setOnEdge(onEdge);
                                                        polygons.add(polygonRoi);
                                                        // The Wand point count is reset only after a kept
                                                        // contour.
                                                        wand.npoints = 0;
                                                 }
                                          }
                                          // Checked after each traced region; pressing Escape
                                          // drops every contour found so far and returns an empty
                                          // array.
                                          if (RJ.escapePressed()) {
                                                 return new ContourRoi[0];
                                          }
                                   }
                            }
                     }
                     return polygons.toArray(new ContourRoi[0]);
              } else return new ContourRoi[0];
       }

       /**
        * Label values are read from the float array indexed as x then y and truncated to int, and
        * 0 or below counts as background. The first pass records a Bound for each label, sized by
        * the largest label value.
        */
       public static ContourRoi[] getRoiFromLabelMask(ImageProcessor ip, boolean removeOnEdge, boolean isSplit) {
              ArrayList<ContourRoi> polygons = new ArrayList<>();
              float[][] labels = ip.getFloatArray();
              Range range = Geometry.range(labels);
              Bound[] labelBounds = new Bound[(int)(range.max + 1)];
              for (int x = 0; x < labels.length; x++) {
                     for (int y = 0; y < labels[x].length; y++) {
                            int label = (int) labels[x][y];
                            if (label > 0) {
                                   if (labelBounds[label] != null) labelBounds[label].update(x, y);
                                   else labelBounds[label] = new Bound(x, y);
                            }
                     }
              }
              int width = ip.getWidth();
              int height = ip.getHeight();
              int minLabel = (int)range.min;
              int maxLabel = (int)range.max;
              // For each label in the range of values, a byte mask of its Bound is set to 255
              // where the label matches, traced as a binary image, and the contours are shifted
              // back by the Bound's corner at scale 1.
              for (int label = minLabel; label <= maxLabel; label++) {
                     if (labelBounds[label] != null) {
                            byte[] pixels = new byte[labelBounds[label].width * labelBounds[label].height];
                            for (int x = 0; x < labelBounds[label].width; x++) {
                                   for (int y = 0; y < labelBounds[label].height; y++) {
                                          // The two comparisons pick pixels equal to the label, so
                                          // neighbouring labels inside the same box are left out
                                          // of this mask.
                                          if (labels[x + labelBounds[label].x][y + labelBounds[label].y] >= label && labels[x + labelBounds[label].x][y + labelBounds[label].y] <= label) {
                                                 pixels[x + y * labelBounds[label].width] = (byte) 255;
                                          }
                                   }
                            }
                            // Removing edge labels here drops any label whose box starts at column
                            // or row 0 or reaches the image width or height. For width 100, a box
                            // at x 0 is dropped, and so is x 90 with width 10, since 100 < 100
                            // fails.
                            if (!removeOnEdge || (removeOnEdge && labelBounds[label].x > 0 && labelBounds[label].y > 0 && labelBounds[label].x + labelBounds[label].width < width && labelBounds[label].y + labelBounds[label].height < height)) {
                                   // Edge removal is off in this call because each mask covers
                                   // only its label's box, where touching the mask border says
                                   // nothing about the image border.
                                   ContourRoi[] rois = getContourRoi( new ByteProcessor(labelBounds[label].width, labelBounds[label].height, pixels), false, isSplit);
                                   for (ContourRoi poly : rois) polygons.add(poly.translate(labelBounds[label].x, labelBounds[label].y, 1));
                            }
                     }
                     // Escape is checked once per label value and discards all results so far.
                     if (RJ.escapePressed()) {
                            return new ContourRoi[0];
                     }
              }
              return polygons.toArray(new ContourRoi[0]);
       }

       /**
        * Gives one ContourRoi per polygon, in input order, each shifted by dx and dy; an empty
        * input gives an empty array.
        */
       public static ContourRoi[] getRois(Polygon[] polygons, int dx, int dy) {
              ContourRoi[] rois = new ContourRoi[polygons.length];
              for (int i=0; i<polygons.length; i++) {
                     rois[i] = getRoi(polygons[i], dx, dy);
              }
              return rois;
       }

       /**
        * Integer coordinates are kept, and the result is always of POLYGON type.
        */
       public static ContourRoi getRoi(Polygon poly, int dx, int dy) {
              Polygon polyT = DoublePolygon.translate(poly, dx, dy);
              return new ContourRoi(polyT.xpoints, polyT.ypoints, polyT.npoints, Roi.POLYGON);
       }

       /**
        * Only a ByteProcessor is handled; any other processor is returned as the same object. The
        * result is a new mask where each traced region whose polygon area lies in range is filled
        * white.
        */
       public static ImageProcessor getMask(ImageProcessor ip, Range range) {
              if (ip instanceof ByteProcessor) {
                     int width = ip.getWidth();
                     int height = ip.getHeight();
                     ByteProcessor problack = (ByteProcessor)ip.duplicate();
                     ByteProcessor maskwhite = new ByteProcessor(width, height);
                     problack.setValue(0);
                     maskwhite.setValue(255);
                     Wand wand = new Wand(problack);
                     for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                   int v = problack.getPixel(x, y);
                                   if (v > 0) {
                                          // The outline is traced with both bounds at 255, so the
                                          // scan is meant for binary images with 0 and 255.
                                          wand.autoOutline(x, y, 255, 255, Wand.FOUR_CONNECTED);
                                          Polygon poly = new Polygon(wand.xpoints, wand.ypoints, wand.npoints);
                                          if (poly.npoints > 0) {
                                                 // Each traced region is filled on the working
                                                 // duplicate, whose drawing value is 0, while the
                                                 // mask is drawn with 255 only for regions whose area
                                                 // passes the range test.
                                                 RoiFiller.fill(problack, poly);
                                                 double pArea = DoublePolygon.getArea(poly);
                                                 if (range.contains(pArea)) RoiFiller.fill(maskwhite, poly);
                                          }
                                   }
                            }
                     }
                     return maskwhite;
              } else return ip;
       }

       /**
        * Works on the processor passed in, without copying it, and erases each traced region
        * there. Only pixels exactly equal to color start a trace.
        */
       public static Polygon[] getPolygon(ImageProcessor ip, int color, int minimumArea) {
              ArrayList<Polygon> polygons = new ArrayList<>();
              Wand wand = new Wand(ip);
              int width = ip.getWidth();
              int height = ip.getHeight();
              for (int x = 0; x < width; x++) {
                     for (int y = 0; y < height; y++) {
                            int v = ip.getPixel(x, y);
                            if (v == color) {
                                   wand.autoOutline(x, y, color, color, Wand.FOUR_CONNECTED);
                                   Polygon poly = new Polygon(wand.xpoints, wand.ypoints, wand.npoints);
                                   RoiFiller.erase(ip, poly);
                                   // Filters by bounding-box area, strictly above the minimum:
                                   // with a minimum of 5, a 2 by 3 box of 6 is kept and a 1 by 5
                                   // box of 5 is dropped.
                                   double pArea = ListOfRoi.getRectangularArea(poly);
                                   if (pArea > minimumArea) polygons.add(poly);
                            }
                     }
              }
              return polygons.toArray(new Polygon[0]);
       }

       /**
        * Returns a new array in the same order, built from each contour's scale result.
        */
       public static ContourRoi[] scale(ContourRoi[] polygons, double scale) {
              ArrayList<ContourRoi> scalePolygons = new ArrayList<>();
              for (ContourRoi polygon : polygons) {
                     scalePolygons.add(polygon.scale(scale));
              }
              return scalePolygons.toArray(new ContourRoi[0]);
       }

       /**
        * A position of -1 keeps each contour's own position.
        */
       public static ContourRoi[] translate(ContourRoi[] polygons, int dx, int dy, double scale) {
              return translate(polygons, dx, dy, scale, -1);
       }

       /**
        * Any position of 0 or more, 0 included, is set as a flat stack position on every
        * translated contour.
        */
       public static ContourRoi[] translate(ContourRoi[] polygons, int dx, int dy, double scale, int position) {
              ArrayList<ContourRoi> translatedPolygons = new ArrayList<>();
              for (ContourRoi polygon : polygons) {
                     ContourRoi p = polygon.translate(dx, dy, scale);
                     if (position >= 0) p.setPosition(position);
                     translatedPolygons.add(p);
              }
              return translatedPolygons.toArray(new ContourRoi[0]);
       }

       public static ContourRoi[] translate(ContourRoi[] polygons, int dx, int dy, double scale, ImPosition position) {
              ArrayList<ContourRoi> translatedPolygons = new ArrayList<>();
              for (ContourRoi polygon : polygons) {
                     ContourRoi p = polygon.translate(dx, dy, scale);
                     if (position != null) {
                            // For a hyperstack the channel is set to 0, which the membership tests
                            // here treat as all channels. Otherwise the flat stack position is
                            // used, 1-based as ImageJ's. A null position leaves positions unchanged.
                            if (position.isHyperStack()) p.setPosition(0, position.getSlice() + 1, position.getFrame() + 1);
                            else p.setPosition(position.getPosition() + 1);
                     }
                     translatedPolygons.add(p);
              }
              return translatedPolygons.toArray(new ContourRoi[0]);
       }

       /**
        * dx and dy are multiplied into x and y coordinates. A rectangle at 10, 20 sized 30 by 40
        * with dx 2 and dy 0.5 becomes 20, 10 sized 60 by 20. The corner diameter is scaled by dx
        * only and truncated. Types not listed, such as straight lines and composites, give null.
        */
       public static Roi scale(Roi roi, double dx, double dy) {
              Roi scaledRoi = null;
              if (roi != null) {
                     switch(roi.getType()) {
                            case Roi.RECTANGLE:
                            case Roi.OVAL:
                                   Rectangle rect = roi.getBounds();
                                   // Rectangles and ovals are rebuilt from integer bounds, so
                                   // subpixel bounds are rounded before scaling.
                                   double xS = (double)rect.x*dx;
                                   double yS = (double)rect.y*dy;
                                   double widthS = (double)rect.width*dx;
                                   double heightS = (double)rect.height*dy;
                                   int  arcS = (int)(roi.getCornerDiameter()*dx);
                                   if (roi.getType() == Roi.OVAL) scaledRoi = new OvalRoi(xS, yS, widthS, heightS);
                                   else scaledRoi = new Roi(xS, yS, widthS, heightS, arcS);
                                   break;
                            case Roi.POLYGON:
                            case Roi.FREEROI:
                            case Roi.TRACED_ROI:
                            case Roi.POLYLINE:
                            case Roi.FREELINE:
                            case Roi.ANGLE:
                            case Roi.POINT:
                                   // Point-based types keep their type and scale every vertex as a
                                   // float.
                                   FloatPolygon poly = DoublePolygon.getFloatPolygon(roi);
                                   for (int i = 0; i < poly.npoints; i++) {
                                          poly.xpoints[i] = (float)(poly.xpoints[i] * dx);
                                          poly.ypoints[i] = (float)(poly.ypoints[i] * dy);
                                   }
                                   scaledRoi = new PolygonRoi(poly.xpoints, poly.ypoints, poly.npoints, roi.getType());
                                   break;
                     }
                     // Fill, stroke colour and stroke are copied, as is the position: c, z and t
                     // when the source has a hyperstack position, the flat position otherwise.
                     if (scaledRoi != null) {
                            scaledRoi.setFillColor(roi.getFillColor());
                            scaledRoi.setStrokeColor(roi.getStrokeColor());
                            scaledRoi.setStroke(roi.getStroke());
                            if (roi.hasHyperStackPosition()) scaledRoi.setPosition(roi.getCPosition(), roi.getZPosition(), roi.getTPosition());
                            else scaledRoi.setPosition(roi.getPosition());
                     }
              }
              return scaledRoi;
       }

       /**
        * Uses the bounding box, not the polygon's real area, and gives 0 for null.
        */
       public static double getRectangularArea(Polygon poly) {
              if (poly != null) {
                     Rectangle r = poly.getBounds();
                     return r.width * r.height;
              } else return 0;
       }

       /**
        * Appends the contours of all regions above 0 in the processor to the current contents.
        */
       public void set(ImageProcessor ip) {
              set(ListOfRoi.getContourRoi(ip));
              updateRangePosition();
       }

       public static boolean isTouchingEdges(Roi roi, int width, int height) {
              return isTouchingEdges(roi.getPolygon(), width, height);
       }

       /**
        * Tests the polygon's bounding box.
        */
       public static boolean isTouchingEdges(Polygon poly, int width, int height) {
              return isTouchingEdges(poly.getBounds(), width, height);
       }

       /**
        * Left and top edges count only at exactly 0, while right and bottom count within one
        * pixel. For width 100, a box at x 90 with width 9 touches, since 99 >= 99.
        */
       public static boolean isTouchingEdges(Rectangle rect, int width, int height) {
              return (rect.x == 0 || rect.y == 0 || rect.x+rect.width >= width-1 || rect.y+rect.height >= height-1);
       }

       /**
        * Renames every roi in place without notifying listeners.
        */
       public void setName(String name) {
              for (Roi roi : this) {
                     if (roi != null) roi.setName(name);
              }
       }

       /**
        * Sets the flat position on each roi and notifies, but leaves minPosition and maxPosition
        * unchanged until updateRangePosition runs.
        */
       public void setPosition(int position) {
              for (Roi roi : this) {
                     if (roi != null) roi.setPosition(position);
              }
              fireListChanged();
       }

       /**
        * Sets the position on each non-null array entry in place.
        */
       public static void setPosition(Roi[] rois, int position) {
              for (Roi roi : rois) {
                     if (roi != null) roi.setPosition(position);
              }
       }

       /**
        * Recolours the rois in place, then notifies once.
        */
       public void setStrokeColor(Color color) {
              for (Roi roi : this) {
                     if (roi != null) roi.setStrokeColor(color);
              }
              fireListChanged();
       }

       /**
        * Writes the list, then each non-null roi, to the ImageJ log window.
        */
       public void log() {
              IJ.log(">" + this);
              for (Roi roi : this) {
                     if (roi != null) IJ.log(">>" + roi);
              }
       }

       /**
        * Only text rois are excluded from overlap tests.
        */
       public static boolean isActive(Roi roi) {
              return !(roi instanceof TextRoi);
       }

       /**
        * A PolygonRoi counts as an area only when its type is POLYGON, so polylines, points,
        * freehand and traced rois are excluded. Non-polygon rois such as rectangles and ovals
        * count as areas.
        */
       public static boolean isArea(Roi roi) {
              if (roi instanceof TextRoi) return false;
              else if (roi instanceof PolygonRoi) return (roi.getType() == (Roi.POLYGON));
              else return true;
       }

       /**
        * Null entries are left out, so the array can be shorter than the list.
        */
       public SafeRoi[] toArrayS() {
              ArrayList<SafeRoi> rois = new ArrayList<>();
              for (Roi roi : this.toArray()) {
                     if (roi != null) rois.add(new SafeRoi(roi));
              }
              return rois.toArray(new SafeRoi[0]);
       }

       // The rois are serialized through the SafeRoi array: the list is replaced in the stream
       // by a SerialForm, so the raw rois are never written and the live list is left as it is.
       private Object writeReplace() {
              return new SerialForm(toArrayS(), isSilent);
       }

       /**
        * Holds only the wrapped rois and the silent flag.
        */
       private static class SerialForm implements Serializable {
              private final SafeRoi[] rois;
              private final boolean isSilent;
              private static final long serialVersionUID = 1L;

              SerialForm(SafeRoi[] rois, boolean isSilent) {
                     this.rois = rois;
                     this.isSilent = isSilent;
              }

              // A list read back has no listeners; set recomputes minPosition and maxPosition.
              private Object readResolve() {
                     ListOfRoi list = new ListOfRoi(rois);
                     list.isSilent = isSilent;
                     return list;
              }
       }

       /**
        * A null colour leaves each clone's colour unchanged, and the width is not changed.
        */
       public static void copyOverlay(Overlay newOverlay,  Overlay overlay, Color color) {
              copyOverlay(newOverlay, overlay, color, Double.NaN);
       }

       /**
        * Unlike setToOverlay, every roi is cloned and the width applies even when the colour is
        * null. Nothing is done if either overlay is null.
        */
       public static void copyOverlay(Overlay newOverlay, Overlay overlay, Color color, double lineWidth) {
              if (newOverlay != null && overlay != null) {
                     for (Roi roi : overlay.toArray()) {
                            if (roi != null) {
                                   Roi r = (Roi)roi.clone();
                                   if (color != null) r.setStrokeColor(color);
                                   if (!Double.isNaN(lineWidth)) r.setStrokeWidth(lineWidth);
                                   newOverlay.add(r);
                            }
                     }
              }
       }

       /**
        * Clones without a stroke colour are added unchanged; alpha must be 0 to 255 for the Color
        * constructor.
        */
       public static void copyOverlay(Overlay newOverlay, Overlay overlay, int alpha) {
              if (newOverlay != null && overlay != null) {
                     for (Roi roi : overlay.toArray()) {
                            if (roi != null) {
                                   Roi r = (Roi)roi.clone();
                                   Color color = r.getStrokeColor();
                                   if (color != null) r.setStrokeColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                                   newOverlay.add(r);
                            }
                     }
              }
       }


       /**
        * Each clone gets the flat position, so the source overlay's rois keep theirs.
        */
       public static void copyOverlayPosition(Overlay newOverlay, Overlay overlay, int position) {
              if (newOverlay != null && overlay != null) {
                     for (Roi roi : overlay.toArray()) {
                            if (roi != null) {
                                   Roi r = (Roi)roi.clone();
                                   r.setPosition(position);
                                   newOverlay.add(r);
                            }
                     }
              }
       }

       /**
        * Always returns a new overlay, empty when the source is null; the source rois are cloned
        * and left unchanged.
        */
       public static Overlay copyAlpha(Overlay overlay, int alpha) {
              Overlay newOverlay = new Overlay();
              if (overlay != null) {
              for (Roi roi : overlay.toArray()) {
              if (roi != null) {
              Roi r = (Roi)roi.clone();
              Color color = r.getStrokeColor();
              if (color != null) r.setStrokeColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                     newOverlay.add(r);
                            }
                     }
              }
              return newOverlay;
       }

       /**
        * The new overlay holds the same roi objects, so changes to a roi show in both overlays.
        */
       public static Overlay copy(Overlay overlay) {
              Overlay n = new Overlay();
              if (overlay != null) {
                     for (Roi roi : overlay.toArray()) if (roi != null) n.add(roi);
              }
              return n;
       }

       /**
        * Adds clones, so the two overlays share no roi objects.
        */
       public static void copyOverlay(Overlay newOverlay, Overlay overlay) {
              if (newOverlay != null && overlay != null) {
                     for (Roi roi : overlay.toArray()) if (roi != null) newOverlay.add((Roi)roi.clone());
              }
       }

       /**
        * Each clone gets the same channel, slice and frame, replacing the position it had.
        */
       public static void copyOverlay(Overlay newOverlay, Overlay overlay, int cPosition, int zPosition, int tPosition) {
              if (newOverlay != null && overlay != null) {
                     for (Roi roi : overlay.toArray()) {
                            if (roi != null) {
                                   Roi r = (Roi)roi.clone();
                                   r.setPosition(cPosition, zPosition, tPosition);
                                   newOverlay.add(r);
                            }
                     }
              }
       }

       /**
        * Changes the positions of the overlay's own rois in place.
        */
       public static void setPosition(Overlay newOverlay, int cPosition, int zPosition, int tPosition) {
              if (newOverlay != null) {
                     for (Roi roi : newOverlay.toArray()) if (roi != null) roi.setPosition(cPosition, zPosition, tPosition);
              }
       }

       /**
        * A factor of exactly 1 returns a plain clone of any type; other factors go through the
        * typed version, which can return null.
        */
       public static Roi scale(Roi roi, double scaleFactor) {
              if (scaleFactor == 1) return (Roi)roi.clone();
              else return scale(roi, null, 0, 0, scaleFactor);
       }

       /**
        * Each coordinate becomes (value - offset + d) times the factor. Bounds x 50, offset x 40,
        * dx 2 and factor 0.5 give (50 - 40 + 2) * 0.5 = 6. A null offset means no shift. Polygon
        * and traced rois come back as POLYGON, and straight lines, polylines and freelines as
        * POLYLINE. A composite is scaled only if it reduces to one roi. Other types, such as
        * points and freehand, give null.
        */
       public static Roi scale(Roi roi, Rectangle offset, int dx, int dy, double scaleFactor) {
              Rectangle off = (offset != null) ? offset : new Rectangle(0, 0, 0, 0);
              switch(roi.getType()) {
              case Roi.RECTANGLE:
                     Rectangle rect = roi.getBounds();
                     // The corner diameter is rounded after scaling, unlike the truncation in
                     // scale(roi, dx, dy).
                     int cornerDiameter = (int)Math.round(roi.getCornerDiameter()*scaleFactor);
                     return new Roi((rect.x - off.x + dx) * scaleFactor, (rect.y - off.y + dy) * scaleFactor, rect.width * scaleFactor, rect.height * scaleFactor, cornerDiameter);
              case Roi.OVAL:
                     rect = roi.getBounds();
                     return new OvalRoi((rect.x - off.x + dx) * scaleFactor, (rect.y - off.y + dy) * scaleFactor, rect.width * scaleFactor, rect.height * scaleFactor);
              case Roi.POLYGON:
              case Roi.TRACED_ROI:
                     return new PolygonRoi(scale(new DoublePolygon(roi), off, dx, dy, scaleFactor), Roi.POLYGON);
              case Roi.LINE:
              case Roi.POLYLINE:
              case Roi.FREELINE:
                     return new PolygonRoi(scale(new DoublePolygon(roi), off, dx, dy, scaleFactor), Roi.POLYLINE);
              case Roi.COMPOSITE:
                     // shapeToRoi gives null for a shape it cannot turn into one roi.
                     Roi single = (roi instanceof ShapeRoi) ? ((ShapeRoi)roi).shapeToRoi() : null;
                     return single != null ? scale(single, off, dx, dy, scaleFactor) : null;
              default:
                     return null;
              }
       }

       /**
        * Applies the same shift-then-scale formula to each vertex, in float.
        */
       public static FloatPolygon scale(DoublePolygon dp, Rectangle offset, int dx, int dy, double scaleFactor) {
              FloatPolygon p = new FloatPolygon();
              Rectangle off = (offset != null) ? offset : new Rectangle(0, 0, 0, 0);
              for (int i=0; i<dp.npoints; i++) {
                     p.addPoint((float)((dp.xpoints[i] - off.x + dx) * scaleFactor), (float)((dp.ypoints[i] - off.y + dy) * scaleFactor));
              }
              return p;
       }

       /**
        * Uses no margin around the roi.
        */
       public static ImageProcessor getMask(Roi roi, Roi[] holes, double scaleFactor) {
              return getMask(roi, holes, scaleFactor, 0);
       }

       /**
        * The mask is sized as the bounds plus a margin of offsetTilesXY on each side, times the
        * factor, truncated: bounds 20 by 10, margin 2 and factor 0.5 give 12 by 7. The roi is
        * moved so its bounds start at the margin and filled with 255. Holes are shifted by the
        * same outer bounds and filled with 0. A roi or hole whose type cannot be scaled is
        * skipped.
        */
       public static ImageProcessor getMask(Roi roi, Roi[] holes, double scaleFactor, int offsetTilesXY) {
              Rectangle bounds = roi.getBounds();
              ImageProcessor mask = new ByteProcessor((int)((bounds.width + offsetTilesXY*2) * scaleFactor), (int)((bounds.height + offsetTilesXY*2) * scaleFactor));
              roi = scale(roi, bounds, offsetTilesXY, offsetTilesXY, scaleFactor);
              if (roi != null) {
                     mask.setValue(255);
                     mask.fill(roi);
              }
              if (holes != null) {

                     for (Roi h : holes) {
                            h = scale(h, bounds, offsetTilesXY, offsetTilesXY, scaleFactor);
                            if (h != null) {
                                   mask.setValue(0);
                                   mask.fill(h);
                            }
                     }
              }
              // Inverting the lookup table changes only how the mask is displayed; pixel values
              // stay 255 inside and 0 outside.
              mask.invertLut();
              return mask;
       }

       /**
        * Two rois are equal here when their integer bounding boxes match, whatever their shape or
        * type; two nulls are equal, and one null is not.
        */
       public static boolean equals(Roi roi1, Roi roi2) {
              if (roi1 == null && roi2 == null) return true;
              if (roi1 != null && roi2 != null) return roi1.getBounds().equals(roi2.getBounds());
              else return false;
       }

       /**
        * Coordinates become (value + offset) times the integer factor: a rectangle at 3.5, 2 sized
        * 4 by 6, with offset 1, 1 and factor 2, becomes 9, 6 sized 8 by 12. The types not listed
        * are cloned without offset or scaling.
        */
       public static Roi getRoi(Roi roiIn, double xOffset, double yOffset, int resizingFactor) {
              Roi roi = null;
              switch(roiIn.getType()) {
              case Roi.RECTANGLE:
                     // Text rois have the RECTANGLE type, so they are separated here, and the font
                     // size is multiplied by the same factor.
                     if (roiIn instanceof TextRoi) {
                            Rectangle2D.Double r = roiIn.getFloatBounds();
                            TextRoi roiText = (TextRoi)roiIn;
                            Font f = roiText.getCurrentFont();
                            f = new Font(f.getName(), f.getStyle(), f.getSize() * resizingFactor);
                            roi = new TextRoi((r.x + xOffset) * resizingFactor, (r.y + yOffset) * resizingFactor, roiText.getText(), f);
                     } else {
                            Rectangle2D.Double r = roiIn.getFloatBounds();
                            roi = new Roi((r.x + xOffset) * resizingFactor, (r.y + yOffset) * resizingFactor, r.width * resizingFactor, r.height * resizingFactor);
                     }
                     break;
              case Roi.OVAL:
                     Rectangle2D.Double r = roiIn.getFloatBounds();
                     DoublePolygon p = new DoublePolygon(roiIn);
                     // Adding and then removing half the scaled size leaves the corner at (x +
                     // offset) times the factor.
                     roi = new OvalRoi((r.x + xOffset + r.width/2) * resizingFactor - r.width * resizingFactor / 2, (r.y + yOffset + r.height/2) * resizingFactor - r.height * resizingFactor / 2, r.width * resizingFactor, r.height * resizingFactor);
                     break;
              case Roi.POLYGON:
              case Roi.TRACED_ROI:
                     p = new DoublePolygon(roiIn);
                     roi = new PolygonRoi(getPolygonWithFactor(p.getFloatPolygon(), xOffset, yOffset, resizingFactor), Roi.POLYGON);
                     break;
              case Roi.LINE:
                     if (roiIn instanceof Line) {
                            Line line = (Line)roiIn;
                            FloatPolygon pp = getPolygonWithFactor(line.getFloatPoints(), xOffset, yOffset, resizingFactor);
                            // A line with fewer than two points gives null, which this method then
                            // returns.
                            if (pp.npoints > 1) roi = new Line(pp.xpoints[0], pp.ypoints[0], pp.xpoints[1], pp.ypoints[1]);
                     }
                     break;
              case Roi.POLYLINE:
                     p = new DoublePolygon(roiIn);
                     roi = new PolygonRoi(getPolygonWithFactor(p.getFloatPolygon(), xOffset, yOffset, resizingFactor), Roi.POLYLINE);
                     break;
              case Roi.POINT:
                     int pointType = -1;
                     // The point type is kept only for PointRoi input; -1 marks that none was
                     // read.
                     if (roiIn instanceof PointRoi) pointType = ((PointRoi)roiIn).getPointType();
                     p = new DoublePolygon(roiIn);
                     FloatPolygon pp = getPolygonWithFactor(p.getFloatPolygon(), xOffset, yOffset, resizingFactor);
                     roi = new PointRoi(pp.xpoints, pp.ypoints, pp.npoints);
                     if (pointType >= 0) ((PointRoi)roi).setPointType(pointType);
                     break;
              default:
                     roi = (Roi)roiIn.clone();
                     break;
              }
              // Stroke colour, width and name are copied. A flat position of 0 means the roi may
              // hold a hyperstack position, so c, z and t are copied; otherwise the flat position
              // is.
              if (roi != null) {
                     roi.setStrokeColor(roiIn.getStrokeColor());
                     roi.setStrokeWidth(roiIn.getStrokeWidth());
                     if (roiIn.getPosition() == 0) roi.setPosition(roiIn.getCPosition(), roiIn.getZPosition(), roiIn.getTPosition());
                     else roi.setPosition(roiIn.getPosition());
                     roi.setName(roiIn.getName());
              }
              return roi;
       }

       /**
        * Returns a new polygon with each vertex shifted by the offset, then multiplied by the
        * factor; the input is not changed.
        */
       public static FloatPolygon getPolygonWithFactor(FloatPolygon pIn, double xOffset, double yOffset, double resizingFactor) {
              FloatPolygon p = new FloatPolygon();
              for (int i=0; i<pIn.npoints; i++) {
                     p.addPoint((pIn.xpoints[i] + xOffset) * resizingFactor, (pIn.ypoints[i] + yOffset) * resizingFactor);
              }
              return p;
       }

       /**
        * Entries are read in archive order. Only names ending in lowercase .roi are decoded, and
        * entries that RoiDecoder cannot turn into a roi are skipped.
        */
       public static Roi[] getRoisFromZipFile(String path) {
              ZipInputStream in = null;
              ByteArrayOutputStream out = null;
              ArrayList<Roi> rois = new ArrayList<>();
              try {
                     in = new ZipInputStream(new FileInputStream(path));
                     byte[] buf = new byte[1024];
                     int len;
                     ZipEntry entry = in.getNextEntry();
                     while (entry != null) {
                            String name = entry.getName();
                            if (name.endsWith(".roi")) {
                                   out = new ByteArrayOutputStream();
                                   while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                                   out.close();
                                   byte[] bytes = out.toByteArray();
                                   RoiDecoder rd = new RoiDecoder(bytes, name);
                                   Roi roi = rd.getRoi();
                                   if (roi != null) {
                                          String label = name.substring(0, name.length() - 4);
                                          rois.add(roi);
                                   }
                            }
                            entry = in.getNextEntry();
                     }
                     in.close();
              } catch (IOException e) {
                     RJ.showError("ROI loading failed", e);
              } finally {
                     // Closing again in finally covers the path where an exception skipped the
                     // close inside try; failures there are ignored.
                     if (in != null) try {
                            in.close();
                     } catch (IOException e1) {
                     }
                     if (out != null) try {
                            out.close();
                     } catch (IOException e1) { 
                     }
              }  
              return rois.toArray(new Roi[0]);
       }


       /**
        * An empty or null path opens a save dialog; cancelling returns false, and .zip is appended
        * when the chosen name lacks it. Entries are named tag-1.roi, tag-2.roi and so on, counted
        * over non-null rois only, so rois a, null, b with tag cells give cells-1.roi and
        * cells-2.roi.
        */
       public static boolean storeRoistoZipFile(Roi[] rois, String path, String tag) {
              if (path == null || path.equals("")) {
                     SaveDialog sd = new SaveDialog("Save ROIs...", "RoiSet", ".zip");
                     String name = sd.getFileName();
                     if (name == null) return false;
                     if (!name.endsWith(".zip") && !name.endsWith(".ZIP")) name = name + ".zip";
                     String directory = sd.getDirectory();
                     path = directory + name;
              }
              DataOutputStream out = null;
              try {
                     ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
                     // The encoder writes through a buffer over the zip stream, so each roi's
                     // bytes must be flushed before the next entry starts.
                     out = new DataOutputStream(new BufferedOutputStream(zos));
                     RoiEncoder re = new RoiEncoder(out);
                     int i=1;
                     for (Roi roi : rois) {
                            if (roi != null) {
                                   String label = tag + "-" + i;
                                   if (!label.endsWith(".roi")) label += ".roi";
                                   zos.putNextEntry(new ZipEntry(label));
                                   re.write(roi);
                                   // Without this flush, buffered bytes of one roi could land in
                                   // the next zip entry.
                                   out.flush();
                                   i++;
                            }
                     }
                     // Closing the data stream also closes the zip stream, which finishes the
                     // archive.
                     out.close();
              } catch (IOException e) {
                     // Reports the failure, returns false, and the finally block still closes the
                     // stream.
                     RJ.showError("ROI saving failed", e);
                     return false;
              } finally {
                     if (out != null) try {
                            out.close();
                     } catch (IOException e2) {
                     }
              }
              return true;
       }

}
