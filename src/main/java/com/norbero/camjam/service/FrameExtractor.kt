package com.norbero.camjam.service

import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.MediaInformation
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File

/**
 * Media facts of a file, read through FFprobeKit. Every call runs ffprobe and blocks, so callers
 * keep it off the main thread. Unreadable files give null, false or an empty list.
 */
object FrameExtractor {

    fun hasAudio(file: File): Boolean = info(file)?.streams?.any { it.type == "audio" } == true

    /** Length of the container. */
    fun durationMs(file: File): Long? = info(file)?.duration?.let(::ms)

    /** Length of a recorded clip: its video track's, else the container's. */
    fun clipDurationMs(file: File): Long? = videoDurationMs(file) ?: durationMs(file)

    /** Length of the first video track. */
    fun videoDurationMs(file: File): Long? = video(file)?.getStringProperty("duration")?.let(::ms)

    /** MIME type of the first video track, as MediaCodec names it ("video/avc"). */
    fun videoMime(file: File): String? = when (val codec = video(file)?.codec) {
        null -> null
        "h264" -> "video/avc"
        "hevc" -> "video/hevc"
        else -> "video/$codec"
    }

    /** Presentation times of the first video track's frames, in display order, µs. */
    fun videoSampleTimesUs(file: File): List<Long> = packetTimesUs(file).sorted()

    /** Whether the first video track stores frames out of presentation order (B-frames). */
    fun hasReorderedFrames(file: File): Boolean = packetTimesUs(file).zipWithNext().any { (a, b) -> b < a }

    private fun info(file: File): MediaInformation? =
        FFprobeKit.getMediaInformation(file.path).mediaInformation

    private fun video(file: File) = info(file)?.streams?.firstOrNull { it.type == "video" }

    /** Presentation times of the first video track's packets in file (decode) order, µs. */
    private fun packetTimesUs(file: File): List<Long> {
        val session = FFprobeKit.execute(
            "-v error -select_streams v:0 -show_entries packet=pts_time -of csv=p=0 '${file.path}'",
        )
        if (!ReturnCode.isSuccess(session.returnCode)) return emptyList()
        // Packets without a time print N/A and are skipped.
        return session.output.lines().mapNotNull { line ->
            line.trim().trimEnd(',').toDoubleOrNull()?.let { Math.round(it * 1_000_000) }
        }
    }

    /** ffprobe's seconds ("12.345000") as ms. */
    private fun ms(seconds: String): Long? = seconds.toDoubleOrNull()?.let { Math.round(it * 1000) }
}
