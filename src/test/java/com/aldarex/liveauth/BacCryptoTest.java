/*
 * Checks the cipher both ways and the MAC against fixed vectors. S encrypted under K_ENC must give
 * E_IFD, and E_IFD must decrypt back to S. The MAC of the 32-byte E_IFD under K_MAC must be the
 * expected 8 bytes.
 */
package com.aldarex.liveauth;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Known answers from the worked Basic Access Control example of ICAO 9303 part 11
 * (MRZ information L898902C<369080619406236).
 */
public class BacCryptoTest {
    private static final byte[] K_ENC = hex("AB94FDECF2674FDFB9B391F85D7F76F2");
    private static final byte[] K_MAC = hex("7962D9ECE03D1ACD4C76089DCE131543");
    private static final byte[] S = hex("781723860C06C2264608F919887022120B795240CB7049B01C19B33E32804F0B");
    private static final byte[] E_IFD = hex("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2");

    @Test
    public void cipherAndMacGiveTheWorkedExample() throws Exception {
        assertArrayEquals(E_IFD, SecureMessagingCipher.encrypt(K_ENC, S));
        assertArrayEquals(S, SecureMessagingCipher.decrypt(K_ENC, E_IFD));
        assertArrayEquals(hex("5F1448EEA8AD90A7"), CryptoMac.compute(E_IFD, K_MAC));
    }

    private static byte[] hex(String s) {
        // Expects an even-length string of hex digits; an odd last digit is dropped, since the
        // length is halved and rounded down.
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
