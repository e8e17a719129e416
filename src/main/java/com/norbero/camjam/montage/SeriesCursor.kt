package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe

/**
 * Where a series stands: the order the next take lands in, the slots left, and what follows from
 * them. A snapshot; build a new one after any change.
 */
class SeriesCursor(
    private val recipe: Recipe,
    private val cuts: List<ShotCut>,
    private val plan: MontagePlan,
    private val editOrder: Int?,
) {
    /** Slots the kept takes fill. */
    private val used = plan.shots.sumOf { it.slots.coerceAtLeast(1) }

    /** The first order without a take: a gap, else the one after the last take. */
    private val nextOpen = (1..plan.maxOrder + 1).first { plan.shot(it) == null }

    /** The edited order, else the next open one. */
    val recordOrder: Int = editOrder ?: nextOpen

    /** Slots still free; a retake may also reuse the slots of the take it replaces. */
    val slotsLeft: Int = cuts.size - used + (editOrder?.let { plan.shot(it)?.slots?.coerceAtLeast(1) } ?: 0)

    /** Nothing left to film (a retake still is possible once an order is edited). */
    val isComplete: Boolean = slotsLeft <= 0 || recordOrder > cuts.size

    /** The cut to film next; null when complete. */
    val current: ShotCut? = if (isComplete) null else cuts.getOrNull(recordOrder - 1)

    /** The order the strip marks as next, 0 when no slot is free. */
    val stripNext: Int = if (cuts.size - used > 0 && nextOpen <= cuts.size) nextOpen else 0

    fun status(order: Int): Storyboard.Status = when {
        plan.shot(order) != null -> Storyboard.Status.RECORDED
        order == recordOrder && !isComplete -> Storyboard.Status.NEXT
        else -> Storyboard.Status.PLANNED
    }

    /**
     * Where the automatic window of the next take starts. A joined take starts clean, on the frame
     * matched against the previous shot; otherwise a slidable window skips the type's start pad.
     */
    fun headMs(join: Boolean): Long {
        val cut = current ?: return 0L
        return if (join || !cut.movable) 0L else TrimPresets.of(cut.shot.type).startPadMs
    }

    /**
     * The join mode for the next take and the order it was decided for. Joining needs a take right
     * before the next order. The first time an order comes up the mode is decided here: on when the
     * shot continues the previous shot's camera move; after that the user's choice [chosen] stands.
     */
    fun join(chosen: Boolean, autoOrder: Int?): Pair<Boolean, Int?> {
        val cut = current
        if (cut == null || plan.shot(recordOrder - 1) == null) return false to null
        if (autoOrder == recordOrder) return chosen to autoOrder
        val previous = cuts.getOrNull(recordOrder - 2)
        return (cut.headAnchored && previous?.shot?.type == cut.shot.type) to recordOrder
    }

    /**
     * Capture time after which a take of [cut] stops by itself: its target, plus a slot for each
     * further slot the take may still fill (up to [maxSlots]).
     */
    fun autoStopMs(cut: ShotCut, maxSlots: Int): Long {
        val extra = minOf(maxSlots, slotsLeft) - 1
        val slotMs = recipe.slotMs ?: return cut.targetMs
        return cut.targetMs + Math.round(extra.coerceAtLeast(0) * slotMs)
    }
}
