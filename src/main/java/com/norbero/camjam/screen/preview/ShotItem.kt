/*
 * Immutable value bundling one shot's order, timing bounds, file, neighbouring frame points,
 * transition and playback settings.
 */
package com.norbero.camjam.screen.preview

import com.norbero.camjam.recipe.ShotType
import com.norbero.camjam.recipe.Transition
import com.norbero.camjam.service.FramePoint

import java.io.File

/**
 * recordedSlots is private and read only through slots, yet it still counts in equals, hashCode
 * and copy.
 */
data class ShotItem(
    val order: Int,
    val hint: String,
    val type: ShotType,
    val movable: Boolean,
    val anchoredByRecipe: Boolean,
    val startMs: Long,
    val maxStartMs: Long,
    val durationMs: Long,
    val file: File,
    val prevEnd: FramePoint?,
    val nextStart: FramePoint?,
    private val recordedSlots: Int,
    val transition: Transition?,
    val soundOriginal: Float,
    val slowMo: Boolean,
    val padMs: Long,
) {
    /** Recorded slot count of this shot. */
    val slots: Int get() = recordedSlots
}
