/*
 * Frame for a device-info slot; it adds no fields beyond MinewFrame's common ones.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/** A device-info slot: its slot data holds the frame type only. */
public class DeviceInfoFrame extends MinewFrame {

    public DeviceInfoFrame() {
        super(FrameType.FrameDeviceInfo);
    }
}
