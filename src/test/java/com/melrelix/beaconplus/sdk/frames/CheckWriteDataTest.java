/*
 * Sets fields on IBeaconFrame, UidFrame and UrlFrame and checks what checkWriteData accepts and
 * refuses. An iBeacon needs a dashed 36-character hex UUID, with major and minor in 0..65535. A
 * UID needs exactly 20 and 12 hex digits. A URL needs a scheme the encoder knows and a short
 * enough encoded form.
 */
package com.melrelix.beaconplus.sdk.frames;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** writeSlotFrame writes only frames whose checkWriteData passes; the rest fail with 62009. */
public class CheckWriteDataTest {

    private static IBeaconFrame beacon(String uuid, int major, int minor) {
        IBeaconFrame frame = new IBeaconFrame();
        frame.setUuid(uuid);
        frame.setMajor(major);
        frame.setMinor(minor);
        return frame;
    }

    @Test
    public void beaconNeedsAUuidAndSixteenBitIds() {
        String uuid = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        assertTrue(beacon(uuid, 0, 65535).checkWriteData());
        // A UUID without dashes, one with a non-hex X and a null UUID are all refused. The range
        // ends 0 and 65535 pass, while 65536 and -1 fail.
        assertFalse(beacon("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 1).checkWriteData());
        assertFalse(beacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096EX", 1, 1).checkWriteData());
        assertFalse(beacon(null, 1, 1).checkWriteData());
        assertFalse(beacon(uuid, 65536, 1).checkWriteData());
        assertFalse(beacon(uuid, 1, -1).checkWriteData());
    }

    @Test
    public void uidNeedsTenAndSixByteHexIds() {
        UidFrame frame = new UidFrame();
        frame.setNamespaceId("00112233445566778899");
        frame.setInstanceId("aabbccddeeff");
        assertTrue(frame.checkWriteData());
        // Ten hex digits are five bytes, one short of the six-byte instance id.
        frame.setInstanceId("aabbccddee");
        assertFalse(frame.checkWriteData());
        frame.setInstanceId("aabbccddeeff");
        frame.setNamespaceId("0011223344556677889g");
        assertFalse(frame.checkWriteData());
    }

    @Test
    public void urlNeedsAKnownSchemeAndAtMostSeventeenEncodedBytes() {
        UrlFrame frame = new UrlFrame();
        frame.setUrlString("https://www.example.com/");
        assertTrue(frame.checkWriteData());
        // ftp is not among the schemes the encoder accepts.
        frame.setUrlString("ftp://example.com");
        assertFalse(frame.checkWriteData());
        // The host alone is 18 characters, already over 17 whatever the scheme costs, so this URL
        // is refused even though the https one above passes.
        frame.setUrlString("http://abcdefghijklmnopqr");
        assertFalse(frame.checkWriteData());
        frame.setUrlString(null);
        assertFalse(frame.checkWriteData());
    }
}
