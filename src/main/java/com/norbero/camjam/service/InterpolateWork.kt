package com.norbero.camjam.service

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun interpolateWork(
    context: Context,
    output: File,
    frames: File,
    dense: File,
    w: Int,
    h: Int,
    inCount: Int,
    k: Int,
    filled: AtomicInteger,
): String {
    /*
     * Drop a marker before entering native code: if the process dies inside
     * the native call, nothing on the Kotlin side runs again, and the marker
     * is left behind.
     */
    val marker = Smoother.crashMark(context)
    // The marker holds the output name, telling which output the interrupted call was producing.
    marker.writeText(output.name)
    try {
        return RifeNative.interpolate(
            frames.path, dense.path, Smoother.modelDir(context).path, w, h, inCount, k,
        ).also {
            // Added only when interpolate returns; an exception leaves the count unchanged.
            filled.addAndGet(RifeNative.filled())
        }
    } finally {
        // Only reached when the process survived the native call.
        marker.delete()
    }
}
