/*
 * Reuses IBeaconFrame's parsing and checks, swapping only the type after the parent constructor
 * sets FrameiBeacon.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** AltBeacon slot: the same fields as an iBeacon slot under its own frame type. */
public class AltBeaconFrame extends IBeaconFrame {

    public AltBeaconFrame() {
        setFrameType(FrameType.FrameAltBeacon);
    }
}
