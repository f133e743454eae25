package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A light slot: its slot data holds the frame type only. */
public class LightFrame extends MinewFrame {

    public LightFrame() {
        super(FrameType.FrameLightSensor);
    }
}
