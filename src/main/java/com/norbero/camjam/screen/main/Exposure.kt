package com.norbero.camjam.screen.main

import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Exposure-compensation math, pure so it tests without a device.
 */
internal object Exposure {
    /** The largest bias offered, in EV. */
    private const val MAX_EV = 2f

    /** Within this many EV of 0, snap to 0. */
    private const val SNAP_EV = 0.15f

    /** The symmetric usable bias: the device's smaller side of the range, at most MAX_EV,
     *  and 0 when the device offers no bias in one of the directions. */
    fun maxEv(step: Float, range: IntRange): Float =
        if (step <= 0f || range.isEmpty()) 0f
        else min(MAX_EV, min(-range.first, range.last).coerceAtLeast(0) * step)

    /**
     * Maps an EV to the device's integer bias index. For example, with step 0.5, 1.2 EV rounds to
     * 2 and is then clamped into range. With no step or an empty range the index is 0.
     */
    fun index(ev: Float, step: Float, range: IntRange): Int =
        if (step <= 0f || range.isEmpty()) 0 else (ev / step).roundToInt().coerceIn(range)

    /** A slider value clamped to ±[maxEv], snapped to the steps and to 0. */
    fun snap(ev: Float, step: Float, maxEv: Float): Float {
        val clamped = ev.coerceIn(-maxEv, maxEv)
        // Near-zero values snap to 0 even without a usable step. With step <= 0 any other value
        // passes through clamped but unsnapped.
        if (abs(clamped) < SNAP_EV || step <= 0f) return if (abs(clamped) < SNAP_EV) 0f else clamped
        return (clamped / step).roundToInt() * step
    }

    /** "+0.5" / "0" / "−0.5" — a signed EV, one decimal, real minus sign. */
    fun label(ev: Float): String = when {
        // Below 0.05 the one-decimal format would print "+0.0" or "−0.0", so plain "0" is shown
        // instead.
        abs(ev) < 0.05f -> "0"
        ev > 0f -> String.format(Locale.US, "+%.1f", ev)
        else -> String.format(Locale.US, "−%.1f", -ev)
    }
}
