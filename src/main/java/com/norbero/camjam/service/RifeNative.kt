package com.norbero.camjam.service

import timber.log.Timber

/** JNI bridge to the native rife library. */
object RifeNative {

    /**
     * Loads the library once, on first access. Any Throwable, including UnsatisfiedLinkError, is
     * logged and becomes false instead of propagating. Check this before calling the native
     * methods: if the library didn't load, they throw UnsatisfiedLinkError.
     */
    val loaded: Boolean by lazy {
        runCatching { System.loadLibrary("rife") }
            .onFailure { Timber.w(it, "librife is not available") }
            .isSuccess
    }

    /** Asks a running [interpolate] to stop; it then returns "cancelled". */
    external fun cancel()

    /**
     * Interpolates [count] packed RGB frames of w×h from [frames] into [dense], [k] output frames per
     * input gap ((count - 1)·k + 1 frames), with the model in [model]. Returns "" when done,
     * "cancelled" after [cancel], otherwise the error. Blocks.
     */
    external fun interpolate(frames: String, dense: String, model: String, w: Int, h: Int, count: Int, k: Int): String

    /** Held (repeated) input frames the last [interpolate] replaced. */
    external fun filled(): Int
}
