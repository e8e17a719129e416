package com.norbero.camjam.screen

import java.text.Collator
import java.util.Locale

/**
 * How the rich list views order their files. The names are what [Preferences] keeps, so that
 * reopening a list keeps its order.
 */
enum class ListSort {
    DATE,
    NAME,
    SIZE;

    /**
     * Advances through whichever sorts this list offers, wrapping around at the end.
     */
    fun next(within: List<ListSort>): ListSort {
        val i = within.indexOf(this)
        // A sort missing from within gives index -1, so the first entry is picked; an empty within
        // throws on modulo by zero.
        return within[(i + 1) % within.size]
    }

    /**
     * The rows in this order. Dates and sizes sort newest/largest first; [name] breaks ties for date
     * and size, and date breaks ties for name.
     */
    fun <T> sorted(
        items: List<T>,
        locale: Locale,
        name: (T) -> String,
        date: (T) -> Comparable<*>?,
        size: (T) -> Comparable<*>?,
    ): List<T> {
        // PRIMARY strength ignores case and accents, so "Apple" and "apple" tie and fall to the
        // next comparator.
        val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
        val byName = compareBy(collator, name)
        // Nulls count as smallest, so rows with no date or size sort last.
        val byDateDesc = compareByDescending<T> { date(it) }
        val bySizeDesc = compareByDescending<T> { size(it) }
        return when (this) {
            DATE -> items.sortedWith(byDateDesc.then(byName))
            NAME -> items.sortedWith(byName.then(byDateDesc))
            SIZE -> items.sortedWith(bySizeDesc.then(byName))
        }
    }

    companion object {
        /**
         * Unknown or stale stored names fall back to DATE instead of throwing.
         */
        fun of(name: String): ListSort = entries.firstOrNull { it.name == name } ?: DATE
    }
}
