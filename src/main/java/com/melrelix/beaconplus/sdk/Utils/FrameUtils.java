/*
 * Builds the bytes written to the beacon. Slot data for iBeacon, AltBeacon, UID and field-less
 * frames goes through buildMultiPackageSlotData, which adds the type byte, splits into packets and
 * pads the last one. URL data is encoded but neither typed nor split here. LineBeacon queries,
 * time zone and vibration times become command frames through Tools.getWriteData.
 * getConnectedFrameType reads back which frame kind a slot holds.
 */
package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Slot data and the commands built from more than a command byte.
 * <p>
 * A slot's data is [frame type (FrameType value), frame fields...]. It is written to the slot
 * data characteristic in packets [sequence number, last sequence number, up to
 * SLOT_PACKET_DATA_SIZE bytes]; the device joins the packets of one write and reads the joined
 * value back. The last packet of a multi-package write is filled up to full size with the filler
 * byte. Frame fields: iBeacon and AltBeacon [uuid 16, major 2, minor 2, measured power 1], UID
 * [namespace 10, instance 6], URL [scheme code, encoded URL] (Eddystone-URL encoding), the others
 * none.
 */
public class FrameUtils {

    /**
     * Each packet is this many data bytes plus a 2-byte header, 19 bytes in all.
     */
    public static final int SLOT_PACKET_DATA_SIZE = 17;
    private static final byte FILLER = (byte) 0xFF;

    public static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * The index is the code byte written, so reordering changes the encoding; slash forms come
     * first so ".com/" wins over ".com".
     */
    public static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /** The frame kind a slot's data holds; FrameUnknown for an empty, unset or unknown slot. */
    public static FrameType getConnectedFrameType(byte[] slotData) {
        if (slotData != null && slotData.length > 0) {
            for (FrameType type : FrameType.values()) {
                // FrameNone is never returned; a type byte with no other match gives FrameUnknown.
                if (type != FrameType.FrameNone && type.getValue() == (slotData[0] & 0xff)) {
                    return type;
                }
            }
        }
        return FrameType.FrameUnknown;
    }

