/*
 * Frame for an air-pressure slot; it adds no fields, so MinewFrame's parsing covers it.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A air-pressure slot: its slot data holds the frame type only. */
public class APFrame extends MinewFrame {

    public APFrame() {
        super(FrameType.FrameAP);
    }
}
