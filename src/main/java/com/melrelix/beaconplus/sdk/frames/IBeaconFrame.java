/*
 * Holds an iBeacon slot's uuid, major and minor. updateConnectionValue fills them from slot data,
 * the setters let a caller change them, and checkWriteData validates them before a write.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** iBeacon slot: [type, uuid 16, major 2, minor 2, measured power 1]. */
public class IBeaconFrame extends MinewFrame {

    private String uuid;
    private int major;
    private int minor;

    public IBeaconFrame() {
        super(FrameType.FrameiBeacon);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);
        // Byte 0 is the frame type, so the fields start at index 1.
        byte[] data = slotData[3];
        // The wrapped view starts at index 1, so the two getLong calls read bytes 1-8 and 9-16
        // big-endian as the UUID's high and low halves.
        ByteBuffer id = ByteBuffer.wrap(data, 1, 16);
        uuid = new UUID(id.getLong(), id.getLong()).toString().toUpperCase();
        // Major is bytes 17-18 and minor is 19-20; the measured-power byte at 21 is not kept.
        major = Tools.bytesToInt2(Arrays.copyOfRange(data, 17, 19));
        minor = Tools.bytesToInt2(Arrays.copyOfRange(data, 19, 21));
    }

    /** A UUID in 8-4-4-4-12 hex form, major and minor in 0..65535. */
    public boolean checkWriteData() {
        // Exact group lengths are required, so a UUID without dashes fails. Upper and lower case
        // both pass.
        return uuid != null && uuid.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                && major >= 0 && major <= 65535 && minor >= 0 && minor <= 65535;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
