/*
 * Both directions share run(), which widens the 16-byte key to 24 bytes and runs DESede with a
 * fresh zero IV, so every call is its own CBC chain; BacCryptoTest checks it against the worked
 * example.
 */
package com.aldarex.liveauth;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-key triple DES (K1 || K2 used as K1 || K2 || K1) in CBC mode with a zero IV and no padding,
 * as ICAO 9303 part 11 uses it for Basic Access Control and secure messaging. Callers pad.
 */
public final class SecureMessagingCipher {
    private SecureMessagingCipher() {
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] key24 = new byte[24];
        // The 24 bytes are key bytes 0 to 16 and then the first 8 again (K1 K2 K1); a key shorter
        // than 16 bytes makes arraycopy throw.
        System.arraycopy(key, 0, key24, 0, 16);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
        // Because of NoPadding, data whose length is not a multiple of 8 makes doFinal throw
        // IllegalBlockSizeException.
        return cipher.doFinal(data);
    }
}
