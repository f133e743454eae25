/*
 * Receives incoming notification data and whether each write succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] value);

    void onWriteData(boolean success);
}
