/*
 * Checks the pure camera rules without a camera. These are which lens serves a zoom on one axis
 * shared by all lenses, how CinematicZoom maps a shutter drag to a zoom and springs toward it, and
 * how SlowMotion picks a capture path per factor and drops the rates a device blocked. A proxy
 * that answers null to every call fills the CameraInfo slot of each lens.
 */
package com.norbero.camjam.screen.main

import androidx.camera.core.CameraInfo
import com.norbero.camjam.screen.main.SlowMotion.Choice
import com.norbero.camjam.screen.main.SlowMotion.Mode
import com.norbero.camjam.screen.main.SlowMotion.Path
import java.lang.reflect.Proxy
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The camera rules: lens choice on the shared zoom axis, the shutter-drag zoom, slow-motion paths. */
class CameraRulesTest {
    private val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CameraInfo::class.java)) { _, _, _ -> null } as CameraInfo

    /**
     * Each lens covers base × min to base × max on the shared axis; the trailing comments below
     * give those products.
     */
    private fun lens(base: Float, min: Float, max: Float) = CameraLenses.Lens(info, "$base", 1, base, min, max)

    private val r = 0.5f..10f

    @Test
    fun bestLensIsHighestBaseNotAboveZoomElseLowestCovering() {
        val ultra = lens(0.5f, 1f, 2f) // 0.5..1
        val main = lens(1f, 0.6f, 2f) // 0.6..2
        val tele = lens(3f, 0.9f, 10f) // 2.7..30
        val all = listOf(main, ultra, tele)
        // The range runs from the ultra's 0.5 × 1 to the tele's 3 × 10; an empty list falls back
        // to 1..1.
        assertEquals(0.5f..30f, CameraLenses.range(all))
        assertEquals(1f..1f, CameraLenses.range(emptyList()))
        assertEquals(ultra, CameraLenses.bestFor(all, 0.8f))
        assertEquals(main, CameraLenses.bestFor(all, 1f))
        assertEquals(tele, CameraLenses.bestFor(all, 2.8f))
        // 2.5 lies in the gap between main's top of 2 and the tele's bottom of 2.7, and 0.49 lies
        // below every lens, so neither zoom gets a lens.
        assertNull(CameraLenses.bestFor(all, 2.5f))
        assertNull(CameraLenses.bestFor(all, 0.49f))
        // No base is at or below 0.7 here, and both lenses cover it, so the lower base of 1 wins.
        assertEquals(main, CameraLenses.bestFor(listOf(lens(3f, 0.2f, 10f), main), 0.7f))
        // 2.9999 still picks the tele whose base is 3, so a zoom a hair under a base counts as
        // reaching it.
        assertEquals(tele, CameraLenses.bestFor(listOf(lens(1f, 1f, 4f), tele), 2.9999f))
        assertEquals(2f, tele.ratioFor(6f), 1e-4f)
        // ratioFor divides by the base: 6 / 3 = 2, while 1 / 3 falls below the tele's minimum and
        // comes back as 0.9.
        assertEquals(0.9f, tele.ratioFor(1f), 1e-4f)
        assertEquals(1f, main.withoutWider().minZoom, 0f)
    }

    @Test
    fun dragPassesDeadBandThenEasesToRangeEndAndDpOfInvertsIt() {
        val z = CinematicZoom().apply { begin(1f) }
        assertEquals(1f, z.zoomAt(12f, r), 0f)
        // The zooms reached at 158 and -48 map back through dpOf to 146 and -36. Each is the drag
        // less 12, the span at which the zoom still stays at 1.
        assertEquals(1.88f, z.zoomAt(158f, r), 0.005f)
        assertEquals(0.8265f, z.zoomAt(-48f, r), 0.001f)
        assertEquals(100f, z.zoomAt(312f, 0.5f..100f), 0.01f)
        assertEquals(0.5f, z.zoomAt(-84f, r), 0.001f)
        assertEquals(146f, CinematicZoom.dpOf(1.8816f, 1f, r), 0.5f)
        assertEquals(-36f, CinematicZoom.dpOf(0.82645f, 1f, r), 0.5f)
        assertEquals(0f, CinematicZoom.dpOf(10f, 10f, r), 0f)
        z.begin(20f)
        // A start of 20, above the range, is brought back to the range's top of 10.
        assertEquals(10f, z.zoomAt(100f, r), 0f)
    }

    @Test
    fun springIsCappedPerFrameAndSettlesOnTargetWithoutOvershoot() {
        val z = CinematicZoom().apply { begin(1f) }
        z.aim(400f, r)
        assertEquals(10f, z.target, 0.001f)
        assertFalse(z.settled)
        // One whole second of advance only reaches 2 to the power 0.075 (about 1.053), far short
        // of the target of 10.
        assertEquals(2f.pow(1.5f * 0.05f), z.advance(1f), 1e-4f)
        var peak = 0f
        // 600 steps of a sixtieth of a second make ten seconds; the peak is kept to show the
        // spring never passes the target.
        repeat(600) { peak = maxOf(peak, z.advance(1 / 60f)) }
        assertTrue(peak <= z.target + 1e-4f)
        assertTrue(z.settled)
        assertEquals(z.target, z.zoom, 0f)
    }

    @Test
    fun slowMotionPrefersHighSpeedThenDirectThenFixedNormal() {
        val got = SlowMotion.choices(
            highSpeed = listOf(120..240, 240..240),
            normal = listOf(30..60, 60..60, 120..120),
            direct = listOf(120..120, 240..240),
        )
        // 60..60 gives factor 2 by stretching, because 30..60 is not fixed. 120 goes direct in
        // preference to the normal list's 120..120. 240..240 takes the high-speed path, and
        // 120..240 is ignored.
        assertEquals(
            mapOf(2 to Choice(2, 60..60, Path.STRETCH), 4 to Choice(4, 120..120, Path.DIRECT), 8 to Choice(8, 240..240, Path.HIGH_SPEED)),
            got,
        )
        // 30..30 slows nothing and 30..60 is not fixed, so no factor is offered.
        assertEquals(emptyMap<Int, Choice>(), SlowMotion.choices(emptyList(), listOf(30..30, 30..60), emptyList()))
        assertEquals(Mode.OFF, SlowMotion.mode(1, 4))
        assertEquals(Mode.STRETCH, SlowMotion.mode(2, 2))
        assertEquals(Mode.HIGH_SPEED, SlowMotion.mode(2, 1))
    }

    @Test
    fun pickCapsWantedFactorAndNextCyclesThroughOne() {
        assertEquals(4, SlowMotion.pick(4, setOf(8, 2, 4)))
        assertNull(SlowMotion.pick(1, setOf(2, 4)))
        assertEquals(8, SlowMotion.next(4, setOf(2, 8)))
        // From the highest factor, next wraps round to 1, which is off.
        assertEquals(1, SlowMotion.next(8, setOf(2, 4, 8)))
    }

    @Test
    fun directSizeAndBlockedRates() {
        val sizes = linkedMapOf(
            (3840 to 2160) to listOf(120..120),
            (1920 to 1080) to listOf(30..30, 120..120, 120..240),
            (1440 to 1080) to listOf(60..60),
            (1280 to 720) to listOf(120..120, 240..240),
        )
        assertEquals(1920 to 1080, SlowMotion.directSize(sizes, 120))
        assertEquals(1280 to 720, SlowMotion.directSize(sizes, 240))
        assertNull(SlowMotion.directSize(sizes, 60))
        // 1440x1080's 60 fps appears in neither result, matching directSize(sizes, 60) being null;
        // 120..240 is left out as it is not fixed.
        assertEquals(listOf(120..120, 30..30, 240..240), SlowMotion.directRanges(sizes))
        val two = mapOf((1920 to 1080) to listOf(30..30, 30..120), (1280 to 720) to listOf(240..240))
        val blocked = SlowMotion.blockKeys("0", 100, two)
        // Keys join the camera id and a rate with @: the given 100 plus 120 and 240, the tops of
        // two ranges, but not 30.
        assertEquals(setOf("0@100", "0@120", "0@240"), blocked)
        // For camera 0, the ranges reaching a blocked rate are dropped, and a size left with none
        // disappears. Camera 1 has no keys, so its map comes back whole.
        assertEquals(mapOf((1920 to 1080) to listOf(30..30)), SlowMotion.unblocked("0", two, blocked))
        assertEquals(two, SlowMotion.unblocked("1", two, blocked))
    }
}
