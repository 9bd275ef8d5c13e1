/*
 * Paints a grid of colour cells as a Swing panel and reports the colour under each mouse press to
 * registered ColorListener objects. The grid is a Color[row][column] array, either passed in or
 * built by getDefaultColors from a packed RGB table plus rows of lookup-table colours fetched from
 * ResultChart. Cell size, spacing and margin feed getPreferredSize, paintComponent and the
 * pixel-to-cell mapping alike, so layout, drawing and hit testing stay in step. A mouse listener
 * added in the constructor keeps the rollover cell current and fires a ColorEvent on each press.
 * The selected cell is found only once, from the colour passed to the constructor.
 */
package com.quatetec.resultJ;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

/**
 * The grid needs at least one row, and every row should be as long as the first, because sizing
 * and painting read colors[0].length for all rows.
 */
public class ColorSwatch extends JPanel {
    private static final Color ROLLOVER_COLOR = Color.BLACK;
    private static final Color SELECTED_COLOR = Color.BLACK;

    /**
     * Lookup-table names passed to ResultChart.getLutColors; in getDefaultColors each one adds a
     * grid row after the table rows, in this order.
     */
    private static String[] LUTS_NAME = {
            "fire",
            "green fire blue",
            "ice",
            "green yellow red",
            "blue white red",
            "green yellow"
    };

    /**
     * Paired by index with LUTS_NAME: true makes getDefaultColors ask for two extra colours and
     * drop the first and last of them, while false takes the colours as returned.
     */
    private static boolean[] LUTS_SKIPFIRST = {true, true, false, false, false, false};

    /**
     * Packed RGB table that getDefaultColors reads transposed and reversed: its 13 columns become
     * the first 13 grid rows, and its 9 rows become the 9 grid columns.
     */
    private static final int[][] DEFAULT_COLORS2 = {
            {3342336, 3348736, 3355392, 1651456, 13056, 13107, 6451, 51, 1638451, 3342387, 3342361, 1638400, 0},
            {6684672, 6697728, 6710784, 3368448, 26112, 26163, 26214, 13158, 102, 3342438, 6684774, 6684723, 2105376},
            {10027008, 10046464, 10066176, 5019904, 39168, 39244, 39321, 19609, 153, 4980889, 10027161, 10027084, 4210752},
            {13369344, 13395456, 13421568, 6736896, 52224, 52326, 52428, 26316, 204, 6684876, 13369548, 13369446, 6316128},
            {16711680, 16744448, 16776960, 8453888, 65280, 65408, 65535, 33023, 255, 8323327, 16711935, 16711807, 8421504},
            {16724787, 16750899, 16777011, 10092339, 3407667, 3407769, 3407871, 3381759, 3355647, 10040319, 16724991, 16724889, 10526880},
            {16737894, 16757350, 16777062, 11730790, 6750054, 6750130, 6750207, 6730495, 6711039, 11691775, 16738047, 16737970, 12632256},
            {16751001, 16764057, 16777113, 13434777, 10092441, 10092492, 10092543, 10079487, 10066431, 13408767, 16751103, 16751052, 16777215},
            {16764108, 16770508, 16777164, 15073228, 13434828, 13434853, 13434879, 13428223, 13421823, 15060223, 16764159, 16764133, 16777215}
    };

