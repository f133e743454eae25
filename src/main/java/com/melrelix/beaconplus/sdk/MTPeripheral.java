/*
 * Pairs a beacon's advertisement data with its connection operations.
 */
package com.melrelix.beaconplus.sdk;

/**
 * A beacon: what its advertisement says (mMTFrameHandler) and the operations on it once
 * connected (mMTConnectionHandler).
 */
public class MTPeripheral {

    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
    public MTFrameHandler mMTFrameHandler;

    /**
     * Leaves mMTFrameHandler null; only the scan's constructor gives it one.
     */
    public MTPeripheral() {
    }

    MTPeripheral(String mac) {
        mMTFrameHandler = new MTFrameHandler(mac);
    }
}
