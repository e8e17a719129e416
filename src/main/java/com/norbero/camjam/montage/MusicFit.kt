package com.norbero.camjam.montage

/**
 * How the track covers a montage (see [MusicFitter]): played once and trimmed, or looped
 * [extraLoops] more times; cut at [lengthMs], faded in over [fadeInMs] and out over [fadeOutMs] from
 * [fadeStartMs].
 */
data class MusicFit(
    val mode: FitMode,
    val extraLoops: Int,
    val lengthMs: Long,
    val fadeStartMs: Long,
    val fadeOutMs: Long,
    val fadeInMs: Long,
)
