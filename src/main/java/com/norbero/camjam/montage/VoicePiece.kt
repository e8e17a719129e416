package com.norbero.camjam.montage

/** One voice span in montage time, starting at [startMs]. [seekMs] is the read offset into
 *  the clip (the take's own seek + elapsed montage time + latency). */
data class VoicePiece(
    val clip: String,
    val seekMs: Long,
    val startMs: Long,
    val durationMs: Long,
    val fadeInMs: Long,
    val fadeOutMs: Long,
)
