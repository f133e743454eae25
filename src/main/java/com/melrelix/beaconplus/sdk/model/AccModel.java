/*
 * Holds the accelerometer's output data rate, wake-up threshold and wake-up duration as plain
 * integers. AccParamsModel lists the allowed ranges for each odr.
 */
package com.melrelix.beaconplus.sdk.model;

/** Accelerometer wake-up settings (reply 0x44). */
public class AccModel extends MTSensorModel {

    /**
     * Stored as given, with no unit conversion or range check.
     */
    private int odr;
    private int wakeupThreshold;
    private int wakeupDuration;

    public int getOdr() {
        return odr;
    }

    public void setOdr(int odr) {
        this.odr = odr;
    }

    public int getWakeupThreshold() {
        return wakeupThreshold;
    }

    public void setWakeupThreshold(int wakeupThreshold) {
        this.wakeupThreshold = wakeupThreshold;
    }

    public int getWakeupDuration() {
        return wakeupDuration;
    }

    public void setWakeupDuration(int wakeupDuration) {
        this.wakeupDuration = wakeupDuration;
    }
}
