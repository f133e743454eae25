/*
 * Builds slot data with FrameUtils' builders, rejoins the packets by their two header bytes, and
 * checks that getConnectedFrameType and each frame's updateConnectionValue give back the values
 * written. join() enforces the packet header and size rules. read() wraps slot data in the four
 * arrays the frames parse: a two-byte interval, a radio power byte, an advertised power byte and
 * the slot bytes. A last test checks that the alarm frame stores times as seconds of the day.
 */
package com.melrelix.beaconplus.sdk.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Slot data as writeSlotFrame builds it, joined as the device joins its packets, read back. */
public class FrameUtilsTest {

    /**
     * Each packet starts with its own index and the last index (count minus one), so a two-packet
     * slot carries 0,1 and then 1,1. Both bytes and the 20-byte limit are asserted, so a packet
     * out of order or with a wrong count fails here instead of producing a garbled slot. Only the
     * bytes from offset 2 on are joined.
     */
    private static byte[] join(byte[]... packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets.length; i++) {
            assertEquals(i, packets[i][0]);
            assertEquals(packets.length - 1, packets[i][1]);
            assertTrue(packets[i].length <= 20);
            out.write(packets[i], 2, packets[i].length - 2);
        }
        return out.toByteArray();
    }

    private static byte[][] read(int interval, int radio, int adv, byte[] slotData) {
        // The order is the one updateConnectionValue reads: interval, radio power, advertised
        // power, slot. The cast keeps a negative power such as -4 as the signed byte -4.
        return new byte[][]{Tools.toTwoByteArray(interval), {(byte) radio}, {(byte) adv}, slotData};
    }

    @Test
    public void beaconSlotsWrittenByTheBuildersParseBack() {
        byte[][] packets = FrameUtils.buildNewiBeaconSlotData("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 8080, 65535, -59);
        // One packet holds at most 18 payload bytes (20 minus the 2 header bytes), so an iBeacon
        // slot longer than that needs a second packet.
        assertEquals(2, packets.length);
        byte[] slot = join(packets);
        assertEquals(FrameType.FrameiBeacon, FrameUtils.getConnectedFrameType(slot));
        IBeaconFrame frame = new IBeaconFrame();
        frame.updateConnectionValue(read(900, -4, -59, slot));
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", frame.getUuid());
        assertEquals(8080, frame.getMajor());
        assertEquals(65535, frame.getMinor());
        // These three values come from read()'s arguments, not from the slot bytes, so they show
        // where updateConnectionValue takes the interval and the two powers from.
        assertEquals(900, frame.getAdvInterval());
        assertEquals(-4, frame.getRadiotxPower());
        assertEquals(-59, frame.getAdvtxPower());
        assertEquals(FrameType.FrameiBeacon, frame.getFrameType());

        // The AltBeacon slot is checked for its type only; none of its fields are parsed back.
        byte[] alt = join(FrameUtils.buildNewAltBeaconSlotData("10101010-1010-1010-1010-101010101010", 1, 2, -59));
        assertEquals(FrameType.FrameAltBeacon, FrameUtils.getConnectedFrameType(alt));

        UidFrame uid = new UidFrame();
        byte[] uidSlot = join(FrameUtils.buildNewUidSlotData("00112233445566778899", "aabbccddeeff"));
        assertEquals(FrameType.FrameUID, FrameUtils.getConnectedFrameType(uidSlot));
        // The namespace is 10 bytes (20 hex digits) and the instance is 6 bytes (12 hex digits).
        // The lower-case hex comes back exactly as it was given.
        uid.updateConnectionValue(read(1000, 0, -20, uidSlot));
        assertEquals("00112233445566778899", uid.getNamespaceId());
        assertEquals("aabbccddeeff", uid.getInstanceId());
    }

    @Test
    public void urlSlotIsEncodedSplitAndDecodedBack() {
        String url = "https://www.example.com/docs?id=7";
        // buildNewUrlSlotData returns one unsplit array; buildMultiPackageSlotData splits it into
        // headed packets, and this URL is long enough to need two.
        byte[][] packets = FrameUtils.buildMultiPackageSlotData(FrameUtils.buildNewUrlSlotData(url), (byte) 0x10, (byte) 0xFF);
        assertEquals(2, packets.length);
        byte[] slot = join(packets);
        assertEquals(FrameType.FrameURL, FrameUtils.getConnectedFrameType(slot));
        UrlFrame frame = new UrlFrame();
        frame.updateConnectionValue(read(500, 0, -20, slot));
        // The whole string, scheme and query included, must survive encoding and decoding
        // unchanged.
        assertEquals(url, frame.getUrlString());
    }

    @Test
    public void slotsWithoutAKnownFrameAreUnknownNeverNone() {
        // The HT sensor and device info slots are recognised by their type alone; nothing else is
        // read from them.
        assertEquals(FrameType.FrameHTSensor, FrameUtils.getConnectedFrameType(join(FrameUtils.buildNewDynamicSlotData(FrameType.FrameHTSensor))));
        assertEquals(FrameType.FrameDeviceInfo, FrameUtils.getConnectedFrameType(join(FrameUtils.buildNewDeviceInfoSlotData())));
        // What writeSlotFrame writes for FrameNone.
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(join(new byte[]{0, 0, (byte) 0xFF, (byte) 0xFF})));
        // A lone unrecognised type byte, an empty array and null all give FrameUnknown, never
        // FrameNone, and none of them throws.
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(new byte[]{0x7A}));
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(new byte[0]));
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(null));
    }

    @Test
    public void alarmTimesAreSentAsTheQueryRepliesAreRead() {
        // Index 2 holds the command, index 3 the last argument, then the start and end times as
        // four-byte seconds of the day: 08:30 is 8*3600+30*60 = 30600 and 17:45 is 63900.
        byte[] frame = FrameUtils.setVibrationTime3("08:30", "17:45", 1);
        assertEquals(0x3F, frame[2]);
        assertEquals(1, frame[3]);
        int start = Tools.bytesToInt(Arrays.copyOfRange(frame, 4, 8));
        int end = Tools.bytesToInt(Arrays.copyOfRange(frame, 8, 12));
        // Integer division rebuilds hours and minutes without the leading zero, so 30600 reads
        // back as 8:30, not 08:30.
        assertEquals("8:30-17:45", start / 3600 + ":" + start % 3600 / 60 + "-" + end / 3600 + ":" + end % 3600 / 60);
    }
}
