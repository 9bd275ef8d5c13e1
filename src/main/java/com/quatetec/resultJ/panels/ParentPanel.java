package com.quatetec.resultJ.panels;

import com.quatetec.resultJ.ImPlus;

/**
 * Owner of the settings panels of one detection: it tells them which image source and background
 * the settings are for, and which image a preview runs on.
 */
public interface ParentPanel {

    /**
     * The image source, such as "Channel 2" (1-based) or "Roi Manager".
     */
    public String getSource();

    /**
     * True when the objects are bright on a dark background.
     */
    public boolean isDarkBackground();

    /**
     * The image previews run on, or null when there is none.
     */
    public ImPlus getImage();
}
