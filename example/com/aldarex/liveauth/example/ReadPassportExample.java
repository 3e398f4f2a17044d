/*
 * Runs both passport readers as an app would, against a StandInChip behind a Robolectric-shadowed
 * IsoDep tag. It builds the chip's files, then executes PassportNfcReaderTask and afterwards
 * NfcPassportReadTask on the same tag, with the MRZ information taken from the mrzInfo property.
 * Each listener prints a line per file read and, at the end, either each file's size and first
 * bytes in hex or the failure code. The two reads must run one after the other: each waits on
 * get() and then idles the main looper so that the listener calls posted there can run.
 */
package com.aldarex.liveauth.example;

import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Looper;

import com.aldarex.liveauth.NfcPassportReadTask;
import com.aldarex.liveauth.NfcReadListener;
import com.aldarex.liveauth.PassportNfcReaderTask;
import com.aldarex.liveauth.PassportReadListener;
import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;
import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's example: plays the NFC stack's part (a tag for a stand-in chip) and the app's part
 * (runs both readers and prints what their listeners hear).
 * Run it with: mvn -B -q test -Dtest=ReadPassportExample [-DmrzInfo=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class ReadPassportExample {
    /**
     * The chip hashes this string with SHA-1 into its Basic Access Control key seed, so a read
     * given any other mrzInfo is refused (code 8 in ReadFailuresTest).
     */
    private static final String DOCUMENT_MRZ_INFO = "L898902C<369080619406236";
    /**
     * Two 44-character lines, 88 bytes in all; DG1 below wraps them as 61 5B 5F 1F 58 followed by
     * the 88 bytes.
     */
    private static final String DG1_MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
            + "L898902C<3UTO6908061F9406236<<<<<<<<<<<<<<02";

    @Test
    public void readPassport() throws Exception {
        Map<Integer, byte[]> files = new HashMap<>();
        // EF.COM: tag 60 with 20 content bytes, LDS version 0107, Unicode version 040000, and tag
        // list 5C holding 61 and 75, which name DG1 and DG2 as the files to read.
        files.put(0x1E, new byte[]{0x60, 0x14, 0x5F, 0x01, 0x04, '0', '1', '0', '7', 0x5F, 0x36, 0x06,
                '0', '4', '0', '0', '0', '0', 0x5C, 0x02, 0x61, 0x75});
        files.put(0x1D, new byte[]{0x77, 0x04, 0x30, 0x02, 0x05, 0x00});
        byte[] mrz = DG1_MRZ.getBytes(StandardCharsets.US_ASCII);
        // Lengths are single bytes, so this layout holds only while 3 + mrz.length stays at most
        // 127.
        byte[] dg1 = new byte[5 + mrz.length];
        dg1[0] = 0x61;
        dg1[1] = (byte) (3 + mrz.length);
        dg1[2] = 0x5F;
        dg1[3] = 0x1F;
        dg1[4] = (byte) mrz.length;
        System.arraycopy(mrz, 0, dg1, 5, mrz.length);
        files.put(1, dg1);
        // 82 02 54 is a two-byte long-form length of 0x254 = 596, the 600 bytes less this 4-byte
        // header; the rest of the bytes stay random.
        byte[] dg2 = new byte[600];
        new SecureRandom().nextBytes(dg2);
        dg2[0] = 0x75;
        dg2[1] = (byte) 0x82;
        dg2[2] = 0x02;
        dg2[3] = 0x54;
        files.put(2, dg2);

        // Both reads use this one tag and so this one chip; a SELECT of the application clears the
        // chip's session, so the second read authenticates afresh.
        Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(DOCUMENT_MRZ_INFO, files, new SecureRandom()));
        String mrzInfo = System.getProperty("mrzInfo", DOCUMENT_MRZ_INFO);

        System.out.println("PassportNfcReaderTask, MRZ information " + mrzInfo + ":");
        PassportNfcReaderTask passportTask = new PassportNfcReaderTask();
        // The parameters are the listener, the tag, the MRZ information and an 8-byte Active
        // Authentication challenge; completion hands the challenge back with the chip's signature
        // over it.
        passportTask.execute(new PassportReadListener() {
            @Override
            public void onReadFromNfcFailed(int statusCode) {
                System.out.println("  failed with code " + statusCode);
            }

            @Override
            public void onReadFromNfcCompleted(DataGroup dataGroups, byte[] activeAuthChallenge, byte[] activeAuthResponse) {
                printFiles(dataGroups);
                System.out.println("  Active Authentication challenge " + hex(activeAuthChallenge));
                System.out.println("  Active Authentication response " + hex(activeAuthResponse));
            }

            @Override
            public void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent) {
                printProgress(dataGroupName, dataGroupContent);
            }
        }, tag, mrzInfo, new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88});
        // get() only waits for the background work; the listener calls queued on the main looper
        // run at idle(), before the next read starts.
        passportTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("NfcPassportReadTask, MRZ information " + mrzInfo + ":");
        NfcPassportReadTask nfcTask = new NfcPassportReadTask();
        nfcTask.execute(new NfcReadListener() {
            @Override
            public void onReadFromNfcFailed(int statusCode) {
                System.out.println("  failed with code " + statusCode);
            }

            @Override
            public void onReadFromNfcCompleted(DataGroup dataGroups) {
                printFiles(dataGroups);
            }

            @Override
            public void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent) {
                printProgress(dataGroupName, dataGroupContent);
            }
        }, tag, mrzInfo);
        nfcTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printProgress(String dataGroupName, byte[] dataGroupContent) {
        System.out.println("  read " + dataGroupName + ": " + dataGroupContent.length + " bytes");
    }

    private static void printFiles(DataGroup dataGroups) {
        System.out.println("  completed:");
        for (Map.Entry<String, byte[]> file : dataGroups.getDataGroupList().entrySet()) {
            // This prints at most the first 16 bytes, so a shorter file prints whole.
            System.out.println("    " + file.getKey() + " " + file.getValue().length + " bytes, starting " + hex(Arrays.copyOf(file.getValue(), Math.min(16, file.getValue().length))));
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a Byte as unsigned, so -1 prints as FF.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
