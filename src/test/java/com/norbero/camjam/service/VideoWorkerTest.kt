/*
 * Runs a full video render through WorkManager with the machine's ffmpeg. A session with two
 * takes, a narration and a saved plan is rendered by VideoWorker.launch. render() polls the unique
 * "video" work until it finishes and returns the output's name. The first test checks the encoder
 * fallback, the length and audio of the output, and reuse on repeated renders. With the same
 * inputs, the final file is returned untouched, and after it is deleted the processed segments are
 * kept. The second test checks the text of the ffmpeg mux command without running it.
 */
package com.norbero.camjam.service

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norbero.camjam.MainApp
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.Duck
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.MusicFitter
import com.norbero.camjam.montage.Narration
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.montage.SoundClip
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()

    /** Runs the render of [dirname] to its end and returns the output's name. */
    private fun render(dirname: String): String {
        // Enqueues the unique work named "video" for this session.
        VideoWorker.launch(app, dirname)
        val deadline = System.currentTimeMillis() + 180_000
        while (true) {
            // Idling the main looper lets callbacks posted there run between polls.
            shadowOf(Looper.getMainLooper()).idle()
            // single() expects exactly one WorkInfo for the unique name, so a duplicate enqueue
            // would fail here.
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("video").get().single()
            if (info.state.isFinished) {
                assertEquals(WorkInfo.State.SUCCEEDED, info.state)
                return info.outputData.getString("filename")!!
            }
            // Gives up after three minutes, reporting the state the work is stuck in.
            check(System.currentTimeMillis() < deadline) { "render still ${info.state}" }
            Thread.sleep(100)
        }
    }

    @Test
    fun twoTakesRenderWithMusicNarrationAndTheirSoundAfterTheHardwareEncoderFails() {
        // Set up inside the test, since only this test renders through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        val dirname = "1700000000"
        val dir = MontagePlanStore(app.filesDir).sessionDir(dirname).apply { mkdirs() }
        // Take 1 with sound (its original sound is mixed in), take 2 without, and a narration.
        runBlocking {
            // A one-second sine serves as the narration; take 1 gets sine audio, while take 2 has
            // video only.
            ffmpegOrThrow("-y -f lavfi -i sine=duration=1 -c:a aac '${dir.path}/voice.m4a'")
            ffmpegOrThrow("-y -f lavfi -i testsrc=size=360x640:rate=30:duration=3 -f lavfi -i sine=duration=3 -c:v libx264 -pix_fmt yuv420p -c:a aac '${dir.path}/1.mp4'")
            ffmpegOrThrow("-y -f lavfi -i testsrc2=size=360x640:rate=30:duration=3 -c:v libx264 -pix_fmt yuv420p '${dir.path}/2.mp4'")
        }
        val shots = listOf(
            RecordedShot(order = 1, recordedMs = 3000, rawSize = File(dir, "1.mp4").length(), clip = "1", sound = 0.8f),
            RecordedShot(order = 2, recordedMs = 3000, rawSize = File(dir, "2.mp4").length(), clip = "2"),
        )
        // The narration starts 500 ms into the montage.
        MontagePlanStore(app.filesDir).save(dirname, MontagePlan("first-steps", shots, narration = Narration("voice.m4a", startMs = 500)))
        val preferences = Preferences(app)
        // Debian's ffmpeg has no h264_mediacodec: the render falls back to x264 and turns it off.
        assertTrue(preferences.hwEncoder)

        val name = render(dirname)
        val output = File(dir, name)
        assertTrue(name.startsWith("final_"))
        // After the failure, the hardware encoder is turned off and a reason is stored.
        assertFalse(preferences.hwEncoder)
        assertTrue(preferences.hwEncoderFailure.isNotEmpty())
        // Two 2000 ms windows of the bundled recipe; the 20 s track is trimmed to fit.
        assertEquals(4000.0, FrameExtractor.videoDurationMs(output)!!.toDouble(), 100.0)
        assertEquals(4000.0, FrameExtractor.durationMs(output)!!.toDouble(), 150.0)
        assertTrue(FrameExtractor.hasAudio(output))

        // Same inputs: the existing final file is reused, and without it the processed segments.
        val made = output.lastModified()
        assertEquals(name, render(dirname))
        // An unchanged modification time shows the final file was not rewritten.
        assertEquals(made, output.lastModified())
        // Collects the segment files by their name pattern (s or t, digits and dashes, an
        // underscore, a hex part), each mapped to its modification time.
        val segments = dir.listFiles { f -> f.name.matches(Regex("[st][0-9-]+_[0-9a-f]+\\.mp4")) }!!
            .associateWith { it.lastModified() }
        // Two takes leave three such segment files.
        assertEquals(3, segments.size)
        output.delete()
        assertEquals(name, render(dirname))
        // Every segment keeps its time, so the third render rebuilt only the final file.
        segments.forEach { (file, time) -> assertEquals(time, file.lastModified()) }
    }

    @Test
    fun muxDucksTheMusicUnderNarrationAndMixesOriginalSound() {
        val sounds = listOf(SoundClip("voice.m4a", 0, 1000, 500, 1f, 60, 60), SoundClip("1.mp4", 0, 2400, 0, 0.8f, 20, 400))
        val command = FfmpegCommands.muxMusic(
            "v.mp4", "m.m4a", MusicFitter.fit(20_000, 4000, 1000, 300), "o.mp4", 0, sounds, listOf(Duck(500, 1500, 0.35f)),
        )
        // The two sounds become inputs 2 and 3, mixed with the music as three inputs without
        // normalization.
        assertTrue("[2:a]" in command && "[3:a]" in command && "amix=inputs=3:normalize=0" in command)
        // The narration is delayed 500 ms on both channels, and take 1's sound is set to volume
        // 0.8.
        assertTrue("adelay=500|500" in command && "volume=0.800" in command)
        // The duck is one volume expression: the two clip terms ramp over 100 ms at each end. From
        // 0.6 s to 1.4 s the music plays at 1 − 0.650 = 0.35.
        assertTrue("volume='(1-0.650*clip((t-0.500)/0.100,0,1)*clip((1.500-t)/0.100,0,1))':eval=frame" in command)
        // A sound without fades gets no afade (a zero length would fade over a second).
        val unfaded = FfmpegCommands.muxMusic(
            "v.mp4", "m.m4a", MusicFitter.fit(20_000, 4000, 0, 0), "o.mp4", 0, listOf(SoundClip("1.mp4", 0, 2400, 0, 1f, 0, 0)), emptyList(),
        )
        assertFalse("afade" in unfaded)
    }
}
