package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A six-axis slot: its slot data holds the frame type only. */
public class SixAxisFrame extends MinewFrame {

    public SixAxisFrame() {
        super(FrameType.FrameSixAxis);
    }
}
