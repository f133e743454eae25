/*
 * Holds the vibration sensitivity value from reply 0x37 as an int.
 */
package com.melrelix.beaconplus.sdk.model;

/** Vibration sensitivity (reply 0x37). */
public class VibrationSensorModel extends MTSensorModel {

    private int vibrationState;

    public int getVibrationState() {
        return vibrationState;
    }

    public void setVibrationState(int vibrationState) {
        this.vibrationState = vibrationState;
    }
}
