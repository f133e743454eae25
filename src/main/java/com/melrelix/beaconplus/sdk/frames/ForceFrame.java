/*
 * Frame for a force slot; it adds no fields, so MinewFrame's parsing covers it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A force slot: its slot data holds the frame type only. */
public class ForceFrame extends MinewFrame {

    public ForceFrame() {
        super(FrameType.FrameForceSensor);
    }
}
