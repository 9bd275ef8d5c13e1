package com.quatetec.resultJ;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.tool.PlugInTool;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Tool that draws a red rectangular selection on the image by press and drag. Releasing leaves the
 * selection in place.
 */
public class ParticleDeleter extends PlugInTool{

    Roi selection;

    public void mousePressed(ImagePlus img, MouseEvent e) {
        // Starts the rectangle at the press point; mouseDragged then grows it.
        selection = new Roi(e.getX(), e.getY(), img, Roi.RECTANGLE);
        selection.setStrokeColor(Color.RED);
        img.setRoi(selection);
    }
    
    public void mouseDragged(ImagePlus img, MouseEvent e) {
        if (selection != null) {
            // setRoi takes the image away from a roi it is given (and drops it while it has no
            // size), so the rectangle is given its image again before it can grow.
            selection.setImage(img);
            selection.mouseDragged(e);
            img.setRoi(selection);
        }
        // Consumed so the drag is not handled again further down the chain.
        e.consume();
    }
    
    public void mouseReleased(ImagePlus img, MouseEvent e){
        if (selection != null){
        }
    }

    @Override
    public void showOptionsDialog(){
    }

    @Override
    public String getToolIcon() {
        // ImageJ tool-icon drawing commands.
        return "C000D66D76D78D79D7aD7bD7cD7dD7eD86D88D8eD95D96D98D99D9aD9bD9cD9dD9eDa5Da6Da8DaeDb5Db6Db8Db9DbaDbbDbcDbdDbeDc6Dc8DceDd6Dd8Dd9DdaDdbDdcDddDdeDe6C000D6bC000C111C222D47C222D91C222C333D29D81C333C444D2cD72C444D38D55C444C555D64D71Da2Da4C555D5cC555D56C555D63C555C666D2aC666C777D1bC777D4dC888D62C888D2bDa3C888D4cC888D1aC888D3dC888D3cC999D46C999Db3C999D39C999CaaaDa1CaaaD73CaaaD6cCaaaD65CaaaCbbbD6aCbbbD48CbbbDb4CbbbCcccD54Db2CcccD5dCdddD37CdddD2dCdddD1cCdddD92CeeeD28D5bCeeeD57CeeeCfff";
    }

    @Override
    public String getToolName() {
        return "Particle deleter";
    }

}
