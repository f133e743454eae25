/*
 * Names each trigger source by its wire code, which is also its bit in the supported-types bitmap.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources. The value is the wire code of commands 0x17/0x18 and the bit number in the
 * supported-types bitmap of reply 0x1C.
 */
public enum TriggerType {
    /**
     * A source s is supported when (bitmap >> s.getValue()) & 1 is 1, so PIR_DETECT (14) tests bit
     * 14. TRIGGER_SRC_NONE (255) has no bit.
     */
    TRIGGER_SRC_NONE(255), MOTION_DETECT(0), TEMPERATURE_ABOVE_ALARM(1), TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3), HUMIDITY_BELOW_ALRM(4), LIGHT_ABOVE_ALRM(5), BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7), BTN_STAP_EVT(8), BTN_DTAP_EVT(9), BTN_TTAP_EVT(10), LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12), FORCE_BELOW_ALRM(13), PIR_DETECT(14), TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16), VIBRATION_DETECT(17), LEAKAGE_ALARM(18), TEMPERATURE_RECOVER(19);

    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
