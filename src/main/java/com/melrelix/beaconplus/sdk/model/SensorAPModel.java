/*
 * Holds one air-pressure reading and its int date, both filled through setters.
 */
package com.melrelix.beaconplus.sdk.model;

/** An air-pressure record. */
public class SensorAPModel extends MTSensorModel {

    private int date;
    private double pressure;

    public void setDate(int date) {
        this.date = date;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
