package com.aldarex.liveauth;

import static com.aldarex.liveauth.ReadRecorder.MRZ_INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.Random;

/** What both readers do in the course of a read: keep the send sequence counter, and stop when cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class ReadSessionTest {
    @Test
    public void sendSequenceCounterKeepsItsLeadingZeroByte() throws Exception {
        // the counter starts with the challenge's bytes 4 to 7: here 00 12 ...
        Random challenges = new Random(4) {
            @Override
            public void nextBytes(byte[] bytes) {
                super.nextBytes(bytes);
                if (bytes.length == 8) {
                    bytes[4] = 0x00;
                    bytes[5] = 0x12;
                }
            }
        };
        Map<Integer, byte[]> files = ReadRecorder.files(1);
        Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, files, challenges));

        ReadRecorder.run(new NfcPassportReadTask(), false, tag, MRZ_INFO).assertFilesRead(files, 0x1E, 0x1D, 1);
        ReadRecorder.run(new PassportNfcReaderTask(), false, tag, MRZ_INFO).assertFilesRead(files, 0x1E, 0x1D, 1);
    }

    @Test
    public void cancelledReadIsHeardNoMore() throws Exception {
        Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, ReadRecorder.files(1, 2), new Random(5)));

        NfcPassportReadTask nfcTask = new NfcPassportReadTask();
        PassportNfcReaderTask passportTask = new PassportNfcReaderTask();
        for (ReadRecorder read : List.of(ReadRecorder.run(nfcTask, true, tag, MRZ_INFO),
                ReadRecorder.run(passportTask, true, tag, MRZ_INFO))) {
            assertEquals(List.of("EF_COM"), List.copyOf(read.progress.keySet()));
            assertNull(read.completed);
            assertNull(read.failure);
        }
        assertTrue(nfcTask.isCancelled() && passportTask.isCancelled());
    }
}
