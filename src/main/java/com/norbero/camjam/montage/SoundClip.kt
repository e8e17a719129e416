package com.norbero.camjam.montage

/**
 * A sound mixed over the music: [durationMs] of [input] read from [seekMs], placed at [offsetMs] of
 * the montage at [volume], with short fades at both ends.
 */
data class SoundClip(
    val input: String,
    val seekMs: Long,
    val durationMs: Long,
    val offsetMs: Long,
    val volume: Float,
    val fadeInMs: Long,
    val fadeOutMs: Long,
)
