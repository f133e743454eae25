package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A leakage slot: its slot data holds the frame type only. */
public class LeakageFrame extends MinewFrame {

    public LeakageFrame() {
        super(FrameType.FrameLeakage);
    }
}
