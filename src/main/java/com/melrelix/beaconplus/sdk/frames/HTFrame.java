/*
 * Frame for a temperature-humidity slot; it adds no fields beyond MinewFrame's common ones.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A temperature-humidity slot: its slot data holds the frame type only. */
public class HTFrame extends MinewFrame {

    public HTFrame() {
        super(FrameType.FrameHTSensor);
    }
}
