package com.norbero.camjam.montage

import kotlinx.serialization.Serializable

/** The voice-over track: its takes plus mixing settings. Every derived span goes through
 *  the one [pieces] mapping. */
@Serializable
data class Voice(
    val takes: List<VoiceTake> = emptyList(),
    /** linear gain for the voice. */
    val volume: Float = 1f,
    /** how much the music ducks under the voice. */
    val duckMusic: Float = 0.35f,
    /** added to each piece's [VoicePiece.seekMs]. */
    val latencyMs: Long = 0L,
) {
    operator fun plus(take: VoiceTake): Voice = copy(takes = takes + take)

    /** newest-first: a later take wins wherever takes overlap, each piece keeping
     *  which take it plays. */
    fun pieces(montageMs: Long): List<VoicePiece> {
        var free = listOf(0L until montageMs)
        val pieces = mutableListOf<Pair<LongRange, Int>>()
        // Walking from the last take backwards lets later takes claim spans before earlier ones
        // see them.
        for (ti in takes.indices.reversed()) {
            val t = takes[ti]
            // Spans are inclusive ranges: start 1000 and duration 500 give 1000..1499.
            val span = t.startMs until (t.startMs + t.durationMs)
            val next = mutableListOf<LongRange>()
            for (f in free) {
                val lo = maxOf(f.first, span.first)
                val hi = minOf(f.last, span.last)
                if (lo > hi) { next += f; continue }   // no overlap → keeps its full span
                pieces += (lo..hi) to ti
                if (f.first < lo) next += f.first until lo
                // The claimed part is cut out of the free span, leaving up to two free spans.
                if (hi < f.last) next += hi + 1..f.last
            }
            free = next
        }
        // Pieces are collected in claim order, so they are re-sorted by montage start.
        return pieces.sortedBy { it.first.first }.map { (span, ti) ->
            val t = takes[ti]
            // Example: take seek 200, take start 1000, piece start 1300, latency -400 gives seek
            // 100. A negative result clamps to 0.
            VoicePiece(t.clip, (t.seekMs + (span.first - t.startMs) + latencyMs).coerceAtLeast(0L),
                span.first, span.last - span.first + 1, fadeInMs = 20, fadeOutMs = 20)
        }.filter { it.durationMs > 0 }
    }

    /** the takes that still play at least one piece within [montageMs]. */
    fun pruned(montageMs: Long): Voice {
        // Takes are matched by clip, so a take sharing its clip with a playing take is kept too.
        val alive = pieces(montageMs).map { it.clip }.toSet()
        return copy(
            takes = takes.filter { alive.contains(it.clip) }
        )
    }
}
