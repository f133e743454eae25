/*
 * Holds one magnetometer reading as three double axis values plus an int date, each filled by its
 * own setter.
 */
package com.melrelix.beaconplus.sdk.model;

/** A magnetometer record. */
public class SensorMAGModel extends MTSensorModel {

    private int date;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    public void setDate(int date) {
        this.date = date;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }
}
