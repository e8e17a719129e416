package com.norbero.camjam.montage

import kotlinx.serialization.Serializable

/**
 * One recorded voice take placed on the montage timeline.
 */
@Serializable
data class VoiceTake(
    val clip: String,      // the take's audio clip
    val startMs: Long,     // timeline position
    val durationMs: Long,  // length of the take
    val seekMs: Long = 0L, // offset into the source clip where the take begins
)
