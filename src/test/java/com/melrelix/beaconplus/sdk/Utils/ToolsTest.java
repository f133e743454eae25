/*
 * Checks that Tools' byte, int and hex converters undo each other, that AESTools matches a known
 * AES-128 vector in both directions, and how getWriteData lays out and block-pads a command frame.
 */
package com.melrelix.beaconplus.sdk.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void aesMatchesFips197Aes128VectorBothWays() throws Exception {
        byte[] key = Tools.hexStringToByte("000102030405060708090a0b0c0d0e0f");
        byte[] plain = Tools.hexStringToByte("00112233445566778899aabbccddeeff");
        byte[] cipher = AESTools.encrypt(key, plain);
        // A one-block plaintext gives exactly 32 hex characters, so a full 16-byte block is
        // encrypted with no padding added.
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", Tools.bytesToHexString(cipher));
        assertArrayEquals(plain, AESTools.decrypt(key, cipher));
    }

    @Test
    public void byteHelpersAreInversesOfEachOther() {
        // Zero, -1 and both int extremes show that the sign bit survives the four-byte round trip.
        for (int v : new int[]{0, 1, -1, 10000, 0x7fffffff, 0x80000000, 1700000000}) {
            assertEquals(v, Tools.bytesToInt(Tools.intToBytes(v)));
        }
        for (int v : new int[]{0, 300, 900, 65535}) {
            assertEquals(v, Tools.bytesToInt2(Tools.intToBytes2(v)));
            assertEquals(v, Tools.bytesToInt2(Tools.toTwoByteArray(v)));
        }
        // bytesToLong reads the four bytes as unsigned, so all-ones gives 2^32 - 1 rather than -1.
        assertEquals(4294967295L, Tools.bytesToLong(Tools.intToBytes(-1)));
        // byteArrayToShort and twoBytesToInt2ForSixAxis sign-extend the two bytes, while
        // bytesToInt2 above reads 65535 unsigned.
        assertEquals(-300, Tools.byteArrayToShort(Tools.intToBytes2(-300)));
        assertEquals(-1234, Tools.twoBytesToInt2ForSixAxis(Tools.intToBytes2(-1234)));
        assertEquals(0, Tools.toInt(new byte[]{0}));
        assertEquals(-59, Tools.toInt(new byte[]{-59}));

        byte[] mac = Tools.hexStringToByte("AABBCC0000FF");
        // bytesToHexString always gives lower case, even when the hex was parsed from upper case.
        assertEquals("aabbcc0000ff", Tools.bytesToHexString(mac));
        assertEquals("Beacon", Tools.hexStrToStr(Tools.bytesToHexString("Beacon".getBytes())));

        byte[] b = {1, 2, 3};
        Tools.reverse(b);
        assertArrayEquals(new byte[]{3, 2, 1}, b);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Tools.byteMerger(new byte[]{1, 2}, new byte[]{3, 4}));
        assertEquals(8, Tools.ranDomBytes(8).length);
    }

    @Test
    public void commandFrameIsHeaderLengthCommandPayloadPaddedToAesBlocks() {
        byte[] frame = Tools.getWriteData((byte) 0x13, "minew123".getBytes());
        assertEquals(16, frame.length);
        // The layout is 0x01, then the length of command plus payload (1 + 8 = 9), then the
        // command, the payload, and zeros up to 16 bytes.
        assertArrayEquals(new byte[]{0x01, 9, 0x13, 'm', 'i', 'n', 'e', 'w', '1', '2', '3', 0, 0, 0, 0, 0}, frame);
        // 14 payload bytes no longer fit one block.
        byte[] longFrame = Tools.getWriteData((byte) 0x4c, new byte[14]);
        // 2 header bytes + 1 command + 14 payload = 17 bytes, one more than a block, so the frame
        // pads to 32. The length byte is 1 + 14 = 15.
        assertEquals(32, longFrame.length);
        assertEquals(15, longFrame[1]);
    }
}
