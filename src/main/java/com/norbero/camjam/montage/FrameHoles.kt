package com.norbero.camjam.montage

/**
 * Counts frames missing from a clip using only its presentation timestamps: a timestamp that
 * skips k nominal steps means k-1 missing frames.
 */
object FrameHoles {
    /** Missing frames against the nominal step of [fps]. */
    fun missing(timesUs: List<Long>, fps: Int): Int? =
        if (fps <= 0) 0 else missing(timesUs, 1_000_000.0 / fps)

    /** Missing frames against the median delta as the nominal step. */
    fun missing(timesUs: List<Long>): Int? {
        if (timesUs.size < 3) return 0
        // Median, not mean: one hole inflating a delta must not inflate the nominal step it is
        // measured against.
        val deltas = timesUs.zipWithNext { a, b -> b - a }
        val nominal = deltas.sorted()[deltas.size / 2].toDouble()
        if (nominal <= 0) return 0
        return missing(timesUs, nominal)
    }

    /** Null when more than 5% of the deltas are shorter than 60% of [step] (no steady frame rate). */
    private fun missing(timesUs: List<Long>, step: Double): Int? {
        if (timesUs.size < 3) return 0
        val deltas = timesUs.zipWithNext { a, b -> b - a }
        val shortCount = deltas.count { it < 0.6 * step }
        if (shortCount > deltas.size * 0.05) return null
        return deltas.sumOf { (Math.round(it / step) - 1).coerceAtLeast(0).toInt() }
    }

    /** Clip, lost-frame and filled-frame counts per media mode. */
    data class Stats(val byMode: Map<String, Counts>) {
        /** Adds one clip and its lost frames to [mode]. */
        fun lost(mode: String, frames: Int): Stats = edit(mode) {
            it.copy(clips = it.clips + 1, lost = it.lost + frames)
        }

        /** Adds filled frames to [mode]. */
        fun filled(mode: String, frames: Int): Stats = edit(mode) { it.copy(filled = it.filled + frames) }

        private fun edit(mode: String, f: (Counts) -> Counts): Stats =
            Stats(byMode + (mode to f(byMode[mode] ?: Counts())))

        /** "mode:clips:lost:filled" entries joined by ';'. */
        fun encode() = byMode.entries.joinToString(";") { (m, c) -> "$m:${c.clips}:${c.lost}:${c.filled}" }

        data class Counts(val clips: Int = 0, val lost: Int = 0, val filled: Int = 0)

        companion object {
            /** "gallery" for imports, otherwise the slow-mo value. */
            fun mode(slowMo: Int, imported: Boolean): String = if (imported) "gallery" else "$slowMo"

            fun decode(text: String): Stats = Stats(text.split(';').mapNotNull { part ->
                val f = part.split(':'); val n = f.drop(1).mapNotNull { it.toIntOrNull() }
                // Entries without a mode and three numbers are skipped.
                if (f.size == 4 && n.size == 3) f[0] to Counts(n[0], n[1], n[2]) else null
            }.toMap())
        }
    }
}
