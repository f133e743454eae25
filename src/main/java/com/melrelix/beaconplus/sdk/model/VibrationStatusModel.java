/*
 * Holds the vibration sensor status value from reply 0x39 as an int.
 */
package com.melrelix.beaconplus.sdk.model;

/** Vibration sensor status (reply 0x39). */
public class VibrationStatusModel extends MTSensorModel {

    private int vibrationStatus;

    public int getVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(int vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }
}
