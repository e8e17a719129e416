package com.norbero.camjam.service

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import com.norbero.camjam.montage.FfmpegCommands
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs an ffmpeg command on FFmpegKit's async pool and suspends until it ends; the caller reads the
 * session's return code. Cancelling the coroutine cancels the session.
 */
suspend fun ffmpeg(command: String): FFmpegSession = suspendCancellableCoroutine { continuation ->
    val session = FFmpegKit.executeAsync(command) { continuation.resume(it) }
    continuation.invokeOnCancellation { FFmpegKit.cancel(session.sessionId) }
}

/** Runs an ffmpeg command; a failure throws with the end of ffmpeg's log, a cancelled session cancels. */
suspend fun ffmpegOrThrow(command: String) {
    val session = ffmpeg(command)
    if (ReturnCode.isSuccess(session.returnCode)) return
    if (ReturnCode.isCancel(session.returnCode)) throw CancellationException("ffmpeg cancelled")
    throw IllegalStateException(
        "ffmpeg rc ${session.returnCode}: ${(session.failStackTrace ?: session.output?.takeLast(300) ?: "").trim()}",
    )
}

/** Decoded frames of the first video stream, counted by ffprobe; null when it cannot tell. Blocks. */
fun File.ffprobeFrames(): Long? =
    FfmpegCommands.parseFrames(FFprobeKit.execute(FfmpegCommands.probeFrames(path)).output)
