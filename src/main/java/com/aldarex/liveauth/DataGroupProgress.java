/*
 * Bundles the five arguments of onReadDataGroupFromNfc into one object with final fields, so a
 * file's progress can travel as a single value to the listener call; the content array is stored
 * as given, not copied.
 */
package com.aldarex.liveauth;

/**
 * One file read from the chip, as handed to the listener's progress call.
 */
public final class DataGroupProgress {
    public final String dataGroupName;
    public final int remainingDataGroupCount;
    public final int totalDataGroupCount;
    public final int friendlyDataGroupId;
    public final byte[] dataGroupContent;

    public DataGroupProgress(String dataGroupName, int remainingDataGroupCount, int totalDataGroupCount, int friendlyDataGroupId, byte[] dataGroupContent) {
        this.dataGroupName = dataGroupName;
        this.remainingDataGroupCount = remainingDataGroupCount;
        this.totalDataGroupCount = totalDataGroupCount;
        this.friendlyDataGroupId = friendlyDataGroupId;
        this.dataGroupContent = dataGroupContent;
    }
}
