package com.norbero.camjam.montage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kotlin enum; $ENTRIES keeps the values in declaration order.
 */
public enum HeroAt {
    DROP,
    START;

    @org.jetbrains.annotations.NotNull
    private static final EnumEntries<HeroAt> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
