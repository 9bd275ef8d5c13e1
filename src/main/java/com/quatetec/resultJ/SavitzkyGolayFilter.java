/*
 * Computes a square smoothing kernel by least squares. It builds a design matrix whose rows are
 * window pixels and whose columns are monomials, takes its pseudo-inverse through an SVD, and
 * reads the row that gives the fitted constant term. Convolving with that row's weights evaluates
 * the fitted polynomial at the window centre.
 */
package com.quatetec.resultJ;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Two-dimensional Savitzky-Golay smoothing kernel: a least-squares fit of a polynomial in x and y
 * over a square window, evaluated at the window centre.
 */
public class SavitzkyGolayFilter {

    /**
     * Gives the kernel for a window of 2 * halfSize + 1 pixels on each side, indexed [x][y]. The
     * polynomial holds every term x^i y^j with i + j no more than order; the order is lowered to
     * 2 * halfSize when the window is too small to fit it. The weights sum to 1, so a flat image
     * stays flat.
     *
     * @param halfSize half the window width, in pixels (0 gives the identity kernel)
     * @param order    polynomial order
     * @return the (2 * halfSize + 1) x (2 * halfSize + 1) kernel
     */
    public static double[][] getKernel(int halfSize, int order) {
        int h = Math.max(0, halfSize);
        int size = 2 * h + 1;
        // A negative halfSize or order is clamped to 0. With halfSize 1 and order 4, o becomes 2.
        int o = Math.max(0, Math.min(order, 2 * h));
        // one column per monomial x^i y^j, i + j <= o
        int terms = (o + 1) * (o + 2) / 2;
        double[][] design = new double[size * size][terms];
        for (int x = -h; x <= h; x++) {
            for (int y = -h; y <= h; y++) {
                // Rows run x-major, which matches the index x * size + y that reads the kernel
                // back below.
                int row = (x + h) * size + (y + h);
                int col = 0;
                for (int i = 0; i <= o; i++) {
                    for (int j = 0; i + j <= o; j++) {
                        design[row][col++] = Math.pow(x, i) * Math.pow(y, j);
                    }
                }
            }
        }
        // false wraps the design array instead of copying it.
        RealMatrix a = new Array2DRowRealMatrix(design, false);
        // The fitted value at the centre is the constant term: first row of the pseudo-inverse.
        RealMatrix pinv = new SingularValueDecomposition(a).getSolver().getInverse();
        double[][] kernel = new double[size][size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                kernel[x][y] = pinv.getEntry(0, x * size + y);
            }
        }
        return kernel;
    }
}
