package com.norbero.camjam.service

import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.StubServer
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.idleUntil
import com.norbero.camjam.screen.main.MainActivity
import com.norbero.camjam.screen.main.UpdateOfferDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The update feed of the stand-in server (release 300; the app is 294). */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val preferences = Preferences(app)
    private val updater = AppUpdater(app, preferences)

    @Test
    fun checkFindsTheNewerReleaseAndDownloadsIt() = StubServer().use {
        runBlocking {
            val release = updater.check()
            assertTrue(release.isNewer)
            assertEquals("1.0.300-5e1d2c0", release.versionName)
            assertEquals("1.0.300-5e1d2c0 (2026-12-10)", updater.describe(release))
            val percents = mutableListOf<Int>()
            val apk = updater.download(release) { percents += it }
            assertEquals(100, percents.last())
            assertEquals(File("stubs/server/camjam-1.0.300.apk").readBytes().toList(), apk.readBytes().toList())
            assertEquals("content://com.norbero.camjam.update/update/camjam-300.apk", updater.installIntent(apk).data.toString())
        }
    }

    @Test
    fun offerShownDeclinedAndNotShownAgain() = StubServer().use {
        val offer = runBlocking { updater.offer() }!!
        assertEquals(300, offer.versionCode)
        val fragments = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        idleUntil("the offer") { (fragments.findFragmentByTag("update_offer") as UpdateOfferDialog?)?.dialog?.isShowing == true }
        ((fragments.findFragmentByTag("update_offer") as UpdateOfferDialog).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil("later") { preferences.updateDeclinedCode == 300 }
        assertTrue(preferences.updateDeclinedAt > 0)
        assertNull(runBlocking { updater.offer() })
    }
}
