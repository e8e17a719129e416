/*
 * Drives ShortsController the way the camera screen does: the controller comes from MainActivity's
 * view model, and WorkManager runs on a synchronous executor so encoding workers finish inside the
 * test. film() acts as the recorder for one take. toggleRecord publishes a target file on
 * recordFile, the test copies an ffmpeg-made clip there, a second toggle publishes null, and
 * onRecordFinished hands the file back. settle() then waits until the controller is no longer
 * finalizing and no work is enqueued or running. After that, the stored plan and the raw files are
 * stable for the assertions. Messages and file emissions are collected into lists, which the tests
 * read after each call.
 */
package com.norbero.camjam.service

import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norbero.camjam.MainApp
import com.norbero.camjam.R
import com.norbero.camjam.idleUntil
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.MontagePlanner
import com.norbero.camjam.screen.PlayerFragment
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.screen.main.MainViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The controller's jobs on the bundled recipe, with takes made by ffmpeg, as the camera screen drives them. */
@RunWith(RobolectricTestRunner::class)
class ShortsControllerTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * The unconfined dispatcher runs the collectors inside the emitting call, so the lists are
     * filled before each controller call returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Each message is a function of a Context; the collector renders it to text with the app.
     */
    private val messages = ArrayList<String>()
    /**
     * A file marks the start of a recording and null its end, so the list alternates as takes are
     * filmed.
     */
    private val files = ArrayList<File?>()
    private val c: ShortsController
    private val activity: MainActivity

    init {
        // Must run before the activity is built, so the controller's workers use the test
        // WorkManager and the app's worker factory.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        // This machine has no hardware encoder; VideoWorkerTest covers the fallback.
        Preferences(app).hwEncoder = false
        // The controller the camera screen gets: the activity's Hilt-injected view model holds it.
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        c = ViewModelProvider(activity)[MainViewModel::class.java].controller
        // Set by hand here, as the camera screen sets it once a camera is bound.
        c.isCameraBound = true
        scope.launch { c.message.collect { messages += it(app) } }
        scope.launch { c.recordFile.collect { files += it } }
    }

    @After
    fun tearDown() {
        // Stops the two collectors launched in init before the controller is cleared.
        scope.cancel()
        c.clear()
    }

    /** A take as the recorder hands it over: tap, the recorder writes the file, tap, finalize. */
    private fun film(clip: File) {
        c.toggleRecord()
        // The file the controller just announced for the recorder to write.
        val file = files.last()!!
        clip.copyTo(file)
        c.toggleRecord()
        // The second toggle ends the recording, which shows as a null emission.
        assertNull(files.last())
        // realMs is the length reported to the controller; 3000 matches the 3 s clips.
        c.onRecordFinished(file, failed = false, realMs = 3000)
        settle(c)
    }

    /**
     * Reloads the plan saved for the controller's current session; a filmed series always has one
     * here.
     */
    private fun stored() = MontagePlanStore(app.filesDir).load(c.dirname)!!

    @Test
    fun renderButtonRendersTheSeriesAndPlaysIt() {
        film(clip(3.0))
        film(clip(3.0))
        // The click goes through the activity, which shows the rendered file in a PlayerFragment
        // once the render is done.
        activity.findViewById<View>(R.id.btn_render).performClick()
        idleUntil("the player") { activity.supportFragmentManager.findFragmentById(R.id.fl_player) is PlayerFragment }
        val player = activity.supportFragmentManager.findFragmentById(R.id.fl_player) as PlayerFragment
        val output = File(player.requireArguments().getString(PlayerFragment.ARG_PATH)!!)
        assertTrue(output.name.startsWith("final_"))
        assertTrue(FrameExtractor.hasAudio(output))
        // As long as the montage of the two takes.
        val specs = MontagePlanner.specs(c.recipe.value, stored())
        // The output must be as long as the montage of the stored plan, within 150 ms.
        assertEquals(MontagePlanner.montageDurationMs(specs).toDouble(), FrameExtractor.durationMs(output)!!.toDouble(), 150.0)
    }

    @Test
    fun recordTicksStopsAtTheCapAndAcceptsTheTake() {
        val ticks = ArrayList<RecordTick?>()
        scope.launch { c.tick.collect { ticks += it } }
        val take = clip(3.0)
        c.toggleRecord()
        // Unlike film(), this test calls onRecordStarted, which starts the countdown ticks.
        c.onRecordStarted()
        val file = files.single()!!
        take.copyTo(file)
        // Shot 1 aims at 2900 ms (pads and the next shot's dissolve); the take stops itself there.
        while (files.size < 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            Thread.sleep(30)
        }
        assertNull(files.last())
        val counted = ticks.filterNotNull()
        // The first countdown value lies within the 2900 ms cap.
        assertTrue(counted.first().remainingMs in 1..2900)
        assertEquals(0L, counted.last().remainingMs)
        assertEquals(1, counted.last().slots)
        // Once the cap is reached, the tick flow is back to null.
        assertNull(c.tick.value)

        c.onRecordFinished(file, failed = false, realMs = 2900)
        settle(c)
        // Accepting the take removes the recorder's file; from then on the take is reached through
        // rawFile(1).
        assertFalse(file.exists())
        val raw = c.rawFile(1)!!
        assertTrue(raw.isFile)
        assertEquals(2, c.nextRecordOrder())
        assertEquals(c.dirname, Preferences(app).sessionDirname)
        // The stored length is about 2960 ms, not the 2900 passed as realMs, within 50 ms.
        assertEquals(2960.0, stored().shot(1)!!.recordedMs.toDouble(), 50.0)
        // Its segment was encoded by ShotWorker.
        assertTrue(raw.parentFile!!.list()!!.any { it.startsWith("s1_") })

        // Under shot 2's 2000 ms minimum: dropped with a notice.
        film(clip(1.0))
        assertFalse(c.isRecorded(2))
        // The notice states the minimum in seconds with three decimals.
        assertEquals(app.getString(com.norbero.camjam.R.string.camera_msg_too_short, "2.000"), messages.last())
    }

    @Test
    fun retakeReplacesTheEditedShotAndSoundToggles() {
        film(clip(3.0))
        film(clip(3.0))
        val old = c.rawFile(1)!!
        // editShot marks shot 1 for retake, so the next filmed take replaces it instead of filling
        // shot 3.
        c.editShot(1)
        assertEquals(1, c.editOrder.value)
        film(clip(3.0))
        assertNull(c.editOrder.value)
        assertFalse(old.exists())
        assertNotEquals(old, c.rawFile(1))
        assertTrue(c.rawFile(1)!!.isFile)
        // The retake leaves the next free shot at 3.
        assertEquals(3, c.nextRecordOrder())

        c.toggleSound(1)
        // Toggling sound on a shot recorded without it sets its level to 1.
        assertEquals(1f, stored().shot(1)!!.sound)
        assertEquals("Shot 1: sound on", messages.last())
    }

    @Test
    fun joinOverlaysThePreviousTake() {
        film(clip(3.0))
        c.toggleJoin(1)
        assertTrue(c.joinMode.value)
        // Shot 1's window of 2000 ms starts after the static shot's 200 ms pad.
        assertEquals(OnionClip(c.rawFile(1)!!, 200, 2200), c.onionSource.value)
        // Only shot 1 may be joined here; asking for shot 2 is refused with a message, and join
        // mode is unchanged.
        c.toggleJoin(2)
        assertEquals("Only shot 1 can be joined", messages.last())
        c.toggleJoin(1)
        assertFalse(c.joinMode.value)
        assertNull(c.onionSource.value)
    }

    @Test
    fun deleteIsHeldUntilTheNextOneAndUndoPutsItBack() {
        film(clip(3.0))
        film(clip(3.0))
        val second = c.rawFile(2)!!
        c.deleteShot(2)
        // A delete on a shot not selected for editing leaves it recorded.
        assertTrue(c.isRecorded(2))
        c.editShot(2)
        c.deleteShot(2)
        // After editShot selects shot 2, deleteShot removes it from the series.
        assertFalse(c.isRecorded(2))
        // The freed slot becomes the next one to record.
        assertEquals(2, c.nextRecordOrder())
        c.undoDelete()
        // Undo gives back the same file, so a pending delete keeps the take on disk.
        assertEquals(second, c.rawFile(2))
        assertEquals(listOf(1, 2), stored().shots.map { it.order })

        c.editShot(2)
        c.deleteShot(2)
        c.editShot(1)
        // Deleting shot 1 while shot 2's delete is pending makes shot 2's delete final.
        c.deleteShot(1)
        settle(c)
        // The second delete made the first final (its file goes on the IO dispatcher).
        idleUntil("the first delete's file removed") { !second.exists() }
        c.undoDelete()
        // Undo can then restore only the last delete, shot 1, so shot 2 stays gone.
        assertEquals(listOf(1), stored().shots.map { it.order })
    }

    @Test
    fun moveSwapsTakesAndReencodes() {
        film(clip(3.0))
        film(clip(3.0))
        val first = c.rawFile(1)
        val second = c.rawFile(2)
        // Moving shot 1 to position 2 swaps the two takes.
        c.moveShot(1, 2)
        settle(c)
        assertEquals(listOf(second, first), listOf(c.rawFile(1), c.rawFile(2)))
        assertEquals(listOf(second!!.name, first!!.name), stored().shots.map { it.rawName })
        // The take now in shot 2 gets a segment encoded for that shot, named with the s2_ prefix.
        assertTrue(first.parentFile!!.list()!!.any { it.startsWith("s2_") })
    }

    @Test
    fun importFillsTheNextSlotsWithItsNotices() {
        // Text under an .mp4 name, so opening it as a video fails.
        val text = File(app.cacheDir, "note.mp4").apply { writeText("not a video") }
        // In order: an unreadable file, a 0.5 s clip, a 3 s clip and a 1.5 s clip.
        c.importClips(listOf(text, clip(0.5), clip(3.0), clip(1.5)).map { Uri.fromFile(it) })
        settle(c)
        // The two clips that could be used fill shots 1 and 2, and the next shot to record is 3.
        assertEquals(listOf(1, 2), stored().shots.map { it.order })
        assertEquals(3, c.nextRecordOrder())
        assertEquals(
            listOf("Could not open the clip", "Clip for shot 1 is too short (at least 1.000 s)", "2 clips imported · 1 clip padded with a still frame"),
            messages,
        )
    }

    companion object {
        /**
         * Clips keyed by length and shared by every test in the run, so each length is generated
         * once.
         */
        private val clips = HashMap<Double, File>()

        /** Runs the main looper until [c] has accepted the take or import and its segments are encoded. */
        fun settle(c: ShortsController) = idleUntil("the takes", 120) {
            // get() blocks on the WorkManager query, which runs on the synchronous executor set up
            // in init.
            !c.isFinalizing && WorkManager.getInstance(ApplicationProvider.getApplicationContext())
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get().isEmpty()
        }

        /** A test-pattern clip of [seconds], made once per run. */
        @Synchronized
        fun clip(seconds: Double): File = clips.getOrPut(seconds) {
            // deleteOnExit removes the temporary clip when the JVM exits.
            val file = File.createTempFile("take", ".mp4").apply { deleteOnExit() }
            runBlocking {
                // A 180×320 portrait test pattern at 30 fps, H.264 in yuv420p; the output path is
                // single-quoted in the ffmpeg command.
                ffmpegOrThrow("-y -f lavfi -i testsrc=size=180x320:rate=30:duration=$seconds -c:v libx264 -pix_fmt yuv420p '${file.path}'")
            }
            file
        }
    }
}
