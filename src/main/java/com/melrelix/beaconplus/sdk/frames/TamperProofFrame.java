package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A tamper-proof slot: its slot data holds the frame type only. */
public class TamperProofFrame extends MinewFrame {

    public TamperProofFrame() {
        super(FrameType.FrameTamperProof);
    }
}
