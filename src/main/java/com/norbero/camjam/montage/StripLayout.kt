/*
 * Walks orders 1 through the plan's highest recorded order, then appends either an open-ended tail
 * or the recipe's remaining planned orders. A running time `t` advances by each cell's duration,
 * so every cell's startMs is the sum of the durations added before it. The order of `add` calls
 * therefore fixes the timeline.
 */
package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe
import java.io.File

/**
 * Lays the strip out as [StripCell]s: one SHOT cell per recorded shot, a NEXT or
 * EMPTY cell for every unshot order, and for open-ended recipes a NEXT cell past the
 * last planned order followed by an EMPTY tail for the remaining slots. Timings come
 * from [MontagePlanner.specs], so cell boundaries match the montage's cut points.
 */
object StripLayout {

    fun cells(
        recipe: Recipe,
        plan: MontagePlan,
        dir: File,
        next: Int,
        slotsLeft: Int,
    ): List<StripCell> {
        // Specs are keyed by order. A recorded shot with no spec falls back to the recipe's
        // planned duration, then to 0, and gets a frameMs and padMs of 0.
        val specs = MontagePlanner.specs(recipe, plan).associateBy { it.order }
        // A recipe without slotMs gives unplanned cells and tail cells a duration of 0, since
        // `Math.round(0.0)` is 0.
        val slotMs = recipe.slotMs ?: 0.0
        val out = ArrayList<StripCell>()
        var t = 0L
        // This is the only place `t` changes, so every cell must go through it to keep later
        // startMs values correct.
        fun add(cell: StripCell) { out.add(cell); t += cell.durationMs }

        for (order in 1..plan.maxOrder) {
            val sh = plan.shot(order)
            val planned = recipe.shot(order)
            if (sh != null) {
                add(
                    StripCell(
                        kind = StripCell.Kind.SHOT,
                        order = order,
                        slots = sh.slots.coerceAtLeast(1),
                        startMs = t,
                        durationMs = specs[order]?.window?.durationMs
                            ?: planned?.durationMs ?: 0L,
                        file = File(dir, sh.rawName),
                        frameMs = specs[order]?.window?.startMs ?: 0L,
                        transition = planned?.transition,
                        soundOriginal = specs[order]?.sound?.original
                            ?: planned?.sound?.original ?: 0f,
                        slowMo = sh.isSlowMo,
                        padMs = specs[order]?.window?.padMs ?: 0L,
                    ),
                )
            } else {
                // An unshot order inside the recorded range spans exactly one slot. It is NEXT
                // only when its order equals `next`; otherwise it is EMPTY.
                add(
                    StripCell(
                        kind = cellKind(next, order),
                        order = order,
                        slots = 1,
                        startMs = t,
                        durationMs = planned?.durationMs ?: Math.round(slotMs),
                        transition = planned?.transition,
                        soundOriginal = planned?.sound?.original ?: 0f,
                    ),
                )
            }
        }

        if (recipe.openEnded) {
            // When `next` is at or below maxOrder, the loop above has already handled that order,
            // so no extra NEXT cell is appended here.
            if (next > plan.maxOrder) {
                add(
                    StripCell(
                        kind = StripCell.Kind.NEXT,
                        order = next,
                        slots = 1,
                        startMs = t,
                        durationMs = Math.round(slotMs),
                        transition = recipe.template?.transition,
                        soundOriginal = recipe.template?.sound?.original ?: 0f,
                    ),
                )
            }
            // Tail cells cover at most 16 slots each.
            var left = slotsLeft - 1
            // For example, with slotsLeft 40, `left` starts at 39 and yields EMPTY cells of 16, 16
            // and 7 slots. With slotsLeft of 1 or less, no tail is added.
            while (left > 0) {
                val n = minOf(left, 16)
                add(
                    StripCell(
                        kind = StripCell.Kind.EMPTY,
                        order = 0,
                        slots = n,
                        startMs = t,
                        durationMs = Math.round(n * slotMs),
                    ),
                )
                left -= n
            }
        } else {
            // This range is empty when maxOrder is already at or past the recipe's shot count.
            // Unlike the open-ended path, a missing planned duration here gives 0, not slotMs.
            for (order in plan.maxOrder + 1..recipe.shots.size) {
                val planned = recipe.shot(order)
                add(
                    StripCell(
                        kind = cellKind(next, order),
                        order = order,
                        slots = 1,
                        startMs = t,
                        durationMs = planned?.durationMs ?: 0L,
                        transition = planned?.transition,
                        soundOriginal = planned?.sound?.original ?: 0f,
                    ),
                )
            }
        }
        return out
    }

    /**
     * Returns NEXT only for the single order equal to `next`.
     */
    private fun cellKind(next: Int, order: Int): StripCell.Kind =
        if (order == next) StripCell.Kind.NEXT else StripCell.Kind.EMPTY
}
