/*
 * Shows a Swing window that lists Cellpose or Omnipose log messages and plots training and test
 * loss by epoch. add() re-decodes each message and tries both training-line patterns. On a match
 * it records a TrainValue and adds one point to each loss series, revealing the hidden chart panel
 * the first time. An epoch of 0 starts a fresh run by clearing earlier values. Every message,
 * matched or not, is appended to the list and scrolled into view; clear() empties the list and
 * both series.
 */
package com.quatetec.resultJ;

import com.quatetec.resultJ.ui.MicrobeJScrollBarUI;

import java.awt.Color;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CellposeLogger extends javax.swing.JFrame {
    /**
     * The Cellpose groups are 1 epoch, 2 train loss, 3 test loss, 4 learning rate and 5 seconds.
     * find() lets the line carry text before the epoch.
     */
    private final String CELLPOSE_TRAIN_REGEX = "([0-9.]+), train_loss=([0-9.]+), test_loss=([0-9.]+), LR=([0-9.]+), time ([0-9.]+)s";
    /**
     * The Omnipose groups are 1 epoch, 2 minutes, 3 last-epoch seconds, 4 seconds per epoch, 5
     * seconds per batch, 6 batch loss and 7 epoch loss.
     */
    private final String OMNIPOSE_TRAIN_REGEX = "Train epoch: ([0-9]+) \\| Time: ([0-9.]+)min \\| last epoch: ([0-9.]+)s \\| <sec\\/epoch>: ([0-9.]+)s \\| <sec\\/batch>: ([0-9.]+)s \\| <Batch Loss>: ([0-9.]+) \\| <Epoch Loss>: ([0-9.]+)";
    
    private final Pattern cellpose_train_pattern = Pattern.compile(CELLPOSE_TRAIN_REGEX);
    private final Pattern omnipose_train_pattern = Pattern.compile(OMNIPOSE_TRAIN_REGEX);
    /**
     * Each pattern is tried in turn, and every one that matches adds its own point.
     */
    private final Pattern train_pattern[] = {
        cellpose_train_pattern,
        omnipose_train_pattern
    };
    
    private final DefaultListModel listModel;
    private final ArrayList<TrainValue> trainValues;
    private final JFreeChart trainChart;
    private final XYSeriesCollection trainDataset = new XYSeriesCollection();
    /**
     * The second argument turns on autoSort, so the points stay ordered by epoch.
     */
    private final XYSeries trainloss = new XYSeries("train loss", true);
    private final XYSeries testloss = new XYSeries("test loss", true);
    
    public CellposeLogger() {
        trainDataset.addSeries(trainloss);
        trainDataset.addSeries(testloss);
        // The chart must exist before initComponents, because that method wraps it in the graph
        // panel.
        trainChart = ChartFactory.createXYLineChart("", "epochs", "loss", 
                trainDataset, PlotOrientation.VERTICAL, false, false, false);
        trainChart.getXYPlot().setBackgroundPaint(Color.WHITE);
        initComponents();
        trainValues = new ArrayList<>();
        listModel = new DefaultListModel();
        jListStatus.setModel(listModel);
        jScrollPane1.getVerticalScrollBar().setUI(new MicrobeJScrollBarUI());
        jScrollPane1.getHorizontalScrollBar().setUI(new MicrobeJScrollBarUI());
        // This runs after initComponents, so it overrides the EXIT_ON_CLOSE set there; closing the
        // window only hides it.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setTitle("CellPose/Omnipose Logger");
        setIconImage(RJ.getIcon("cellpose").getImage());
        jPanelGraph.setVisible(false);
        // While the graph is hidden, the divider at 1.0 gives the whole width to the message list.
        jSplitPane1.setDividerLocation(1.0);
    }
    
    public void add(String msg) {
        try {
            // Reads the message's Latin-1 bytes as UTF-8 to repair UTF-8 text decoded as Latin-1.
            // On failure (a character outside Latin-1, or bytes that are not UTF-8) the message is
            // kept as is.
            msg = StandardCharsets.UTF_8.newDecoder().decode(
                    StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(msg))).toString();
        } catch (Exception e) {}
        for (Pattern p: train_pattern) {
            Matcher matcher = p.matcher(msg);
            if (matcher.find()) {
                TrainValue train = null;
                // The regex text of the pattern tells which tool produced the line.
                if (p.pattern().equals(CELLPOSE_TRAIN_REGEX)) {
                    train = new TrainValue(matcher.group(1),
                            matcher.group(2), matcher.group(3),
                            matcher.group(4), matcher.group(5));
                } else if (p.pattern().equals(OMNIPOSE_TRAIN_REGEX)) {
                    // For Omnipose, epoch loss fills train loss, batch loss fills test loss, the
                    // learning rate is empty and the time is in minutes.
                    train = new TrainValue(matcher.group(1),
                        matcher.group(7), matcher.group(6),
                        "", matcher.group(2));
                }
                if (train != null) {
                    if (!jPanelGraph.isVisible()) {
                        jPanelGraph.setVisible(true);
                        jSplitPane1.setDividerLocation(0.5);
                    }
                    int epoch = Integer.parseInt(matcher.group(1));
                    // For example, a line with epoch 0 clears the stored values and both series
                    // before its own point is added.
                    if (epoch == 0) {
                        trainValues.clear();
                        trainloss.clear();
                        testloss.clear();
                    }
                    trainValues.add(train);
                    // Each point's x is the epoch and its y is the loss.
                    trainloss.add(epoch, train.train_loss);
                    testloss.add(epoch, train.test_loss);
                }
            }        
        }
        listModel.addElement(msg);
        // Scrolls to the newest row.
        jListStatus.ensureIndexIsVisible(listModel.getSize() - 1);
    }
    
    public void clear() {
        listModel.clear();
        trainloss.clear();
        testloss.clear();
    }
    /**
     * Holds one training line's numbers, converted from the matched text with Property.
     */
    public class TrainValue {
        final public int epoch;
        final public double train_loss;
        final public double test_loss;
        final public double LR;
        final public double time;
        
        public TrainValue(String epoch, String train_loss, String test_loss, String LR, String time) {
            this.epoch = Property.toInt(epoch);
            this.train_loss = Property.toDouble(train_loss);
            this.test_loss = Property.toDouble(test_loss);
            this.LR = Property.toDouble(LR);
            this.time = Property.toDouble(time);
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jListStatus = new JList<String>();
        // The graph panel is a ChartPanel that shows trainChart.
        jPanelGraph = new ChartPanel(trainChart);

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jSplitPane1.setDividerLocation(500);

        jScrollPane1.setBorder(BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204)));

        jListStatus.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jListStatus.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jListStatus);

        jSplitPane1.setLeftComponent(jScrollPane1);

        GroupLayout jPanelGraphLayout = new GroupLayout(jPanelGraph);
        jPanelGraph.setLayout(jPanelGraphLayout);
        jPanelGraphLayout.setHorizontalGroup(
            jPanelGraphLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 44, Short.MAX_VALUE)
        );
        jPanelGraphLayout.setVerticalGroup(
            jPanelGraphLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        jSplitPane1.setRightComponent(jPanelGraph);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                .addGap(5, 5, 5))
        );

        pack();
    }

    /**
     * Standalone launch: it uses Nimbus when that look and feel is installed, logs any failure and
     * keeps the default, then opens the window on the event thread.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(CellposeLogger.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(CellposeLogger.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(CellposeLogger.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(CellposeLogger.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new CellposeLogger().setVisible(true);
            }
        });
    }


    private JList<String> jListStatus;
    private JPanel jPanelGraph;
    private JScrollPane jScrollPane1;
    private JSplitPane jSplitPane1;
}
