package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A magnetometer slot: its slot data holds the frame type only. */
public class MAGFrame extends MinewFrame {

    public MAGFrame() {
        super(FrameType.FrameMAG);
    }
}
