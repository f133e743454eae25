/*
 * Receives the bytes involved in a write operation.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MTWriteOperateCallback {
    void onWrite(byte[] data);
}
