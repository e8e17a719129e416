/*
 * Gets a clip file's duration in milliseconds, running on the IO dispatcher.
 */
package com.norbero.camjam.service

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recordedDurationMs(source: File) = withContext(Dispatchers.IO) {
    FrameExtractor.clipDurationMs(source)
}
