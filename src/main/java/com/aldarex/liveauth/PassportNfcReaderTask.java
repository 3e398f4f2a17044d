/*
 * Reads an electronic passport chip over NFC on an AsyncTask worker thread. It selects the MRTD
 * applet, derives session keys from the MRZ string through a challenge and external-authenticate
 * exchange, reads EFCOM, EFSOD and each data group EFCOM lists, then sends an
 * internal-authenticate challenge. After authentication, each command is wrapped and each response
 * unwrapped using the shared kEnc, kSMac and sendSequenceCounter fields, so the counter moves on
 * once per built command and once per parsed response, and calls must follow the card's
 * command/response order exactly. Per-file progress goes to the listener through publishProgress,
 * and doInBackground turns each failure kind into an integer status code that deliverResult hands
 * on.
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
 * Takes an untyped argument array (listener, tag, MRZ string, optional challenge), reports one
 * DataGroupProgress per file read, and ends with a ReadResult whose statusCode is -1 on success or
 * a small failure code.
 */
public final class PassportNfcReaderTask extends AsyncTask<Object, DataGroupProgress, ReadResult> {

    private static final String EMPTY_STRING = "";
    /**
     * Lookup table for toHexString: index 0..15 gives the ASCII byte of that nibble's upper-case
     * hex digit.
     */
    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /*
        Fields
     */

    private PassportReadListener listener;

    private IsoDep isoDep;
    private Tag tag;
    private String mrzString;

    /**
     * Session encryption and MAC keys plus the 8-byte counter stay null until performExternalAuth
     * finishes; every secure-messaging builder and parser reads them, so none may run before basic
     * access control succeeds.
     */
    private byte[] kEnc = null;
    private byte[] kSMac = null;
    private byte[] sendSequenceCounter = null;

    /**
     * Filled in file order by readDataGroups and returned as the success payload by
     * doInBackground.
     */
    private final DataGroup dataGroups = new DataGroup();
    /**
     * Data group tags copied from EFCOM starting at byte 20; its size also drives the progress
     * counts.
     */
    private final List<Integer> dataGroupNumbers = new ArrayList<>();

    /**
     * Nonce sent in the internal-authenticate command: random unless providedChallenge was passed
     * as the fourth task argument; delivered to the listener with activeAuthResponse, which ends
     * up holding the unwrapped card reply.
     */
    private byte[] activeAuthChallenge;
    private byte[] providedChallenge;
    private byte[] activeAuthResponse;

    /*
        Private methods
     */