    /**
     * Packed RGB values that getDefaultColors2 lays out column by column in an 11-row grid; the
     * cell of the first entry is then replaced with a fully transparent colour.
     */
    private static final int[] DEFAULT_COLORS = {
            0, 0, 6908265, 8421504, 11119017, 12632256, 13882323, 14474460,
            16119285, 16777215, 9109504, 10824234, 11674146, 14423100,
            16711680, 16737095, 16744272, 13458524, 15761536, 15308410,
            16416882, 16752762, 16729344, 16747520, 16753920, 16766720,
            12092939, 14329120, 15657130, 12433259, 15787660, 8421376,
            16776960, 10145074, 5597999, 7048739, 8190976, 8388352, 11403055,
            25600, 32768, 2263842, 65280, 3329330, 9498256, 10025880, 9419919,
            64154, 65407, 3050327, 6737322, 3978097, 2142890, 3100495, 32896,
            35723, 65535, 65535, 14745599, 52945, 4251856, 4772300, 11529966,
            8388564, 11591910, 6266528, 4620980, 6591981, 49151, 2003199,
            11393254, 8900331, 8900346, 1644912, 128, 139, 205, 255, 4286945,
            9055202, 4915330, 4734347, 6970061, 8087790, 9662683, 9109643,
            9699539, 10040012, 12211667, 8388736, 14204888, 14524637, 15631086,
            16711935, 14315734, 13047173, 14381203, 16716947, 16738740,
            16758465, 16761035, 16444375, 16119260, 16770244, 16772045,
            16113331, 16775388, 16775885, 16448210, 16777184, 9127187,
            10506797, 13789470, 13468991, 16032864, 14596231, 13808780,
            12357519, 16770229, 16768685, 16767673, 16770273, 16773365,
            16445670, 16643558, 16773077, 16774638, 16121850, 7372944, 7833753,
            11584734, 15132410, 16775920, 15792383, 16316671, 15794160,
            16777200, 15794175, 16775930};


    private static final String[] DEFAULT_COLORS_NAME = {
            "none",
            "black",
            "dim gray",
            "gray",
            "dark gray",
            "silver",
            "light gray",
            "gainsboro",
            "white smoke",
            "white",
            "dark red",
            "brown",
            "firebrick",
            "crimson",
            "red",
            "tomato",
            "coral",
            "indian red",
            "light coral",
            "dark salmon",
            "salmon",
            "light salmon",
            "orange red",
            "dark orange",
            "orange",
            "gold",
            "dark golden rod",
            "golden rod",
            "pale golden rod",
            "dark khaki",
            "khaki",
            "olive",
            "yellow",
            "yellow green",
            "dark olive green",
            "olive drab",
            "lawn green",
            "chart reuse",
            "green yellow",
            "dark green",
            "green",
            "forest green",
            "lime",
            "lime green",
            "light green",
            "pale green",
            "dark sea green",
            "medium spring green",
            "spring green",
            "sea green",
            "medium aqua marine",
            "medium sea green",
            "light sea green",
            "dark slate gray",
            "teal",
            "dark cyan",
            "aqua",
            "cyan",
            "light cyan",
            "dark turquoise",
            "turquoise",
            "medium turquoise",
            "pale turquoise",
            "aqua marine",
            "powder blue",
            "cadet blue",
            "steel blue",
            "corn flower blue",
            "deep sky blue",
            "dodger blue",
            "light blue",
            "sky blue",
            "light sky blue",
            "midnight blue",
            "navy",
            "dark blue",
            "medium blue",
            "blue",
            "royal blue",
            "blue violet",
            "indigo",
            "dark slate blue",
            "slate blue",
            "medium slate blue",
            "medium purple",
            "dark magenta",
            "dark violet",
            "dark orchid",
            "medium orchid",
            "purple",
            "thistle",
            "plum",
            "violet",
            "fuchsia",
            "orchid",
            "medium violet red",
            "pale violet red",
            "deep pink",
            "hot pink",
            "light pink",
            "pink",
            "antique white",
            "beige",
            "bisque",
            "blanched almond",
            "wheat",
            "corn silk",
            "lemon chiffon",
            "light golden rod yellow",
            "light yellow",
            "saddle brown",
            "sienna",
            "chocolate",
            "peru",
            "sandy brown",
            "burly wood",
            "tan",
            "rosy brown",
            "moccasin",
            "navajo white",
            "peach puff",
            "misty rose",
            "lavender blush",
            "linen",
            "old lace",
            "papaya whip",
            "sea shell",
            "mint cream",
            "slate gray",
            "light slate gray",
            "light steel blue",
            "lavender",
            "floral white",
            "alice blue",
            "ghost white",
            "honeydew",
            "ivory",
            "azure",
            "snow"};


