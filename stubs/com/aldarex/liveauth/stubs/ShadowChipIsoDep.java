/*
 * STAND-IN, not a defect: a Robolectric shadow of android.nfc.tech.IsoDep that hands each APDU of a
 * tag's IsoDep to that tag's StandInChip, in place of the NFC stack and a real document.
 * Register it with @Config(shadows = ShadowChipIsoDep.class).
 */
package com.aldarex.liveauth.stubs;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {
    private static final Map<Tag, StandInChip> CHIPS = Collections.synchronizedMap(new IdentityHashMap<>());

    private Tag tag;

    /** A tag with the IsoDep technology whose APDUs the chip answers. */
    public static Tag tagFor(StandInChip chip) {
        Tag tag = Tag.createMockTag(new byte[]{0x08, 0x01, 0x02, 0x03}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        CHIPS.put(tag, chip);
        return tag;
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        // Answers even when connect() was never called, unlike Android's IsoDep, which throws
        // IllegalStateException when not connected.
        return CHIPS.get(tag).transceive(data);
    }
}
