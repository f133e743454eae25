package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A photoresistor slot: its slot data holds the frame type only. */
public class PhotosensitiveFrame extends MinewFrame {

    public PhotosensitiveFrame() {
        super(FrameType.FramePhotoresistance);
    }
}
