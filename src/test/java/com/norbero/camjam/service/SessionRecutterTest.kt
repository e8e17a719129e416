/*
 * Checks that recutting a recorded series onto another recipe fits takes to shots, reports placed,
 * skipped and dropped counts, and on success makes a new session folder current. series() writes
 * four small take files and a saved plan under one dirname, and recipe() builds a recipe from a
 * list of shot lengths. The recutter reads the series through the same MontagePlanStore and
 * Preferences the test inspects afterwards. The failure case checks that NothingFits carries its
 * stats and leaves the current session as it was.
 */
package com.norbero.camjam.service

import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.Shot
import com.norbero.camjam.screen.recutErrorText
import com.norbero.camjam.screen.recutStatsText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRecutterTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * Rooted in filesDir and shared by the fixture and the recutter, so both see the same session
     * folders.
     */
    private val store = MontagePlanStore(app.filesDir)
    private val preferences = Preferences(app)

    /** A series of four takes (3 s, 0.5 s, 3 s, 3 s). */
    private fun series(dirname: String): File {
        // The directory is created first because the take files are written into it before the
        // plan is saved.
        val dir = store.sessionDir(dirname).apply { mkdirs() }
        val shots = listOf(3000L, 500L, 3000L, 3000L).mapIndexed { i, ms ->
            File(dir, "${i + 1}.mp4").writeText("take ${i + 1}")
            // rawSize 6 is the byte length of the text "take N" written just above.
            RecordedShot(order = i + 1, recordedMs = ms, rawSize = 6)
        }
        store.save(dirname, MontagePlan("old", shots))
        return dir
    }

    /**
     * Each vararg value becomes one shot of that many milliseconds, with orders from 1; the id
     * also serves as the name.
     */
    private fun recipe(id: String, vararg ms: Long) = Recipe(id, id, ms.mapIndexed { i, d -> Shot(i + 1, d) })

    @Test
    fun aRecutSkipsShortTakesDropsTheRestAndBecomesTheCurrentSeries() = runBlocking {
        val old = series("1700000001")
        val stats = SessionRecutter(store, preferences).recut("1700000001", recipe("two", 2000, 2000))
        // Take 2 is under half of shot 2; takes 1 and 3 fill the two shots; take 4 has no shot left.
        assertEquals(listOf(2, 1, 1), listOf(stats.placed, stats.skipped, stats.dropped))
        assertEquals("2 shots placed · 1 skipped · 1 dropped", app.recutStatsText(stats))
        val dirname = preferences.sessionDirname
        // The new dirname is numeric and larger than the source's, so the recut goes to a fresh
        // folder.
        assertTrue(dirname.toLong() > 1700000001L)
        assertEquals("two", preferences.recipeId)
        val plan = store.load(dirname)!!
        assertEquals("two", plan.recipeId)
        assertEquals(listOf("1.mp4", "3.mp4"), plan.shots.map { it.rawName })
        // The second placed shot holds the copy of take 3, under its original file name.
        assertEquals("take 3", File(store.sessionDir(dirname), plan.shots[1].rawName).readText())
        // The source series still has all four takes, so the recut copies them rather than moving
        // them.
        assertEquals(4, old.list()!!.count { it.endsWith(".mp4") })
    }

    @Test
    fun nothingFitsCarriesItsStats() = runBlocking {
        series("1700000002")
        preferences.sessionDirname = "1700000002"
        try {
            SessionRecutter(store, preferences).recut("1700000002", recipe("long", 10_000))
            // Reached only if recut returns normally instead of throwing.
            fail("a 10 s shot takes none of the takes")
        } catch (e: SessionRecutter.NothingFits) {
            assertEquals(4, e.stats.skipped)
            assertEquals("Nothing fits: 0 shots placed · 4 skipped", app.recutErrorText(e))
        }
        // The failed recut leaves the session set before the call as the current one.
        assertEquals("1700000002", preferences.sessionDirname)
    }
}
