/*
 * Stands in for the app. run() executes a task with the recorder as its listener, waits for the
 * background work, then idles the main looper so the posted calls fill the fields. files() builds
 * the chip's file map, which assertFilesRead then checks progress and completion against.
 */
package com.aldarex.liveauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a reader task as a caller does, with itself as the listener, and records what it hears.
 * Also builds a document's files for the stand-in chip.
 */
final class ReadRecorder implements NfcReadListener, PassportReadListener {
    static final String MRZ_INFO = "L898902C<369080619406236";
    /**
     * Indexed by data group number, with index 0 unused; 0x61, 0x75 and 0x63 are the DG1 to DG3
     * tags, so files() accepts only 1 to 3.
     */
    private static final int[] DG_TAGS = {0, 0x61, 0x75, 0x63};

    final Map<String, byte[]> progress = new LinkedHashMap<>();
    DataGroup completed;
    byte[] challenge;
    byte[] response;
    /**
     * Boxed so that null means onReadFromNfcFailed was never called.
     */
    Integer failure;
    /**
     * Holds the looper of the thread that made the latest progress call; assertFilesRead requires
     * it to be the main looper.
     */
    Looper progressLooper;

    /** Executes the task with the recorder, then the tag and the rest of the arguments, and waits for its end. */
    static ReadRecorder run(AsyncTask<Object, ?, ?> task, Object... args) throws InterruptedException {
        ReadRecorder recorder = new ReadRecorder();
        // The recorder goes first, followed by the tag, the MRZ information and any challenge,
        // which is the order the tasks take their parameters in.
        Object[] params = new Object[args.length + 1];
        params[0] = recorder;
        System.arraycopy(args, 0, params, 1, args.length);
        task.execute(params);
        // the serial executor runs this once the task's background work is over
        CountDownLatch finished = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(finished::countDown);
        // Fails the test after 60 seconds instead of blocking forever on a hung read.
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        // Runs the progress, completion or failure calls posted to the main looper; without this
        // step the fields stay empty.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /** EF.COM listing the given data groups, an EF.SOD, and each data group, by short EF id. */
    static Map<Integer, byte[]> files(int... dataGroups) {
        Map<Integer, byte[]> files = new HashMap<>();
        // The length byte 18 + n counts the 16 version bytes, 5C, its count and the n tags. For
        // files(1, 2, 3) that is 21, and the whole file is 23 bytes.
        byte[] efCom = {0x60, (byte) (18 + dataGroups.length), 0x5F, 0x01, 0x04, '0', '1', '0', '7',
                0x5F, 0x36, 0x06, '0', '4', '0', '0', '0', '0', 0x5C, (byte) dataGroups.length};
        byte[] withTags = new byte[efCom.length + dataGroups.length];
        System.arraycopy(efCom, 0, withTags, 0, efCom.length);
        for (int i = 0; i < dataGroups.length; i++) {
            int n = dataGroups[i];
            withTags[efCom.length + i] = (byte) DG_TAGS[n];
            // DG1 gets 150 bytes, DG2 300 and DG3 450, seeded by n so that every call builds the
            // same bytes; only the first byte is set to the tag.
            byte[] content = new byte[150 * n];
            new Random(n).nextBytes(content);
            content[0] = (byte) DG_TAGS[n];
            files.put(n, content);
        }
        files.put(0x1E, withTags);
        // EF.SOD is tag 77 followed by the three bytes 02 01 00.
        files.put(0x1D, new byte[]{0x77, 0x03, 0x02, 0x01, 0x00});
        return files;
    }

    @Override
    public void onReadFromNfcFailed(int statusCode) {
        failure = statusCode;
    }

    @Override
    public void onReadFromNfcCompleted(DataGroup dataGroups) {
        completed = dataGroups;
    }

    @Override
    public void onReadFromNfcCompleted(DataGroup dataGroups, byte[] activeAuthChallenge, byte[] activeAuthResponse) {
        completed = dataGroups;
        challenge = activeAuthChallenge;
        response = activeAuthResponse;
    }

    @Override
    public void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent) {
        progress.put(dataGroupName, dataGroupContent);
        progressLooper = Looper.myLooper();
    }

    /** Both the progress calls and the completed read hold exactly these files, in this order, byte for byte. */
    void assertFilesRead(Map<Integer, byte[]> files, int... shortEfIds) {
        assertNull(failure);
        assertSame(Looper.getMainLooper(), progressLooper);
        List<String> names = new ArrayList<>();
        for (int id : shortEfIds) {
            // Uses the same names as DataGroupEnum: 0x1E is EF_COM, 0x1D is EF_SOD, and any other
            // id is DG followed by its number.
            names.add(id == 0x1E ? "EF_COM" : id == 0x1D ? "EF_SOD" : "DG" + id);
        }
        // Comparing the key lists checks order as well as membership.
        assertEquals(names, new ArrayList<>(progress.keySet()));
        assertEquals(names, new ArrayList<>(completed.getDataGroupList().keySet()));
        for (int i = 0; i < names.size(); i++) {
            assertArrayEquals(files.get(shortEfIds[i]), progress.get(names.get(i)));
            assertArrayEquals(files.get(shortEfIds[i]), completed.getDataGroupList().get(names.get(i)));
        }
    }
}
