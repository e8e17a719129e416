/*
 * Drives the camera screen through Robolectric the way a user taps it. Each test builds
 * MainActivity, takes the ShortsController from MainViewModel, waits for the camera to bind, then
 * clicks views, answers dialogs and pickers, and checks prefs, the saved plan and the screen's
 * texts. Recording is played by hand: a test collects recordFile to learn where the take goes,
 * writes a clip there by copying it or making it with ffmpeg, and calls onRecordFinished. Waiting
 * goes through idleUntil and settle so that the main looper and background work finish before
 * assertions.
 */
package com.norbero.camjam.screen.main

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norbero.camjam.MainApp
import com.norbero.camjam.R
import com.norbero.camjam.StubServer
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FrameHoles
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.idleUntil
import com.norbero.camjam.pick
import com.norbero.camjam.installCameraStandIn
import com.norbero.camjam.screen.StripMenu
import com.norbero.camjam.service.FrameExtractor
import com.norbero.camjam.service.ShortsController
import com.norbero.camjam.service.ShortsControllerTest.Companion.clip
import com.norbero.camjam.service.ShortsControllerTest.Companion.settle
import com.norbero.camjam.service.ffmpegOrThrow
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The camera screen's jobs from the launcher, on the stand-in camera, tapped through as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val prefs = Preferences(app)
    /**
     * Unconfined runs a launched collector at once on the caller's thread, so a value emitted
     * during a click is already in its list when the click returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private lateinit var activity: MainActivity
    private lateinit var c: ShortsController

    init {
        // JUnit builds a new instance per test, so WorkManager is set up before each test's
        // activity; SynchronousExecutor runs enqueued work on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        prefs.hwEncoder = false
        installCameraStandIn(app)
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * Runs only the main-looper tasks due now; delayed ones need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches the camera screen; a first launch shows the welcome, a recipe with no series the start dialog. */
    private fun start(welcomeDone: Boolean = true) {
        // Written before the activity is built, since the welcome shows on a launch where this is
        // false.
        prefs.welcomeDone = welcomeDone
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Reassigned on every start(), so a test that starts twice works with the second
        // activity's controller.
        c = ViewModelProvider(activity)[MainViewModel::class.java].controller
        idleUntil("the camera") { c.isCameraBound }
    }

    /** Launches past the start dialog with its plan card. */
    private fun startOnPlan() {
        start()
        // Assumes the latest dialog is the start dialog, which holds only after a start with the
        // welcome done and no series yet.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.card_plan).performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun import(vararg seconds: Double) {
        c.importClips(seconds.map { Uri.fromFile(clip(it)) })
        // The count is passed to isRecorded as an order, which names the last import only when the
        // series was empty.
        idleUntil("the import", 120) { c.isRecorded(seconds.size) }
        settle(c)
    }

    /** The welcome, shown first (the stand-in server's newer release is offered above it). */
    private fun welcome() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.listView?.count == 8 }

    /**
     * The server stays up across both launches, since the catalog path and the update offer both
     * fetch from it.
     */
    @Test
    fun welcomeChoicesLeadToTheirPaths() = StubServer().use {
        // Not sure yet: the default recipe, with its animatic.
        start(welcomeDone = false)
        welcome().pick(7)
        assertTrue(prefs.welcomeDone)
        assertEquals("first-steps", prefs.recipeId)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.sb_time))

        // Travel: the catalog filtered to it; its recipe is installed and selected, and the camera screen follows.
        start(welcomeDone = false)
        welcome().pick(1)
        idleUntil("the catalog") { ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_recipes)?.adapter?.itemCount == 1 }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_recipes)
        list.measure(0, 0)
        // A dialog's RecyclerView has no children until it is measured and laid out, so
        // getChildAt(0) needs these two calls.
        list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits on both the pref and the shot line; the installed recipe has five shots.
        idleUntil("the selection") { prefs.recipeId == "citywalk01" && text(R.id.tv_shot).startsWith("Shot 1 of 5") }
    }

    @Test
    fun startDialogCardsPickSongOrVideos() {
        start()
        val card = ShadowDialog.getLatestDialog()
        assertEquals("Follow the plan of First steps", card.findViewById<TextView>(R.id.tv_plan).text.toString())
        card.findViewById<View>(R.id.card_song).performClick()
        // nextStartedActivity takes the next started intent off the shadow's queue, which here
        // must carry pick_track.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("pick_track", false))

        // Pick videos: the picked clips fill the next slots, a too short one with its notice.
        start()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.card_videos).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Two picks in order: a 0.5 s clip, then a 3 s one.
        val picked = ClipData.newRawUri(null, Uri.fromFile(clip(0.5))).apply { addItem(ClipData.Item(Uri.fromFile(clip(3.0)))) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        idleUntil("the import", 120) { c.isRecorded(1) }
        settle(c)
        // The 0.5 s clip is turned away for shot 1 and the 3 s clip fills shot 1 instead, so only
        // one order ends up recorded.
        assertTrue(ShadowToast.showedToast("Clip for shot 1 is too short (at least 1.000 s)"))
        assertFalse(c.isRecorded(2))
        assertTrue(text(R.id.tv_shot).startsWith("Shot 2 of 6"))
    }

    @Test
    fun recordButtonTakesTheNextShotIntoTheStrip() {
        startOnPlan()
        val files = ArrayList<File?>()
        scope.launch { c.recordFile.collect { files += it } }
        activity.findViewById<View>(R.id.btn_record).performClick()
        assertTrue(activity.findViewById<View>(R.id.btn_record).isSelected)
        // The stand-in camera delivers no frames: the recorder's start and finalize events are played here.
        val file = files.single()!!
        c.onRecordStarted()
        // Moves the paused main looper's clock on by 200 ms so that tasks posted with a delay up
        // to then run before the tick is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_tick).visibility)
        // The take's content is a 3 s clip copied into the file the recorder was handed, and
        // realMs below matches its length.
        clip(3.0).copyTo(file)
        c.onRecordFinished(file, failed = false, realMs = 3000)
        settle(c)
        assertTrue(c.isRecorded(1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_tick).visibility)
        assertTrue(text(R.id.tv_shot).startsWith("Shot 2 of 6"))
        val strip = activity.findViewById<RecyclerView>(R.id.rv_strip)
        assertEquals("1", strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_num).text.toString())
    }

    @Test
    fun zoomSlowMotionStretchesTheTakeAndTheFrontCameraHasNoTorch() {
        startOnPlan()
        // Zoom: the buttons step the camera's zoom, a tap on its text goes back to 1×.
        val zoom = ProcessCameraProvider.getInstance(app).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).zoomState
        fun tap(id: Int, shown: String) {
            activity.findViewById<View>(id).performClick()
            idle()
            assertEquals(shown, text(R.id.tv_zoom))
            // The label and the bound camera's zoom ratio must agree within 0.05.
            assertEquals(shown.removeSuffix("×").toFloat(), zoom.value!!.zoomRatio, 0.05f)
        }
        // Each press moves the zoom by 0.3 here: 1.0 to 1.3 to 1.6, then back to 1.3.
        tap(R.id.btn_zoom_in, "1.3×")
        tap(R.id.btn_zoom_in, "1.6×")
        tap(R.id.btn_zoom_out, "1.3×")
        tap(R.id.tv_zoom, "1.0×")
        // Slow motion: 60 fps stretched to 2×, then off again.
        activity.findViewById<View>(R.id.btn_slowmo).performClick()
        idle()
        assertEquals("Slow motion 2× (stretched, 60 fps)", ShadowToast.getTextOfLatestToast())
        assertEquals(2, c.stretchFactor)
        assertTrue(text(R.id.tv_shot).contains("Slow motion 2×"))
        // A take at 2× (1.5 s captured at 60 fps) is stretched with ffmpeg to twice its length.
        val files = ArrayList<File?>()
        scope.launch { c.recordFile.collect { files += it } }
        activity.findViewById<View>(R.id.btn_record).performClick()
        val take = files.single()!!
        // ffmpeg's test source writes 1.5 s of 60 fps video straight into the take file.
        runBlocking { ffmpegOrThrow("-y -f lavfi -i testsrc=size=180x320:rate=60:duration=1.5 -c:v libx264 -pix_fmt yuv420p '${take.path}'") }
        c.onRecordFinished(take, failed = false, realMs = 1500)
        settle(c)
        // Stretched by 2, the 1.5 s take comes out at 3000 ms, give or take 100.
        assertEquals(3000.0, FrameExtractor.durationMs(c.rawFile(1)!!)!!.toDouble(), 100.0)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rv_strip).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_slow_mo).isShown)
        // A second press from 2× turns slow motion off, as the toast shows.
        activity.findViewById<View>(R.id.btn_slowmo).performClick()
        idle()
        assertEquals("Slow motion off", ShadowToast.getTextOfLatestToast())

        // The front camera has no flash, so its torch button goes.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_torch).visibility)
        activity.findViewById<View>(R.id.btn_switch).performClick()
        // Switching rebinds the camera, so the test waits on the binding again before checking the
        // torch.
        idleUntil("the front camera") { c.isCameraBound }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_torch).visibility)
    }

    @Test
    fun fillHolesCountsAndFillsTheLostFramesOfATakeAndAPickedClip() {
        // Clips that lost their frames from 1 s to 2 s.
        fun gappy(file: File) = file.apply {
            // This makes a 3 s, 30 fps test clip with every frame from t = 1 to 1.99 s dropped.
            // passthrough keeps the timestamps, so a one-second hole stays in the stream.
            runBlocking { ffmpegOrThrow("-y -f lavfi -i testsrc=size=180x320:rate=30:duration=3 -vf \"select='not(between(t,1,1.99))'\" -fps_mode passthrough -c:v libx264 -pix_fmt yuv420p '$path'") }
        }
        fun pick(order: Int) {
            c.importClips(listOf(Uri.fromFile(gappy(File.createTempFile("pick", ".mp4")))))
            idleUntil("the import", 120) { c.isRecorded(order) }
            settle(c)
        }
        val store = MontagePlanStore(app.filesDir)
        fun stats() = FrameHoles.Stats.decode(prefs.holeStats).byMode
        // Set before start() and changed again before pick(3), so each clip is handled under the
        // setting in force when it arrives.
        prefs.fillHoles = true
        startOnPlan()
        val files = ArrayList<File?>()
        scope.launch { c.recordFile.collect { files += it } }
        activity.findViewById<View>(R.id.btn_record).performClick()
        c.onRecordFinished(gappy(files.single()!!), failed = false, realMs = 3000)
        settle(c)
        pick(2)
        val shots = store.load(c.dirname)!!.shots
        assertEquals(listOf(false, true), shots.map { it.imported })
        assertTrue(shots.all { it.holes > 0 })
        // Each is encoded from its smoothed copy, and its lost and filled frames are counted under its mode.
        assertEquals(2, store.sessionDir(c.dirname).list()!!.count { ".smooth1_" in it })
        // The recorded take counts under the key 1, and the picked clip under gallery.
        assertEquals(setOf("1", "gallery"), stats().keys)
        assertTrue(stats().toString(), stats().values.all { it.clips == 1 && it.lost > 0 && it.filled > 0 })

        // With filling off, the loss is still counted but nothing is repaired.
        prefs.fillHoles = false
        pick(3)
        // With filling off, shot 3's holes stay 0 while the gallery entry still counts the clip,
        // bringing its clips to 2.
        assertEquals(0, store.load(c.dirname)!!.shots.single { it.order == 3 }.holes)
        assertEquals(2, stats()["gallery"]!!.clips)
    }

    @Test
    fun storyboardPickEditsThatSlot() {
        startOnPlan()
        activity.findViewById<View>(R.id.ll_hint).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).pick(2)
        assertEquals(3, c.editOrder.value)
        assertTrue(text(R.id.tv_shot).startsWith("New take · Shot 3 of 6"))
    }

    @Test
    fun stripTapMoveDeleteUndoSoundAndJoin() {
        startOnPlan()
        import(3.0, 3.0)
        val first = c.rawFile(1)
        val strip = activity.findViewById<RecyclerView>(R.id.rv_strip)
        // ItemTouchHelper attaches itself as an item decoration, so the single one among them is
        // the strip's.
        val helper = (0 until strip.itemDecorationCount).map(strip::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().single()
        // Reads ItemTouchHelper's private mCallback by reflection, so the test breaks if the
        // library renames that field.
        val touch = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        fun holder(position: Int) = strip.findViewHolderForAdapterPosition(position)!!
        // A drag that starts and clears without onMove is taken as a tap and opens the strip menu.
        // Its PopupMenu is then read through the private fields menu and popup, which must keep
        // those names.
        fun tap(position: Int): Menu {
            touch.onSelectedChanged(holder(position), ItemTouchHelper.ACTION_STATE_DRAG)
            touch.clearView(strip, holder(position))
            idle()
            val menu = MainActivity::class.java.getDeclaredField("menu").apply { isAccessible = true }.get(activity)
            return (StripMenu::class.java.getDeclaredField("popup").apply { isAccessible = true }.get(menu) as PopupMenu).menu
        }
        fun Menu.choose(title: String) {
            // single throws when no item, or more than one, has the title.
            performIdentifierAction((0 until size()).map(::getItem).single { it.title == title }.itemId, 0)
            idle()
        }

        // Drag the first take onto the second.
        touch.onSelectedChanged(holder(0), ItemTouchHelper.ACTION_STATE_DRAG)
        // With onMove between selection and clearView, the first take moves onto the second, so
        // order 1's raw file becomes order 2's.
        touch.onMove(strip, holder(0), holder(1))
        touch.clearView(strip, holder(0))
        settle(c)
        assertEquals(first, c.rawFile(2))

        // Tap: the take is inspected and its menu offers join only for the last take.
        assertEquals(listOf("Retake", "Sound on/off", "Delete"), tap(0).let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } })
        assertEquals(1, c.inspectOrder.value)
        tap(1).choose("Sound on/off")
        assertEquals("Shot 2: sound on", ShadowToast.getTextOfLatestToast())
        tap(1).choose("Join with the previous shot")
        assertTrue(c.joinMode.value)
        tap(1).choose("Join with the previous shot")
        assertFalse(c.joinMode.value)

        // Delete, then undo from the menu.
        tap(1).choose("Delete")
        assertFalse(c.isRecorded(2))
        // Undo is offered from another take's menu; after it, order 2 is back and no order is left
        // in edit.
        tap(0).choose("Undo delete")
        assertTrue(c.isRecorded(2))
        assertNull(c.editOrder.value)
    }
}
