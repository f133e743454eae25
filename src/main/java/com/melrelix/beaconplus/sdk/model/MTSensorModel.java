/*
 * Base of all sensor results; success defaults to false, so a model counts as failed until it is
 * set.
 */
package com.melrelix.beaconplus.sdk.model;

/** A result of a sensor operation; success is false on a timeout. */
public class MTSensorModel {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
