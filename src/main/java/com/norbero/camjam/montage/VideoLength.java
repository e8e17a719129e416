/*
 * Lists the length choices, each carrying its duration in seconds; FULL carries null, so
 * getSeconds callers must handle a missing length.
 */
package com.norbero.camjam.montage;

public enum VideoLength {
    S15(15),
    S30(30),
    S60(60),
    S120(120),
    FULL(null);

    @org.jetbrains.annotations.Nullable
    private final Integer seconds;

    VideoLength(@org.jetbrains.annotations.Nullable
    Integer seconds) {
        this.seconds = seconds;
    }

    @org.jetbrains.annotations.Nullable
    public final Integer getSeconds() {
        return seconds;
    }
}
