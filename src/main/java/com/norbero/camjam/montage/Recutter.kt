package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe

/**
 * A different Shot List (re-cut) — editing only.
 *
 * A re-cut interprets what was already filmed against a new shot list. It never
 * re-records: the clips on disk are the only possible material. A shot that was
 * filmed but does not survive into the new recipe is simply dropped.
 */
object Recutter {

    /**
     * placed is the number of recordings kept. padded counts the planner windows flagged as padded
     * in the new plan.
     */
    data class Stats(val placed: Int, val padded: Int, val skipped: Int, val dropped: Int)

    /**
     * Map [source]'s recordings onto [target] — the Shot List to apply to those
     * clips — keeping each recording's length and giving it the slots
     * `Slots.forRecording` assigns. Recordings that fit no surviving shot are
     * `dropped`; a recording shorter than its cut's minimum usable length is `skipped`.
     */
    fun replan(source: MontagePlan, target: Recipe, maxSlots: Int): Pair<MontagePlan, Stats> {
        val cap = Slots.cap(target, maxSlots)
        val cuts = MontageRules.resolve(target.shots)
        val out = mutableListOf<RecordedShot>()
        var skipped = 0
        var dropped = 0
        var slotsUsed = 0
        /**
         * Recordings are matched to cuts in their original filming order.
         */
        for (r in source.shots.sortedBy { it.order }) {
            // Skipped and dropped recordings take no position, so the next recording tries the
            // same cut. With orders 1, 2, 3 and 2 too short, 3 becomes position 2. Order is
            // renumbered, so clip keeps the old stem and rawName still finds the file.
            val position = out.size + 1
            val cut = cuts.getOrNull(position - 1)
            // This counts slots rather than recordings, since one recording can fill several
            // slots.
            val shotsLeft = target.shots.size - slotsUsed
            // Once cuts or slots run out, every remaining recording is counted as dropped.
            if (cut == null || shotsLeft <= 0) { dropped++; continue } // filmed, not recut
            if (r.recordedMs < cut.minUsableMs) { skipped++; continue }
            val slots = Slots.forRecording(target, r.recordedMs, cap, shotsLeft)
            // Start point and text unlock are left at their defaults in the new plan.
            out.add(RecordedShot(
                order = position,
                recordedMs = r.recordedMs,
                rawSize = r.rawSize,
                clip = r.clip ?: r.order.toString(),
                slots = slots,
                headMs = r.headMs,
                sound = r.sound,
                zoom = r.zoom,
                slowMo = r.slowMo,
            ))
            slotsUsed += slots
        }
        val plan = MontagePlan(target.id, out, source.aspect, source.narration)
        val padded = MontagePlanner.specs(target, plan).count { it.window.padded }
        return plan to Stats(out.size, padded, skipped, dropped)
    }
}