    private static final int[][] DEFAULT_COLORS3 = {
            {16777215, 15658734, 14540253, 13421772, 12303291, 11184810, 16763904, 16750848, 16737792, 16724736, 10066329, 8947848, 6710886, 4473924, 2236962, 0},
            {10079232, 0, 0, 0, 0, 13408512, 16763955, 16764006, 16750950, 16737843, 13382400, 0, 0, 0, 0, 13369395},
            {13434624, 13434675, 3355392, 6710784, 10066176, 13421568, 16776960, 13408563, 13395507, 3342336, 6684672, 10027008, 13369344, 16711680, 16724838, 16711731},
            {10092288, 13434726, 10079283, 6710835, 10066227, 13421619, 16777011, 10053120, 10040064, 6697779, 10040115, 13382451, 16724787, 13382502, 16737945, 16711782},
            {6749952, 10092390, 6736947, 6723840, 10066278, 13421670, 16777062, 10053171, 6697728, 10053222, 13395558, 16737894, 10027059, 13382553, 16737996, 16711833},
            {3407616, 6750003, 3381504, 6736896, 10092339, 13421721, 16777113, 13408614, 13395456, 13408665, 16751001, 16724889, 13369446, 10027110, 16724940, 16711884},
            {52224, 3394560, 3368448, 6723891, 10079334, 13434777, 16777164, 16764057, 16750899, 16764108, 16751052, 13395609, 10040166, 6684723, 13369497, 3342387},
            {3394611, 6736998, 65280, 3407667, 6750054, 10092441, 13434828, 16777187, 16777215, 16770047, 13408716, 10053273, 10040217, 10027161, 6697830, 6684774},
            {26112, 3368499, 39168, 3381555, 6723942, 10079385, 14942207, 16777215, 16777215, 16764159, 16751103, 16738047, 16724991, 16711935, 13395660, 13382604},
            {13056, 52275, 26163, 3381606, 6737049, 10092492, 13434879, 3381759, 10079487, 13421823, 13408767, 10053324, 6697881, 3342438, 10027212, 13369548},
            {65331, 3407718, 39219, 52326, 3407769, 10092543, 10079436, 26316, 6724044, 10066431, 10066380, 10040319, 6684876, 6684825, 13382655, 13369599},
            {65382, 6750105, 3394662, 39270, 6750207, 6737100, 6723993, 13158, 3368601, 6711039, 6710988, 6710937, 3342489, 10040268, 13395711, 10027263},
            {65433, 6750156, 3394713, 3407871, 3394764, 3381657, 3368550, 26265, 13209, 3355647, 3355596, 3355545, 3355494, 6697932, 10053375, 6684927},
            {65484, 3407820, 65535, 52428, 39321, 26214, 13107, 3381708, 3368652, 255, 204, 153, 102, 51, 6697983, 3342591},
            {52377, 0, 0, 0, 0, 39372, 3394815, 6737151, 6724095, 3368703, 13260, 0, 0, 0, 0, 3342540},
            {0, 2236962, 4473924, 6710886, 8947848, 10066329, 52479, 39423, 26367, 13311, 11184810, 12303291, 13421772, 14540253, 15658734, 16777215}
    };

    /**
     * Marked transient, so serializing the panel leaves registered listeners out; on a press,
     * listeners are called in the order they were added.
     */
    private final transient ArrayList<ColorListener> listeners = new ArrayList<>();
    /**
     * Stored as passed in, not copied: getColors hands out this same array and paintComponent
     * reads it on every repaint, so edits to it appear on the next repaint.
     */
    private final Color[][] colors;
    private final Color color;
    /**
     * Cell as (row, column) under the mouse, or null when the mouse is outside the grid or has
     * left the panel; drawn as a solid outline.
     */
    private Point roolOverPoint = null;
    /**
     * Cell as (row, column) holding the constructor colour, set only in the constructor; null when
     * that colour is null or not in the grid, and then no dashed outline is drawn.
     */
    private Point selectedPoint;

