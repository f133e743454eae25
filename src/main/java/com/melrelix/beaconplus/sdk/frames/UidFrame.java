/*
 * Holds an Eddystone-UID slot's namespace and instance as hex text, parsed from slot data and
 * validated by checkWriteData before a write.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

/** UID slot: [type, namespace 10, instance 6], the ids as hex strings. */
public class UidFrame extends MinewFrame {

    private String namespaceId;
    private String instanceId;

    public UidFrame() {
        super(FrameType.FrameUID);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);
        // Namespace is bytes 1-10, which gives 20 hex digits; instance is bytes 11-16, which gives
        // 12 digits.
        namespaceId = Tools.bytesToHexString(Arrays.copyOfRange(slotData[3], 1, 11));
        instanceId = Tools.bytesToHexString(Arrays.copyOfRange(slotData[3], 11, 17));
    }

    public boolean checkWriteData() {
        // Lengths must match exactly, so 19 or 21 digits, or a 0x prefix, fail. Either letter case
        // passes.
        return namespaceId != null && namespaceId.matches("[0-9a-fA-F]{20}")
                && instanceId != null && instanceId.matches("[0-9a-fA-F]{12}");
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
