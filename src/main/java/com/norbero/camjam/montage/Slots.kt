package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe

/**
 * How many slots one take fills. Only an open-ended recipe with a slot length lets a long take
 * spread over several slots; every take of a fixed recipe fills exactly one.
 */
object Slots {
    /** The "max slots" setting when it is unset or unreadable. */
    const val DEFAULT = 2

    /** The stored setting (a string) as a count of at least 1. */
    fun setting(value: String): Int = value.trim().toIntOrNull()?.takeIf { it >= 1 } ?: DEFAULT

    /** Most slots one take of [recipe] may fill. */
    fun cap(recipe: Recipe, setting: Int): Int =
        if (recipe.openEnded && recipe.slotMs != null) setting.coerceAtLeast(1) else 1

    /**
     * Whole slots a take of [recordedMs] covers after the template's transition tail, at least 1 and
     * at most [cap] and the [left] slots. For example 7000 ms over 3000 ms slots fills 2.
     */
    fun forRecording(recipe: Recipe, recordedMs: Long, cap: Int, left: Int): Int {
        val slotMs = recipe.slotMs?.takeIf { it > 0.0 } ?: return 1
        val tailMs = recipe.template?.transition?.durationMs ?: 0L
        return ((recordedMs - tailMs) / slotMs).toInt().coerceAtMost(minOf(cap, left)).coerceAtLeast(1)
    }
}