    public ColorSwatch() {
        this(null);
    }

    public ColorSwatch(Color color) {
        this(color, false);
    }

    /**
     * When defaultColor is true, the grid gets one extra row whose first cell is a DefaultColor
     * marker.
     */
    public ColorSwatch(Color color, boolean defaultColor) {
        this(color, getDefaultColors(defaultColor));
    }

    public ColorSwatch(Color color, Color[][] defaultColors) {
        this.color = color;
        this.colors = defaultColors;
        // Must come after colors is assigned, because the search walks the grid.
        selectedPoint = getColorCoord(color);
        setOpaque(true);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        // One object serves as both the mouse listener and the motion listener: presses pick
        // colours, while moves and exits drive the rollover outline.
        MouseInputListener listener = new MouseInputListener() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press in the margin, past the grid, or on an empty cell yields null, and that
                // null colour is still sent to every listener.
                Color color = getColor(e.getX(), e.getY());
                ColorEvent ce = new ColorEvent(color, ColorSwatch.this);
                for (ColorListener listener : listeners) {
                    listener.handleColor(ce);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Repaints on every move, even when the cell under the mouse has not changed.
                roolOverPoint = getColorCoord(e.getX(), e.getY());
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
                roolOverPoint = null;
                repaint();
            }
        };
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    public Color[][] getColors() {
        return colors;
    }

    @Override
    public Dimension getPreferredSize() {
        // For the 19-row, 9-column grid from getDefaultColors(false), size is 15, spacing 1 and
        // margin 2, so width is 16 * 9 + 4 - 1 = 147 and height is 16 * 19 + 4 - 1 = 307; the
        // spacing after the last cell is subtracted.
        final int colorSize = getColorSize();
        final int colorSpacing = getColorSpacing();
        final int margin = getMargin();
        return new Dimension((colorSize + colorSpacing) * colors[0].length + 2 * margin - colorSpacing,
                (colorSize + colorSpacing) * colors.length + 2 * margin - colorSpacing);
    }

    /**
     * Used by the preferred size, painting and hit testing, so changing it here moves all three
     * together.
     */
    public int getMargin() {
        return 2;
    }

    private Color getColor(int x, int y) {
        final Point p = getColorCoord(x, y);
        // p.x is the row and p.y the column, and the cell found may itself be null.
        return (p != null) ? colors[p.x][p.y] : null;
    }

    /**
     * x gives the column and y gives the row. The returned Point holds (row, column) to match
     * colors[row][column].
     */
    private Point getColorCoord(int x, int y) {
        // With size 15 and spacing 1, an offset of 15 divides to 0, so the one-pixel gap after a
        // cell maps to that cell; x = 20 gives offset 18 and column 1.
        final int margin = getMargin();
        final int size = getColorSize();
        final int spacing = getColorSpacing();
        x -= margin;
        y -= margin;
        final int col = x / (size + spacing);
        final int row = y / (size + spacing);
        // Both checks use the grid size, so a point past the right or bottom edge returns null
        // instead of indexing out of range. The offsets are checked, not the quotients, because
        // a small negative offset in the top or left margin divides to 0.
        if (x < 0 || col >= colors[0].length || y < 0 || row >= colors.length) {
            return null;
        } else {
            return new Point(row, col);
        }
    }

    /**
     * Walks row by row and returns the first cell equal to c, so a colour that appears twice
     * selects its earliest occurrence; null cells are skipped, and a null c gives null.
     */
    private Point getColorCoord(Color c) {
        if (c != null) {
            for (int row = 0; row < colors.length; row++) {
                for (int col = 0; col < colors[row].length; col++) {
                    if (colors[row][col] != null && colors[row][col].equals(c)) {
                        return new Point(row, col);
                    }
                }
            }
        }
        return null;
    }

