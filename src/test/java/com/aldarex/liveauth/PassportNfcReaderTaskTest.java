/*
 * Runs PassportNfcReaderTask against a chip listing DG1 to DG3 and expects all five files. It then
 * checks the Active Authentication result: the challenge comes back unchanged, and the response
 * verifies with the chip's public key.
 */
package com.aldarex.liveauth;

import static com.aldarex.liveauth.ReadRecorder.MRZ_INFO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.aldarex.liveauth.stubs.ShadowChipIsoDep;
import com.aldarex.liveauth.stubs.StandInChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.Signature;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowChipIsoDep.class)
public class PassportNfcReaderTaskTest {
    @Test
    public void readsEveryListedFileAndActiveAuthenticatesTheGivenChallenge() throws Exception {
        Map<Integer, byte[]> files = ReadRecorder.files(1, 2, 3);
        StandInChip chip = new StandInChip(MRZ_INFO, files, new Random(2));
        Tag tag = ShadowChipIsoDep.tagFor(chip);
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};

        ReadRecorder read = ReadRecorder.run(new PassportNfcReaderTask(), tag, MRZ_INFO, challenge);

        read.assertFilesRead(files, 0x1E, 0x1D, 1, 2, 3);
        assertArrayEquals(challenge, read.challenge);
        // The chip signs the data it decrypts from INTERNAL AUTHENTICATE with SHA1withRSA, so this
        // passes only if the reader sent exactly the given challenge under secure messaging.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(chip.getPublicKey());
        verifier.update(challenge);
        assertTrue(verifier.verify(read.response));
    }
}
