package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A LineBeacon slot: its slot data holds the frame type only. */
public class LineBeaconFrame extends MinewFrame {

    public LineBeaconFrame() {
        super(FrameType.FrameLineBeacon);
    }
}
