package com.norbero.camjam.recipe

import kotlinx.serialization.Serializable

/**
 * A song plus a shot list, read from a recipe's `recipe.json`. A fixed recipe plans every shot; an
 * open-ended one repeats its [template] in slots of [slotMs] for as long as the series goes on, up to
 * one slot per entry of [shots].
 */
@Serializable
data class Recipe(
    val id: String,
    val name: String,
    val shots: List<Shot> = emptyList(),
    val openEnded: Boolean = false,
    val music: Music = Music(),
    /** Slot length of an open-ended recipe; null for a fixed one. */
    val slotMs: Double? = null,
    /** Tempo of the track, when known. */
    val bpm: Double? = null,
    /** The shot every slot of an open-ended recipe repeats. */
    val template: Shot? = null,
    val aspect: Aspect = Aspect.PORTRAIT,
    /** Not ready for general use: offered in no topic match and has no track preview. */
    val draft: Boolean = false,
    /** [RecipeTopic] ids. */
    val topics: List<String> = emptyList(),
) {
    /** Length of the montage when every planned shot is filmed. */
    val montageDurationMs: Long get() = shots.sumOf { it.durationMs }

    /** The planned shot at 1-based [order], or null outside the list. */
    fun shot(order: Int): Shot? = shots.getOrNull(order - 1)

    /** The track: its file next to `recipe.json`, where the montage starts in it, and its fades. */
    @Serializable
    data class Music(
        val file: String = "track.m4a",
        val startMs: Long = 0L,
        val fadeIn: Fade = Fade(),
        val fadeOut: Fade = Fade(),
    )

    /** A fade of fixed length [ms], or of a share [ofShot] of the shot it falls on when that is set. */
    @Serializable
    data class Fade(val ms: Long = 0L, val ofShot: Float = 0f) {
        /** Its length over a shot of [shotMs]; e.g. half of a 3000 ms shot is 1500. */
        fun resolve(shotMs: Long): Long = if (ofShot > 0f) Math.round(shotMs * ofShot.toDouble()) else ms
    }
}
