/*
 * Orders firmware generations by getValue so features can be gated by comparison.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware generations, ordered: 4 and above support triggers, above 4 the trigger record also
 * carries interval, radio power and the always-advertising flag.
 */
public enum Version {
    /**
     * VERSION2_2_60 (5) is above 4, so its trigger record carries interval, power and flag, while
     * VERSION2_0_0 (4) supports triggers without them.
     */
    UNDEFIND(0), VERSIONBASE(1), VERSION0_9_8(2), VERSION0_9_9(3), VERSION2_0_0(4),
    VERSION2_2_60(5), VERSION2_NEW(6), VERSION2_5_X(7), VERSIONMAX(100);

    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