    /*
     * Get the spacing based on the cell size (no spacing if size <= 2).
     */
    private int getColorSpacing() {
        // Spacing is 0 only in the smallest size tier, where the size is 2.
        return getColorSize() > 2 ? 1 : 0;
    }

    /*
     * Pick the cell size from the number of rows and columns of the grid.
     */
    private int getColorSize() {
        // Each tier tests columns and rows together, and the first tier where both fit wins. For
        // example, 9 columns and 19 rows fail the first tier (19 > 8) and the second (19 > 16),
        // then get 15 from the third.
        if (colors[0].length <= 12 && colors.length <= 8) {
            return 30;
        } else if (colors[0].length <= 24 && colors.length <= 16) {
            return 20;
        } else if (colors[0].length <= 48 && colors.length <= 32) {
            return 15;
        } else if (colors[0].length <= 96 && colors.length <= 64) {
            return 6;
        } else {
            return 2;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final int w = getWidth();
        final int h = getHeight();
        final int margin = getMargin();
        final int colorSize = getColorSize();
        final int colorSpacing = getColorSpacing();
        // The panel is opaque, so the whole area is filled first; null cells are left showing this
        // background.
        g.setColor(getBackground());
        g.fillRect(0, 0, w, h);

        for (int row = 0; row < colors.length; row++) {
            for (int col = 0; col < colors[0].length; col++) {
                final Color color = colors[row][col];
                if (color != null) {
                    // DefaultColor cells are drawn as a small centred black circle instead of a
                    // filled square: with size 15, s is 5 and the circle is inset by (15 - 5) / 2
                    // = 5 pixels.
                    if (color instanceof DefaultColor) {
                        g.setColor(Color.BLACK);
                        final int s = Math.min(5, colorSize);
                        g.drawOval(col * (colorSize + colorSpacing) + margin + (colorSize - s) / 2,
                                row * (colorSize + colorSpacing) + margin + (colorSize - s) / 2, s, s);
                    } else if (color.getAlpha() > 0) {
                        // Any colour with alpha above 0 is filled as it is, including partly
                        // transparent ones.
                        g.setColor(color);
                        g.fillRect(col * (colorSize + colorSpacing) + margin,
                                row * (colorSize + colorSpacing) + margin, colorSize, colorSize);
                    } else {
                        // Fully transparent cells, such as the top-left cell that both default
                        // grids set to alpha 0, are drawn white with a red diagonal from the
                        // top-right corner to the bottom-left.
                        g.setColor(Color.WHITE);
                        g.fillRect(col * (colorSize + colorSpacing) + margin,
                                row * (colorSize + colorSpacing) + margin, colorSize, colorSize);
                        g.setColor(Color.RED);
                        g.drawLine(col * (colorSize + colorSpacing) + margin + colorSize,
                                row * (colorSize + colorSpacing) + margin,
                                col * (colorSize + colorSpacing) + margin,
                                row * (colorSize + colorSpacing) + margin + colorSize);
                    }
                }
                // The outline starts one spacing up and to the left and spans size plus spacing.
                // With size 15 and spacing 1, its edges fall one pixel before the cell and 15
                // pixels after its start, in the gaps between cells rather than over the colour.
                if (roolOverPoint != null && roolOverPoint.x == row && roolOverPoint.y == col) {
                    g.setColor(ROLLOVER_COLOR);
                    g.drawRect(col * (colorSize + colorSpacing) + margin - colorSpacing,
                            row * (colorSize + colorSpacing) + margin - colorSpacing,
                            colorSize + colorSpacing, colorSize + colorSpacing);
                }
                // Same geometry as the rollover outline but dashed; since it is drawn after the
                // rollover, a cell that is both shows the dashed outline on top.
                if (selectedPoint != null && selectedPoint.x == row && selectedPoint.y == col) {
                    // The previous stroke is saved and restored after the dashed rectangle, so the
                    // dash pattern does not carry into later cells' outlines.
                    Stroke stroke = g2.getStroke();
                    float[] dashes = {2, 2};
                    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dashes, 0));
                    g.setColor(SELECTED_COLOR);
                    g.drawRect(col * (colorSize + colorSpacing) + margin - colorSpacing,
                            row * (colorSize + colorSpacing) + margin - colorSpacing,
                            colorSize + colorSpacing, colorSize + colorSpacing);
                    g2.setStroke(stroke);
                }
            }
        }
    }

    public void addColorListener(ColorListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first entry equal to the argument, so a listener added twice stays
     * registered once.
     */
    public void removeColorListener(ColorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds an 11-row grid filled column by column: cell (y, x) takes entry x * 11 + y, so
     * consecutive entries run down a column. Cells past the end of the table become white, and the
     * top-left cell becomes fully transparent.
     */
    public static Color[][] getDefaultColors2() {
        final int row = 11;
        // The column count rounds up so every entry gets a cell; for example, 23 entries would
        // give 3 columns, with 10 white filler cells.
        final int col = (int) Math.ceil((double) DEFAULT_COLORS.length / row);
        Color[][] colors = new Color[row][col];
        for (int y = 0; y < row; y++) {
            for (int x = 0; x < col; x++) {
                int n = x * row + y;
                colors[y][x] = n < DEFAULT_COLORS.length ? new Color(DEFAULT_COLORS[n]) : Color.WHITE;
            }
        }
        colors[0][0] = new Color(0, 0, 0, 0);
        return colors;
    }

    /**
     * Builds the swatch grid: 13 rows from DEFAULT_COLORS2, one row per lookup table, and, when
     * defaultColor is true, a last row holding only a DefaultColor in its first cell, with the
     * rest left null. Every row is 9 cells wide, the number of rows in DEFAULT_COLORS2.
     */
    public static Color[][] getDefaultColors(boolean defaultColor) {
        final int w = DEFAULT_COLORS2[0].length;
        final int h = DEFAULT_COLORS2.length;
        final int N = defaultColor ? w + LUTS_NAME.length + 1 : w + LUTS_NAME.length;
        Color[][] colors = new Color[N][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Grid row x is table column w - 1 - x, read from the bottom table row upward; for
                // example, cell (0, 1) takes DEFAULT_COLORS2[7][12].
                colors[x][y] = new Color(DEFAULT_COLORS2[h - 1 - y][w - 1 - x]);
            }
        }
        for (int i = 0; i < LUTS_NAME.length; i++) {
            if (LUTS_SKIPFIRST[i]) {
                // Asks for h + 2 colours and copies indices cols.length - 2 down to 1 into cells 0
                // onward, so both ends of the table are dropped and the order is reversed; with h
                // = 9 these are entries 9 down to 1.
                final Color[] cols = ResultChart.getLutColors(LUTS_NAME[i], h + 2);
                for (int j = 0; j < cols.length - 2; j++) {
                    colors[i + w][j] =  cols[cols.length - j - 2];
                }
            } else {
                // Takes every returned colour in reverse order, so the last colour lands in cell
                // 0.
                final Color[] cols = ResultChart.getLutColors(LUTS_NAME[i], h);
                for (int j = 0; j < cols.length; j++) {
                    colors[i + w][j] = cols[cols.length - j - 1];
                }
            }
        }
        // Overwrites the first table colour, so the top-left cell offers a fully transparent
        // choice, which paintComponent draws as a white cell with a red diagonal.
        colors[0][0] = new Color(0, 0, 0, 0);
        if (defaultColor) {
            colors[N - 1][0] = new DefaultColor();
        }
        return colors;
    }

}
