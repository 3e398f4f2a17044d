/*
 * Keeps file contents by name in insertion order; adding a name again replaces its bytes but keeps
 * its place, and the getter hands out the live map.
 */
package com.aldarex.liveauth.tckk.nfc.internal.structs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files read from a document's chip, by name, in read order.
 */
public final class DataGroup {
    private final Map<String, byte[]> dataGroupList = new LinkedHashMap<>();

    public void addToDataGroupList(String dataGroupName, byte[] content) {
        dataGroupList.put(dataGroupName, content);
    }

    public Map<String, byte[]> getDataGroupList() {
        return dataGroupList;
    }
}
