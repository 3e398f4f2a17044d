/*
 * Makes the same calls as NfcReadListener, except that completion also brings the Active
 * Authentication challenge given to the task and the chip's signature over that challenge.
 */
package com.aldarex.liveauth;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

/**
 * What the caller of {@link PassportNfcReaderTask} hears of a read.
 */
public interface PassportReadListener {
    void onReadFromNfcFailed(int statusCode);

    void onReadFromNfcCompleted(DataGroup dataGroups, byte[] activeAuthChallenge, byte[] activeAuthResponse);

    void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent);
}
