/*
 * Holds what a connected beacon supports: setFeatureData parses the feature characteristic into a
 * slot count and supported frame kinds, and the remaining fields are plain values set through
 * their setters.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * What a connected beacon supports. The feature characteristic reads [slot count, FrameType
 * value of each supported frame kind...].
 */
public class MTConnectionFeature {

    /**
     * Public and mutable; setFeatureData never fills it.
     */
    public List<TriggerType> supportTriggers = new ArrayList<>();
    private int slotCount;
    private final List<FrameType> supportedSlots = new ArrayList<>();
    private boolean passwordRequired;
    private Connectable connectable;
    private Version version;

    public void setFeatureData(byte[] data) {
        // Read before the list is cleared, so an empty array throws here and leaves the earlier
        // list as it was.
        slotCount = data[0] & 0xff;
        supportedSlots.clear();
        // Each later byte is matched against every FrameType value; unmatched bytes are skipped,
        // and order and duplicates are kept. For example [6, iBeacon value, UID value] gives 6
        // slots and [FrameiBeacon, FrameUID].
        for (int i = 1; i < data.length; i++) {
            for (FrameType type : FrameType.values()) {
                if (type.getValue() == (data[i] & 0xff)) {
                    supportedSlots.add(type);
                }
            }
        }
    }

    public int getSlotAtitude() {
        return slotCount;
    }

    public List<FrameType> getSupportedSlots() {
        // Returns the live list, which the next setFeatureData clears and refills.
        return supportedSlots;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    public void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
