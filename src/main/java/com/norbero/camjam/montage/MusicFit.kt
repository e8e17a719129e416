package com.norbero.camjam.montage

/**
 * How the track covers a montage (see [MusicFitter]): played once and trimmed, or looped
 * [extraLoops] more times; cut at [lengthMs], faded in over [fadeInMs] and out over [fadeMs] from
 * [fadeStartMs].
 */
data class MusicFit(
    val mode: FitMode,
    val extraLoops: Int,
    val lengthMs: Long,
    val fadeStartMs: Long,
    val fadeMs: Long,
    val fadeInMs: Long,
)
