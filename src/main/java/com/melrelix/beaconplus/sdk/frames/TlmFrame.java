package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A TLM slot: its slot data holds the frame type only. */
public class TlmFrame extends MinewFrame {

    public TlmFrame() {
        super(FrameType.FrameTLM);
    }
}
