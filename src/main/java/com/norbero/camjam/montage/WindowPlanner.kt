package com.norbero.camjam.montage

/** Where a shot's window starts given the recording length. */
object WindowPlanner {
    /** Latest legal window start for this recording, given the cut's minimum recorded length.
     *  Negative ⇒ the recording is too short to meet even the minimum. */
    fun maxStartMs(cut: ShotCut, recordedMs: Long): Long = recordedMs - cut.minRecordedMs

    /**
     * The shot's window. [headMs] is the automatic start; [manualStartMs] is a drag override.
     * Head-anchored cuts always start at 0; movable cuts slide, clamped to [maxStartMs]; too-short
     * recordings (maxStartMs < 0) start at 0 and carry the shortfall.
     */
    fun window(cut: ShotCut, recordedMs: Long, manualStartMs: Long?, headMs: Long): ShotWindow {
        val duration = cut.shot.durationMs
        val maxStart = maxStartMs(cut, recordedMs)
        // Too short: e.g. recorded 800 ms against a 1000 ms minimum gives start 0 with a 200 ms
        // shortfall.
        if (maxStart < 0) return ShotWindow(0, duration, -maxStart)

        // Head anchoring overrides any drag, and a drag counts only on movable cuts.
        val startMs = if (cut.headAnchored) 0L
        else if (manualStartMs != null && cut.movable) manualStartMs.coerceIn(0L, maxStart)
        else headMs.coerceIn(0L, maxStart)   // auto: the head position, pinned to the nearest legal window
        return ShotWindow(startMs, duration)
    }
}
