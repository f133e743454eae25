/*
 * Frame for a vibration slot; it adds no fields, so MinewFrame's parsing covers it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A vibration slot: its slot data holds the frame type only. */
public class VibrationFrame extends MinewFrame {

    public VibrationFrame() {
        super(FrameType.FrameVibration);
    }
}
