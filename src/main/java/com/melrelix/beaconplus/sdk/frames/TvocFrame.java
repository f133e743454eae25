package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A TVOC slot: its slot data holds the frame type only. */
public class TvocFrame extends MinewFrame {

    public TvocFrame() {
        super(FrameType.FrameTVOCSensor);
    }
}
