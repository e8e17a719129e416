package com.norbero.camjam.montage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * TRIM when the track covers the montage, including equal lengths; LOOP otherwise.
 */
public enum FitMode {
    TRIM,
    LOOP;

    private static final EnumEntries<FitMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
