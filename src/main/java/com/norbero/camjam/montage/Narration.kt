package com.norbero.camjam.montage

import kotlinx.serialization.Serializable

/** A voice-over file of the series, placed at [startMs] of the montage; the music ducks to [duckMusic] under it. */
@Serializable
data class Narration(
    val clip: String,
    val startMs: Long = 0L,
    val volume: Float = 1f,
    val duckMusic: Float = 0.35f,
)
