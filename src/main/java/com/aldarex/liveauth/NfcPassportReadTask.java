/*
 * Reads an electronic passport chip over NFC on a background thread and hands its data groups to a
 * listener. doInBackground connects through IsoDep and selects the MRTD application. It then runs
 * basic access control from the MRZ string to derive session keys and a send sequence counter, and
 * reads EF.COM, EF.SOD and each data group listed in EF.COM through secure-messaging SELECT and
 * READ BINARY commands. The session keys and counter are shared fields that every protected
 * command and response uses, and each one advances the counter once, so the calls must stay in
 * strict order. Progress is published per data group, and the final ReadResult becomes a completed
 * or failed callback on the UI thread.
 */
package com.aldarex.liveauth;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.util.Log;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroupEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Raw AsyncTask, so doInBackground takes Object[] and the UI-thread callbacks cast back to
 * ReadResult and DataGroupProgress[].
 */
public final class NfcPassportReadTask extends AsyncTask {
    private static final String EMPTY = "";
    /**
     * Lookup table indexed by a 4-bit nibble in toHex.
     */
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /**
     * Taken from params[0] in doInBackground; every report method does nothing while it is null.
     */
    private NfcReadListener listener;
    private Tag tag = null;
    private IsoDep isoDep = null;
    private String mrzString;
    /**
     * kSessionEnc, kSessionMac and ssc stay null until performExternalAuth succeeds; every
     * secure-messaging builder and checker below reads them, so those methods may only run after
     * basic access control.
     */
    private byte[] kSessionEnc = null;
    private byte[] kSessionMac = null;
    /**
     * 8-byte send sequence counter; reader and chip must advance it identically, once per
     * protected command and once per protected response, or every later MAC check fails.
     */
    private byte[] ssc = null;
    /**
     * Collects each stored group's name and content; it is the payload of the success ReadResult.
     */
    final private DataGroup dataGroups = new DataGroup();
    /**
     * Tag bytes read from EF.COM; they decide which groups are read and the progress counts.
     */
    private final List<Integer> dataGroupNumbers = new ArrayList<Integer>();

    public NfcPassportReadTask() {
    }

    private void reportFailure(int statusCode) {
        if (listener != null) {
            listener.onReadFromNfcFailed(statusCode);
        }
    }

    private void reportCompleted(DataGroup dataGroups) {
        if (listener != null) {
            listener.onReadFromNfcCompleted(dataGroups);
        }
    }

    private void reportDataGroup(String dataGroupName,
                                 int remainingDataGroupCount,
                                 int totalDataGroupCount,
                                 int dataGroupID,
                                 byte[] dataGroupContent) {
        if (listener != null) {
            listener.onReadDataGroupFromNfc(dataGroupName, remainingDataGroupCount, totalDataGroupCount, dataGroupID, dataGroupContent);
        }
    }

