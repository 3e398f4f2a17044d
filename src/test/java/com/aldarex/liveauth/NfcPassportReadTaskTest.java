/*
 * Runs NfcPassportReadTask against a chip whose EF.COM lists DG1, DG2 and DG3. It expects exactly
 * EF.COM, EF.SOD, DG1 and DG2, in that order and byte for byte, so this reader leaves the listed
 * DG3 unread. The seeded Random fixes the chip's challenges.
 */
package com.aldarex.liveauth;

import static com.aldarex.liveauth.ReadRecorder.MRZ_INFO;

import android.nfc.Tag;

import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class NfcPassportReadTaskTest {
    @Test
    public void readsEveryListedFileButDg3() throws Exception {
        Map<Integer, byte[]> files = ReadRecorder.files(1, 2, 3);
        Tag tag = ShadowChipIsoDep.tagFor(new StandInChip(MRZ_INFO, files, new Random(1)));

        ReadRecorder read = ReadRecorder.run(new NfcPassportReadTask(), tag, MRZ_INFO);

        read.assertFilesRead(files, 0x1E, 0x1D, 1, 2);
    }
}
