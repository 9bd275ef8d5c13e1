/*
 * Captures a mouse press and release on an ImageJ canvas as one selection event. It converts both
 * points to image coordinates, records the image, its position, its Roi and the current tool,
 * decides whether the gesture is an area or a point, and builds the selection polygon from that.
 * Handlers can mark the event consumed, and the static tables tell which tool names are handled
 * and whether each one resets.
 */
package com.quatetec.resultJ;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class ImageSelectionEvent {

  private final FloatPoint start;
  private final FloatPoint end;
  private final MouseEvent mousePressed;
  private final MouseEvent mouseReleased;
  protected final ImagePlus imgSource;
  protected final ImPosition position;
  private final Roi roiSource;
  private final String tool;
  private boolean consumed = false;
  private final boolean isArea;
  protected final DoublePolygon selection;

  /**
   * Parallel to ACTIVE_TOOLS_RESET: the same index gives the reset flag for each tool name.
   */
  private static final String[] ACTIVE_TOOLS = new String[]{"Particle selector", "Particle cutter",
    "Particle slicer", "Particle deleter", "Particle hidder", "Particle joiner", "Particle drawer",
    "Spot drawer", "Particle outliner", "Particle sorter", "polygon", "Line drawer"};

  private static final boolean[] ACTIVE_TOOLS_RESET = new boolean[]{true, true,
    true, true, true, true, true,
    true, false, true, false, false};

  /**
   * Both events must come from an ImageCanvas or the casts fail; the image and position are taken
   * from the release canvas.
   */
  public ImageSelectionEvent(MouseEvent mousePressed, MouseEvent mouseReleased) {
    this.mousePressed = mousePressed;
    this.mouseReleased = mouseReleased;
    ImageCanvas canvasPressed = (ImageCanvas) mousePressed.getSource();
    this.start = new FloatPoint(canvasPressed.offScreenXD(mousePressed.getX()), canvasPressed.offScreenYD(mousePressed.getY()));
    ImageCanvas canvasReleased = (ImageCanvas) mouseReleased.getSource();
    this.end = new FloatPoint(canvasReleased.offScreenXD(mouseReleased.getX()), canvasReleased.offScreenYD(mouseReleased.getY()));
    imgSource = canvasReleased.getImage();
    position = ImPlus.getImPosition(imgSource);
    Roi roi = imgSource.getRoi();
    if (roi != null) {
      // A ShapeRoi is turned back into a plain Roi, but that result is kept only when it is a
      // traced outline; otherwise the original Roi stays.
      Roi convertedRoi = roi instanceof ShapeRoi ? ((ShapeRoi) roi).shapeToRoi() : roi;
      if (convertedRoi != null && convertedRoi.getType() == Roi.TRACED_ROI) {
        roiSource = convertedRoi; // traced outline
      } else {
        roiSource = roi;
      }
    } else {
      roiSource = roi;
    }
    tool = IJ.getToolName();
    boolean rectangle = "rectangle".equals(tool) || "Particle selector".equals(tool)
          || "Particle deleter".equals(tool) || "Particle hidder".equals(tool)
          || "Particle sorter".equals(tool);
    // With these tools a press and release at one place is a point, also when ImageJ made the
    // Alt- or Ctrl-clicked outline the selection.
    isArea = isArea(roiSource) && !(rectangle && start.x == end.x && start.y == end.y);
    // Rectangle tools use the axis-aligned drag box rather than the Roi shape: start (10,20) and
    // end (4,8) give corners (4,8), (4,20), (10,20), (10,8). This needs an area Roi to be present
    // as well.
    if (rectangle && isArea) {
      selection = new DoublePolygon(Roi.POLYGON);
      selection.addPoint(Math.min(start.x, end.x), Math.min(start.y, end.y));
      selection.addPoint(Math.min(start.x, end.x), Math.max(start.y, end.y));
      selection.addPoint(Math.max(start.x, end.x), Math.max(start.y, end.y));
      selection.addPoint(Math.max(start.x, end.x), Math.min(start.y, end.y));
    } else if (roiSource != null && isArea) {
      selection = new DoublePolygon(roiSource);
    } else {
      // A point becomes a one-point polyline at the press location.
      selection = new DoublePolygon(Roi.POLYLINE);
      selection.addPoint(start);
    }
  }

  public void consume() {
    this.consumed = true;
  }

  public boolean isConsumed() {
    return this.consumed;
  }

  public boolean isAltDown() {
    return mouseReleased.isAltDown();
  }

  public boolean isControlDown() {
    // Meta counts as Control, so Command-click on macOS acts like Ctrl-click.
    return mouseReleased.isControlDown() || mouseReleased.isMetaDown();
  }

  public boolean isShiftDown() {
    return mouseReleased.isShiftDown();
  }

  public int getClickCount() {
    return mouseReleased.getClickCount();
  }

  public ImagePlus getImageSource() {
    return imgSource;
  }

  public Roi getActiveRoi() {
    return roiSource;
  }  
  
  public ImPosition getActiveImPosition() {
    return position;
  }
  
  public int getActivePosition() {
    return position.getPosition();
  }
  
  public int getActiveSlice() {
    return position.getSlice();
  }
  
  public int getActiveFrame() {
    return position.getFrame();
  }

  public FloatPoint getStartPosition() {
    return start;
  }
  
  public FloatPoint getEndPosition() {
    return end;
  }

  public String getTool() {
    return tool;
  }

  public boolean isTool(String tool) {
    return this.tool.equals(tool);
  }

  public boolean isToolActive() {
    return isToolActive(tool);
  }

  public boolean isParticleSelector() {
    return tool.equals("Particle selector");
  }

  /**
   * Tools not in the table do not reset.
   */
  public static boolean isToolReset(String tool) {
    for (int i = 0; i < ACTIVE_TOOLS.length; i++) {
      if (ACTIVE_TOOLS[i].equals(tool)) {
        return ACTIVE_TOOLS_RESET[i];
      }
    }
    return false;
  }
  
  public static boolean isToolActive(String tool) {
    for (String t : ACTIVE_TOOLS) {
      if (t.equals(tool)) {
        return true;
      }
    }
    return false;
  }  

  public DoublePolygon getSelection() {
    return selection;
  }

  /**
   * Area means the Roi bounds are more than one pixel wide or tall; a null Roi is never an area.
   */
  private boolean isArea(Roi roi) {
    if (roi != null) {
      Rectangle rect = roi.getBounds();
      return rect.width > 1 || rect.height > 1;
    } else {
      return false;
    }
  }

  public void setRoi(Roi roi) {
    if (imgSource != null) {
      imgSource.setRoi(roi);
    }
  }

  public void resetRoi() {
    if (imgSource != null) {
      imgSource.setRoi((Roi) null);
    }
  }

  public void incrementPosition() {
    if (imgSource != null) {
      // Uses the position captured when the event was built, not the image's current one: the
      // 0-based position + 1 is the same slice in ImPlus's 1-based count, so the next is + 2.
      ImPlus.setPosition(imgSource, getActivePosition() + 2);
    }
  }

  public boolean isArea() {
    return isArea;
  }

  public boolean isPoint() {
    return !isArea;
  }
}
