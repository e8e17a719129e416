package com.norbero.camjam.service;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import timber.log.Timber;

/** JNI bridge to the native rife library. */
public final class RifeNative {
    public static final RifeNative INSTANCE = new RifeNative();

    private RifeNative() {}

    /**
     * Loads the library once, on first access. Any Throwable, including UnsatisfiedLinkError, is
     * logged and becomes false instead of propagating.
     */
    private static final Lazy loaded$delegate = LazyKt.lazy(() -> {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            System.loadLibrary("rife");
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        Throwable failure = Result.exceptionOrNull_impl(result);
        if (failure != null) {
            Timber.Forest.w(failure, "librife is not available", new Object[0]);
        }

        return Result.isSuccess_impl(result);
    });

    /** Whether the native library loaded. */
    public final boolean getLoaded() {
        // Check this before calling the native methods. If the library didn't load, they throw
        // UnsatisfiedLinkError.
        return (Boolean) loaded$delegate.getValue();
    }

    public final native void cancel();

    public final native String interpolate(String input, String output, String model, int priority, int threads, int threshold, int factor);

    public final native int filled();
}
