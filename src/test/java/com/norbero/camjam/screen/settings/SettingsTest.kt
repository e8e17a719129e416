/*
 * Exercises the jobs of SettingsActivity through its preference rows and dialogs: choosing a
 * recipe, switching series in the projects list, plain settings read back through their readers,
 * licence texts, and the engineering page's encoder bench and camera report. Helpers open the
 * activity, find the PreferenceFragmentCompat in android.R.id.content, click a row and idle the
 * main looper so a dialog is showing before the next step. nextDownload fixes the row id of the
 * next insert so that a file saved to the MediaStore Downloads collection can be read back. The
 * bench and camera tests poll against deadlines because their work runs off the main thread.
 */
package com.norbero.camjam.screen.settings

import android.content.ContentUris
import android.content.DialogInterface
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.button.MaterialButton
import com.norbero.camjam.MainApp
import com.norbero.camjam.R
import com.norbero.camjam.pick
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.extension.lang
import com.norbero.camjam.montage.EncodeProfile
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.montage.Slots
import com.norbero.camjam.recipe.Aspect
import com.norbero.camjam.recipe.Lang
import com.norbero.camjam.service.BenchWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen's jobs, driven through its rows and dialogs. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val prefs = Preferences(app)

    /**
     * Each call builds a new activity, so a screen opened after preferences change builds its
     * summaries from the new values.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.screen() =
        supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    private fun SettingsActivity.click(key: String) {
        screen().findPreference<Preference>(key)!!.performClick()
        // Idling runs the posted work, so any dialog the click opens is showing when click
        // returns.
        idle()
    }

    /** Reads back the next file saved to the Downloads collection, through the content resolver. */
    private fun nextDownload(): () -> String {
        // Fixing the next inserted row id to 1 makes the URI built below point at the saved file,
        // so this must run before the click that saves.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(1)
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        // The read is returned as a lambda so it can run after the save has finished.
        return { app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.button(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun choosingARecipeStartsANewSeriesWithIt() {
        // A second recipe is written into filesDir/recipes with one 2000 ms shot, and the
        // first-steps track asset is copied in so the recipe has a track file.
        val dir = File(app.filesDir, "recipes/second").apply { mkdirs() }
        File(dir, "recipe.json").writeText("""{"id":"second","name":"Second","shots":[{"order":1,"durationMs":2000}]}""")
        app.assets.open("recipes/first-steps/track.m4a").use { i -> File(dir, "track.m4a").outputStream().use { i.copyTo(it) } }
        prefs.sessionDirname = "1700000000"
        // A current session plus welcomeDone lets MainActivity start without the welcome dialog.
        prefs.welcomeDone = true
        // From the camera screen's settings button.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.btn_settings).performClick()
        // Settings is started from the intent that the settings button fired.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        // Pausing and stopping the camera screen sets up the later restart, which must pick up the
        // new recipe.
        main.pause().stop()
        activity.click(Preferences.KEY_RECIPE_ID)
        dialog().pick(1)
        dialog().button(DialogInterface.BUTTON_POSITIVE)
        assertEquals("second", prefs.recipeId)
        // An empty session name means the next shot starts a new series.
        assertEquals("", prefs.sessionDirname)
        assertEquals("Second", activity.screen().findPreference<Preference>(Preferences.KEY_RECIPE_ID)!!.summary)
        // Back on the camera screen, it follows the new recipe.
        main.restart().resume()
        idle()
        // The one-shot recipe makes the camera screen show shot 1 of 1.
        assertTrue(main.get().findViewById<TextView>(R.id.tv_shot).text.startsWith("Shot 1 of 1"))
    }

    @Test
    fun projectsListSwitchesTheSeriesAndKeepsItsSort() {
        val store = MontagePlanStore(app.filesDir)
        // The two sessions differ in size, 10 versus 1000 bytes, so the size sort orders them
        // apart.
        for ((dirname, bytes) in listOf("1700000000" to 10, "1700090000" to 1000)) {
            File(store.sessionDir(dirname).apply { mkdirs() }, "1.mp4").writeBytes(ByteArray(bytes))
            store.save(dirname, MontagePlan("first-steps", listOf(RecordedShot(order = 1, recordedMs = 2000, rawSize = bytes.toLong()))))
        }
        val activity = open()
        activity.click(Preferences.KEY_PROJECTS)
        val sort = dialog().findViewById<MaterialButton>(R.id.btn_sort)!!
        // The sort button starts at Date, and each click advances it and stores the new order in
        // listSort.
        assertEquals("Date", sort.text)
        sort.performClick()
        assertEquals("NAME", prefs.listSort)
        dialog().dismiss()
        activity.click(Preferences.KEY_PROJECTS)
        // Reopening the list shows the stored order, so the sort outlives the dialog.
        assertEquals("Name", dialog().findViewById<MaterialButton>(R.id.btn_sort)!!.text)
        dialog().findViewById<MaterialButton>(R.id.btn_sort)!!.performClick()
        assertEquals("SIZE", prefs.listSort)
        // Under the size sort, the pick at position 1 lands on the 10-byte session, whose dirname
        // and recipe become current.
        dialog().pick(1)
        assertEquals("1700000000", prefs.sessionDirname)
        assertEquals("first-steps", prefs.recipeId)
    }

    @Test
    fun plainSettingsReachTheirReaders() {
        val screen = open().screen()
        // Setting a value on the preference writes it through to the preferences, which
        // Slots.setting then reads.
        screen.findPreference<ListPreference>(Preferences.KEY_MAX_SLOTS)!!.value = "3"
        assertEquals(3, Slots.setting(prefs.maxSlots))
        screen.findPreference<SeekBarPreference>(Preferences.KEY_ONION_ALPHA)!!.value = 80
        assertEquals(80, prefs.onionAlpha)
        screen.findPreference<ListPreference>(Preferences.KEY_LANGUAGE)!!.value = "es"
        assertEquals(Lang.ES, app.lang())
        // Each of these rows is a switch that starts off, so one click turns every one of them on.
        for (key in listOf(Preferences.KEY_FULL_HD, Preferences.KEY_GUIDE_GRID, Preferences.KEY_GUIDE_LEVEL,
            Preferences.KEY_DEBUG_REPORTS, Preferences.KEY_FILL_HOLES)) {
            screen.findPreference<Preference>(key)!!.performClick()
        }
        assertTrue(prefs.fullHd && prefs.showGrid && prefs.showLevel && prefs.debugReports && prefs.fillHoles)
        // With full HD on, portrait encoding is 1920 pixels tall.
        assertEquals(1920, EncodeProfile.of(Aspect.PORTRAIT, prefs.fullHd).height)
        // Smoothing turned off by a failure shows why; turning it on clears the failure.
        prefs.smoothSlowMo = false
        // The failure is seeded before a new screen opens so that the smoothing row's summary is
        // built from it.
        prefs.smoothFailure = "17.12 10:00 — rife"
        val again = open().screen().findPreference<Preference>(Preferences.KEY_SMOOTH_SLOW_MO)!!
        assertEquals("Turned off after a failure: 17.12 10:00 — rife", again.summary)
        // Turning smoothing back on also clears the stored failure text.
        again.performClick()
        assertTrue(prefs.smoothSlowMo)
        assertEquals("", prefs.smoothFailure)
    }

    @Test
    fun licencesShowTheNoticesAndBothTexts() {
        open().click(SettingsFragment.KEY_LICENSES)
        // The text sits in the dialog's own ScrollView (the message area is a NestedScrollView).
        fun scroll(v: View): ScrollView? = v as? ScrollView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { scroll(g.getChildAt(it)) } }
        // The text is searched again on each call because the button presses below change what the
        // dialog shows.
        fun text() = (scroll(dialog().window!!.decorView)!!.getChildAt(0) as TextView).text.toString()
        assertTrue(text().contains("Apache License 2.0"))
        // The neutral button leads to the LGPL text; positive and then negative lead on to the GPL
        // text.
        dialog().button(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(text().contains("GNU LESSER GENERAL PUBLIC LICENSE"))
        dialog().button(DialogInterface.BUTTON_POSITIVE)
        dialog().button(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(text().contains("GNU GENERAL PUBLIC LICENSE"))
    }

    @Test
    fun engineeringShowsTheEncoderFailureAndRunsTheBench() {
        // WorkManager must be set up before the bench is queued, using the app's worker factory so
        // BenchWorker can be built and a synchronous executor so the work runs in the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setWorkerFactory(app.workerFactory).setExecutor(SynchronousExecutor()).build(),
        )
        prefs.hwEncoder = false
        // The summary below keeps only the part of this failure text before the dash.
        prefs.hwEncoderFailure = "17.12 10:00 — rc 1: Unknown encoder 'h264_mediacodec'"
        val activity = open()
        // The engineering row replaces the content fragment with EngineeringFragment.
        activity.click("engineering")
        val engineering = activity.supportFragmentManager.findFragmentById(android.R.id.content) as EngineeringFragment
        val switch = engineering.findPreference<Preference>(Preferences.KEY_HW_ENCODER)!!
        assertEquals("Hardware encoder failed: 17.12 10:00", switch.summary)
        switch.performClick()
        assertTrue(prefs.hwEncoder)
        // Turning the encoder on restores the row's default summary.
        assertEquals(app.getString(R.string.settings_hw_encoder_summary), switch.summary)

        // The download reader is set up before the bench starts, since the bench saves its report
        // there.
        val saved = nextDownload()
        engineering.findPreference<Preference>(Preferences.KEY_ENCODER_BENCH)!!.performClick()
        val deadline = System.currentTimeMillis() + 120_000
        var info: WorkInfo
        do {
            idle()
            Thread.sleep(100)
            // The bench is queued as unique work named bench, and single requires exactly one
            // entry.
            info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bench").get().single()
            check(System.currentTimeMillis() < deadline) { "bench still ${info.state}" }
        } while (!info.state.isFinished)
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val report = info.outputData.getString(BenchWorker.KEY_REPORT)!!
        // The report must have an x264 line with seconds and a failed mediacodec line.
        assertTrue(report, Regex("x264: [0-9.]+ s\nmediacodec: failed.*").matches(report))
        // The file saved to Downloads holds the same report text as the work output.
        assertTrue(saved().contains(report))
        // Idling once more lets the finished work post its toast.
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast(), Regex("Encoder bench: x264.*Saved: Download/CamJam-bench-.*\\.txt").matches(ShadowToast.getTextOfLatestToast()))
    }

    @Test
    fun cameraReportIsSavedAndAnnounced() {
        val saved = nextDownload()
        open().apply { click("engineering") }
            .supportFragmentManager.findFragmentById(android.R.id.content)!!
            .let { (it as EngineeringFragment).findPreference<Preference>(Preferences.KEY_CAMERA_REPORT)!!.performClick() }
        val deadline = System.currentTimeMillis() + 60_000
        // The camera report runs off the main thread, so the loop idles and sleeps until its toast
        // appears, for at most 60 s.
        while (!ShadowToast.getTextOfLatestToast().startsWith("Camera report saved")) {
            idle()
            Thread.sleep(100)
            check(System.currentTimeMillis() < deadline) { "report still running: ${ShadowToast.getTextOfLatestToast()}" }
        }
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Camera report saved: Download/CamJam-camera-.*\\.txt")))
        // The saved report includes a high-speed probe section.
        assertTrue(saved().contains("== high-speed probe"))
    }
}
