package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Transition
import java.io.File

/**
 * One cell of the assembly strip.
 *
 * - SHOT: a recorded shot. [order] is 1-based, [slots] is how many slots it spans,
 *   [startMs]/[durationMs] place it on the music timeline, [frameMs] is its start
 *   inside the recording and [file] is the recording.
 * - NEXT: the cell where the next shot goes; [order] is the order it would fill.
 * - EMPTY: an unfilled cell, either an unshot order or part of the open-ended tail.
 *
 * [transition] is the slot's transition (null = none), [soundOriginal] the level of
 * the shot's original sound and [slowMo] whether the recording is slow motion.
 */
data class StripCell(
    val kind: Kind,
    val order: Int,
    val slots: Int,
    val startMs: Long,
    val durationMs: Long,
    val file: File? = null,
    val frameMs: Long = 0L,
    val locked: Boolean = false,
    val transition: Transition? = null,
    val soundOriginal: Float = 0f,
    val slowMo: Boolean = false,
    /**
     * The pad of the shot's planned window, 0 when there is none. Only meaningful on
     * SHOT cells.
     */
    val padMs: Long = 0L,
) {
    /**
     * A SHOT cell carries a file and window; NEXT and EMPTY cells keep file null and frameMs 0.
     */
    enum class Kind { SHOT, NEXT, EMPTY }

    /**
     * For cells from StripLayout this equals the next cell's startMs, because each cell starts
     * where the previous one ended.
     */
    val endMs: Long get() = startMs + durationMs
}