    /** Splits [type, data...] into slot data packets. */
    public static byte[][] buildMultiPackageSlotData(byte[] data, byte type, byte filler) {
        byte[] all = Tools.byteMerger(new byte[]{type}, data);
        // Rounds up: 22 bytes give (22 + 16) / 17 = 2 packets, and empty data still gives 1
        // because of the type byte.
        int count = (all.length + SLOT_PACKET_DATA_SIZE - 1) / SLOT_PACKET_DATA_SIZE;
        byte[][] packets = new byte[count][];
        for (int i = 0; i < count; i++) {
            // copyOfRange zero-fills past the end of all; the loop overwrites that tail with
            // filler and does nothing for full chunks. For 22 bytes, packet 1 holds 5 real bytes,
            // then j runs from 5 to 16, giving 12 filler bytes.
            byte[] chunk = Arrays.copyOfRange(all, i * SLOT_PACKET_DATA_SIZE, (i + 1) * SLOT_PACKET_DATA_SIZE);
            for (int j = all.length - i * SLOT_PACKET_DATA_SIZE; j < chunk.length; j++) {
                chunk[j] = filler;
            }
            // The header is [index, last index], so 22 bytes give [0, 1, 17 bytes] and [1, 1, 5
            // bytes, 12 fillers]; the casts wrap past 255 packets.
            packets[i] = Tools.byteMerger(new byte[]{(byte) i, (byte) (count - 1)}, chunk);
        }
        return packets;
    }

    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int advtxPower) {
        // 16 + 2 + 2 + 1 field bytes plus the type make 22 bytes, which fill two packets.
        return buildMultiPackageSlotData(beaconFields(uuid, major, minor, advtxPower), (byte) FrameType.FrameiBeacon.getValue(), FILLER);
    }

    public static byte[][] buildNewAltBeaconSlotData(String uuid, int major, int minor, int advtxPower) {
        return buildMultiPackageSlotData(beaconFields(uuid, major, minor, advtxPower), (byte) FrameType.FrameAltBeacon.getValue(), FILLER);
    }

    private static byte[] beaconFields(String uuid, int major, int minor, int advtxPower) {
        // Two bytes each, big-endian, so major 1 becomes 00 01 and bits above 16 are dropped.
        byte[] ids = Tools.byteMerger(Tools.intToBytes2(major), Tools.intToBytes2(minor));
        // Dashes are stripped so 36 characters become 32 hex digits, which is 16 bytes.
        return Tools.byteMerger(Tools.byteMerger(Tools.hexStringToByte(uuid.replace("-", "")), ids), new byte[]{(byte) advtxPower});
    }

    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        // 16 id bytes plus the type make exactly 17, one packet, which is why only packet 0 is
        // returned.
        return buildMultiPackageSlotData(Tools.hexStringToByte(namespaceId + instanceId), (byte) FrameType.FrameUID.getValue(), FILLER)[0];
    }

    /** [scheme code, encoded URL], or null when the URL starts with no known scheme. */
    public static byte[] buildNewUrlSlotData(String url) {
        for (int s = 0; s < URL_SCHEMES.length; s++) {
            // The first matching scheme wins, so the order of URL_SCHEMES decides.
            if (url.startsWith(URL_SCHEMES[s])) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(s);
                for (int i = URL_SCHEMES[s].length(); i < url.length(); ) {
                    // A character with no expansion is written as its own character code.
                    int code = url.charAt(i);
                    int length = 1;
                    for (int e = 0; e < URL_EXPANSIONS.length; e++) {
                        if (url.startsWith(URL_EXPANSIONS[e], i)) {
                            code = e;
                            length = URL_EXPANSIONS[e].length();
                            break;
                        }
                    }
                    out.write(code);
                    i += length;
                }
                // Unlike the other builders, no type byte and no packet header are added here.
                return out.toByteArray();
            }
        }
        return null;
    }

    public static byte[] buildNewDynamicSlotData(FrameType type) {
        // No fields, so the result is one packet [0, 0, type, 16 filler bytes], 19 bytes long.
        return buildMultiPackageSlotData(new byte[0], (byte) type.getValue(), FILLER)[0];
    }

    public static byte[] buildNewDeviceInfoSlotData() {
        return buildNewDynamicSlotData(FrameType.FrameDeviceInfo);
    }

    /** Queries 0x29: sub-id 1 asks for HWID and vendor key, sub-id 3 for the lot key. */
    public static byte[][] readlineBeaconSlotData() {
        // Two separate 16-byte frames, sent as two writes.
        return new byte[][]{Tools.getWriteData((byte) 0x29, new byte[]{1}), Tools.getWriteData((byte) 0x29, new byte[]{3})};
    }

    /** Command 0x3A: the phone's offset from UTC in seconds (4 bytes). */
    public static byte[] setTimeZone() {
        // getOffset includes any daylight saving now in force; UTC+8 gives 28800.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        return Tools.getWriteData((byte) 0x3A, Tools.intToBytes(offset));
    }

    public static byte[] setVibrationTime1(String start, String end, int type) {
        return alarmTime((byte) 0x3B, start, end, type);
    }

    public static byte[] setVibrationTime2(String start, String end, int type) {
        return alarmTime((byte) 0x3D, start, end, type);
    }

    public static byte[] setVibrationTime3(String start, String end, int type) {
        return alarmTime((byte) 0x3F, start, end, type);
    }

    /** [type (switch), start, end] with "HH:mm" times sent as seconds of the day (4 bytes each). */
    private static byte[] alarmTime(byte cmd, String start, String end, int type) {
        // Payload is 1 + 4 + 4 = 9 bytes, so the frame is 12 bytes padded to 16.
        byte[] times = Tools.byteMerger(Tools.intToBytes(secondOfDay(start)), Tools.intToBytes(secondOfDay(end)));
        return Tools.getWriteData(cmd, Tools.byteMerger(new byte[]{(byte) type}, times));
    }

    private static int secondOfDay(String time) {
        String[] hm = time.split(":");
        // "07:30" gives 7 * 3600 + 30 * 60 = 27000; any seconds part is ignored, and text without
        // a colon throws.
        return Integer.parseInt(hm[0].trim()) * 3600 + Integer.parseInt(hm[1].trim()) * 60;
    }
}
