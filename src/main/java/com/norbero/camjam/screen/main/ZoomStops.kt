package com.norbero.camjam.screen.main

import kotlin.math.roundToInt

/**
 * The zoom stops for the in-viewfinder level indicator and long-press ladder walking, derived from
 * the device's optical lenses. Built from whatever lenses the phone declares. The ladder also
 * extends outward so long-press walking can reach the hardware digital zoom beyond the reported
 * optical stops.
 */
object ZoomStops {
    /**
     * Snap an optical zoom to its "nice" stop — at or above 1x, round to the nearest whole once within
     * 15% of the zoom (2.006990 -> 2.0), else one decimal (0.526 -> 0.5).
     */
    fun snap(zoom: Float): Float = when {
        // The 15% tolerance scales with the zoom, so 2.8 snaps to 3.0 (off by 0.2, limit 0.42) but
        // 1.4 stays 1.4 (off by 0.4, limit 0.21).
        zoom >= 1f && kotlin.math.abs(zoom - zoom.roundToInt()) <= 0.15f * zoom -> zoom.roundToInt().toFloat()
        else -> (zoom * 10f).roundToInt() / 10f
    }

    /**
     * Reported optical stops: 1x plus one per positive lens zoom, snapped; a stop within 10% above the
     * previous kept stop is dropped, so per-lens exact zooms collapse into a single nice stop. Ascending.
     */
    fun of(lensZooms: List<Float>): List<Float> {
        val lensStops = lensZooms.filter { it > 0f }.map { snap(it) }
        // Adding 1x means the result is never empty: no lenses gives [1.0]. A sorted 1.05 is
        // dropped after 1.0 because it is below 1.1.
        return (lensStops + 1f).sorted().fold(emptyList<Float>()) { acc, z ->
            if (acc.isEmpty() || z >= acc.last() * 1.1f) acc + z else acc
        }
    }

    /**
     * Stops for walking a long-press zoom ladder. Starts from the reported [stops] that lie inside the
     * hardware [range], adds the snapped minimum zoom when the range goes below 1x and no stop is near
     * it, then doubles the largest stop repeatedly up to the device max.
     */
    fun ladder(stops: List<Float>, range: ClosedFloatingPointRange<Float>): List<Float> {
        val sorted = stops.filter { it in range }.toMutableList()
        // Snapping can fall below the hardware minimum (0.64 snaps to 0.6), so it is clamped back
        // to 0.64.
        val minNice = snap(range.start).coerceIn(range)
        if (range.start < 1f && sorted.none { it < minNice * 1.1f }) sorted.add(0, minNice)
        // Each power-of-two multiple of the largest stop into the digital range, until the device max,
        // skipping any that lie within 10% of a stop already present.
        val opticalMax = stops.maxOrNull() ?: 1f
        // Starts from the largest reported stop even if it lies outside the range. With a largest
        // stop of 3x and a max of 10x, only 6x is added.
        var d = opticalMax * 2f
        while (d <= range.endInclusive) {
            if (sorted.none { kotlin.math.abs(it - d) < 0.1f * d }) sorted.add(d)
            d *= 2f
        }
        return sorted.sorted()
    }

    /** Next zoom step above [zoom] within the (stop + digital-step) [ladder]; clamps at the device max. */
    fun next(ladder: List<Float>, zoom: Float, range: ClosedFloatingPointRange<Float>): Float =
        ladder.firstOrNull { it > zoom * 1.02f } ?: range.endInclusive

    /** Previous zoom step below [zoom]; clamps at the device min. */
    fun previous(ladder: List<Float>, zoom: Float, range: ClosedFloatingPointRange<Float>): Float =
        ladder.lastOrNull { it < zoom / 1.02f } ?: range.start
}
