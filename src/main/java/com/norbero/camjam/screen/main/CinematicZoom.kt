package com.norbero.camjam.screen.main

import kotlin.math.abs
import kotlin.math.cbrt
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Logarithmic, smoothed zoom for the shutter drag. Zoom changes in octaves
 * (x2, x0.5), and a log-domain spring chases the drag so the image glides
 * towards where the finger points.
 */
class CinematicZoom {
    /** Current gliding position, log2(zoom). */
    private var octaves = 0f
    /** Where the drag currently points, log2(zoom). */
    private var targetOctaves = 0f
    /** Spring velocity in octaves/second — carried across frames so a
     *  direction change decelerates before turning around. */
    private var velocity = 0f

    val zoom: Float get() = 2f.pow(octaves)
    val target: Float get() = 2f.pow(targetOctaves)

    /** Zoom where this touch started. */
    var origin = 1f
        private set

    /** At rest: the spring has caught its target and stopped. */
    val settled: Boolean get() = abs(targetOctaves - octaves) < 0.0005f && abs(velocity) < 0.002f

    /** A touch begins at [zoom]. */
    fun begin(zoom: Float) {
        origin = zoom
        // The zoom must be above 0, because log2 gives -Infinity for 0 and NaN for negatives.
        octaves = log2(zoom)
        targetOctaves = octaves
    }

    /** The drag moved to [dpUp] above its touch-down (negative = below). */
    fun aim(dpUp: Float, range: ClosedFloatingPointRange<Float>) {
        targetOctaves = log2(zoomAt(dpUp, range))
    }

    /** Zoom [dpUp] dp from the touch origin, clamped to [range]. Past a
     *  dead band, the drag follows an eased curve that reaches the range end
     *  in the drag's direction after the leg's travel distance. */
    fun zoomAt(dpUp: Float, range: ClosedFloatingPointRange<Float>): Float {
        // The origin may lie outside a changed range. Clamping first keeps the span from going
        // negative.
        val start = origin.coerceIn(range)
        // The first 12 dp are a dead band.
        val traveled = (abs(dpUp) - 12f).coerceAtLeast(0f)
        val up = dpUp > 0f
        val spanOctaves = span(start, range, up)
        // A zero span means the origin already sits at the range end in this direction, so the
        // zoom stays put.
        if (traveled <= 0f || spanOctaves <= 0f) return start
        // Example: range 0.5..10, origin 1, up. The span is 3.32 octaves and travel is 292 dp. At
        // 158 dp, curve(0.5)=0.275, so the drag moves 0.91 octaves to 1.88x.
        val moved = curve(traveled / travel(spanOctaves, up)) * spanOctaves
        return (2f.pow(if (up) moved else -moved) * start).coerceIn(range)
    }

    /** Advance the spring by [dtSec]; returns the new zoom. Critically
     *  damped, so the zoom glides and settles without overshooting. */
    fun advance(dtSec: Float): Float {
        val dt = dtSec.coerceIn(0f, 0.05f) // a stall must not explode the spring
        val omega = 5f // spring stiffness — higher chases the finger faster
        // Damping of 2*omega is what makes this critically damped. Changing omega alone keeps it
        // critical, but changing the factor 2 brings overshoot.
        val accel = omega * omega * (targetOctaves - octaves) - 2f * omega * velocity
        // Velocity capped: even a flick-fast throw approaches smoothly.
        velocity = (velocity + accel * dt).coerceIn(-1.5f, 1.5f)
        // This uses the velocity already updated this step (semi-implicit Euler), which stays
        // stable at the capped dt.
        octaves += velocity * dt
        if (settled) {
            // Snapping to the target stops residual drift, so settled stays true until a new aim.
            octaves = targetOctaves
            velocity = 0f
        }
        return zoom
    }

    companion object {
        /** Where the drag sits, in dp beyond the dead band, when it has
         *  bought [zoom] from [origin]: the inverse of [zoomAt]. */
        fun dpOf(zoom: Float, origin: Float, range: ClosedFloatingPointRange<Float>): Float {
            // A zoom equal to the origin counts as up and maps to 0 dp.
            val up = zoom >= origin
            val spanOctaves = span(origin, range, up)
            if (spanOctaves <= 0f) return 0f
            val part = (abs(log2(zoom) - log2(origin)) / spanOctaves).coerceIn(0f, 1f)
            return (if (up) 1f else -1f) * uncurve(part) * travel(spanOctaves, up)
        }

        /** Octaves from [origin] to the end of [range] in the drag's direction. */
        private fun span(origin: Float, range: ClosedFloatingPointRange<Float>, up: Boolean): Float =
            log2(if (up) range.endInclusive / origin else origin / range.start)

        /** Drag distance in dp covering [span] octaves: the curve starts out at
         *  220 dp per octave, capped at 300 dp up and 72 dp down. */
        private fun travel(span: Float, up: Boolean): Float =
            min(if (up) 300f else 72f, (1f - 0.6f) * span * 220f)

        /** Eased drag-to-span curve: linear at first, steepening towards the end. */
        private fun curve(part: Float): Float {
            val u = part.coerceIn(0f, 1f)
            // curve(0)=0, curve(1)=1 and the slope is 0.4 at 0. It rises monotonically, so uncurve
            // can invert it.
            return (1f - 0.6f) * u + 0.6f * u * u * u
        }

        /** Inverse of [curve], solving its cubic with Cardano's formula. */
        private fun uncurve(part: Float): Float {
            if (part <= 0f) return 0f
            // This is the depressed cubic u³+pu+q=0. Because p>0 the discriminant is positive, so
            // d is real and there is one real root. Example: part 0.275 gives 0.5.
            val p = (1f - 0.6f).toDouble() / 0.6f
            val q = -part.toDouble() / 0.6f
            val d = sqrt(q * q / 4 + p * p * p / 27)
            // The second cbrt argument is negative, and cbrt returns the negative real root.
            return (cbrt(-q / 2 + d) + cbrt(-q / 2 - d)).toFloat()
        }
    }
}
