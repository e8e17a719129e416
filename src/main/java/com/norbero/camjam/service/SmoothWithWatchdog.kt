/*
 * Runs native interpolation on the IO dispatcher while a sibling watchdog waits for the camera to
 * open, then repeatedly cancels the work. Both children share one scope, so the result string is
 * returned only after the watchdog is cancelled; outside cancellation also cancels native work.
 */
package com.norbero.camjam.service

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun smoothWithWatchdog(
    context: Context,
    output: File,
    frames: File,
    dense: File,
    w: Int,
    h: Int,
    inCount: Int,
    k: Int,
    filled: AtomicInteger,
    preempted: AtomicBoolean
) = coroutineScope {
    /*
     * The native call blocks, so it runs on Dispatchers.IO; the watchdog
     * runs in the caller's context.
     */
    val deferred = async(Dispatchers.IO) {
        interpolateWork(
            context = context,
            output = output,
            frames = frames,
            dense = dense,
            w = w,
            h = h,
            inCount = inCount,
            k = k,
            filled = filled,
        )
    }

    val watchdog = launch {
        watchWork(preempted, deferred)
    }

    try {
        deferred.await()
    } catch (cancellation: CancellationException) {
        // Cancelled from outside: stop the native work too.
        RifeNative.cancel()
        // Rethrown so the enclosing scope and caller still see the cancellation.
        throw cancellation
    } finally {
        // Without this, coroutineScope would wait forever on a watchdog whose camera never opens.
        watchdog.cancel()
    }
}
