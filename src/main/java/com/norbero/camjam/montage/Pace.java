package com.norbero.camjam.montage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kotlin enum; $ENTRIES keeps the values in declaration order.
 */
public enum Pace {
    SMOOTH,
    BEAT,
    FAST;

    @org.jetbrains.annotations.NotNull
    private static final EnumEntries<Pace> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
