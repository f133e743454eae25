/*
 * Provides static helpers shared by the SDK: getWriteData lays out command frames, paired
 * conversions turn integers into bytes and back, hex strings convert both ways, random bytes come
 * from one SecureRandom, and a reflective call clears Android's GATT cache.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte helpers of the beacon protocol. Multi-byte integers are big-endian unless a name says
 * otherwise.
 */
public class Tools {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A plaintext command frame: [0x01, payload.length + 1, cmd, payload...], zero-padded to a
     * whole number of 16-byte AES blocks. Replies have the same layout.
     */
    public static byte[] getWriteData(byte cmd, byte[] payload) {
        // Header 3 plus payload, rounded up to 16: a 1- or 13-byte payload gives 16 bytes, a
        // 14-byte one gives 32; the new array is zero-filled, so padding is zeros.
        byte[] data = new byte[(payload.length + 3 + 15) / 16 * 16];
        data[0] = 0x01;
        // The length byte counts cmd plus payload and wraps for payloads above 254 bytes.
        data[1] = (byte) (payload.length + 1);
        data[2] = cmd;
        System.arraycopy(payload, 0, data, 3, payload.length);
        return data;
    }

    public static byte[] intToBytes(int v) {
        // 27000 gives 00 00 69 78.
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static int bytesToInt(byte[] b) {
        // Reads only the first four bytes; a shorter array throws.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    public static byte[] intToBytes2(int v) {
        // Keeps the low 16 bits, so 65536 gives 00 00.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    /** Unsigned. */
    public static int bytesToInt2(byte[] b) {
        return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    }

    public static byte[] toTwoByteArray(int v) {
        return intToBytes2(v);
    }

    /** Unsigned. */
    public static long bytesToLong(byte[] b) {
        return bytesToInt(b) & 0xffffffffL;
    }

    public static short byteArrayToShort(byte[] b) {
        // The short cast makes the result signed: FF FE gives -2.
        return (short) bytesToInt2(b);
    }

    /** Signed. */
    public static int twoBytesToInt2ForSixAxis(byte[] b) {
        return byteArrayToShort(b);
    }

    /** Signed value of any length. */
    public static int toInt(byte[] b) {
        // The first byte keeps its sign: [FF, FE] gives -2 and [00, FF] gives 255; an empty array
        // gives 0, and more than four bytes shift the high ones out.
        int v = b.length > 0 ? b[0] : 0;
        for (int i = 1; i < b.length; i++) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    public static void reverse(byte[] b) {
        // Swaps in place from both ends, leaving the middle byte of an odd length untouched.
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    public static byte[] byteMerger(byte[] a, byte[] b) {
        // copyOf pads a with zeros to the full length, then b is copied over that tail.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static byte[] ranDomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    public static byte[] hexStringToByte(String hex) {
        // An odd trailing digit is ignored; non-hex text throws NumberFormatException.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String bytesToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Two lowercase digits per byte, so {1, -1} gives "01ff".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public static String hexStrToStr(String hex) {
        return new String(hexStringToByte(hex), StandardCharsets.UTF_8);
    }

    /** Clears Android's cached GATT services of the device through the hidden refresh(). */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is reached by reflection since it is not public API; any failure, a null
            // gatt included, returns false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }
}
