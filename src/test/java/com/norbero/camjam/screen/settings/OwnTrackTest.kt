/*
 * Drives the own-track import from the settings screen in two flows: the welcome's own-song choice
 * on first launch, and the re-cut of a saved session. Both reach SettingsActivity, answer its
 * audio picker with a generated click track through pickTrack, and then use readyDialog to wait
 * for the recipe dialog that holds a plan view. await idles the main looper and polls, because the
 * import runs on other threads. The first test changes the genre and checks the rebuilt notes, the
 * stored recipe and the preferences. The second test seeds a saved session and checks which takes
 * survive the re-cut.
 */
package com.norbero.camjam.screen.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.Dramaturgy
import com.norbero.camjam.montage.Genre
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.service.clickTrack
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

/** From the settings screen: own track import with its knobs, and the re-cut with an own track. */
@RunWith(RobolectricTestRunner::class)
class OwnTrackTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val prefs = Preferences(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; the import works on other threads meanwhile. */
    private fun <T> await(what: String, done: () -> T?): T {
        // Each wait gives up after 60 s of wall-clock time.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            idle()
            // done returns null until it is ready, so its first non-null value ends the wait and
            // is handed back; for readyDialog, that value is the showing dialog itself.
            done()?.let { return it }
            // check throws an IllegalStateException with the message "no" plus what, so a timeout
            // names the step that stalled.
            check(System.currentTimeMillis() < deadline) { "no $what" }
            // The sleep gives the import threads time to run between looper idles.
            Thread.sleep(50)
        }
    }

    /** The picker's answer: a click track at 125 BPM. */
    private fun pickTrack(activity: Activity) {
        // The settings screen must already have asked for a track; otherwise there is no pending
        // request for the picker result to answer.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        // The 125.0 passed here is what the recipe notes later report as the track's BPM.
        val track = clickTrack(app.cacheDir, 125.0, 4, 500L, 40)
        // receiveResult delivers the file URI as if the system picker had returned it, which
        // starts the import.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(track)))
    }

    /**
     * Other dialogs are skipped until one is showing and holds tv_plan; its title then tells a
     * first import apart from a re-cut.
     */
    private fun readyDialog(title: String) = await("recipe dialog") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.tv_plan) != null }
    }.also { assertEquals(title, it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()) }

    @Test
    fun theOwnSongChoiceImportsATrackWhoseKnobsRebuildItsRecipe() {
        // Seeding the last genre as TRIP is why the first draft's notes begin with Trip.
        prefs.lastGenre = Genre.TRIP.name
        // The welcome's own-song choice on the first launch opens Settings to pick a track.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // single requires the welcome to be the only AlertDialog shown, and position 6 is its
        // own-song choice.
        shadowOf(ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single().listView).performItemClick(6)
        val launch = shadowOf(main).nextStartedActivity
        // The pick_track extra makes Settings open the audio picker straight away.
        assertTrue(launch.getBooleanExtra("pick_track", false))
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()
        pickTrack(activity)
        val dialog = readyDialog("Recipe ready")
        val notes = dialog.findViewById<TextView>(R.id.tv_notes)!!
        assertTrue(notes.text.toString(), notes.text.startsWith("Trip; Story; 14 shots, 30.7 s\n125.0 BPM, 4 beats per bar"))
        // Food brings its own dramaturgy, the magic trick, and the recipe is drafted again.
        dialog.findViewById<Spinner>(R.id.sp_genre)!!.setSelection(Genre.FOOD.ordinal)
        // Changing the genre redrafts the recipe off the main thread, so the test waits until the
        // notes name Food.
        await("rebuild") { notes.text.takeIf { it.startsWith("Food; Magic trick") } }
        // The dramaturgy spinner follows the genre, switching to the magic trick without being
        // touched.
        assertEquals(Dramaturgy.MAGIC.ordinal, dialog.findViewById<Spinner>(R.id.sp_drama)!!.selectedItemPosition)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming stores a recipe whose id starts with track-, records the chosen genre, and
        // clears the session name so a new series begins.
        assertTrue(prefs.recipeId.startsWith("track-"))
        assertEquals(Genre.FOOD.name, prefs.lastGenre)
        assertEquals("", prefs.sessionDirname)
        val screen = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val recipe = screen.recipes.byId(prefs.recipeId)!!
        // The recipe row's summary shows the new recipe's name once the dialog closes.
        assertEquals(recipe.name, screen.findPreference<Preference>(Preferences.KEY_RECIPE_ID)!!.summary)
        assertEquals(listOf("Where we are", "Same frame: something appears"), recipe.shots.take(2).map { it.hint })
    }

    @Test
    fun theRecutWithAnOwnTrackKeepsTheTakesThatFit() {
        val store = MontagePlanStore(app.filesDir)
        // Takes of 5 s, 0.5 s and 3 s: the second is too short for the drafted track's 1.9 s bars.
        val takes = listOf(5000L, 500L, 3000L).mapIndexed { i, ms ->
            File(store.sessionDir("1700000000").apply { mkdirs() }, "${i + 1}.mp4").writeText("take")
            // Orders are 1-based so that each shot matches the numbered take file written beside
            // it.
            RecordedShot(order = i + 1, recordedMs = ms, rawSize = 4)
        }
        store.save("1700000000", MontagePlan("first-steps", takes))
        prefs.recipeId = "first-steps"
        // Pointing the preferences at this session is what makes the draft-session row act on it.
        prefs.sessionDirname = "1700000000"
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        screen.findPreference<Preference>(Preferences.KEY_DRAFT_SESSION)!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        pickTrack(activity)
        readyDialog("Re-cut: Recipe ready").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The re-cut reports its result in a toast, so the wait looks for one that mentions placed
        // shots.
        await("re-cut") { ShadowToast.getTextOfLatestToast()?.takeIf { "placed" in it } }
        // Of the three takes, the 500 ms one is skipped, leaving two placed.
        assertEquals("2 shots placed · 1 skipped", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.recipeId.startsWith("track-"))
        // The re-cut plan is saved under the session name currently in the preferences and carries
        // the new track recipe's id.
        val plan = store.load(prefs.sessionDirname)!!
        assertEquals(prefs.recipeId, plan.recipeId)
        // Take 2 is dropped, and the kept takes keep their file names.
        assertEquals(listOf("1.mp4", "3.mp4"), plan.shots.map { it.rawName })
    }
}
