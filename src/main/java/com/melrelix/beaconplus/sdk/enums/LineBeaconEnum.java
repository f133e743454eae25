/*
 * Selects a LineBeacon key set: HWID with vendor key, or lot key.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum LineBeaconEnum {
    HWIDAndVendorKey, LotKey
}
