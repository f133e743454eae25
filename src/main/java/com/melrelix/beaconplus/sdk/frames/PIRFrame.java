package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A PIR slot: its slot data holds the frame type only. */
public class PIRFrame extends MinewFrame {

    public PIRFrame() {
        super(FrameType.FramePIRSensor);
    }
}
