/*
 * Works out a range and a bin count once, in the constructor, from the cells' lengths and two
 * texts. It then maps each cell to a bin index with getIndex and each index back to its centre
 * with getBinValue.
 */
package com.quatetec.resultJ;

/**
 * Cells sorted into equal bins of length. The range is given as text ("2-6") or "auto" (the range
 * of the cells' lengths); the bin count as a number, or "auto" or "0" for Sturges' rule
 * (1 + log2 n). A cell outside a given range, or without a length, is in no bin (index -1).
 */
public class ResultBin {

    private final Range range;
    private final int count;

    public ResultBin(ContourShape[] cells, String range, String bins) {
        // Cells with a NaN length neither widen the range nor count toward n.
        Range lengths = new Range();
        int n = 0;
        if (cells != null) {
            for (ContourShape c : cells) {
                if (c != null && !Double.isNaN(c.getLength())) {
                    lengths.update(c.getLength());
                    n++;
                }
            }
        }
        // An unreadable range text falls back to the cells' own range, like "auto"; with no
        // measured cell that range stays empty and every cell gets -1.
        this.range = isAuto(range) || !Range.isRange(range) ? lengths : new Range(range);
        int k = isAuto(bins) ? 0 : Property.toInt(bins.trim());
        // Sturges' rule: 100 cells give ceil(1 + 6.64) = 8 bins and one cell gives 1; with no cell
        // there is still one bin.
        if (k <= 0) k = n > 0 ? (int) Math.ceil(1 + Math.log(n) / Math.log(2)) : 1;
        this.count = k;
    }

    private static boolean isAuto(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("auto");
    }

    public int getBinCount() {
        return count;
    }

    public Range getRange() {
        return range;
    }

    /**
     * The 0-based bin of the cell's length: bins split the range evenly, the range's maximum
     * falling in the last bin. -1 outside the range.
     */
    public int getIndex(ContourShape cell) {
        double v = cell != null ? cell.getLength() : Double.NaN;
        if (Double.isNaN(v) || range.isEmpty() || v < range.min || v > range.max) return -1;
        // A range of a single value puts every cell inside it in bin 0, which also keeps the line
        // below from dividing by zero.
        if (range.getAmplitude() == 0) return 0;
        // For range 2-6 and 4 bins, length 3.5 gives floor(1.5 / 4 * 4) = 1, and length 6 gives 4,
        // which is clamped to the last bin, 3.
        return Math.min(count - 1, (int) Math.floor((v - range.min) / range.getAmplitude() * count));
    }

    /**
     * The centre of the bin.
     */
    public double getBinValue(int index) {
        // Same spacing as getIndex: with range 2-6 and 4 bins, bin 0 centres at 2.5 and bin 3 at
        // 5.5.
        return range.min + (index + 0.5) * range.getAmplitude() / count;
    }
}
