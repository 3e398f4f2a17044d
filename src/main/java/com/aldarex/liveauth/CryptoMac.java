/*
 * Computes the 8-byte MAC for Basic Access Control and secure messaging in two steps. First, a
 * zero-IV DES-CBC pass runs over the padded data under the key's first 8 bytes. Then the last
 * block is decrypted under key bytes 8 to 16 and encrypted again under the first 8.
 */
package com.aldarex.liveauth;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ICAO 9303 retail MAC: ISO/IEC 9797-1 MAC algorithm 3 with DES and padding method 2.
 */
public final class CryptoMac {
    private CryptoMac() {
    }

    /**
     * The 8-byte MAC of the data (padded here) under the 16-byte key K1 || K2.
     */
    public static byte[] compute(byte[] data, byte[] key) throws GeneralSecurityException {
        // A block holding 0x80 is always added: 32 bytes pad to 40, and 13 bytes pad to 16.
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;

        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = des.doFinal(padded);
        byte[] mac = new byte[8];
        System.arraycopy(chained, chained.length - 8, mac, 0, 8);

        Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
        // A key shorter than 16 bytes makes SecretKeySpec throw IllegalArgumentException here.
        single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        mac = single.doFinal(mac);
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return single.doFinal(mac);
    }
}
