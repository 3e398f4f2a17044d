/*
 * Checks two things across both readers. First, reads must still succeed when the send sequence
 * counter begins with a zero byte. Second, a task cancelled while the chip is selecting EF.COM
 * must ask for nothing more and tell its listener nothing.
 */
package com.aldarex.liveauth;

import static com.aldarex.liveauth.ReadRecorder.MRZ_INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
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
                // Only the 8-byte GET CHALLENGE draw is changed; the chip's 16-byte key draw in
                // EXTERNAL AUTHENTICATE passes through untouched.
                if (bytes.length == 8) {
                    bytes[4] = 0x00;
                    bytes[5] = 0x12;
                }
            }
        };
        Map<Integer, byte[]> files = ReadRecorder.files(1);
        Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, files, challenges));

        // These reads pass only if the reader's MAC inputs keep the full 8-byte counter with its
        // leading zero; the shared Random forces that for both reads.
        ReadRecorder.run(new NfcPassportReadTask(), tag, MRZ_INFO).assertFilesRead(files, 0x1E, 0x1D, 1);
        ReadRecorder.run(new PassportNfcReaderTask(), tag, MRZ_INFO).assertFilesRead(files, 0x1E, 0x1D, 1);
    }

    @Test
    public void readCancelledWhileEfComIsSelectedStopsBeforeEfSod() throws Exception {
        NfcPassportReadTask nfcTask = new NfcPassportReadTask();
        PassportNfcReaderTask passportTask = new PassportNfcReaderTask();
        for (AsyncTask<Object, ?, ?> task : List.of(nfcTask, passportTask)) {
            List<Object> selected = new ArrayList<>();
            // This HashMap subclass's get() records each short EF id that the chip's SELECT FILE
            // asks for, and cancels the task on EF.COM. selectApplication only calls isEmpty(), so
            // it records nothing.
            Map<Integer, byte[]> files = new HashMap<>(ReadRecorder.files(1, 2)) {
                @Override
                public byte[] get(Object shortEfId) {
                    selected.add(shortEfId);
                    if (shortEfId.equals(0x1E)) {
                        // cancel(false) does not interrupt, so the chip still answers this SELECT;
                        // the task itself must stop before asking for EF.SOD.
                        task.cancel(false);
                    }
                    return super.get(shortEfId);
                }
            };
            Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, files, new Random(5)));

            ReadRecorder read = ReadRecorder.run(task, tag, MRZ_INFO);

            assertEquals(List.of(0x1E), selected);
            assertTrue(read.progress.isEmpty());
            assertNull(read.completed);
            assertNull(read.failure);
        }
        assertTrue(nfcTask.isCancelled() && passportTask.isCancelled());
    }
}
