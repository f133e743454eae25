/*
 * Keeps per-frame-kind slot models and the callbacks of LineBeacon key writes, both in maps that
 * callers reach through getters and change in place.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Slot settings kept beside the frames: the LineBeacon keys read from the device, and the
 * callbacks of LineBeacon key writes.
 */
public class MTSlotHandler {

    private final MTWriteOperateCallback writeCallback;
    private final Map<LineBeaconEnum, MTCOperationCallback> callbacks = new HashMap<>();
    /**
     * Values are typed Object, so callers cast the FrameLineBeacon entry back to LineBeaconModel.
     */
    private final Map<FrameType, Object> slotFrameModelMap = new HashMap<>();

    public MTSlotHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
        // Only FrameLineBeacon has a model from construction; every other kind maps to null until
        // a caller puts one.
        slotFrameModelMap.put(FrameType.FrameLineBeacon, new LineBeaconModel());
    }

    /**
     * Returns the live map, so callers register and remove callbacks on it directly.
     */
    public Map<LineBeaconEnum, MTCOperationCallback> getCallbacks() {
        return callbacks;
    }

    public Map<FrameType, Object> getSlotFrameModelMap() {
        return slotFrameModelMap;
    }
}
