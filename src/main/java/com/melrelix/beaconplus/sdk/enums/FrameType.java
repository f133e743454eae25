/*
 * Maps each slot frame kind to the type byte that starts its slot data; getValue gives that byte.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Frame kinds a slot can hold. The value is the frame-type byte that starts a slot's data (see
 * FrameUtils); FrameUnknown is no wire value.
 */
public enum FrameType {
    /**
     * Uses the Eddystone frame-type bytes for UID, URL and TLM, 0x5n for beacon formats and 0x6n
     * for sensors.
     */
    FrameUID(0x00), FrameURL(0x10), FrameTLM(0x20),
    FrameiBeacon(0x50), FrameAltBeacon(0x51), FrameLineBeacon(0x52), FrameDeviceInfo(0x53),
    FrameHTSensor(0x60), FrameAccSensor(0x61), FrameLightSensor(0x62), FrameForceSensor(0x63),
    FramePIRSensor(0x64), FramePhotoresistance(0x65), FrameTVOCSensor(0x66), FrameTempSensor(0x67),
    FrameSixAxis(0x68), FrameMAG(0x69), FrameAP(0x6A), FrameVibration(0x6B), FrameTamperProof(0x6C),
    FrameLeakage(0x6D), FrameGInfo(0x6E), FrameAutoclaveCycles(0x6F),
    /**
     * FrameNone uses 0xFF, a real byte, while FrameUnknown's -1 can never equal a byte read as
     * 0..255, so it only marks unmatched data.
     */
    FrameNone(0xFF), FrameUnknown(-1);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
