package com.norbero.camjam.montage

import kotlin.math.abs

/** Zoom curves built from [ZoomKey] keyframes. */
object ZoomCurve {

    /** Canonical curve from raw keyframes: sorted, Z clamped to 1‥3, deduplicated by time, Douglas–Peucker
     *  simplified to within 0.005 zoom, or null when it never zooms in (no filter needed). */
    fun of(keys: List<ZoomKey>): List<ZoomKey>? {
        val sorted = keys.sortedBy { it.t }
            .map { it.copy(z = it.z.coerceIn(1f, 3f)) }
            .distinctBy { it.t }
        // Same 0.005 tolerance as simplify(), so a curve that only grazes 1 needs no filter.
        if (sorted.none { it.z > 1.005f }) return null
        return simplify(sorted)
    }

    /** Z at time [tMs] — piecewise-linear, clamped flat outside the range. 1f with no keys. */
    fun at(keys: List<ZoomKey>, tMs: Long): Float {
        if (keys.isEmpty()) return 1f
        if (tMs <= keys.first().t) return keys.first().z
        val after = keys.indexOfFirst { it.t > tMs }
        if (after < 0) return keys.last().z
        val a = keys[after - 1]; val b = keys[after]
        return a.z + (b.z - a.z) * (tMs - a.t) / (b.t - a.t)
    }

    /**
     * Expression for the curve's Z in terms of [time] (in seconds): keyframes become nested if/lt/else,
     * linear between keys. Commas are escaped with a backslash.
     */
    fun expr(keys: List<ZoomKey>, time: String): String {
        fun sec(ms: Long) = "%.3f".format(java.util.Locale.US, ms / 1000.0)
        fun num(v: Float) = "%.4f".format(java.util.Locale.US, v.toDouble())
        if (keys.size == 1) return num(keys[0].z)
        val sb = StringBuilder(); var opened = 0
        // Before the first key, Z holds at the first key's value.
        sb.append("if(lt($time\\,${sec(keys[0].t)})\\," + num(keys[0].z) + "\\,")
        opened++
        for (i in 1 until keys.size) {
            val a = keys[i - 1]; val b = keys[i]
            // Slope is per second because the expression's time is in seconds; e.g. 1→2 over 500
            // ms gives 2.
            val slope = (b.z - a.z) / ((b.t - a.t) / 1000f)
            sb.append("if(lt($time\\,${sec(b.t)})\\," + num(a.z) + "+" + num(slope) +
                      "*($time-" + sec(a.t) + ")\\,")
            opened++
        }
        sb.append(num(keys.last().z))
        // One closing parenthesis per opened if.
        repeat(opened) { sb.append(')') }
        return sb.toString()
    }

    /** Douglas–Peucker in Z over (t, z): drop keys within 0.005 of the chord. */
    private fun simplify(keys: List<ZoomKey>): List<ZoomKey> {
        if (keys.size <= 2) return keys
        var idx = 0; var worst = 0f
        for (i in 1 until keys.size - 1) {
            val a = keys.first(); val b = keys.last()
            val chord = a.z + (b.z - a.z) * (keys[i].t - a.t) / (b.t - a.t).coerceAtLeast(1L)
            val d = abs(keys[i].z - chord)
            if (d > worst) { worst = d; idx = i }
        }
        if (worst <= 0.005f) return listOf(keys.first(), keys.last())
        // Both halves contain the split key; dropLast keeps it once.
        return simplify(keys.subList(0, idx + 1)).dropLast(1) + simplify(keys.subList(idx, keys.size))
    }
}
