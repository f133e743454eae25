/*
 * Holds the device's LineBeacon hardware ID, vendor key and lot key, each a hex string set
 * separately.
 */
package com.melrelix.beaconplus.sdk.model.connection;

/** LineBeacon keys of the device, as hex strings. */
public class LineBeaconModel {

    private String hwid;
    private String vendorKey;
    private String lotKey;

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }
}
