package com.norbero.camjam.montage

/**
 * The part of a take that plays in the montage: [durationMs] from [startMs] of the raw clip. [padMs]
 * is how much the take fell short of its cut's minimum (its last frame is held to make up for it).
 * [speed] is the take's slow-motion mark ([Retime]); the clip on disk already plays at output speed.
 */
data class ShotWindow(
    val startMs: Long,
    val durationMs: Long,
    val padMs: Long = 0L,
    val speed: Int = 1,
) {
    val padded: Boolean get() = padMs > 0
    /** Where the window ends in the raw clip; a transition reads on from here. */
    val endMs: Long get() = startMs + durationMs
}
