/*
 * A position with one standard deviation shared by latitude and longitude that can fuse in a
 * second estimate, overwriting its own values as the product of two Gaussians. The helpers build
 * 2x1 position and 2x2 diagonal covariance matrices for Matrix.
 */
package com.pelvera.internal.utilities;

public class LocationEstimate {

    private double latitude;
    private double longitude;
    private double standardDeviation;

    public LocationEstimate(double latitude, double longitude, double standardDeviation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.standardDeviation = standardDeviation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }

    public LocationEstimate copy() {
        return new LocationEstimate(latitude, longitude, standardDeviation);
    }

    /**
     * The weights are inverse to the variances: with σ1=3 and σ2=4, s1=9I, s2=16I and their sum
     * 25I, so p1 gets 16/25=0.64 and p2 gets 0.36. s3=144/25=5.76, giving σ=sqrt(11.52)≈3.39.
     */
    public void combine(LocationEstimate locationEstimate) {

        // m1
        Matrix p1 = positionMatrix();
        // m2
        Matrix p2 = locationEstimate.positionMatrix();

        Matrix s1 = covarianceMatrix();
        Matrix s2 = locationEstimate.covarianceMatrix();

        // s1(s1+s2)^-1s2
        Matrix s3 = (s1.multiply(s1.add(s2).inverse())).multiply(s2);

        Matrix p3a = s2.multiply(s1.add(s2).inverse());
        p3a = p3a.multiply(p1);
        Matrix p3b = s1.multiply(s1.add(s2).inverse());
        p3b = p3b.multiply(p2);
        Matrix p3 = p3a.add(p3b);

        // Only this object changes and the argument is left as it was, so call copy first to keep
        // the prior estimate.
        latitude = p3.getValue(0, 0);
        longitude = p3.getValue(1, 0);
        standardDeviation = Math.sqrt(2*s3.getValue(0, 0));
    }

    private Matrix positionMatrix() {
        double[][] vals = new double[2][1];

        vals[0][0] = latitude;
        vals[1][0] = longitude;

        return new Matrix(vals);
    }

    /**
     * The variance is the same on both axes and the covariance between them is zero.
     */
    private Matrix covarianceMatrix() {
        double[][] vals = new double[2][2];

        vals[0][0] = Math.pow(standardDeviation, 2);
        vals[0][1] = 0;
        vals[1][0] = 0;
        vals[1][1] = Math.pow(standardDeviation, 2);

        return new Matrix(vals);

    }

}
