package com.norbero.camjam.montage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kotlin enum; $ENTRIES keeps the values in declaration order.
 */
public enum Ending {
    LOOP,
    FADE;

    @org.jetbrains.annotations.NotNull
    private static final EnumEntries<Ending> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
