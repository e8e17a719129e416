/*
 * Checks RecipeCatalog against StubServer on its fixed port. A fetched entry starts as NEW, and
 * installing it stores the recipe and its track in RecipeRepository and makes it INSTALLED. A
 * higher version on the server then turns it to UPDATE. The two servers run one after the other
 * because both bind the same port.
 */
package com.norbero.camjam.recipe

import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.StubServer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The entry states against the installed recipes, and a fetch with no server. */
@RunWith(RobolectricTestRunner::class)
class RecipeCatalogTest {
    @get:Rule val temp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val recipes = RecipeRepository(app)
    private val catalog = RecipeCatalog(app, recipes)

    @Test
    fun statesFollowTheInstallAndTheServersVersion() = runBlocking {
        // use closes the server at the end of the block, which frees the port for the second
        // server below.
        val entry = StubServer().use {
            val index = catalog.fetch()
            assertEquals("2026-12-01", index.updated)
            val entry = index.recipes.single()
            assertEquals("Paseo por la ciudad", entry.name(Lang.ES))
            assertEquals(RecipeCatalog.State.NEW, catalog.state(entry))
            val steps = mutableListOf<String>()
            val recipe = catalog.install(entry) { steps += it }
            assertEquals("citywalk01", recipe.id)
            // The progress callback's last report must end in 100%; the report itself is the
            // failure message.
            assertTrue(steps.last(), steps.last().endsWith("100%"))
            assertEquals(recipe, recipes.byId("citywalk01"))
            // The installed track must match the server's file byte for byte.
            assertEquals(File("stubs/server/catalog/citywalk01/track.m4a").readBytes().toList(),
                recipes.musicFile(recipe).readBytes().toList())
            assertEquals(RecipeCatalog.State.INSTALLED, catalog.state(entry))
            entry
        }
        // The server's copy of the folder changes: its version goes up.
        val root = temp.newFolder("server")
        File("stubs/server").copyRecursively(root)
        // This is a plain text replace, so it needs the exact spacing found in index.json; if it
        // matches nothing, the state stays INSTALLED and the next assertion fails.
        File(root, "catalog/index.json").apply { writeText(readText().replace("\"version\": 1", "\"version\": 2")) }
        StubServer(root).use {
            val newer = catalog.fetch().recipes.single()
            assertEquals(RecipeCatalog.State.UPDATE, catalog.state(newer))
            catalog.install(newer) {}
            assertEquals(RecipeCatalog.State.INSTALLED, catalog.state(newer))
            // Any version above the installed one counts as UPDATE, not just the one last fetched.
            assertEquals(RecipeCatalog.State.UPDATE, catalog.state(entry.copy(version = 3)))
        }
    }

    @Test(expected = IOException::class)
    fun fetchFailsWithoutTheServer() {
        // No server listens on the port any more, so the connection fails and the expected
        // IOException ends the test.
        runBlocking { catalog.fetch() }
    }
}
