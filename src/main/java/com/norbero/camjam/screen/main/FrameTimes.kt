package com.norbero.camjam.screen.main

import android.media.MediaExtractor
import java.io.File
import java.util.Locale

/**
 * Frame-interval statistics read back from a saved clip.
 */
object FrameTimes {
    /** Frame count, duration, frame rate and interval histogram of [file]'s video track. */
    fun fileReport(file: File): String {
        val times = sampleTimes(file)
        // Sample times are in µs, and /1000 gives ms. One frame or none gives 0 ms and 0 fps.
        val durationMs = if (times.size > 1) (times.last() - times.first()) / 1000.0 else 0.0
        // n frames span n-1 intervals. Example: 31 frames over 1000 ms gives 30 fps.
        val fps = if (durationMs > 0) (times.size - 1) * 1000 / durationMs else 0.0
        return buildString {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            append("file ${file.name}: ${times.size} frames over %.0f ms = %.1f fps\n".format(
                Locale.US, durationMs, fps))
            // ×1000 turns µs into the ns that histogram expects.
            append("file intervals: ${histogram(times.zipWithNext { a, b -> (b - a) * 1000 })}\n")
        }
    }

    /** The six most frequent intervals, in nanoseconds rounded to 0.1 ms, with their counts. */
    fun histogram(intervalsNs: List<Long>): String = intervalsNs
        .groupingBy { Math.round(it / 100_000.0) / 10.0 }.eachCount()
        .entries.sortedByDescending { it.value }
        .take(6).joinToString { "${it.key} ms ×${it.value}" }
        .ifEmpty { "none" }

    /** Sorted sample timestamps (µs) of the file's first video track, or empty if it has none. */
    private fun sampleTimes(file: File): List<Long> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            val track = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return emptyList()
            extractor.selectTrack(track)
            val times = arrayListOf<Long>()
            // sampleTime is -1 once the track is exhausted.
            while (extractor.sampleTime >= 0L) {
                times.add(extractor.sampleTime)
                extractor.advance()
            }
            // Samples come in decode order, which with B-frames is not presentation order. Sorting
            // makes the intervals non-negative.
            return times.sorted()
        } finally {
            // The extractor is released even when setDataSource or track reading throws.
            extractor.release()
        }
    }
}
