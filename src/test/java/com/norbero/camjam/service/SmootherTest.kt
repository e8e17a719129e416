/*
 * Tests the slow-motion smoother, which prepares a frame-interpolated copy of a take for one
 * planned shot. The first test builds a spec from the default recipe and a 3 s take marked slowMo
 * 2. It counts the frames in the range the smoother decodes by extracting that range separately as
 * raw RGB, then checks the copy's frame count and timing against that count. The second test
 * leaves a crash mark and checks that recovery turns smoothing off and records why.
 */
package com.norbero.camjam.service

import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.EncodeProfile
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanner
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.montage.Smooth
import com.norbero.camjam.recipe.RecipeRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmootherTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()

    @Test
    fun aSlowShotIsSmoothedToNMinusOneTimesKPlusOneFrames() = runBlocking {
        val dir = File(app.filesDir, "sessions/1").apply { mkdirs() }
        val take = File(dir, "1.mp4")
        ffmpegOrThrow("-y -f lavfi -i testsrc=size=64x112:rate=30:duration=3 -c:v libx264 -pix_fmt yuv420p '${take.path}'")
        val recipe = RecipeRepository(app).default()
        // slowMo = 2 is the K of the test name: each gap between decoded frames gets one frame in
        // between.
        val shot = RecordedShot(order = 1, recordedMs = 3000, rawSize = take.length(), clip = "1", slowMo = 2)
        val spec = MontagePlanner.specs(recipe, MontagePlan(recipe.id, listOf(shot))).single()
            .copy(profile = EncodeProfile(64, 112))
        val preferences = Preferences(app)
        // A precondition: the shot qualifies and the default preferences want smoothing, so
        // prepare has work to do.
        assertTrue(Smooth.eligible(spec.recorded, spec.window, preferences.fillHoles) && Smoother.wanted(preferences))
        // The frames the smoother decodes, counted apart.
        val range = Smooth.range(spec)
        val rgb = File(dir, "n.rgb")
        ffmpegOrThrow(FfmpegCommands.rgbFrames(take.path, rgb.path, range.first, range.last - range.first, 64, 112))
        // Each raw frame takes 3 bytes per pixel at 64×112, so the file size gives the frame
        // count.
        val n = rgb.length() / (3 * 64 * 112)

        val (copy, onCopy) = Smoother.prepare(app, dir, spec)
        // With n decoded frames and K = 2, there are n − 1 gaps with two frames each, plus the
        // last frame; for example, 30 frames give 59.
        assertEquals((n - 1) * 2 + 1, copy.ffprobeFrames())
        // The copy lasts as long as the range it holds, and the spec reads it from its start.
        assertEquals((range.last - range.first).toDouble(), onCopy.recorded.recordedMs.toDouble(), 50.0)
        assertEquals(spec.window.startMs - range.first, onCopy.window.startMs)
        // A completed run leaves no crash mark behind.
        assertFalse(Smoother.crashMark(app).exists())
    }

    @Test
    fun aCrashMarkTurnsSmoothingOff() {
        val preferences = Preferences(app)
        // A mark naming a take, as a run that died midway would leave.
        Smoother.crashMark(app).writeText("x.mp4")
        // Recovery reads the mark, turns smoothing off, stores a failure reason and deletes the
        // mark.
        Smoother.recoverAfterCrash(app, preferences)
        assertFalse(preferences.smoothSlowMo)
        assertTrue(preferences.smoothFailure.endsWith("process died during RIFE"))
        assertFalse(Smoother.crashMark(app).exists())
        assertFalse(Smoother.wanted(preferences))
    }
}
