/*
 * Firmware update stages passed to MtDfuListener.onOTAStateChanged.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum OTAState {
    OTAStateEnablingDfuMode, OTAStateReConnecting, OTAStateStarting, OTAStateUploading, OTAStateDisconnecting,
    OTAStateCompleted
}
