/*
 * A failed read calls only onReadFromNfcFailed; a successful one calls onReadDataGroupFromNfc once
 * per file, in read order, and then onReadFromNfcCompleted.
 */
package com.aldarex.liveauth;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

/**
 * What the caller of {@link NfcPassportReadTask} hears of a read.
 */
public interface NfcReadListener {
    void onReadFromNfcFailed(int statusCode);

    void onReadFromNfcCompleted(DataGroup dataGroups);

    void onReadDataGroupFromNfc(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent);
}
