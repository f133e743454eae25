/*
 * Frame for an autoclave-cycles slot; it adds no fields beyond MinewFrame's common ones.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A autoclave-cycles slot: its slot data holds the frame type only. */
public class AutoclaveCyclesFrame extends MinewFrame {

    public AutoclaveCyclesFrame() {
        super(FrameType.FrameAutoclaveCycles);
    }
}
