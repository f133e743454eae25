/*
 * Holds one six-axis reading: an int date, three acceleration axes (a_ prefix) and three
 * angular-rate axes (d_ prefix), each a double set separately.
 */
package com.melrelix.beaconplus.sdk.model;

/** A six-axis record: acceleration (A_) and angular rate (D_). */
public class SensorSixAxisModel extends MTSensorModel {

    private int date;
    /**
     * The a_ and d_ groups are independent, so setting one group leaves the other at 0.0 until its
     * own setters run.
     */
    private double a_XAxis;
    private double a_YAxis;
    private double a_ZAxis;
    private double d_XAxis;
    private double d_YAxis;
    private double d_ZAxis;

    public void setDate(int date) {
        this.date = date;
    }

    public void setA_XAxis(double a_XAxis) {
        this.a_XAxis = a_XAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.a_YAxis = a_YAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.a_ZAxis = a_ZAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.d_XAxis = d_XAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.d_YAxis = d_YAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.d_ZAxis = d_ZAxis;
    }
}
