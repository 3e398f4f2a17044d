/*
 * Pairs a ReadResultType with a status code and the DataGroup read; the fields are final, but the
 * DataGroup they point at can still change.
 */
package com.aldarex.liveauth;

import com.aldarex.liveauth.tckk.nfc.internal.structs.DataGroup;

/**
 * What a reader task's background work hands to its result step.
 */
public final class ReadResult {
    public final ReadResultType resultType;
    public final int statusCode;
    public final DataGroup dataGroup;

    public ReadResult(ReadResultType resultType, int statusCode, DataGroup dataGroup) {
        this.resultType = resultType;
        this.statusCode = statusCode;
        this.dataGroup = dataGroup;
    }
}
