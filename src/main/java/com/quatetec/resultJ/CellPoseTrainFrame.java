package com.quatetec.resultJ;

import javax.swing.JFrame;

/**
 * The window a CellposeThresholder may keep for its training run (CellposeThresholder.frame).
 * Training itself runs from the dialog of CellposeThresholder.train(String); a running job is
 * reached through CellposeThresholder.getCondaProcess(job).
 */
public class CellPoseTrainFrame extends JFrame {
}