    /**
     * Derives the BAC keys from the MRZ, authenticates mutually with the chip and sets
     * kSessionEnc, kSessionMac and ssc. rndIc must be the challenge from the getChallenge call
     * just before. A 0x6982 status raises SecurityStatusException, any other non-9000 status
     * raises IOException, and every exception is logged and rethrown.
     */
    private void performExternalAuth(String mrzString, byte[] kIfd, byte[] rndIc, byte[] rndIfd) throws Exception {
        Log.i(EMPTY, "Performing external auth");
        try {
            // The MRZ string is hashed exactly as given, so any difference in its characters
            // yields different keys.
            byte[] mrzBytes = mrzString.getBytes("utf-8");

            // Compute key seed
            MessageDigest sha1Digest = MessageDigest.getInstance("sha1");
            byte[] hashedMrzBytes = sha1Digest.digest(mrzBytes);
            // kSeed is the first 16 bytes of the 20-byte SHA-1 digest.
            byte[] kSeed = new byte[16];
            System.arraycopy(hashedMrzBytes, 0, kSeed, 0, 16);

            // Compute kEnc - the encryption key
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // S = rndIfd || rndIc || kIfd; with the 8-, 8- and 16-byte values used here it is 32
            // bytes.
            bout.write(rndIfd);
            bout.write(rndIc);
            bout.write(kIfd);
            byte[] S = bout.toByteArray();

            bout = new ByteArrayOutputStream();
            // kEnc is the first 16 bytes of SHA-1(kSeed || 00 00 00 01), parity adjusted; counter
            // 00 00 00 02 below yields kMac instead.
            bout.write(kSeed, 0, 16);
            bout.write(new byte[]{0, 0, 0, 1});
            sha1Digest = MessageDigest.getInstance("sha1");
            byte[] encHash = sha1Digest.digest(bout.toByteArray());
            byte[] kEnc = new byte[16];
            System.arraycopy(encHash, 0, kEnc, 0, 16);
            adjustParity(kEnc);

            // Encrypt the S with kEnc
            byte[] eIfd = SecureMessagingCipher.encrypt(kEnc, S);
            Log.i(EMPTY, "Extern Auth - eIfd: " + toHex(eIfd));

            // Computing kMac - the MAC key
            bout = new ByteArrayOutputStream();
            bout.write(kSeed);
            bout.write(new byte[]{0, 0, 0, 2});
            sha1Digest = MessageDigest.getInstance("sha1");
            byte[] macHash = sha1Digest.digest(bout.toByteArray());
            byte[] kMac = new byte[16];
            System.arraycopy(macHash, 0, kMac, 0, 16);
            adjustParity(kMac);

            // Compute the MAC over eIfd
            byte[] mIfd = CryptoMac.compute(eIfd, kMac);

            // Prepare commandData
            Log.i(EMPTY, "Extern Auth - MIfd: " + toHex(mIfd));
            // Command data is the cryptogram eIfd followed by its MAC.
            bout = new ByteArrayOutputStream();
            bout.write(eIfd);
            bout.write(mIfd);
            byte[] cmdData = bout.toByteArray();
            Log.i(EMPTY, "Extern Auth - Cmd Data: " + toHex(cmdData));


            // External Authenticate
            byte[] externalAuthHeader = {0x00, (byte) 0x82, 0x00, 0x00, 0x28};
            // APDU is 00 82 00 00, Lc 0x28 (40), the command data, then Le 40. 40 matches a
            // 32-byte cryptogram plus an 8-byte MAC, so the fixed Lc holds only for those lengths.
            bout = new ByteArrayOutputStream();
            bout.write(externalAuthHeader);
            bout.write(cmdData);
            bout.write(40);
            byte[] externalAuthApdu = bout.toByteArray();
            Log.i(EMPTY, "External Authenticate APDU: " + toHex(externalAuthApdu));

            byte[] externalAuthResponse = isoDep.transceive(externalAuthApdu);

            //   send mutual auth command to ePassport with formed apdu

            if ((externalAuthResponse[externalAuthResponse.length - 2] & 0xFF) == 0x90 && (externalAuthResponse[externalAuthResponse.length - 1] & 0xFF) == 0x0) {
                Log.i(EMPTY, "Successfully performed ExternalAuthenticate");
                // Drop the two status bytes; the rest is the chip's encrypted answer.
                byte[] extAuthData = new byte[externalAuthResponse.length - 2];
                System.arraycopy(externalAuthResponse, 0, extAuthData, 0, extAuthData.length);
                Log.i(EMPTY, "ExternalAuthenticate Response received: " + toHex(externalAuthResponse));
                Log.i(EMPTY, "ExternalAuthenticate data: " + toHex(extAuthData));
                Log.i(EMPTY, "----------------------------");

                // Computing KEnc
                bout = new ByteArrayOutputStream();
                // kEnc is derived again from kSeed with counter 1, giving the same key as before.
                bout.write(kSeed, 0, 16);
                bout.write(new byte[]{0, 0, 0, 1});
                sha1Digest = MessageDigest.getInstance("sha1");
                encHash = sha1Digest.digest(bout.toByteArray());
                kEnc = new byte[16];
                System.arraycopy(encHash, 0, kEnc, 0, 16);
                adjustParity(kEnc);

                // Decrypting EncryptedResponse
                final int chlen = Math.min(32, extAuthData.length);
                // eic is only logged; the whole response data is what gets decrypted.
                byte[] eic = new byte[chlen];
                System.arraycopy(extAuthData, 0, eic, 0, chlen);
                Log.i(EMPTY, "Extern Auth - Eic: " + toHex(eic));
                byte[] decryptedResponse = SecureMessagingCipher.decrypt(kEnc, extAuthData);

                // Parse response
                if (decryptedResponse.length < 16 + kIfd.length) {
                    throw new IOException("ExternalAuthenticate response is too short");
                }
                // Plaintext bytes from offset 16 on hold the chip's key material; the length check
                // above guarantees at least kIfd.length of them.
                byte[] tmpKic = new byte[decryptedResponse.length - 16];
                System.arraycopy(decryptedResponse, 16, tmpKic, 0, decryptedResponse.length - 16);

                byte[] kseedic = new byte[16];
                // kseedic = kIfd XOR the first 16 bytes of that material, byte by byte.
                int i = 0;
                for (int j = 0; j < kIfd.length; j++) {
                    kseedic[i] = (byte) (kIfd[j] ^ tmpKic[i]);
                    i++;
                }


                // Generating kSession
                bout = new ByteArrayOutputStream();
                // Session keys come from kseedic the same way kEnc and kMac came from kSeed:
                // counter 1 for encryption, counter 2 for MAC.
                bout.write(kseedic, 0, 16);
                bout.write(new byte[]{0, 0, 0, 1});  // SENC
                sha1Digest = MessageDigest.getInstance("sha1");
                byte[] sencHash = sha1Digest.digest(bout.toByteArray());
                kSessionEnc = new byte[16];
                System.arraycopy(sencHash, 0, kSessionEnc, 0, 16);
                adjustParity(kSessionEnc);

                bout = new ByteArrayOutputStream();
                bout.write(kseedic, 0, 16);
                bout.write(new byte[]{0, 0, 0, 2});
                sha1Digest = MessageDigest.getInstance("sha1");
                byte[] smacHash = sha1Digest.digest(bout.toByteArray());

                kSessionMac = new byte[16];
                System.arraycopy(smacHash, 0, kSessionMac, 0, 16);
                adjustParity(kSessionMac);


                // performed mutual authentication and generated the session keys
                // need to calculate SSC
                ssc = new byte[8];
                // SSC = the last 4 bytes of rndIc, then 4 bytes of rndIfd starting at rndIc.length
                // - 4; with both 8 bytes long that is bytes 4 to 7 of each.
                System.arraycopy(rndIc, rndIc.length - 4, ssc, 0, 4);
                System.arraycopy(rndIfd, rndIc.length - 4, ssc, 4, 4);
                Log.i(EMPTY, "Extern Auth - SSC: " + toHex(ssc));

            } else if ((externalAuthResponse[externalAuthResponse.length - 2] & 0xFF) == 0x69 && (externalAuthResponse[externalAuthResponse.length - 1] & 0xFF) == 0x82) {
                // This status becomes SecurityStatusException, which doInBackground maps to status
                // code 8.
                Log.e(EMPTY, "ExternalAuthenticate failed with code " + toHex(externalAuthResponse));
                throw new SecurityStatusException();
            } else {
                Log.e(EMPTY, "ExternalAuthenticate failed with code " + toHex(externalAuthResponse));
                throw new IOException("ExternalAuthenticate failed with code " + toHex(externalAuthResponse));
            }
        } catch (Exception ex) {
            Log.e(EMPTY, "Cannot read from NFC ", ex);
            throw ex;
        }
        Log.i(EMPTY, "Completed external auth");
    }

