package com.norbero.camjam.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Publishes progress ticks about every 33 ms, measured on the monotonic clock, and stops
 *  recording once the cap is reached. */
internal suspend fun CoroutineScope.tickLoop(controller: ShortsController, t0Ns: Long, mul: Int, targetMs: Long, maxMs: Long) {
    while (isActive) {
        // Real elapsed ms scaled by mul: 500 ms at mul 2 counts as 1000 ms.
        val recorded = ((System.nanoTime() - t0Ns) / 1_000_000) * mul
        controller._tick.value = RecordTick(
            remainingMs = (targetMs - recorded).coerceAtLeast(0),
            overrunMs = (recorded - targetMs).coerceAtLeast(0),
            slots = controller.slotsFor(recorded),
        )
        // Break ends ticking even if the scope stays active after stopRecord.
        if (recorded >= maxMs) { controller.stopRecord(); break }
        delay(33)
    }
}
