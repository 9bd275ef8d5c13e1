/*
 * Paint tool that grows or carves the image selection with a round brush. Each press or drag
 * converts the mouse position to image coordinates and unites a disc with the current selection,
 * or subtracts it when Alt is held. Brush width and the fusion flag are loaded from ImageJ
 * preferences on construction and saved from the options dialog.
 */
package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.tool.PlugInTool;

import java.awt.Event;
import java.awt.event.MouseEvent;

public class ParticleDrawer extends PlugInTool {

    int brushWidth = 10;
    boolean fusion = false;

    @Override
    public String getToolName() {
        return "Particle drawer";
    }
    
    public ParticleDrawer(){
        super();
        // Stored preferences override the defaults of 10 pixels and no fusion.
        brushWidth = (int) Prefs.get("MicrobeJ.ParticleDrawer.brushWidth", 10);
        fusion = Prefs.get("MicrobeJ.ParticleDrawer.fusion", false);
    }
    
    @Override
    public void mousePressed(ImagePlus imp, MouseEvent e) { update(imp, e);}

    @Override
    public void mouseDragged(ImagePlus imp, MouseEvent e) { update(imp, e);}
    
    public void update(ImagePlus imp, MouseEvent e){
        ImageCanvas canvas = imp.getCanvas();
        // Screen coordinates are mapped through the canvas, so painting follows zoom and
        // scrolling.
        int x = canvas.offScreenX(e.getX());
        int y = canvas.offScreenY(e.getY());
        // holding Alt erases instead of painting
        if (!((e.getModifiers() & Event.ALT_MASK) != 0)){
            label(imp, x, y);
        } else {
            unlabel(imp, x, y);
        }
    }
    
    void label(ImagePlus imp, int x, int y) {
        Roi roi = imp.getRoi();
        if (roi != null){
            // Boolean operations need a ShapeRoi, so any other selection type is converted first.
            if (!(roi instanceof ShapeRoi)) {
                roi = new ShapeRoi(roi);
            }
            ((ShapeRoi)roi).or(getBrushRoi(x, y, brushWidth));
        } else {
            // With no selection, the brush disc becomes the new selection.
            roi = getBrushRoi(x, y, brushWidth);
        }
        imp.setRoi(roi);
   }

   void unlabel(ImagePlus imp, int x, int y) {
       Roi roi = imp.getRoi();
       // Erasing with no selection does nothing.
       if (roi != null){
        if (!(roi instanceof ShapeRoi)) {
            roi = new ShapeRoi(roi);
        }
        ((ShapeRoi)roi).not(getBrushRoi(x, y, brushWidth));
        imp.setRoi(roi);
    }
   }
   
    @Override
    public void showOptionsDialog() {
        GenericDialog dlg = new GenericDialog("Particle Drawer");
        dlg.addNumericField("Brush width (pixels):", brushWidth);
        dlg.addCheckbox("Allow fusion", fusion);
        dlg.showDialog();
        if (!dlg.wasCanceled()) {
            brushWidth = (int) dlg.getNextNumber();
            fusion = dlg.getNextBoolean();
        }
        // Saving runs even after cancel, and then stores the unchanged values.
        Prefs.set("MicrobeJ.ParticleDrawer.brushWidth", brushWidth);
        Prefs.set("MicrobeJ.ParticleDrawer.fusion", fusion);
    }
    
    ShapeRoi getBrushRoi(int x, int y, int w) {
        // Integer halving centres the disc: width 10 at (50,50) spans 45 to 55, and width 7 starts
        // at x-3.
        return new ShapeRoi(new OvalRoi(x - w / 2, y - w / 2, w, w));
    }

    @Override
    public String getToolIcon() {
        return "C000D79D7aD7bD7cD7dD7eD89D8bD8eD96D97D98D99D9bD9cD9dD9eDa6Da9DabDaeDb6Db7Db8Db9DbbDbcDbdDbeDc9DcbDceDd9DdaDdbDdcDddDdeC000D6bC000C111C222D47C222D91C222C333D29D81C333C444D2cD72C444Da5C444D38D55C444C555D64D71Da2Da4C555D5cC555D56C555D63D88C555C666D2aC666C777D1bC777D4dC888D62C888D2bDa3C888D4cC888D1aC888D3dC888D3cC999D46C999Db3C999D39C999CaaaDa1CaaaD73CaaaD6cD87CaaaD65CaaaCbbbD48D6aCbbbDb4CbbbCcccD95CcccD54Db2CcccD5dCdddD37CdddD2dCdddD1cCdddD92CeeeD28D5bCeeeD78CeeeD57CeeeCfff";
    }
    
    


}
