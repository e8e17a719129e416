package com.norbero.camjam.recipe

import java.text.Normalizer

/**
 * Stateless search/filter/topic logic for [RecipeCatalog.Entry] lists.
 *
 * Matching is case- and diacritic-insensitive: every query token must appear within the name, the about
 * text, or any localized value.
 */
object CatalogSearch {

    /** Filters the entry list down to what the search box + topic chips + segment admit, keeping source order. */
    fun filter(
        entries: List<RecipeCatalog.Entry>,
        query: String,
        topics: Set<String>,
        shown: Shown,
        state: (RecipeCatalog.Entry) -> RecipeCatalog.State,
    ): List<RecipeCatalog.Entry> {
        // A blank query yields no tokens and admits every entry in the segment.
        val tokens = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        return entries.filter { entry ->
            val installed = state(entry) != RecipeCatalog.State.NEW
            // Any state other than NEW counts as installed.
            val inSegment = when (shown) {
                Shown.ALL -> true
                Shown.NEW -> !installed
                Shown.INSTALLED -> installed
            }
            if (!inSegment) return@filter false
            // The selected topics are ORed, and an empty selection admits everything.
            if (topics.isNotEmpty() && entry.topics.none(topics::contains)) return@filter false
            // Every token must match (AND). Tokens contain no whitespace, so a match never spans
            // two space-joined fields.
            tokens.isEmpty() || tokens.all(haystack(entry)::contains)
        }
    }

    /** The topic chips worth offering for [entries] — only topics actually present, in [RecipeTopic] order. */
    fun topics(entries: List<RecipeCatalog.Entry>): List<RecipeTopic> {
        val present = entries.flatMap { it.topics }.toSet()
        // Ids absent from RecipeTopic are dropped.
        return RecipeTopic.entries.filter { it.id in present }
    }

    /** The folded, single-string haystack a query is matched against: name, about, and every locale value. */
    fun haystack(e: RecipeCatalog.Entry): String =
        fold((listOf(e.name, e.about.orEmpty()) + e.i18n.values.flatMap { it.values }).joinToString(" "))

    /** Lowercased, NFD-decomposed, combining marks stripped — "Bebé" → "bebe", "SELFIÉ" → "selfie". */
    fun fold(s: String): String = Normalizer
        .normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(MARKS, "")

    /**
     * After NFD, accents are separate nonspacing marks (Mn), so removing them leaves base letters.
     */
    private val MARKS = Regex("\\p{Mn}+")

    /** Which browse segment is showing. [ALL] ignores install state; [NEW] is entries in the NEW state; [INSTALLED] is the rest. */
    enum class Shown { ALL, NEW, INSTALLED }
}
