/*
 * Frame for an accelerometer slot; it adds no fields, so MinewFrame's parsing covers it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A accelerometer slot: its slot data holds the frame type only. */
public class AccFrame extends MinewFrame {

    public AccFrame() {
        super(FrameType.FrameAccSensor);
    }
}
