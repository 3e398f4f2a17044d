/*
 * Lists each ICAO file with its short EF id, name, friendly id and LDS tag; fromTag finds the
 * entry for a tag from EF.COM's list by a linear search over values().
 */
package com.aldarex.liveauth.tckk.nfc.internal.structs;

/**
 * The files of the ICAO 9303 logical data structure: the low byte of each file id (01xx),
 * its name, its friendly id and its LDS tag.
 */
public enum DataGroupEnum {
    EFCOM((byte) 0x1E, "EF_COM", 0x1E, 0x60),
    EFSOD((byte) 0x1D, "EF_SOD", 0x1D, 0x77),
    DG1((byte) 1, "DG1", 1, 0x61),
    DG2((byte) 2, "DG2", 2, 0x75),
    DG3((byte) 3, "DG3", 3, 0x63),
    DG4((byte) 4, "DG4", 4, 0x76),
    DG5((byte) 5, "DG5", 5, 0x65),
    DG6((byte) 6, "DG6", 6, 0x66),
    DG7((byte) 7, "DG7", 7, 0x67),
    DG8((byte) 8, "DG8", 8, 0x68),
    DG9((byte) 9, "DG9", 9, 0x69),
    DG10((byte) 10, "DG10", 10, 0x6A),
    DG11((byte) 11, "DG11", 11, 0x6B),
    DG12((byte) 12, "DG12", 12, 0x6C),
    DG13((byte) 13, "DG13", 13, 0x6D),
    DG14((byte) 14, "DG14", 14, 0x6E),
    DG15((byte) 15, "DG15", 15, 0x6F),
    DG16((byte) 16, "DG16", 16, 0x70);

    /**
     * These are the same values StandInChip uses as its file-map keys: 0x1E for EF.COM, 0x1D for
     * EF.SOD and n for DGn.
     */
    public final byte shortEfIdentifier;
    public final String dataGroupName;
    public final int friendlyID;
    public final int tag;

    DataGroupEnum(byte shortEfIdentifier, String dataGroupName, int friendlyID, int tag) {
        this.shortEfIdentifier = shortEfIdentifier;
        this.dataGroupName = dataGroupName;
        this.friendlyID = friendlyID;
        this.tag = tag;
    }

    /**
     * The file whose LDS tag is given, as listed in EF.COM.
     */
    public static DataGroupEnum fromTag(int tag) {
        for (DataGroupEnum dataGroup : values()) {
            // Only the low byte counts: 0x175 matches 0x75 and gives DG2; EF.COM (0x60) and EF.SOD
            // (0x77) can be found this way too.
            if (dataGroup.tag == (tag & 0xFF)) {
                return dataGroup;
            }
        }
        // A tag that no entry has, such as 0x71, throws rather than being skipped.
        throw new IllegalArgumentException("No data group has the tag " + Integer.toHexString(tag & 0xFF));
    }
}
