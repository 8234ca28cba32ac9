/*
 * Small double matrix arithmetic on row arrays. multiply and add build new arrays and leave both
 * operands unchanged. inverse handles only the 2x2 case, using the adjugate divided by the
 * determinant. The constructor keeps the array it is given, so later writes to that array show
 * through.
 */
package com.pelvera.internal.utilities;

/**
 * Dense matrix of doubles for LocationEstimate's 2x2 covariance and 2x1 position maths.
 */
class Matrix {

    private final double[][] mValues;

    Matrix(double[][] values) {
        mValues = values;
    }

    double getValue(int row, int col) {
        return mValues[row][col];
    }

    Matrix multiply(Matrix other) {
        // The row count comes from this, and the column count and inner length from other. So this
        // must have as many columns as other has rows: a 2x2 times a 2x1 gives a 2x1.
        int rows = mValues.length, cols = other.mValues[0].length, inner = other.mValues.length;
        double[][] result = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int k = 0; k < inner; k++) {
                    result[r][c] += mValues[r][k] * other.mValues[k][c];
                }
            }
        }
        return new Matrix(result);
    }

    Matrix add(Matrix other) {
        double[][] result = new double[mValues.length][mValues[0].length];
        for (int r = 0; r < result.length; r++) {
            for (int c = 0; c < result[0].length; c++) {
                result[r][c] = mValues[r][c] + other.mValues[r][c];
            }
        }
        return new Matrix(result);
    }

    /**
     * Inverse of a 2x2 matrix.
     */
    Matrix inverse() {
        double a = mValues[0][0], b = mValues[0][1], c = mValues[1][0], d = mValues[1][1];
        // A singular matrix gives det 0, and the entries turn infinite or NaN without an
        // exception. Example: {{2,1},{1,1}} has det 1 and inverse {{1,-1},{-1,2}}.
        double det = a * d - b * c;
        return new Matrix(new double[][] {{d / det, -b / det}, {-c / det, a / det}});
    }
}
