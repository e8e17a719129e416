package com.norbero.camjam.montage

import com.norbero.camjam.recipe.SoundMix

/** Edits of a series' plan. Each returns the new plan; none touches files. */
object SeriesEdits {
    /** A changed [plan] and the orders whose processed segments it made [stale]. */
    data class Change(val plan: MontagePlan, val stale: IntRange)

    /** A plan with a take's new sound [level]. */
    data class Toggle(val plan: MontagePlan, val level: Float)

    /** Removes the take at [order]; its slot stays open for a new take. */
    fun delete(plan: MontagePlan, order: Int): Change =
        Change(plan.copy(shots = plan.shots.filter { it.order != order }), order..order + 1)

    /** Puts [shot] back at [order]. */
    fun restore(plan: MontagePlan, order: Int, shot: RecordedShot): Change =
        Change(plan.withShot(shot.copy(order = order)), order..order + 1)

    /**
     * Moves the take at [from] to [to]; the orders in between, filled or not, shift one step towards
     * [from]. For example, takes a, b, c at 1, 2, 3 moved from 1 to 3 become b, c, a.
     */
    fun move(plan: MontagePlan, from: Int, to: Int): Change {
        val lo = minOf(from, to)
        val hi = maxOf(from, to)
        val row = (lo..hi).map { plan.shot(it) }.toMutableList()
        row.add(to - lo, row.removeAt(from - lo))
        val moved = row.mapIndexedNotNull { i, shot -> shot?.copy(order = lo + i) }
        return Change(plan.copy(shots = (plan.shots.filter { it.order !in lo..hi } + moved).sortedBy { it.order }), lo..hi + 1)
    }

    /**
     * Switches the take's own sound at [order] off when it is heard in [current], else on at the
     * [planned] level (full when the recipe plans none).
     */
    fun toggleSound(plan: MontagePlan, order: Int, planned: SoundMix, current: SoundMix): Toggle {
        val level = if (current.hasOriginal) 0f else planned.original.takeIf { it > 0f } ?: 1f
        val shot = plan.shot(order) ?: return Toggle(plan, current.original)
        return Toggle(plan.withShot(shot.copy(sound = level)), level)
    }
}
