package com.quatetec.microbeJ;

import ij.IJ;
import ij.plugin.PlugIn;

/**
 * The plug-in's start: every command of plugins.config runs this class with
 * its own argument.
 */
public class Launcher implements PlugIn {

    @Override
    public void run(String arg) {
        switch (arg == null ? "" : arg) {
            default:
                IJ.error("Unknown command: " + arg);
        }
    }
}