    /**
     * Forces each byte to odd parity in place: bits 1 to 7 are XORed with 1, and the result
     * replaces bit 0. Example: 0x00 becomes 0x01; 0x03 has only bit 1 set above bit 0, so bit 0
     * becomes 0 and the byte is 0x02. Sign extension of negative bytes does not matter, because
     * only the lowest bit of each shift is kept.
     */
    private static void adjustParity(byte[] k) {
        for (int i = 0; i < k.length; i++) {
            byte b = k[i];
            byte x = (byte) (((b >> 1) ^ (b >> 2) ^ (b >> 3) ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7) ^ 0x01) & 0x01);
            k[i] = (byte) ((b & 0xFE) | x);
        }
    }

    // add 1 to the 8-byte SSC, carrying into the bytes before
    private void incrementSsc() {
        // Starts at the last byte and moves left only while a byte wraps to zero, e.g. 00 .. 01 FF
        // becomes 00 .. 02 00; eight 0xFF bytes wrap to all zeros.
        int i = ssc.length - 1;
        while (i >= 0 && ++ssc[i] == 0) {
            i--;
        }
    }


    /**
     * 16 random bytes used as kIfd, the reader's share of the session key seed.
     */
    private byte[] generateKifd() {
        byte[] keIfd = new byte[16];
        new SecureRandom().nextBytes(keIfd);
        return keIfd;
    }

    /**
     * Builds a protected READ BINARY for offset pos asking for le bytes, and advances the SSC once
     * for the command. The reply must then go through parseReadBinaryResponse, which advances it
     * again.
     */
    private byte[] buildReadBinaryApdu(int pos, int le) throws Exception {
        byte[] tempPos;
        // The offset goes big-endian into P1 and P2, e.g. pos 0x01E6 gives P1 0x01, P2 0xE6; the
        // zero branch yields the same bytes as the general one.
        if (pos == 0) {
            tempPos = new byte[]{0, 0};
        } else {
            tempPos = new byte[]{(byte) (pos >> 8), (byte) pos};
        }

        // MAC input is the 0C-class header padded with 80 00 00 00 to 8 bytes, then DO97 holding
        // the expected length; le is truncated to one byte.
        byte[] smCommand = new byte[]{0x0C, (byte) 0xB0, tempPos[0], tempPos[1], (byte) 0x80, 0x00, 0x00, 0x00};
        byte[] le_byte = new byte[]{(byte) 0x97, 0x01, (byte) le};

        ByteArrayOutputStream cdbos = new ByteArrayOutputStream();
        cdbos.write(smCommand);
        cdbos.write(le_byte);
        byte[] cmdData = cdbos.toByteArray();

        incrementSsc();  // add 1 to SSC

        cdbos = new ByteArrayOutputStream();
        cdbos.write(ssc);
        cdbos.write(cmdData);
        // The MAC covers SSC || padded header || DO97, so the SSC must already be incremented
        // here.
        byte[] ccData = CryptoMac.compute(cdbos.toByteArray(), kSessionMac);

        cdbos = new ByteArrayOutputStream();
        cdbos.write(0x8E);
        cdbos.write(ccData.length);
        cdbos.write(ccData);
        byte[] doc8e = cdbos.toByteArray();

        cdbos = new ByteArrayOutputStream();
        // Final APDU is 0C B0 P1 P2, Lc, DO97, DO8E and a zero Le byte; with an 8-byte MAC, Lc is
        // 3 + 10 = 13.
        cmdData = new byte[]{0x0C, (byte) 0xB0, tempPos[0], tempPos[1]};
        cdbos.write(cmdData);
        ByteArrayOutputStream cdbos2 = new ByteArrayOutputStream();
        cdbos2.write(le_byte);
        cdbos2.write(doc8e);

        cdbos.write(cdbos2.size());  // Lc
        cdbos.write(cdbos2.toByteArray());
        cdbos.write(0);
        return cdbos.toByteArray();
    }


    /**
     * Selects a file by its two-byte identifier and reads it completely. The select reply is
     * MAC-checked before any read, which keeps the SSC in step with the chip.
     */
    private byte[] readDataGroup(byte[] dataGroupSelectApdu, int le) throws Exception {
        byte[] protectedSelectCommand = protectSelectApdu(dataGroupSelectApdu);
        byte[] verifySelectDataGroupApduResponse = isoDep.transceive(protectedSelectCommand);
        verifySelectResponse(verifySelectDataGroupApduResponse);

        byte[] data = readBinaryChunks(le);
        return data;
    }

    /**
     * Example: {0x0A, 0xFF} gives "0AFF"; an empty array gives an empty string.
     */
    private static String toHex(byte[] buffer) {
        byte[] result = new byte[2 * buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            int j1 = buffer[i] & 0xFF;
            result[2 * i] = HEX_DIGITS[j1 >>> 4];
            result[2 * i + 1] = HEX_DIGITS[j1 & 0x0F];
        }
        return new String(result, StandardCharsets.UTF_8);
    }


    /**
     * 8 random bytes for rndIfd, the reader's challenge.
     */
    private byte[] generateRndIfd() {
        byte[] rndIfd = new byte[8];
        new SecureRandom().nextBytes(rndIfd);
        Log.i(EMPTY, "Extern Auth - RndIfd: " + toHex(rndIfd));

        return rndIfd;
    }


    /**
     * Reads the selected file in pieces of up to le bytes, each at the running offset. It stops on
     * the first reply whose content is empty or once the offset reaches 0x40000. A reply lacking
     * DO99 and DO8E makes parseReadBinaryResponse throw, which aborts the whole read.
     */
    private byte[] readBinaryChunks(int le) throws Exception {
        int position = 0;
        ByteArrayOutputStream inputFileBos = new ByteArrayOutputStream();
        // read all of the data
        while (position < 0x40000) {
            byte[] readApduBytes = buildReadBinaryApdu(position, le);
            byte[] readApduResponse = isoDep.transceive(readApduBytes);
            byte[] readBinaryContent = parseReadBinaryResponse(readApduResponse);

            if (readBinaryContent != null && readBinaryContent.length != 0) {
                inputFileBos.write(readBinaryContent);
            } else {
                break;
            }
            // Advance by what was actually returned, which may be less than le.
            position += readBinaryContent.length;
        }

        // return the file is complete
        return inputFileBos.toByteArray();
    }


    /**
     * Sends GET CHALLENGE for 8 bytes and returns the reply data without its 90 00 status. Any
     * other status is an IOException, and every exception is logged and rethrown.
     */
    private byte[] getChallenge() throws IOException {
        try {
            byte[] getChallengeApdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
            byte[] getChallengeResponse = isoDep.transceive(getChallengeApdu);
            if ((getChallengeResponse[getChallengeResponse.length - 2] & 0xFF) == 0x90 && (getChallengeResponse[getChallengeResponse.length - 1] & 0xFF) == 0x0) {
                Log.i(EMPTY, "Successfully performed getChallengeApdu");
                byte[] rndIc = new byte[getChallengeResponse.length - 2];
                System.arraycopy(getChallengeResponse, 0, rndIc, 0, rndIc.length);
                Log.i(EMPTY, "Extern Auth - Challenge received (rndIc): " + toHex(rndIc));
                return rndIc;
            } else {
                Log.e(EMPTY, "GetChallenge failed with code " + toHex(getChallengeResponse));
                throw new IOException("GetChallenge failed with code " + toHex(getChallengeResponse));
            }
        } catch (Exception ex) {
            Log.e(EMPTY, "Cannot read from NFC", ex);
            throw ex;
        }
    }


    /**
     * Wraps a SELECT of the file whose identifier is the first two bytes of dataGroupSelectApdu.
     * The identifier, padded with 80 00 to 8 bytes, is encrypted into DO87 (87 09 01 plus
     * ciphertext). DO8E then carries a MAC over SSC || padded header 0C A4 02 0C || DO87. The
     * fixed length 0x09 and Lc 0x15 (11 for DO87 + 10 for DO8E) hold only if cipher and MAC each
     * return 8 bytes.
     */
    private byte[] protectSelectApdu(byte[] dataGroupSelectApdu) throws Exception {
        byte[] commandHeader = new byte[]{dataGroupSelectApdu[0], dataGroupSelectApdu[1], (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] maskedHeader = SecureMessagingCipher.encrypt(kSessionEnc, commandHeader);
        byte[] do8 = new byte[]{(byte) 0x87, 0x09, 0x01};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(do8);
        bo.write(maskedHeader);
        byte[] do87 = bo.toByteArray();
        bo = new ByteArrayOutputStream();
        bo.write(new byte[]{0x0C, (byte) 0xA4, 0x02, 0x0C, (byte) 0x80, 0x00, 0x00, 0x00});
        bo.write(do87);
        byte[] M = bo.toByteArray();

        // Advanced once for this command; verifySelectResponse advances it again for the reply.
        incrementSsc();  // add 1 to SSC

        bo = new ByteArrayOutputStream();
        bo.write(ssc);
        bo.write(M);
        byte[] n = bo.toByteArray();

        byte[] cc = CryptoMac.compute(n, kSessionMac);
        bo = new ByteArrayOutputStream();
        bo.write(0x8E);
        bo.write(8);
        bo.write(cc);
        byte[] do8e = bo.toByteArray();

        bo = new ByteArrayOutputStream();
        bo.write(new byte[]{0x0C, (byte) 0xA4, 0x02, 0x0C, 0x15});
        bo.write(do87);
        bo.write(do8e);
        // Le
        bo.write(0);
        byte[] protectedCapdu = bo.toByteArray();
        return protectedCapdu;
    }


    /**
     * Order matters: rndIc from this challenge goes into both the cryptogram and the SSC, so
     * external authenticate must follow it directly.
     */
    private void performBasicAccessControl() throws Exception {
        Log.i(EMPTY, "Performing basic access control");

        // Generate KIfd
        byte[] kIfd = generateKifd();

        // Make get challenge call
        byte[] rndIc = getChallenge();

        // Generate RndIfd
        byte[] rndIfd = generateRndIfd();

        // External Authentication
        performExternalAuth(mrzString, kIfd, rndIc, rndIfd);
        Log.i(EMPTY, "Completed basic access control");
    }

    /**
     * Checks and decrypts a protected READ BINARY reply laid out as an optional DO87 (87 L 01
     * ciphertext), then DO99 (99 L SW1 SW2), then DO8E (8E L MAC). Returns the unpadded plaintext,
     * or an empty array when there is no DO87. Throws on a malformed layout, a MAC mismatch or bad
     * padding.
     */
    private byte[] parseReadBinaryResponse(byte[] readResponse) throws Exception {
        byte[] readDecryptedContent = new byte[0];

        // The SSC moves before any check, so it also advances when the reply is rejected.
        incrementSsc();

        if (readResponse == null || readResponse.length < 2) {
            throw new Exception("parseReadBinaryAPDU=> Apdu response is too short");
        }

        byte do87Header = readResponse[0];
        byte[] do87 = new byte[0];
        if (do87Header == (byte) 0x87) {
            byte msbLen = readResponse[1];
            byte[] do87PaddingIndicatorLen;
            int do87PaddingLen;
            // A first length byte above 128 (long form, e.g. 0x81) means the next byte is the
            // length: 87 81 E9 gives 1 + 2 + 233 = 236 bytes. In short form, 87 11 gives 1 + 1 +
            // 17 = 19.
            if ((msbLen < 0 ? msbLen + 256 : msbLen) > 128) {
                if (readResponse.length < 3) {
                    throw new Exception("parseReadBinaryAPDU=> Apdu response is too short");
                }
                byte lsbLen = readResponse[2];
                do87PaddingLen = lsbLen < 0 ? lsbLen + 256 : lsbLen;
                do87PaddingIndicatorLen = new byte[]{msbLen, lsbLen};
            } else {
                do87PaddingLen = msbLen < 0 ? msbLen + 256 : msbLen;
                do87PaddingIndicatorLen = new byte[]{msbLen};
            }
            int do87Len = do87PaddingIndicatorLen.length + 1 + do87PaddingLen;
            if (do87Len < 3 || do87Len > readResponse.length) {
                throw new Exception("parseReadBinaryAPDU=> DO87 length exceeds apdu response");
            }
            do87 = new byte[do87Len];
            System.arraycopy(readResponse, 0, do87, 0, do87.length);
        }

        int startOfDO99 = do87.length;

        // parse DO99(SWI)
        if (startOfDO99 + 2 > readResponse.length) {
            throw new Exception("parseReadBinaryAPDU=> DO99 is missing in apdu response");
        }
        byte do99Header = readResponse[startOfDO99];
        if (do99Header != ((byte) 0x99)) {
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO99 tag is not 0x99");
        }
        // The length byte is signed; any value of 0x80 or above turns negative and, after adding
        // 2, fails the < 2 check.
        int do99Length = readResponse[startOfDO99 + 1];
        do99Length += 2; // 99 + LEN + SWI
        if (do99Length < 2 || startOfDO99 + do99Length > readResponse.length) {
            throw new Exception("parseReadBinaryAPDU=> DO99 length exceeds apdu response");
        }
        byte[] do99 = new byte[do99Length];
        System.arraycopy(readResponse, startOfDO99, do99, 0, do99.length);

        int startOfDO8E = do87.length + do99.length;
        // read DO8E is used to verify the MAC  8E
        if (startOfDO8E + 2 > readResponse.length) {
            throw new Exception("parseReadBinaryAPDU=> DO8E is missing in apdu response");
        }
        byte do8eHeader = readResponse[startOfDO8E];
        if (do8eHeader != ((byte) 0x8E))
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO8E tag is not 0x8E");
        int do8eLength = readResponse[startOfDO8E + 1];
        do8eLength += 2;   // 8e + LEN + CC
        if (do8eLength < 2 || startOfDO8E + do8eLength > readResponse.length) {
            throw new Exception("parseReadBinaryAPDU=> DO8E length exceeds apdu response");
        }
        byte[] DO8E = new byte[do8eLength];
        System.arraycopy(readResponse, startOfDO8E, DO8E, 0, DO8E.length);

        // computing CC  - padding and MAc
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The MAC covers SSC || DO87 || DO99 exactly as received, tags and lengths included.
        bo.write(ssc);
        bo.write(do87);
        bo.write(do99);
        byte[] cc = CryptoMac.compute(bo.toByteArray(), kSessionMac);

        byte[] ccb = new byte[DO8E.length - 1 - 1];  // CC without the DO8E tag and length bytes
        System.arraycopy(DO8E, 2, ccb, 0, ccb.length);

        // compare incoming apdu's cc with DO8E
        if (!Arrays.equals(cc, ccb)) {   // CC isn't equal to DO8E
            throw new Exception("parseReadBinaryAPDU=> CC and DO8E data does not match for apdu response ");
        } else {

            if (do87.length > 0) {
                byte[] decryptedData;
                byte[] encryptedDataValue;
                // A DO87 over 128 bytes is taken to have a two-byte length, so its ciphertext
                // starts after tag, two length bytes and padding indicator, at offset 4; otherwise
                // it starts at offset 3. Example: a 236-byte DO87 yields 232 ciphertext bytes.
                if (do87.length > 128) {
                    encryptedDataValue = new byte[do87.length - 1 - 2 - 1];
                    System.arraycopy(do87, 4, encryptedDataValue, 0, encryptedDataValue.length);
                } else {
                    encryptedDataValue = new byte[do87.length - 1 - 1 - 1];
                    System.arraycopy(do87, 3, encryptedDataValue, 0, encryptedDataValue.length);
                }
                decryptedData = SecureMessagingCipher.decrypt(kSessionEnc, encryptedDataValue);

                // Padding is trailing zero bytes closed by one 0x80: 41 42 80 00 00 counts two
                // zeros, stops at 0x80 and keeps 41 42. Plaintext whose last byte is neither 0x00
                // nor 0x80 is returned whole.
                if (decryptedData != null && decryptedData.length > 0
                        && (decryptedData[decryptedData.length - 1] == (byte) 0x00 || decryptedData[decryptedData.length - 1] == (byte) 0x80)) {
                    // strip the trailing zero bytes and the 0x80 padding marker
                    int len = 0;
                    while (len < decryptedData.length) {
                        byte paddingByte = decryptedData[decryptedData.length - 1 - len];
                        if (paddingByte == (byte) 0x00) {
                            len += 1;
                            continue;
                        }
                        if (paddingByte == (byte) 0x80) {
                            break;
                        }
                        throw new Exception("parseReadBinaryAPDU=> Invalid padding in decrypted response");
                    }
                    // All zeros with no 0x80 marker is rejected.
                    if (len >= decryptedData.length) {
                        throw new Exception("parseReadBinaryAPDU=> Invalid padding in decrypted response");
                    }
                    readDecryptedContent = new byte[decryptedData.length - len - 1];
                    System.arraycopy(decryptedData, 0, readDecryptedContent, 0, readDecryptedContent.length);
                    return readDecryptedContent;
                } else {
                    readDecryptedContent = new byte[decryptedData.length];
                    System.arraycopy(decryptedData, 0, readDecryptedContent, 0, readDecryptedContent.length);
                }
            }
        }
        return readDecryptedContent;
    }


    /**
     * Reads EF.COM, then EF.SOD, then each group listed in EF.COM except DG3 and DG4. It stores
     * non-empty contents and publishes one progress entry per group read. With n listed tags the
     * total is n + 2, and remaining is n + 1 after EF.COM and n after EF.SOD, then counts down per
     * tag: for n = 3 the reports are 4, 3, 2, 1, 0 of 5.
     */
    private void readDataGroups() throws Exception {

        // Read EF_COM
        DataGroupEnum dge = DataGroupEnum.EFCOM;
        // The select identifier is 0x01 followed by the enum's short identifier; 0xE6 asks for 230
        // bytes per READ BINARY.
        byte[] dataGroup1Apdu = new byte[]{0x01, dge.shortEfIdentifier};
        byte[] dataGroup1Response = readDataGroup(dataGroup1Apdu, 0xE6);
        dataGroups.addToDataGroupList(dge.dataGroupName, dataGroup1Response);
        // Every byte from offset 20 to the end of EF.COM is taken as a tag, sign-extended to int
        // before DataGroupEnum.fromTag.
        for (int i = 20; i < dataGroup1Response.length; i++) {
            dataGroupNumbers.add((int) dataGroup1Response[i]);
        }
        publishProgress((Object[]) new DataGroupProgress[]{new DataGroupProgress(dge.dataGroupName, dataGroupNumbers.size() + 1, dataGroupNumbers.size() + 2, dge.friendlyID, dataGroup1Response)});

        // Cancellation is checked after EF.COM and after each listed group, not after EF.SOD.
        if (isCancelled()) {
            return;
        }

        // read the data group for EF_SOD
        DataGroupEnum dgs = DataGroupEnum.EFSOD;
        byte[] sodDataGroup = new byte[]{0x01, dgs.shortEfIdentifier};
        byte[] sodDataGroupResponse = readDataGroup(sodDataGroup, 0xE6);
        dataGroups.addToDataGroupList(dgs.dataGroupName, sodDataGroupResponse);
        publishProgress((Object[]) new DataGroupProgress[]{new DataGroupProgress(dgs.dataGroupName, dataGroupNumbers.size(), dataGroupNumbers.size() + 2, dgs.friendlyID, sodDataGroupResponse)});
        int i = dataGroupNumbers.size();

        // read each data group listed in EF_COM
        for (Integer dgNumber : dataGroupNumbers) {
            // i drops before the DG3/DG4 skip, so skipped groups still use up a count but publish
            // nothing.
            i-=1;
            DataGroupEnum dataGroup = DataGroupEnum.fromTag(dgNumber);

            // Skip DG3 and DG4
            if (dataGroup == DataGroupEnum.DG3 || (dataGroup == DataGroupEnum.DG4)) {
                continue;
            }

            byte[] dataGroupApdu = new byte[]{0x01, dataGroup.shortEfIdentifier};
            byte[] dataGroupResponse = readDataGroup(dataGroupApdu, 0xE6);
            // Empty contents are not stored but are still published as progress.
            if (dataGroupResponse.length > 0) {
                dataGroups.addToDataGroupList(dataGroup.dataGroupName, dataGroupResponse);
            }
            publishProgress((Object[]) new DataGroupProgress[]{new DataGroupProgress(dataGroup.dataGroupName, i, dataGroupNumbers.size() + 2, dataGroup.friendlyID, dataGroupResponse)});
            if (isCancelled()) {
                return;
            }
        }
    }


    /**
     * Accepts only a 90 00 reply of at least 14 bytes and checks its MAC. Bytes 0 to 3 are read as
     * the DO99 object and bytes 6 to 13 as the 8-byte MAC, with bytes 4 and 5 not examined. The
     * check compares CryptoMac over SSC || bytes 0 to 3 against that MAC.
     */
    private void verifySelectResponse(byte[] selectApduResponse) throws Exception {
        if (selectApduResponse.length >= 2 && (selectApduResponse[selectApduResponse.length - 2] & 0xFF) == 0x90 && (selectApduResponse[selectApduResponse.length - 1] & 0xFF) == 0x0) {
            if (selectApduResponse.length < 14) {
                throw new IOException("verifySelectDataGroupApduResponse=> Response is too short");
            }
            // add 1 to SSC
            incrementSsc();
            // concatenating SSC and the first four response bytes
            byte[] data87 = new byte[4];
            // The SSC was advanced just above for this reply, so it must be read only after that
            // step.
            System.arraycopy(selectApduResponse, 0, data87, 0, 4);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(ssc);
            bos.write(data87);
            byte[] M1 = bos.toByteArray();
            byte[] CC1 = CryptoMac.compute(M1, kSessionMac);
            byte[] DO8E1 = new byte[8];
            System.arraycopy(selectApduResponse, 6, DO8E1, 0, 8);
            // finally, comparing cc to do8e1
            if (!Arrays.equals(CC1, DO8E1)) {
                throw new IOException("verifySelectDataGroupApduResponse=> CC not equal to DO8E");
            }
        } else {
            throw new IOException("verifySelectDataGroupApduResponse=> Response StatusByte is not 0x90 0x00");
        }
    }


    /**
     * Selects the application by AID with P2 0x0C, so success is exactly the two bytes 90 00. 6A
     * 82 becomes MrtdNotFoundException; anything else becomes IOException.
     */
    private void selectMrtd() throws Exception {
        try {
            byte[] selectMrtdApdu = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
            byte[] selectMrtdResponse = isoDep.transceive(selectMrtdApdu);

            if (selectMrtdResponse.length == 2 && (selectMrtdResponse[0] == (byte) 0x90 && selectMrtdResponse[1] == (byte) 0x0)) {
                Log.i(EMPTY, "Successfully performed SelectMRTD");
                return;
            } else if (selectMrtdResponse.length == 2 && (selectMrtdResponse[0] == (byte) 0x6A && selectMrtdResponse[1] == (byte) 0x82)) {
                throw new MrtdNotFoundException();
            }

            Log.e(EMPTY, "SelectMRTD failed with code " + toHex(selectMrtdResponse));
            throw new IOException("SelectMRTD failed with code " + toHex(selectMrtdResponse));
        } catch (TagLostException ex) {
            // Rethrown unchanged so doInBackground can map it to status 7.
            Log.e(EMPTY, "The NFC Tag cannot be read properly", ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(EMPTY, "Cannot read from NFC", ex);
            throw ex;
        }
    }

    /**
     * params must be the listener, the Tag and the MRZ string, in that order. Each cancellation
     * check returns null, and AsyncTask then calls onCancelled instead of onPostExecute. Status
     * codes: 4 no IsoDep, 5 connect failure, 8 SecurityStatusException, 6 MrtdNotFoundException, 7
     * TagLostException, 1 other IOException, 0 anything else.
     */
    @Override
    public ReadResult doInBackground(Object[] params) {
        Log.i(EMPTY, "doInBackground started.");

        listener = (NfcReadListener) params[0];
        tag = (Tag) params[1];
        mrzString = (String) params[2];

        if (isCancelled()) return null;

        // init and check if tag is valid and get ISODep
        isoDep = IsoDep.get(tag);
        if (isoDep == null)
            return new ReadResult(ReadResultType.Failed, 4, null);

        if (isCancelled()) return null;

        try {
            isoDep.connect();
            // Timeout in milliseconds for each transceive.
            isoDep.setTimeout(3000);
        } catch (Exception ex) {
            Log.w(EMPTY, "Exception on connecting to IsoDep. ex : '" + ex.getMessage() + "'");
            return new ReadResult(ReadResultType.Failed, 5, null);
        }

        if (isCancelled()) return null;

        // read passport data groups
        try {
            // Send select Mrtd Apdu
            selectMrtd();

            if (isCancelled()) return null;

            // Perform Basic Access Control
            performBasicAccessControl();

            if (isCancelled()) return null;

            readDataGroups();

            if (isCancelled()) return null;

            isoDep.close();
        } catch (SecurityStatusException ex) {

            try {
                isoDep.close();
            } catch (IOException e) {
            }

            return new ReadResult(ReadResultType.Failed, 8, null);
        } catch (MrtdNotFoundException ex) {

            try {
                isoDep.close();
            } catch (IOException e) {
            }

            return new ReadResult(ReadResultType.Failed, 6, null);
        } catch (TagLostException ex) {

            try {
                isoDep.close();
            } catch (IOException e) {
            }

            // TagLostException is a subclass of IOException, so its catch must stay above the
            // IOException one to keep code 7.
            return new ReadResult(ReadResultType.Failed, 7, null);
        } catch (IOException ex) {

            try {
                isoDep.close();
            } catch (IOException e) {
            }

            return new ReadResult(ReadResultType.Failed, 1, null);
        } catch (Exception ex) {

            try {
                isoDep.close();
            } catch (IOException e) {
            }

            return new ReadResult(ReadResultType.Failed, 0, null);
        }

        // Success carries the shared dataGroups with status -1.
        return new ReadResult(ReadResultType.Success, -1, dataGroups);
    }

    /**
     * Runs on the UI thread via onPostExecute and closes the connection again. On success it
     * passes dataGroup to reportCompleted; otherwise it passes statusCode to reportFailure.
     */
    public void deliverResult(ReadResult readResult) {
        super.onPostExecute(readResult);
        Log.i(EMPTY, "onPostExecute called. ResultType : '" + readResult.resultType.toString() + "', StatusCode : + '" + readResult.statusCode + "'");

        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (Exception ignored) {
            }
        }

        if (readResult.resultType == ReadResultType.Success) {
            reportCompleted(readResult.dataGroup);
            return;
        }
        reportFailure(readResult.statusCode);
    }

    /**
     * Only the first entry is used, which fits readDataGroups publishing one entry at a time;
     * dataGroupContent must be non-null for the length in the log.
     */
    public void publishDataGroup(DataGroupProgress... dataGroupProgress) {
        super.onProgressUpdate(new DataGroupProgress[0]);
        Log.i(EMPTY, "onProgressUpdate => DataGroupName : '" + dataGroupProgress[0].dataGroupName +
                "', RemainingDataGroupCount : '" + dataGroupProgress[0].remainingDataGroupCount + "', TotalDataGroupCount : '" +
                dataGroupProgress[0].totalDataGroupCount + "', FriendlyDataGroupID : '" + dataGroupProgress[0].friendlyDataGroupId + "', 'DataGroupContentLength : '" +
                dataGroupProgress[0].dataGroupContent.length + "'");

        DataGroupProgress progressData = dataGroupProgress[0];

        reportDataGroup(
                progressData.dataGroupName,
                progressData.remainingDataGroupCount,
                progressData.totalDataGroupCount,
                progressData.friendlyDataGroupId,
                progressData.dataGroupContent);
    }

    @Override
    public void onPostExecute(Object result) {
        deliverResult((ReadResult) result);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        publishDataGroup((DataGroupProgress[]) values);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onCancelled() {
        // Closes the connection, since the cancelled paths in doInBackground return without
        // closing it.
        super.onCancelled();
        Log.i(EMPTY, "onCancelled => Async task cancelled.");

        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (Exception ignored) {
            }
        }
    }
}
