/*
 * Connectable flag, yes or no, as set per slot.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES, CONNECTABLE_NO
}