    private static String toHexString(byte[] bytes) {
        // Two output bytes per input byte; for example 0xAB gives v = 171, 171 >>> 4 = 10 -> 'A'
        // and 171 & 0x0F = 11 -> 'B', so "AB". An empty array gives an empty string.
        byte[] hexChars = new byte[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * Wraps the first eight bytes of rndIc in a secure-messaging internal-authenticate command, so
     * rndIc must hold at least eight bytes and any extra bytes are ignored; advances
     * sendSequenceCounter once.
     */
    private byte[] buildInternalAuthApdu(byte[] rndIc) throws Exception {
        // Challenge followed by 0x80 and zero padding up to 16 bytes
        byte[] pad = {rndIc[0], rndIc[1], rndIc[2], rndIc[3], rndIc[4], rndIc[5], rndIc[6], rndIc[7],
                (byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        // encrypt padded challenge
        byte[] encryptedChallenge = SecureMessagingCipher.encrypt(kEnc, pad);

        // Step 3 : Create data field
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Length 0x11 (17) covers the 0x01 byte plus the 16 ciphertext bytes of the padded
        // challenge.
        stream.write(new byte[]{(byte) 0x87, 0x11, 0x01});
        stream.write(encryptedChallenge);

        byte[] dataField = stream.toByteArray();

        // Protected Le object carrying 0x00; it is part of both the MAC input and the sent body,
        // in the same position.
        byte[] prefix = {(byte) 0x97, 0x01, 0x00};

        // Step 4 : Create the m_buffer
        ByteArrayOutputStream mbuffer = new ByteArrayOutputStream();
        // MAC input starts with the command header padded to eight bytes with 0x80 then zeros,
        // followed by the data objects.
        mbuffer.write(new byte[]{0x0C, (byte) 0x88, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00});
        mbuffer.write(dataField);
        mbuffer.write(prefix);
        byte[] m = mbuffer.toByteArray();

        // Step 5 : Apply 1 to SSC data
        incrementSendSequenceCounter();

        // Step 6 : Concatenate SSC and M
        ByteArrayOutputStream ssc_m_buffer = new ByteArrayOutputStream();
        // The counter must be incremented before it goes into the MAC, and the card expects
        // exactly one increment per command.
        ssc_m_buffer.write(sendSequenceCounter);
        ssc_m_buffer.write(m);
        byte[] ssc_m_string = ssc_m_buffer.toByteArray();

        // Step 7 : Calculate mac data
        byte[] resultMAC = CryptoMac.compute(ssc_m_string, kSMac);

        // Step 8 - Step 9
        ByteArrayOutputStream do8eBuffer = new ByteArrayOutputStream();
        do8eBuffer.write((byte) 0x8e);  // write tag of DO8E
        // Length byte taken from the computed MAC, so DO8E stays consistent with whatever length
        // CryptoMac returns.
        do8eBuffer.write(resultMAC.length);  // write length of resultMAC data
        do8eBuffer.write(resultMAC);  // write result MAC data
        byte[] do8eData = do8eBuffer.toByteArray();

        // Step 10 : Create the apdu buffer
        ByteArrayOutputStream apduBuffer = new ByteArrayOutputStream();
        apduBuffer.write(new byte[]{0x0C, (byte) 0x88, 0x00, 0x00});

        ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
        tempBuffer.write(dataField);
        tempBuffer.write(prefix);
        tempBuffer.write(do8eData);

        // Lc is the body size: with a 16-byte ciphertext and an 8-byte MAC that is 19 + 3 + 10 =
        // 32 (0x20); the trailing 0x00 written after the body is Le.
        apduBuffer.write(tempBuffer.size());
        apduBuffer.write(tempBuffer.toByteArray());
        apduBuffer.write(0x00);

        return apduBuffer.toByteArray();
    }

    /**
     * Eight fresh random bytes per call, sent as the terminal's half of the authentication
     * challenge and reused for the counter.
     */
    private byte[] generateRndIfd() {
        byte[] rndIfd = new byte[8];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(rndIfd);
        Log.i("", "Extern Auth - RndIfd: " + PassportNfcReaderTask.toHexString(rndIfd));
        return rndIfd;
    }

    /**
     * Sixteen random bytes that are XORed with the card's key material to form the session key
     * seed.
     */
    private byte[] generateKIfd() {
        byte[] kIfd = new byte[16];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(kIfd);
        return kIfd;
    }

    private byte[] getChallenge() throws IOException {

        try {
            // Five-byte command asking the card for an 8-byte random value; no secure messaging is
            // active yet.
            byte[] prefix = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
            byte[] getChallengeApdu = prefix;
            byte[] result = this.isoDep.transceive(getChallengeApdu);

            // Only a trailing 0x90 0x00 status counts as success; anything else is logged and
            // turned into an IOException, which doInBackground reports as code 1.
            if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00) {
                Log.e("", "GetChallenge failed with code " + PassportNfcReaderTask.toHexString(result));
                throw new IOException("GetChallenge failed with code " + PassportNfcReaderTask.toHexString(result));
            }

            Log.i("", "Successfully performed getChallengeApdu");

            // Extract challenge from result
            byte[] response = new byte[result.length - 2];
            // Strips the two status bytes, leaving the card's random value rndIc.
            System.arraycopy(result, 0, response, 0, response.length);
            byte[] rndIc = response;
            Log.i("", "Extern Auth - Challenge received (rndIc): " + PassportNfcReaderTask.toHexString(rndIc));

            return rndIc;

        } catch (Exception ex) {
            Log.e("", "Cannot read from NFC", ex);
            throw ex;
        }
    }

    /**
     * Forces each byte to an odd number of set bits by rewriting its lowest bit, as DES key bytes
     * require. Example: 0x00 gives parity 1 -> 0x01; 0x03 gives bit1 ^ 1 = 0 -> 0x02, which has
     * one set bit.
     */
    private static void setDesOddParity(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
        {
            byte b = bytes[i];
            // Only the low bit of each shifted term matters, and for shifts up to 7 that bit is
            // the original bit k even when sign extension fills the high bits.
            byte parity = (byte) ((b >> 1) ^ (b >> 2) ^ (b >> 3) ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7) ^ 0x01);
            bytes[i] = (byte)((b & ((byte)254)) | (parity & ((byte)1)));
        }
    }

    // Add 1 to the 8-byte send sequence counter, carrying into the bytes before
    private void incrementSendSequenceCounter() {
        // Walks from the last byte backwards: a byte that wraps to 0 carries into the one before
        // it, so 00..00FF becomes 00..0100; once all bytes wrap, the loop stops at i = -1 with the
        // counter all zero.
        int i = this.sendSequenceCounter.length - 1;
        while (i >= 0 && ++this.sendSequenceCounter[i] == 0) {
            i--;
        }
    }

    /**
     * Derives the MRZ-based keys, proves knowledge of them to the card, then builds the session
     * keys and starting counter from both sides' random data; it sets kEnc, kSMac and
     * sendSequenceCounter only once the card answers with 0x90 0x00.
     */
    private void performExternalAuth(String mrzString, byte[] kIfd, byte[] rndIc, byte[] rndIfd) throws Exception {

        Log.i("", "Performing external auth");

        ByteArrayOutputStream stream;

        try {

            // The MRZ string is hashed as given, so the caller must pass it already in the exact
            // character sequence the card expects.
            byte[] mrz = mrzString.getBytes("utf-8");

            MessageDigest digest = MessageDigest.getInstance("sha1");
            byte[] mrzDigest = digest.digest(mrz);

            // Generate KSeed, KEnc, KMac
            byte[] kSeed = new byte[16];
            // kSeed is the first 16 of the 20 SHA-1 bytes.
            System.arraycopy(mrzDigest, 0, kSeed, 0, kSeed.length);

            // s = rnd.IFD || rnd.IC || K.IFD
            stream = new ByteArrayOutputStream();
            // s = rndIfd || rndIc || kIfd, which is 8 + 8 + 16 = 32 bytes.
            stream.write(rndIfd);
            stream.write(rndIc);
            stream.write(kIfd);

            byte[] s = stream.toByteArray();

            // Format d string to be hashed - KEnc
            stream = new ByteArrayOutputStream();
            stream.write(kSeed, 0, kSeed.length);
            // Appending counter 1 yields the encryption key; the same construction with counter 2
            // below yields the MAC key.
            stream.write(new byte[]{0x00, 0x00, 0x00, 0x01});

            digest = MessageDigest.getInstance("sha1");
            byte[] kDigest = digest.digest(stream.toByteArray());

            byte[] ksEnc = new byte[16];
            System.arraycopy(kDigest, 0, ksEnc, 0, ksEnc.length);
            // Adjusts parity on the first 16 hash bytes before they are used as a key.
            setDesOddParity(ksEnc);

            // eIfd = E(KEnc, S)
            byte[] eIfd = SecureMessagingCipher.encrypt(ksEnc, s);
            Log.i("","Extern Auth - eIfd: " + PassportNfcReaderTask.toHexString(eIfd));

            // Format d string to be hashed - KMac
            stream = new ByteArrayOutputStream();
            stream.write(kSeed);
            stream.write(new byte[]{0x00, 0x00, 0x00, 0x02});

            digest = MessageDigest.getInstance("sha1");
            kDigest = digest.digest(stream.toByteArray());

            byte[] ksMac = new byte[16];
            System.arraycopy(kDigest, 0, ksMac, 0, ksMac.length);
            setDesOddParity(ksMac);

            // mIfd = MAC(KMac, eIfd)
            byte[] mIfd = CryptoMac.compute(eIfd, ksMac);
            Log.i("","Extern Auth - MIfd: " + PassportNfcReaderTask.toHexString(mIfd));

            // Prepare CMD Data
            stream = new ByteArrayOutputStream();
            stream.write(eIfd);
            stream.write(mIfd);
            byte[] cmdData = stream.toByteArray();
            Log.i("","Extern Auth - Cmd Data: " + PassportNfcReaderTask.toHexString(cmdData));

            // Prepare apdu header
            byte[] cmdHeader = new byte[]{0x00, (byte) 0x82, 0x00, 0x00, 0x28};
            // Header Lc 0x28 (40) matches a 32-byte eIfd plus an 8-byte mIfd, and this trailing
            // 0x28 asks for a 40-byte reply.
            byte[] suffix = new byte[]{0x28};

            // Prepare the apdu
            stream = new ByteArrayOutputStream();
            stream.write(cmdHeader);
            stream.write(cmdData);
            stream.write(suffix);
            byte[] apduExternAuth = stream.toByteArray();
            Log.i("", "External Authenticate APDU: " + PassportNfcReaderTask.toHexString(apduExternAuth));

            // Send the apdu
            byte[] result = this.isoDep.transceive(apduExternAuth);

            // Check the result
            if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00) {

                // Status 0x69 0x82 gets its own exception, which doInBackground reports as code 8;
                // other non-success statuses become code 1.
                if (result[result.length - 2] == (byte) 0x69 && result[result.length - 1] == (byte) 0x82) {
                    Log.e("", "ExternalAuthenticate failed with code " + PassportNfcReaderTask.toHexString(result));
                    throw new SecurityStatusException();
                }
                Log.e("","ExternalAuthenticate failed with code " + PassportNfcReaderTask.toHexString(result));
                throw new IOException("ExternalAuthenticate failed with code " + PassportNfcReaderTask.toHexString(result));
            }

            Log.i("","Successfully performed ExternalAuthenticate");

            // Response body without the status word; the whole body, MAC bytes included, is
            // decrypted below.
            byte[] response = new byte[result.length - 2];
            System.arraycopy(result, 0, response, 0, response.length);
            Log.i("", "ExternalAuthenticate Response received: " + PassportNfcReaderTask.toHexString(result));
            Log.i("", "ExternalAuthenticate data: " + PassportNfcReaderTask.toHexString(response));
            Log.i("", "----------------------------");

            stream = new ByteArrayOutputStream();
            // Derives the same key value as ksEnc above, since kSeed and counter 1 are unchanged.
            stream.write(kSeed, 0, kSeed.length);
            stream.write(new byte[]{0x00, 0x00, 0x00, 0x01});

            digest = MessageDigest.getInstance("sha1");
            byte[] kencDigest = digest.digest(stream.toByteArray());

            byte[] ksenc = new byte[16];
            System.arraycopy(kencDigest, 0, ksenc, 0, ksenc.length);
            setDesOddParity(ksenc);

            byte[] eic = new byte[Math.min(32, response.length)];
            System.arraycopy(response, 0, eic, 0, eic.length);
            Log.i("","Extern Auth - Eic: " + PassportNfcReaderTask.toHexString(eic));
            byte[] decryptedResponse = SecureMessagingCipher.decrypt(ksenc, response);

            // The card's key half sits after the first 16 decrypted bytes; with a 40-byte body
            // whose decryption keeps that length, kIc spans bytes 16..39.
            byte[] kIc = new byte[decryptedResponse.length - 16];
            System.arraycopy(decryptedResponse, 16, kIc, 0, decryptedResponse.length - 16);

            // kSeedIc = KIfd XOR KIc
            byte[] kSeedIc = new byte[16];
            // Only the first 16 bytes of kIc are combined, one per kIfd byte.
            for (int i = 0, j = 0; i < kIfd.length; i++, j++)
            {
                kSeedIc[j] = (byte)(kIfd[i] ^ kIc[j]);
            }

            // KSenc
            stream = new ByteArrayOutputStream();
            stream.write(kSeedIc, 0, 16);
            stream.write(new byte[]{0x00, 0x00, 0x00, 0x01});

            digest = MessageDigest.getInstance("sha1");
            kencDigest = digest.digest(stream.toByteArray());

            // Session keys reuse the SHA-1 derivation with counters 1 and 2, now seeded from
            // kSeedIc instead of the MRZ hash.
            this.kEnc = new byte[16];
            System.arraycopy(kencDigest, 0, this.kEnc, 0, kEnc.length);
            setDesOddParity(this.kEnc);

            // KSMac
            stream = new ByteArrayOutputStream();
            stream.write(kSeedIc, 0, 16);
            stream.write(new byte[]{0x00, 0x00, 0x00, 0x02});

            digest = MessageDigest.getInstance("sha1");
            byte[] kmacDigest = digest.digest(stream.toByteArray());

            this.kSMac = new byte[16];
            System.arraycopy(kmacDigest, 0, this.kSMac, 0, this.kSMac.length);
            setDesOddParity(this.kSMac);

            // Calculate SSC
            this.sendSequenceCounter = new byte[8];
            // Counter = last four bytes of rndIc followed by the four rndIfd bytes at the same
            // offset; both arrays are 8 bytes here, so this is bytes 4..7 of each.
            System.arraycopy(rndIc, rndIc.length - 4, this.sendSequenceCounter, 0, 4);
            System.arraycopy(rndIfd, rndIc.length - 4, this.sendSequenceCounter, 4, 4);


            Log.i("", "Extern Auth - SSC: " + PassportNfcReaderTask.toHexString(this.sendSequenceCounter));

        } catch (Exception ex) {
            Log.e("", "Cannot read from NFC ", ex);
            throw ex;
        }

        Log.i("", "Completed external auth");
    }

    /**
     * Order matters: the challenge must be fetched from the card before external authenticate, and
     * both locally generated values feed the key derivation.
     */
    private void performBasicAccessControl() throws Exception {
        Log.i("", "Performing basic access control");
        byte[] kIfd = generateKIfd();
        byte[] rndIc = getChallenge();
        byte[] rndIfd = generateRndIfd();
        performExternalAuth(this.mrzString, kIfd, rndIc, rndIfd);

        Log.i("", "Completed basic access control");
    }

    /**
     * Checks a select-file reply assumed to be laid out as a 4-byte protected status object, then
     * the 0x8E tag and length at offsets 4 and 5, then an 8-byte MAC from offset 6; advances the
     * counter once.
     */
    private void verifySelectResponse(byte[] result) throws Exception {

        if (result[result.length - 2] != (byte) 0x90 || result[result.length - 1] != (byte) 0x00) {
            throw new IOException("verifySelectDataGroupApduResponse=> Response StatusByte is not 0x90 0x00");
        }

        byte[] responseApdu = result;

        // Incremented before the MAC check so the counter matches the card's own increment for its
        // reply.
        incrementSendSequenceCounter();

        byte[] cc = new byte[4];

        // The first four reply bytes are MACed with the counter and compared with bytes 6..13;
        // Arrays.equals only matches when the computed MAC is exactly eight bytes.
        System.arraycopy(responseApdu, 0, cc, 0, cc.length);

        ByteArrayOutputStream stream;

        stream = new ByteArrayOutputStream();
        stream.write(this.sendSequenceCounter);
        stream.write(cc);

        byte[] sscCCBuffer = stream.toByteArray();

        byte[] resultMAC = CryptoMac.compute(sscCCBuffer, this.kSMac);

        byte[] do8e = new byte[8];

        System.arraycopy(responseApdu, 6, do8e, 0, do8e.length);

        if (!Arrays.equals(resultMAC, do8e)) {
            throw new IOException("verifySelectDataGroupApduResponse=> CC not equal to DO8E");
        }
    }

    private byte[] parseReadBinaryResponse(byte[] response) throws Exception {

        // Unwraps a protected read-binary reply: optional DO87 encrypted data, required DO99
        // status, required DO8E MAC. Returns the decrypted, unpadded data, or an empty array when
        // no DO87 is present, which readFileBytes takes as end of file.
        byte[] emptyResult = new byte[]{};

        // Send Sequence Counter
        incrementSendSequenceCounter();

        byte[] do87Data = new byte[]{};
        byte[] do99Data;
        byte[] do8eData;

        int do87Index = 0;
        // Without a leading 0x87 the reply holds no data and do87Data stays empty, so the DO99
        // search starts at index 0.
        if (response[0] == (byte) 0x87) {

            do87Index = 1;

            // Determine length
            byte fb = response[do87Index];
            byte[] lengthBytes;
            int dataLength;

            // Length byte read as unsigned; above 0x80 the real length is in the next byte, e.g.
            // 0x81 0xE9 gives 233 data bytes and a 1 + 2 + 233 = 236 byte DO87, while 0x79 gives
            // 121 data bytes and a 123 byte DO87.
            if ((fb < 0 ? fb + 256 : fb) > 0x80) {

                // Long form
                byte lb = fb;
                do87Index++;
                fb = response[do87Index];
                dataLength = fb < 0 ? fb + 256 : fb;

                lengthBytes = new byte[]{lb, fb};

            } else {

                // Short form
                dataLength = fb < 0 ? fb + 256 : fb;
                lengthBytes = new byte[]{fb};
            }

            // tag + length bytes + data
            int tempIndex = lengthBytes.length + 1 + dataLength;

            // Copies the whole object (tag, length bytes and contents) because the MAC check below
            // covers it byte for byte.
            byte[] tempDO87Data = new byte[tempIndex];
            System.arraycopy(response, 0, tempDO87Data, 0, tempDO87Data.length);

            do87Data = tempDO87Data;
        }

        int do87Length = do87Data.length;

        int do99Index = do87Length;
        if (response[do99Index] == (byte) 0x99) {

            // DO99 size is its length byte plus the tag and length bytes; a missing 0x99 tag
            // aborts the read.
            do99Data = new byte[response[do99Index + 1] + 2];
            System.arraycopy(response, do87Length, do99Data, 0, do99Data.length);

        } else {
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO99 tag is not 0x99");
        }

        int do99Length = do99Data.length;

        // DO8E must immediately follow DO99; its content after the two header bytes is the MAC.
        int do8eIndex = do87Length + do99Length;
        if (response[do8eIndex] == (byte) 0x8e) {

            do8eData = new byte[response[do8eIndex + 1] + 2];
            System.arraycopy(response, do8eIndex, do8eData, 0, do8eData.length);

        } else {
            throw new Exception("parseReadBinaryAPDU=> Inappropriate apdu response tag. DO8E tag is not 0x8E");
        }

        int do8eLength = do8eData.length;

        // Verify MAC for DO8E

        ByteArrayOutputStream stream;

        // MAC input is counter || DO87 || DO99, so a reply whose data or status was altered fails
        // here before anything is decrypted.
        stream = new ByteArrayOutputStream();
        stream.write(this.sendSequenceCounter);
        stream.write(do87Data);
        stream.write(do99Data);

        byte[] sscCC = stream.toByteArray();

        byte[] resultMAC = CryptoMac.compute(sscCC, this.kSMac);

        byte[] mac = new byte[do8eLength - 1 - 1];

        System.arraycopy(do8eData, 2, mac, 0, mac.length);

        if (!Arrays.equals(resultMAC, mac)) {
            throw new Exception("parseReadBinaryAPDU=> CC and DO8E data does not match for apdu response ");
        }

        // Decrypt the response
        int decryptedLength = do87Data.length;

        // Ciphertext starts after the tag, the length byte(s) and the 0x01 byte: four bytes are
        // skipped when the whole DO87 is longer than 0x80 bytes, otherwise three.
        if (decryptedLength > 0) {

            byte[] b1;

            if (decryptedLength > 0x80) {

                b1 = new byte[do87Data.length - 1 - 2 - 1];
                System.arraycopy(do87Data, 4, b1, 0, b1.length);

            } else {

                b1 = new byte[do87Data.length - 1 - 1 - 1];
                System.arraycopy(do87Data, 3, b1, 0, b1.length);
            }

            byte[] decryptedB1 = SecureMessagingCipher.decrypt(this.kEnc, b1);

            // Remove any padding
            byte paddingByte = (byte) 0x80;
            // Padding is stripped only when the last decrypted byte is 0x00 or 0x80; any other
            // last byte leaves the data as returned by decrypt.
            if (decryptedB1 != null && decryptedB1.length > 0 && (decryptedB1[decryptedB1.length - 1] == 0 || decryptedB1[decryptedB1.length - 1] == paddingByte)) {

                // Remove any padding
                int paddingIndex = 0;

                // Counts trailing zeros until the 0x80 marker: for ...41 80 00 00, paddingIndex
                // ends at 2 and 4 - 2 - 1 bytes would be kept from a 4-byte block, i.e. just 0x41.
                // A non-zero byte other than 0x80 is rejected.
                while (paddingIndex < decryptedB1.length) {

                    byte b = decryptedB1[decryptedB1.length - 1 - paddingIndex];

                    if (b == 0) {
                        //Padding zero byte, keep looking
                        paddingIndex++;
                        continue;
                    }
                    if (b == paddingByte) {

                        //Padding byte found, index = length of padding, exit loop
                        break;
                    }

                    throw new Exception("parseReadBinaryAPDU=> Invalid padding in apdu response");
                }

                // Reached when every byte is zero and no 0x80 marker exists.
                if (paddingIndex >= decryptedB1.length) {
                    throw new Exception("parseReadBinaryAPDU=> Invalid padding in apdu response");
                }

                byte[] decryptedB2 = new byte[decryptedB1.length - paddingIndex - 1];
                System.arraycopy(decryptedB1, 0, decryptedB2, 0, decryptedB2.length);

                return decryptedB2;

            } else {

                byte[] decryptedB2 = new byte[decryptedB1.length];
                System.arraycopy(decryptedB1, 0, decryptedB2, 0, decryptedB2.length);

                return decryptedB2;
            }
        }

        return emptyResult;
    }

    /**
     * First step of the exchange, sent unprotected; only an exact two-byte 0x90 0x00 reply counts
     * as success, and 0x6A 0x82 becomes MrtdNotFoundException, reported as code 6.
     */
    private void selectMrtdApplet() throws Exception {

        try {

            byte[] selectApplet = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

            byte[] result = this.isoDep.transceive(selectApplet);

            if ((result.length == 2 && result[0] == (byte) 0x90 && result[1] == (byte) 0x00)) {

                Log.i("", "Successfully performed SelectMRTD");

            } else if ((result.length == 2 && result[0] == (byte) 0x6A && result[1] == (byte) 0x82)) {

                throw new MrtdNotFoundException();

            } else {

                Log.e("", "SelectMRTD failed with code " + PassportNfcReaderTask.toHexString(result));
                throw new IOException("SelectMRTD failed with code " + PassportNfcReaderTask.toHexString(result));
            }

        } catch (TagLostException ex) {

            Log.e("", "The NFC Tag cannot be read properly", ex);
            throw ex;

        } catch (Exception ex) {
            Log.e("", "Cannot read from NFC", ex);
            throw ex;
        }
    }

    /**
     * Builds a protected read-binary command for le bytes at offset and advances the counter once;
     * le is carried in a single byte, so values above 255 are truncated.
     */
    private byte[] buildReadBinaryApdu(int offset, int le) throws Exception {

        // Command Header
        byte[] commandHeaderData = new byte[4];

        commandHeaderData[0] = (byte) 0x0c;
        commandHeaderData[1] = (byte) 0xb0;

        // For non-zero offsets P1/P2 carry the offset's high and low bytes, e.g. 460 = 0x01CC
        // gives 0x01, 0xCC; offsets of 0x8000 and above set P1's top bit.
        if (offset == 0) {
            commandHeaderData[2] = 0;
            commandHeaderData[3] = 0;
        } else {
            commandHeaderData[2] = (byte) (offset >> 8);
            commandHeaderData[3] = (byte) (offset >> 0);
        }

        // Pad the command header with 0x80, 0x00, 0x00, 0x00
        byte paddingByte = (byte) 0x80;
        // Header padded to eight bytes only for the MAC input; the sent header below uses just its
        // first four bytes.
        byte[] padding = new byte[]{paddingByte, 0, 0, 0};

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(commandHeaderData);
        stream.write(padding);

        commandHeaderData = stream.toByteArray();

        // Protect the Le data
        byte[] prefixL = new byte[3];

        prefixL[0] = (byte) 0x97;
        prefixL[1] = (byte) 0x01;
        // With le = 230 this object is 97 01 E6.
        prefixL[2] = (byte) le;

        byte[] protectedLe = prefixL;

        // Apply 1 to ssc i.e.  increment ssc by 1
        incrementSendSequenceCounter();

        // Form ssc || commandheader // protectedLe
        ByteArrayOutputStream sscCommandHeaderProtectedLeBuffer = new ByteArrayOutputStream();
        sscCommandHeaderProtectedLeBuffer.write(this.sendSequenceCounter);
        sscCommandHeaderProtectedLeBuffer.write(commandHeaderData);
        sscCommandHeaderProtectedLeBuffer.write(protectedLe);

        // MAC covers counter || padded header || protected Le.
        byte[] resultMAC = CryptoMac.compute(sscCommandHeaderProtectedLeBuffer.toByteArray(), this.kSMac);

        // Form do8e data
        ByteArrayOutputStream d8e_stream = new ByteArrayOutputStream();
        d8e_stream.write((byte) 0x8e);
        d8e_stream.write(resultMAC.length);
        d8e_stream.write(resultMAC);
        byte[] d8e = d8e_stream.toByteArray();

        // Form the apdu buffer
        ByteArrayOutputStream apdu_stream = new ByteArrayOutputStream();
        apdu_stream.write(new byte[]{(byte) 0x0c, (byte) 0xb0, commandHeaderData[2], commandHeaderData[3]});
        ByteArrayOutputStream temp_stream = new ByteArrayOutputStream();
        temp_stream.write(protectedLe);
        temp_stream.write(d8e);
        // Lc counts the protected Le (3 bytes) plus DO8E; with an 8-byte MAC that is 3 + 10 = 13;
        // the final 0x00 is Le.
        apdu_stream.write(temp_stream.size());
        apdu_stream.write(temp_stream.toByteArray());
        apdu_stream.write(0);

        return apdu_stream.toByteArray();
    }

    /**
     * Builds a protected select-file command for a two-byte file id and advances the counter once;
     * fileID must hold at least two bytes.
     */
    private byte[] buildSelectFileApdu(byte[] fileID) throws Exception {
        byte[] cmdHeaderData = new byte[8];
        cmdHeaderData[0] = fileID[0];
        cmdHeaderData[1] = fileID[1];

        byte[] padding = new byte[6];
        padding[0] = (byte) 0x80;
        padding[1] = 0;
        padding[2] = 0;
        padding[3] = 0;
        padding[4] = 0;
        padding[5] = 0;

        // The two id bytes followed by 0x80 and five zeros form the single 8-byte block that is
        // encrypted.
        System.arraycopy(padding, 0, cmdHeaderData, 2, padding.length);

        byte[] encryptedHeader = SecureMessagingCipher.encrypt(this.kEnc, cmdHeaderData);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Length 0x09 covers the 0x01 byte plus an 8-byte ciphertext.
        stream.write(new byte[]{(byte) 0x87, 0x09, 0x01});
        stream.write(encryptedHeader);

        byte[] data = stream.toByteArray();

        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(new byte[]{0x0C, (byte) 0xA4, 0x02, 0x0C, (byte) 0x80, 0x00, 0x00, 0x00});
        m.write(data);

        byte[] m_buffer = m.toByteArray();

        // Incremented before MACing; verifySelectResponse increments again for the reply, keeping
        // both sides in step.
        incrementSendSequenceCounter();

        ByteArrayOutputStream ssc_m_stream = new ByteArrayOutputStream();
        ssc_m_stream.write(this.sendSequenceCounter);
        ssc_m_stream.write(m_buffer);

        byte[] sscm = ssc_m_stream.toByteArray();

        byte[] resultMAC = CryptoMac.compute(sscm, this.kSMac);

        ByteArrayOutputStream sscCC_Stream = new ByteArrayOutputStream();
        sscCC_Stream.write(0x8e); // Tag Name
        // The DO8E length is written as a fixed 8, unlike the other builders, which use the MAC's
        // actual length.
        sscCC_Stream.write(8); // Length of hash
        sscCC_Stream.write(resultMAC);

        byte[] do8eData = sscCC_Stream.toByteArray();

        ByteArrayOutputStream tempResultStream = new ByteArrayOutputStream();
        // Fixed Lc 0x15 (21) assumes an 11-byte DO87 (3 header bytes plus 8 ciphertext bytes) and
        // a 10-byte DO8E.
        tempResultStream.write(new byte[]{0x0C, (byte) 0xA4, 0x02, 0x0C, 0x15});
        tempResultStream.write(data);
        tempResultStream.write(do8eData);
        tempResultStream.write(0x00);

        return tempResultStream.toByteArray();
    }

    /**
     * Two command/response pairs per file: protected select, checked before any read, then chunked
     * reads of le bytes each.
     */
    private byte[] selectAndReadFile(byte[] fileid, int le) throws Exception {
        byte[] fileContents = new byte[]{};

        byte[] selectFileApdu = buildSelectFileApdu(fileid);
        byte[] selectFileApduResponse = isoDep.transceive(selectFileApdu);
        verifySelectResponse(selectFileApduResponse);

        fileContents = readFileBytes(le);

        return fileContents;
    }

    /**
     * Same unwrapping as parseReadBinaryResponse but for the internal-authenticate reply with
     * status bytes already removed; returns null when the reply has no DO87, which
     * performActiveAuthentication turns into an exception.
     */
    private byte[] unprotectActiveAuthResponse(byte[] response) throws Exception {

        // Counter advanced for the card's reply, after buildInternalAuthApdu advanced it for the
        // command.
        incrementSendSequenceCounter();

        byte[] do87Data;
        byte[] do99Data;
        byte[] do8eData;

        int do87Index = 0;
        if (response[0] == (byte) 0x87) {

            do87Index = 1;

            byte fb = response[do87Index];
            byte[] lengthBytes;
            int dataLength;

            // Determine length
            if ((fb < 0 ? fb + 256 : fb) > 0x80) {

                // Long form
                byte lb = fb;
                do87Index++;
                fb = response[do87Index];
                dataLength = fb < 0 ? fb + 256 : fb;

                lengthBytes = new byte[]{lb, fb};

            } else {

                // Short form
                dataLength = fb < 0 ? fb + 256 : fb;
                lengthBytes = new byte[]{fb};
            }

            // tag + length bytes + data
            int index = lengthBytes.length + 1 + dataLength;

            do87Data = new byte[index];
            System.arraycopy(response, 0, do87Data, 0, do87Data.length);

        } else {
            return null;
        }

        int do99Index = do87Data.length;
        if (response[do99Index] == (byte) 0x99) {

            do99Data = new byte[response[do99Index + 1] + 2];
            System.arraycopy(response, do87Data.length, do99Data, 0, do99Data.length);

        } else {
            throw new Exception("unprotectActiveAuthenticationResponse=>  Inappropriate apdu response tag. DO99 tag is not 0x99");
        }

        int do8eIndex = do87Data.length + do99Data.length;
        if (response[do8eIndex] == (byte) 0x8e) {

            do8eData = new byte[response[do8eIndex + 1] + 2];

            System.arraycopy(response, do8eIndex, do8eData, 0, do8eData.length);

        } else {
            throw new Exception("unprotectActiveAuthenticationResponse=> Inappropriate apdu response tag. DO8E tag is not 0x8E");
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(this.sendSequenceCounter);
        stream.write(do87Data);
        stream.write(do99Data);

        byte[] sscCC = stream.toByteArray();

        byte[] resultMAC = CryptoMac.compute(sscCC, this.kSMac);

        byte[] mac = new byte[do8eData.length - 1 - 1];

        System.arraycopy(do8eData, 2, mac, 0, mac.length);

        if (!Arrays.equals(resultMAC, mac)) {
            throw new Exception("unprotectActiveAuthenticationResponse=> CC and DO8E data does not match for apdu response ");
        }

        // Decrypt the response
        int response_l1_len;

        response_l1_len = do87Data.length;

        byte[] p1;

        byte[] b1;

        // Chooses four or three header bytes before the ciphertext using the whole DO87 length, as
        // in parseReadBinaryResponse.
        if (response_l1_len > 0x80) {

            b1 = new byte[do87Data.length - 1 - 2 - 1];
            System.arraycopy(do87Data, 4, b1, 0, b1.length);

        } else {

            b1 = new byte[do87Data.length - 1 - 1 - 1];
            System.arraycopy(do87Data, 3, b1, 0, b1.length);
        }

        p1 = SecureMessagingCipher.decrypt(this.kEnc, b1);

        byte[] result_p1 = new byte[]{};

        // Remove any padding
        byte paddingByte = (byte) 0x80;
        // Padding handling mirrors parseReadBinaryResponse: trailing zeros up to a 0x80 marker are
        // removed; a last byte that is neither is kept unchanged.
        if (p1 != null && p1.length > 0 && (p1[p1.length - 1] == 0 || p1[p1.length - 1] == paddingByte)) {

            int paddingIndex = 0;

            while (paddingIndex < p1.length) {

                byte currentByte = p1[p1.length - 1 - paddingIndex];

                if (currentByte == 0) {
                    paddingIndex++;
                    continue;
                }

                if (currentByte == paddingByte) {
                    break;
                }

                throw new Exception("unprotectActiveAuthenticationResponse=> Invalid padding in apdu response");
            }

            if (paddingIndex >= p1.length) {
                throw new Exception("unprotectActiveAuthenticationResponse=> Invalid padding in apdu response");
            }

            result_p1 = new byte[p1.length - paddingIndex - 1];
            System.arraycopy(p1, 0, result_p1, 0, result_p1.length);

        } else {

            result_p1 = new byte[p1.length];
            System.arraycopy(p1, 0, result_p1, 0, result_p1.length);
        }

        return result_p1;
    }

    /**
     * Reads the currently selected file in chunks, advancing offset by the bytes actually returned
     * until an empty chunk arrives.
     */
    private byte[] readFileBytes(int le) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int offset = 0;
        // Caps the loop at 262144 bytes of offset; with le = 230 that allows about 1140 reads
        // before the loop ends.
        int maxOffset = 256 * 1024;
        while (offset < maxOffset) {
            byte[] readBinaryApdu = buildReadBinaryApdu(offset, le);
            // Each read is one command/response pair and moves the counter twice, so no other
            // exchange may happen inside this loop.
            byte[] readBinaryApduResponse = parseReadBinaryResponse(isoDep.transceive(readBinaryApdu));

            if (readBinaryApduResponse == null || readBinaryApduResponse.length == 0) {
                // end of file reached, exit now
                break;
            }

            buffer.write(readBinaryApduResponse);
            offset += readBinaryApduResponse.length;
        }

        return buffer.toByteArray();
    }

    /**
     * Reads EFCOM first because its bytes from index 20 onward list the remaining data group tags,
     * then EFSOD, then each listed group in EFCOM order.
     */
    private void readDataGroups() throws Exception {
        DataGroupEnum dataGroupEnum = DataGroupEnum.EFCOM;
        // Every file is read in 230-byte chunks.
        int le = 230;

        byte[] fileid = new byte[2];
        fileid[0] = 0x01;
        fileid[1] = dataGroupEnum.shortEfIdentifier;

        // Read EFCOM to determine what data groups there are
        byte[] bytesFromFile = selectAndReadFile(fileid, le);
        dataGroups.addToDataGroupList(dataGroupEnum.dataGroupName, bytesFromFile);

        // Bytes are signed, so a tag of 0x80 or above is stored as a negative number before
        // fromTag maps it.
        for (int i = 20; i < bytesFromFile.length; i++) {
            int dataGroupPosition = bytesFromFile[i];
            dataGroupNumbers.add(dataGroupPosition);

        }

        int friendlyID = dataGroupEnum.friendlyID;
        String dataGroupName = dataGroupEnum.dataGroupName;

        // Total is the listed groups plus EFCOM and EFSOD; with 3 groups the remaining counts run
        // 4 (EFCOM), 3 (EFSOD), then 2, 1, 0.
        DataGroupProgress progress = new DataGroupProgress(dataGroupName, dataGroupNumbers.size() + 1, dataGroupNumbers.size() + 2, friendlyID, bytesFromFile);
        publishProgress(progress);

        // Cancellation is checked after EFCOM and after each data group, so a cancel during EFSOD
        // still lets the first group read start.
        if (isCancelled())
            return;

        // read into the EFSOD
        dataGroupEnum = DataGroupEnum.EFSOD;
        le = 230;

        fileid[0] = 0x01;
        fileid[1] = dataGroupEnum.shortEfIdentifier;

        // Read from the file
        bytesFromFile = selectAndReadFile(fileid, le);
        this.dataGroups.addToDataGroupList(dataGroupEnum.dataGroupName, bytesFromFile);

        progress = new DataGroupProgress(dataGroupEnum.dataGroupName, dataGroupNumbers.size(), dataGroupNumbers.size() + 2, dataGroupEnum.friendlyID, bytesFromFile);
        publishProgress(progress);

        // read into all of the other data groups
        int remainingDataGroupCount = dataGroupNumbers.size();

        // The counter is decremented before publishing, so the last group reports 0 remaining.
        for (int dataGroupNumber : this.dataGroupNumbers) {
            remainingDataGroupCount--;

            // map the dgNumber to enum
            dataGroupEnum = DataGroupEnum.fromTag(dataGroupNumber);
            le = 230;

            fileid[0] = 0x01;
            fileid[1] = dataGroupEnum.shortEfIdentifier;

            // Read from the file
            bytesFromFile = selectAndReadFile(fileid, le);

            // Empty files are reported through progress but not added to dataGroups.
            if (bytesFromFile.length > 0) {
                this.dataGroups.addToDataGroupList(dataGroupEnum.dataGroupName, bytesFromFile);
            }

            progress = new DataGroupProgress(dataGroupEnum.dataGroupName, remainingDataGroupCount, dataGroupNumbers.size() + 2, dataGroupEnum.friendlyID, bytesFromFile);
            publishProgress(progress);

            if (isCancelled()) {
                break;
            }
        }
    }

    /**
     * Sends the internal-authenticate challenge under secure messaging and keeps the unwrapped
     * reply in activeAuthResponse; must run after BAC because it relies on the session keys and
     * counter.
     */
    private void performActiveAuthentication() throws Exception {
        // Generate random nonce if not provided
        if (providedChallenge == null) {
            this.activeAuthChallenge = new byte[8];
            new SecureRandom().nextBytes(this.activeAuthChallenge);
        } else {
            // A provided challenge is used as given; buildInternalAuthApdu reads its first eight
            // bytes, so shorter arrays fail there.
            this.activeAuthChallenge = providedChallenge;
        }
        byte[] internalAuthApdu = buildInternalAuthApdu(activeAuthChallenge);
        byte[] internalAuthApduResponse = isoDep.transceive(internalAuthApdu);

        // Status is checked on the raw reply before unwrapping; the two status bytes are removed
        // so the data objects start at index 0.
        if ((internalAuthApduResponse[internalAuthApduResponse.length - 2] == (byte) 0x90 && internalAuthApduResponse[internalAuthApduResponse.length - 1] == (byte) 0x00)) {
            activeAuthResponse = Arrays.copyOfRange(internalAuthApduResponse, 0, internalAuthApduResponse.length - 2);

            byte[] unprotectedResponse = unprotectActiveAuthResponse(activeAuthResponse);
            if ((unprotectedResponse == null)) {
                throw new Exception("performActiveAuthentication=> Failed to unprotect active auth response!");
            }

            activeAuthResponse = unprotectedResponse;
        } else {
            throw new Exception("performActiveAuthentication=> Internal Auth Command Failed. Status bytes are not 0x90 0x00");
        }
    }

    /**
     * Runs on the UI thread via onPostExecute: closes the NFC connection, ignoring close errors,
     * then notifies success with the data groups or failure with the status code.
     */
    public void deliverResult(ReadResult result) {
        super.onPostExecute(result);
        Log.i("", "onPostExecute called. ResultType : '" + result.resultType.toString() + "', StatusCode : + '" + result.statusCode + "'");

        // Release the previously created connection
        if (isoDep != null) {
            // Close errors are swallowed so the listener is notified even when the tag is already
            // gone.
            try {
                isoDep.close();
            } catch (Exception ex) {
            }
        }

        if (result.resultType == ReadResultType.Success) {
            notifyReadCompleted(result.dataGroup);
        } else {
            notifyReadFailed(result.statusCode);
        }
    }

    /**
     * AsyncTask calls onCancelled instead of this once the task is cancelled, so the null results
     * returned on cancellation never reach deliverResult.
     */
    @Override
    public void onPostExecute(ReadResult result) {
        deliverResult(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Only the first progress item is used; publishProgress is called with one item each time in
     * readDataGroups.
     */
    @Override
    public void onProgressUpdate(DataGroupProgress... progress) {
        super.onProgressUpdate();

        Log.i("", "onProgressUpdate => DataGroupName : '" + progress[0].dataGroupName + "', RemainingDataGroupCount : '" + progress[0].remainingDataGroupCount + "', TotalDataGroupCount : '" + progress[0].totalDataGroupCount + "', FriendlyDataGroupID : '" + progress[0].friendlyDataGroupId + "', 'DataGroupContentLength : '" + progress[0].dataGroupContent.length + "'");

        DataGroupProgress p = progress[0];

        notifyDataGroupRead(p.dataGroupName, p.remainingDataGroupCount, p.totalDataGroupCount, p.friendlyDataGroupId, p.dataGroupContent);
    }

    /**
     * Closes the connection and runs the shared cleanup when the task ends by cancellation.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        Log.i("", "onCancelled => Async task cancelled.");

        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (Exception ex) {
            }
        }

        NfcReaderCleanup.cleanup();
    }

    /**
     * Argument order is fixed: listener, Tag, MRZ string, then an optional byte[] challenge.
     * Cancellation is checked between each stage and yields null.
     */
    @Override
    public ReadResult doInBackground(Object... args) {

        Log.i("", "doInBackground started.");

        this.listener = (PassportReadListener) args[0];
        this.tag = (Tag) args[1];
        this.mrzString = (String) args[2];
        if (args.length > 3) this.providedChallenge = (byte[]) args[3];

        if (isCancelled()) {
            return null;
        }

        // Get an instance of IsoDep for the comm channel
        isoDep = IsoDep.get(tag);

        // Code 4 when the tag does not support IsoDep; code 5 below when connecting fails.
        if (isoDep == null) {
            return new ReadResult(ReadResultType.Failed, 4, null);
        }

        if (isCancelled()) {
            return null;
        }

        try {

            isoDep.connect();
            // Three-second timeout for each transceive.
            isoDep.setTimeout(3000);

        } catch (Exception ex1) {

            Log.w("", "Exception on connecting to IsoDep. ex : '" + ex1.getMessage() + "'");
            return new ReadResult(ReadResultType.Failed, 5, null);
        }

        if (isCancelled()) {
            return null;
        }


        try {

            // Step 1 => SelectMRTDApplet
            selectMrtdApplet();

            if (isCancelled()) return null;

            // Step 2 => PerformBacAuthentication 
            performBasicAccessControl();

            if (isCancelled()) return null;

            // Step 3 => Read Data Groups
            readDataGroups();

            if (isCancelled()) return null;

            // Step 4 => Perform Active Auth
            performActiveAuthentication();

            if (isCancelled()) return null;

            // Normal path closes here and deliverResult closes again, with that second close's
            // errors ignored.
            isoDep.close();

        } catch (SecurityStatusException ex) {

            try {
                isoDep.close();
            } catch (IOException ex1) {
                // Ignore
            }

            // Status codes returned from this method: 8 for SecurityStatusException, 6 for no MRTD
            // applet, 7 for lost tag, 1 for other IOExceptions, 0 for anything else, -1 for
            // success.
            return new ReadResult(ReadResultType.Failed, 8, null);

        } catch (MrtdNotFoundException ex) {

            try {
                isoDep.close();
            } catch (IOException ex1) {
                // Ignore
            }

            return new ReadResult(ReadResultType.Failed, 6, null);

        } catch (TagLostException ex) {

            try {
                isoDep.close();
            } catch (IOException ex1) {
                // Ignore
            }

            // TagLostException extends IOException, so this catch must stay ahead of the
            // IOException catch to keep code 7 reachable.
            return new ReadResult(ReadResultType.Failed, 7, null);

        } catch (IOException ex) {

            try {
                isoDep.close();
            } catch (IOException ex1) {
                // Ignore
            }

            return new ReadResult(ReadResultType.Failed, 1, null);

        } catch (Exception ex) {

            try {
                isoDep.close();
            } catch (IOException ex1) {
                // Ignore
            }

            return new ReadResult(ReadResultType.Failed, 0, null);
        }

        // Reached only after all four stages finish without cancellation.
        return new ReadResult(ReadResultType.Success, -1, dataGroups);
    }

    /**
     * Listener calls are skipped when the listener argument was null; all three notifications run
     * on the UI thread through AsyncTask callbacks.
     */
    private void notifyReadFailed(int errorCode) {
        if (listener != null) {
            listener.onReadFromNfcFailed(errorCode);
        }
    }

    private void notifyReadCompleted(DataGroup dataGroups) {
        if (listener != null) {
            listener.onReadFromNfcCompleted(dataGroups, activeAuthChallenge, activeAuthResponse);
        }
    }

    private void notifyDataGroupRead(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent) {
        if (listener != null) {
            listener.onReadDataGroupFromNfc(dataGroupName, remainingDataGroupCount, totalDataGroupCount, friendlyDataGroupId, dataGroupContent);
        }
    }
}
