/*
 * Checks that the feature reply is read as a slot count in its first byte, followed by frame type
 * codes.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.junit.Test;

import java.util.Arrays;

public class MTConnectionFeatureTest {

    @Test
    public void featureDataGivesSlotCountAndSupportedFramesSkippingUnknownCodes() {
        MTConnectionFeature feature = new MTConnectionFeature();
        // Slot count 6, then codes 0x50, 0x99, 0x64 and 0x10. 0x99 maps to no frame type and is
        // skipped, which leaves three types in reply order.
        feature.setFeatureData(new byte[]{6, 0x50, (byte) 0x99, 0x64, 0x10});
        assertEquals(6, feature.getSlotAtitude());
        assertEquals(Arrays.asList(FrameType.FrameiBeacon, FrameType.FramePIRSensor, FrameType.FrameURL), feature.getSupportedSlots());

        // The byte 200 is read unsigned, so it gives 200 and not -56. With no bytes after it, the
        // list is empty, not an error.
        feature.setFeatureData(new byte[]{(byte) 200});
        assertEquals(200, feature.getSlotAtitude());
        assertEquals(0, feature.getSupportedSlots().size());
    }
}
