package com.norbero.camjam.montage

/**
 * Speed of a planned shot. Above 1 = speedup by that factor. Below -1 = slow-down by -speed.
 * Anything else plays 1:1.
 */
object Retime {

    /** Selectable speeds. */
    val CHOICES = listOf(-3, -2, 1, 2, 4, 8)

    fun label(speed: Int): String = when (speed) {
        -3 -> ""
        -2 -> ""
        else -> "$speed"
    }

    /** Raw milliseconds consumed for `outMs` of output. */
    fun toRaw(outMs: Long, speed: Int): Long = when {
        speed > 1 -> speed * outMs
        speed < -1 -> Math.round(outMs / -speed.toDouble())
        else -> outMs
    }

    /** Output milliseconds a raw span yields at `speed`. */
    fun toOut(rawMs: Long, speed: Int): Long = when {
        speed > 1 -> rawMs / speed
        speed < -1 -> -speed * rawMs
        else -> rawMs
    }

    /** Output-time -> raw-time multiplier. */
    fun rate(speed: Int): Float = when {
        speed > 1 -> speed.toFloat()
        speed < -1 -> 1f / -speed               // -3 -> 1/3; -2 -> 1/2
        else -> 1f
    }

    /** setpts filter for a speed, or null for normal speed. */
    fun filter(speed: Int): String? = when {
        speed > 1 -> "setpts=(PTS-STARTPTS)/$speed"
        speed < -1 -> "setpts=(PTS-STARTPTS)*${-speed}"
        else -> null
    }

    /** Raw-time expression for the out-time expression [t] at [speed]. */
    fun rawTime(t: String, speed: Int): String = when {
        speed > 1 -> "$t*$speed"
        speed < -1 -> "$t/${-speed}"
        else -> t
    }
}
