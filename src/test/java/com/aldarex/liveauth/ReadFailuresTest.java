/*
 * Each test builds a tag and runs NfcPassportReadTask and then PassportNfcReaderTask on it. Both
 * must report the same status code and no completed files.
 */
package com.aldarex.liveauth;

import static com.aldarex.liveauth.ReadRecorder.MRZ_INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Each failure, through both readers: the listener hears its code and no result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class ReadFailuresTest {
    @Test
    public void wrongMrzIsAccessDenied() throws Exception {
        // Only the last check digit differs, so the reader's BAC keys differ from the chip's. The
        // chip's MAC check of EXTERNAL AUTHENTICATE fails and it answers 6982, which the readers
        // report as 8.
        assertBothFail(8, chipTag(ReadRecorder.files(1)), "L898902C<369080619406237");
    }

    @Test
    public void chipWithoutEmrtdApplication() throws Exception {
        // A chip with an empty file map answers the application SELECT with 6A82, which is
        // reported as 6.
        assertBothFail(6, chipTag(new HashMap<>()), MRZ_INFO);
    }

    @Test
    public void listedFileMissingIsAnIoError() throws Exception {
        Map<Integer, byte[]> files = ReadRecorder.files(1, 2);
        // EF.COM still lists DG2, but the chip answers its SELECT FILE with 6A82 under secure
        // messaging; the readers report this as 1.
        files.remove(2);
        assertBothFail(1, chipTag(files), MRZ_INFO);
    }

    @Test
    public void tagWithoutIsoDep() throws Exception {
        // This tag offers only NFC-A and has no ISO-DEP technology; it is reported as 4.
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        assertBothFail(4, tag, MRZ_INFO);
    }

    private static Tag chipTag(Map<Integer, byte[]> files) throws Exception {
        return ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, files, new Random(3)));
    }

    private static void assertBothFail(int code, Tag tag, String mrzInfo) throws Exception {
        ReadRecorder nfcRead = ReadRecorder.run(new NfcPassportReadTask(), tag, mrzInfo);
        // Both runs share the tag and the chip; each starts with a SELECT that clears the chip's
        // session.
        ReadRecorder passportRead = ReadRecorder.run(new PassportNfcReaderTask(), tag, mrzInfo);
        assertEquals(Integer.valueOf(code), nfcRead.failure);
        assertEquals(Integer.valueOf(code), passportRead.failure);
        assertNull(nfcRead.completed);
        assertNull(passportRead.completed);
    }
}
