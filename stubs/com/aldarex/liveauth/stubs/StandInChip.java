/*
 * STAND-IN, not a defect: a plain stand-in for the travel document's chip (a device that is not
 * rebuilt here). It answers the readers' APDUs for real: SELECT of the eMRTD application, Basic
 * Access Control, and under secure messaging SELECT FILE, READ BINARY and INTERNAL AUTHENTICATE.
 */
package com.aldarex.liveauth.stubs;

import com.aldarex.liveauth.CryptoMac;
import com.aldarex.liveauth.SecureMessagingCipher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

public final class StandInChip {
    private static final byte[] SELECT_EMRTD = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final Map<Integer, byte[]> files;
    private final Random random;
    private final KeyPair keyPair;
    private final byte[] kEnc;
    private final byte[] kMac;

    private byte[] rndIc;
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private byte[] ssc;
    private byte[] selectedFile;

    /**
     * @param files the chip's files by short EF id: 0x1E EF.COM, 0x1D EF.SOD, n for DGn
     */
    public StandInChip(String mrzInformation, Map<Integer, byte[]> files, Random random) throws GeneralSecurityException {
        this.files = files;
        this.random = random;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.keyPair = generator.generateKeyPair();
        byte[] seed = Arrays.copyOf(sha1(mrzInformation.getBytes(StandardCharsets.UTF_8)), 16);
        this.kEnc = deriveKey(seed, 1);
        this.kMac = deriveKey(seed, 2);
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public byte[] transceive(byte[] apdu) {
        try {
            if (apdu[0] == 0x0C) {
                return secureMessaging(apdu);
            }
            switch (apdu[1]) {
                case (byte) 0xA4:
                    return selectApplication(apdu);
                case (byte) 0x84:
                    rndIc = new byte[8];
                    random.nextBytes(rndIc);
                    return concat(rndIc, status(0x9000));
                case (byte) 0x82:
                    return externalAuthenticate(apdu);
                default:
                    return status(0x6D00);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] selectApplication(byte[] apdu) {
        // A chip built with no files refuses even the right SELECT with 6A82, the answer a card
        // without the eMRTD application gives.
        if (files.isEmpty() || !Arrays.equals(apdu, SELECT_EMRTD)) {
            return status(0x6A82);
        }
        sessionMac = null;
        return status(0x9000);
    }

    private byte[] externalAuthenticate(byte[] apdu) throws GeneralSecurityException {
        byte[] eIfd = Arrays.copyOfRange(apdu, 5, 37);
        byte[] mIfd = Arrays.copyOfRange(apdu, 37, 45);
        byte[] challenge = rndIc;
        rndIc = null;
        if (challenge == null || !Arrays.equals(CryptoMac.compute(eIfd, kMac), mIfd)) {
            return status(0x6982);
        }
        byte[] s = SecureMessagingCipher.decrypt(kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return status(0x6982);
        }
        byte[] kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] eIc = SecureMessagingCipher.encrypt(kEnc, concat(challenge, Arrays.copyOfRange(s, 0, 8), kIc));

        byte[] seed = Arrays.copyOfRange(s, 16, 32);
        for (int i = 0; i < seed.length; i++) {
            seed[i] ^= kIc[i];
        }
        sessionEnc = deriveKey(seed, 1);
        sessionMac = deriveKey(seed, 2);
        ssc = concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8));
        selectedFile = null;
        return concat(eIc, CryptoMac.compute(eIc, kMac), status(0x9000));
    }

    private byte[] secureMessaging(byte[] apdu) throws GeneralSecurityException {
        if (sessionMac == null) {
            return status(0x6982);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] do87 = null;
        byte[] mac = null;
        int le = 256;
        int macAt = data.length;
        for (int i = 0; i < data.length; ) {
            int lengthBytes = (data[i + 1] & 0xFF) == 0x81 ? 2 : 1;
            int start = i + 1 + lengthBytes;
            byte[] value = Arrays.copyOfRange(data, start, start + (data[i + lengthBytes] & 0xFF));
            if (data[i] == (byte) 0x87) {
                do87 = value;
            } else if (data[i] == (byte) 0x97 && value[0] != 0) {
                le = value[0] & 0xFF;
            } else if (data[i] == (byte) 0x8E) {
                mac = value;
                macAt = i;
            }
            i = start + value.length;
        }
        incrementSsc();
        byte[] macInput = concat(ssc, pad(Arrays.copyOf(apdu, 4)), Arrays.copyOf(data, macAt));
        if (!Arrays.equals(CryptoMac.compute(macInput, sessionMac), mac)) {
            return status(0x6988);
        }
        byte[] plain = do87 == null ? null : unpad(SecureMessagingCipher.decrypt(sessionEnc, Arrays.copyOfRange(do87, 1, do87.length)));

        switch (apdu[1]) {
            case (byte) 0xA4:
                byte[] file = plain[0] == 0x01 ? files.get(plain[1] & 0xFF) : null;
                if (file == null) {
                    return status(0x6A82);
                }
                selectedFile = file;
                return protectedResponse(null, 0x9000);
            case (byte) 0xB0:
                if (selectedFile == null) {
                    return status(0x6986);
                }
                int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
                if (offset >= selectedFile.length) {
                    return protectedResponse(null, 0x6282);
                }
                return protectedResponse(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + le)), 0x9000);
            case (byte) 0x88:
                // Signs the challenge as SHA1withRSA with PKCS#1 v1.5 padding, unlike ICAO 9303
                // Active Authentication, whose RSA signature follows ISO/IEC 9796-2 with message
                // recovery.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(keyPair.getPrivate());
                signer.update(plain);
                return protectedResponse(signer.sign(), 0x9000);
            default:
                return status(0x6D00);
        }
    }

    /** DO87 with the encrypted data (when there is any), DO99 with the status, DO8E with the MAC, and the status. */
    private byte[] protectedResponse(byte[] data, int sw) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data != null) {
            byte[] encrypted = SecureMessagingCipher.encrypt(sessionEnc, pad(data));
            out.write(0x87);
            if (encrypted.length + 1 > 0x7F) {
                out.write(0x81);
            }
            out.write(encrypted.length + 1);
            out.write(0x01);
            out.writeBytes(encrypted);
        }
        out.write(0x99);
        out.write(0x02);
        out.writeBytes(status(sw));
        incrementSsc();
        byte[] mac = CryptoMac.compute(concat(ssc, out.toByteArray()), sessionMac);
        out.write(0x8E);
        out.write(mac.length);
        out.writeBytes(mac);
        out.writeBytes(status(sw));
        return out.toByteArray();
    }

    private void incrementSsc() {
        int i = ssc.length - 1;
        while (i >= 0 && ++ssc[i] == 0) {
            i--;
        }
    }

    private static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
        return Arrays.copyOf(sha1(concat(seed, new byte[]{0, 0, 0, (byte) counter})), 16);
    }

    private static byte[] sha1(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** ISO/IEC 9797-1 padding method 2: 0x80, then zeros to a multiple of 8. */
    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
