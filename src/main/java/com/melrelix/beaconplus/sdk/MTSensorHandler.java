/*
 * Holds the write callback it is built with, a sensor-operation callback and a flag telling
 * whether a transfer is running.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;

/**
 * Sensor history transfers: whether one is running and where its records go (nowhere until a
 * caller gives a callback).
 */
public class MTSensorHandler {

    private final MTWriteOperateCallback writeCallback;
    /**
     * Starts as a lambda that does nothing, so the getter never returns null and any records
     * handed to it are dropped.
     */
    private MTSensorOperateCallback onSensorOperateCallback = result -> {
    };
    private boolean operate;

    public MTSensorHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    public MTSensorOperateCallback getOnSensorOperateCallback() {
        return onSensorOperateCallback;
    }

    public void setOperate(boolean operate) {
        this.operate = operate;
    }
}
