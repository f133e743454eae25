/*
 * Frame for a GInfo slot; it adds no fields, so MinewFrame's parsing covers it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A GInfo slot: its slot data holds the frame type only. */
public class GInfoFrame extends MinewFrame {

    public GInfoFrame() {
        super(FrameType.FrameGInfo);
    }
}
