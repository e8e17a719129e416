package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.ShotType
import com.norbero.camjam.recipe.TransitionType

/** The storyboard of a recipe as text: one line per cut, and the recipe in one summary. */
object Storyboard {

    /** The words the text is built from, in the app's language. */
    interface Words {
        fun shot(order: Int, total: Int?): String
        fun type(type: ShotType): String
        fun seconds(sec: String): String
        fun transition(type: TransitionType, sec: String): String
        fun sound(percent: Int): String
        fun record(sec: String): String
        fun template(type: String, sec: String, beats: Int, maxShots: Int): String
        fun openSummary(maxShots: Int, slotSec: String): String
        fun fixedSummary(shots: Int, sec: String): String
    }

    enum class Status { RECORDED, NEXT, PLANNED }

    /** One storyboard row; [order] is the slot it describes. */
    data class Row(val order: Int, val title: String, val subtitle: String)

    /**
     * A cut in one line: slot, move, length, transition in, own sound and what to record. [total] is
     * the shot count of a fixed recipe, null for an open-ended one.
     */
    fun line(cut: ShotCut, total: Int?, words: Words): String = listOfNotNull(
        words.shot(cut.order, total),
        words.type(cut.shot.type),
        words.seconds(sec(cut.shot.durationMs)),
        cut.transition?.let { words.transition(it.type, sec(it.durationMs)) },
        cut.shot.sound.takeIf { it.hasOriginal }?.let { words.sound(Math.round(it.original * 100)) },
        words.record(sec(cut.targetMs)),
    ).joinToString(" · ")

    /**
     * A fixed recipe gives a row per cut, marked with its [status] and subtitled with its hint; an
     * open-ended one a single row for the shot every slot repeats.
     */
    fun rows(recipe: Recipe, cuts: List<ShotCut>, words: Words, status: (Int) -> Status): List<Row> {
        if (recipe.openEnded) {
            val template = recipe.template ?: recipe.shots.firstOrNull() ?: return emptyList()
            val slotMs = recipe.slotMs ?: template.durationMs.toDouble()
            // Beats per slot at the track's tempo; 0 when the tempo is unknown.
            val beats = recipe.bpm?.let { Math.round(slotMs * it / 60_000.0).toInt() } ?: 0
            val title = words.template(words.type(template.type), sec(Math.round(slotMs)), beats, recipe.shots.size)
            return listOf(Row(1, title, template.hint))
        }
        return cuts.map { cut ->
            val mark = when (status(cut.order)) {
                Status.RECORDED -> "✓ "
                Status.NEXT -> "▶ "
                Status.PLANNED -> ""
            }
            Row(cut.order, mark + line(cut, cuts.size, words), cut.shot.hint)
        }
    }

    /** The whole recipe: shot count and length, or slot count and slot length when open-ended. */
    fun summary(recipe: Recipe, words: Words): String =
        if (recipe.openEnded) words.openSummary(recipe.shots.size, sec(Math.round(recipe.slotMs ?: 0.0)))
        else words.fixedSummary(recipe.shots.size, sec(recipe.montageDurationMs))

    /** Seconds with one decimal, e.g. 2500 → "2.5" (the decimal sign follows the locale). */
    private fun sec(ms: Long): String = "%.1f".format(ms / 1000.0)
}
