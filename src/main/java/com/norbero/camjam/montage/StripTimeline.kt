package com.norbero.camjam.montage

/**
 * Maps between pixels and music time over a laid-out list of [StripCell]s. Each cell
 * is `slots × slotPx` wide; [timeAt]/[xAt] find the cell by binary search and
 * convert linearly within it.
 */
class StripTimeline(
    val cells: List<StripCell>,
    private val slotPx: Int,
) {
    /**
     * One entry more than cells: the last is the total width. Slots 2 and 1 at 10 px give [0, 20,
     * 30].
     */
    private val xStarts = IntArray(cells.size + 1).also { xs ->
        var x = 0
        cells.forEachIndexed { i, c ->
            xs[i] = x
            x += c.slots * slotPx
        }
        xs[cells.size] = x
    }

    /** Total pixel width of the strip. */
    val widthPx: Int get() = xStarts.last()

    /** Total duration on the music timeline, ms. */
    val durationMs: Long get() = cells.lastOrNull()?.endMs ?: 0L

    /** Left edge of [index]'s cell, px. */
    fun cellX(index: Int): Int = xStarts[index]

    fun cellWidth(index: Int): Int = cells[index].slots * slotPx

    /** x(px) → music time (ms). Null outside [0, widthPx). */
    fun timeAt(x: Int): Long? {
        if (x < 0 || x >= widthPx) return null
        var lo = 0
        var hi = cells.size - 1
        while (lo < hi) {
            // Rounding mid up lets lo = mid always progress; the search ends on the last cell
            // starting at or before x.
            val mid = (lo + hi + 1) / 2
            if (xStarts[mid] <= x) lo = mid else hi = mid - 1
        }
        val c = cells[lo]
        val w = cellWidth(lo)
        if (w <= 0) return c.startMs
        // A cell at x 20, 10 px wide, from 1000 ms for 500 ms maps x 25 to 1250 ms.
        return c.startMs + (x - xStarts[lo]) * c.durationMs / w
    }

    /** Music time (ms) → x(px). Null before 0 or past the end. */
    fun xAt(timeMs: Long): Int? {
        if (timeMs < 0 || cells.isEmpty()) return null
        // The exact end maps to widthPx, though timeAt rejects widthPx.
        if (timeMs >= durationMs) return if (timeMs == durationMs) widthPx else null
        var lo = 0
        var hi = cells.size - 1
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (cells[mid].startMs <= timeMs) lo = mid else hi = mid - 1
        }
        val c = cells[lo]
        if (c.durationMs <= 0) return xStarts[lo]
        // Multiplied as Long before the division and toInt.
        return xStarts[lo] + ((timeMs - c.startMs) * cellWidth(lo) / c.durationMs).toInt()
    }
}
