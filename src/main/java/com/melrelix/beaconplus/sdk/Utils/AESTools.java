/*
 * Encrypts and decrypts through one shared helper that differs only in the cipher mode.
 */
package com.melrelix.beaconplus.sdk.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 of the beacon protocol: ECB, no padding, so data is a whole number of 16-byte blocks.
 */
public class AESTools {

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] data) throws Exception {
        // With NoPadding, doFinal throws IllegalBlockSizeException unless the data length is a
        // multiple of 16, which Tools.getWriteData frames always are; init rejects keys that are
        // not 16, 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
