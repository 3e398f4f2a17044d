/*
 * cleanup() has an empty body, and the private constructor keeps the class from being
 * instantiated.
 */
package com.aldarex.liveauth;

/**
 * Called when a read is cancelled, after the reader has closed its IsoDep.
 * The library keeps no other reader state, so there is nothing more to release.
 */
public final class NfcReaderCleanup {
    private NfcReaderCleanup() {
    }

    public static void cleanup() {
    }
}
