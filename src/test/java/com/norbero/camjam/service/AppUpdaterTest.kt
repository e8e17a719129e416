/*
 * Exercises the update flow against a local StubServer in two ways: from the settings screen's
 * check, and from the offer dialog on the main screen. Each test opens the server with use, so the
 * server is closed even when an assertion throws. The UI is driven through Robolectric, and
 * idleUntil waits for each asynchronous fetch, download or preference write to land. The
 * class-level updater and preferences share one application context, so a decline recorded through
 * the dialog is seen by the second offer() call.
 */
package com.norbero.camjam.service

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.StubServer
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.idleUntil
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.screen.main.UpdateOfferDialog
import com.norbero.camjam.screen.settings.SettingsActivity
import com.norbero.camjam.screen.settings.SettingsFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The update feed of the stand-in server (release 300; the app is 294). */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * The Robolectric application; the Preferences and AppUpdater built on it read and write the
     * same stored settings the activities use.
     */
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val preferences = Preferences(app)
    private val updater = AppUpdater(app, preferences)

    @Test
    fun settingsCheckFindsTheNewerReleaseAndInstallsItsDownload() = StubServer().use {
        // setup() runs create, start and resume, so the settings fragment is attached before its
        // preference is clicked.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        screen.checkUpdate.performClick()
        // Returns the latest dialog only while it is an AlertDialog still on screen, else null, so
        // the waits below keep polling.
        fun shown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        // The title reads "Update available" only once the feed has been fetched and a newer
        // release found.
        idleUntil("the release") { shown()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Update available" }
        assertTrue(screen.checkUpdate.summary.toString().contains("1.0.300-5e1d2c0 (2026-12-10)"))
        shown()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts the download; the wait ends once an activity start, the
        // installer intent, is queued on the settings activity.
        idleUntil("the installer") { shadowOf(settings).peekNextStartedActivity() != null }
        // The installer gets a content URI into the update folder, not a file path.
        assertEquals("content://com.norbero.camjam.update/update/camjam-300.apk", shadowOf(settings).nextStartedActivity.data.toString())
        // A byte-for-byte match between the served APK and the copy under cacheDir/update shows
        // the download was written completely.
        assertEquals(File("stubs/server/camjam-1.0.300.apk").readBytes().toList(), File(app.cacheDir, "update/camjam-300.apk").readBytes().toList())
    }

    @Test
    fun offerShownDeclinedAndNotShownAgain() = StubServer().use {
        // offer() suspends, so runBlocking runs it on the test thread; a non-null result means a
        // newer release is on offer.
        val offer = runBlocking { updater.offer() }!!
        assertEquals(300, offer.versionCode)
        val fragments = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        // The main activity shows the offer by itself as a dialog fragment tagged update_offer;
        // the wait covers both the fragment being added and its dialog showing.
        idleUntil("the offer") { (fragments.findFragmentByTag("update_offer") as UpdateOfferDialog?)?.dialog?.isShowing == true }
        ((fragments.findFragmentByTag("update_offer") as UpdateOfferDialog).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button stores the declined version code and a timestamp asynchronously.
        idleUntil("later") { preferences.updateDeclinedCode == 300 }
        assertTrue(preferences.updateDeclinedAt > 0)
        // Once 300 is declined, the same feed produces no offer.
        assertNull(runBlocking { updater.offer() })
    }
}
