/*
 * Suspending wrapper that asks FrameExtractor for the video duration of a file.
 */
package com.norbero.camjam.service

import java.io.File

internal suspend fun prepareFramesDuration(file: File) = FrameExtractor.videoDurationMs(file)
