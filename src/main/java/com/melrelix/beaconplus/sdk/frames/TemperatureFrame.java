package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A temperature slot: its slot data holds the frame type only. */
public class TemperatureFrame extends MinewFrame {

    public TemperatureFrame() {
        super(FrameType.FrameTempSensor);
    }
}
