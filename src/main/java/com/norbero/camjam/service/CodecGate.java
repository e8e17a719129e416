/*
 * Keeps one busy flag as a static MutableStateFlow that starts at false. Every caller of getBusy
 * gets the same flow, so a change by any writer reaches all its collectors.
 */
package com.norbero.camjam.service;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Shared flag marking the codec as busy. */
public final class CodecGate {
    private CodecGate() {}

    @org.jetbrains.annotations.NotNull
    private static final MutableStateFlow<Boolean> busy = StateFlowKt.MutableStateFlow(false);

    @org.jetbrains.annotations.NotNull
    public static final CodecGate INSTANCE = new CodecGate();

    @org.jetbrains.annotations.NotNull
    public final MutableStateFlow<Boolean> getBusy() {
        return busy;
    }
}
