/*
 * Drives CatalogDialog under Robolectric against a StubServer, which `use` keeps open for each
 * test, opening the list either from the Settings catalog row or by calling show directly. The
 * shared dialog puts own-cut entries into ownCut and picked ids into selected, and it counts calls
 * of its fourth callback in none. The tests read these fields once idleUntil sees the change. show
 * waits until a new latest dialog holds the recipe list, and rows forces a layout pass so the
 * RecyclerView has child views to bind. Installs are checked through Preferences and a fresh
 * RecipeRepository because the dialog's own coroutine writes them.
 */
package com.norbero.camjam.screen.settings

import android.content.Intent
import android.net.Uri
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.norbero.camjam.R
import com.norbero.camjam.StubServer
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.databinding.ItemCatalogRowBinding
import com.norbero.camjam.idleUntil
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.recipe.RecipeRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The catalog dialog against the stand-in server: browse, search, topics, install and select, links. */
@RunWith(RobolectricTestRunner::class)
class CatalogDialogTest {
    /**
     * The activity is built first because the repository, the catalog and the dialog all take it
     * as their context, and the dialog runs its work in the activity's lifecycleScope.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val recipes = RecipeRepository(activity)
    private val catalog = RecipeCatalog(activity, recipes)
    private var ownCut: RecipeCatalog.Entry? = null
    /**
     * The trailing lambda stores the entry the dialog hands back after an own cut, and
     * welcomeTopicsFilterTheListOrFallBack waits for this field to become non-null.
     */
    private val dialog = CatalogDialog(activity, activity.lifecycleScope, catalog) { ownCut = it }
    private val selected = mutableListOf<String>()
    /**
     * Counts calls of the fourth callback given to show; the topic fallback and the failed fetch
     * each raise it to 1.
     */
    private var none = 0

    /** Waits for the catalog list that [open] shows. */
    private fun show(open: () -> Unit = { dialog.show({}, { selected += it }, emptySet(), { none++ }) }): AlertDialog {
        // Taking the latest dialog before opening lets the wait tell a freshly shown list from one
        // already on screen, as when the list is opened a second time after the install.
        val before = ShadowDialog.getLatestDialog()
        open()
        idleUntil("the list") {
            // The identity check skips the old dialog, and the rv_recipes lookup skips dialogs
            // without a list, such as an entry dialog.
            ShadowDialog.getLatestDialog().let { it !== before && it?.findViewById<RecyclerView>(R.id.rv_recipes) != null }
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The rows on screen. */
    private fun rows(list: AlertDialog): List<ItemCatalogRowBinding> {
        val rv = list.findViewById<RecyclerView>(R.id.rv_recipes)!!
        // A RecyclerView lays out no children until it is measured and laid out, so without this
        // pass rows would return nothing; exact 1080 by 1920 specs leave room for every row these
        // tests expect.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        // Only the children that are laid out get bound, so the size of this list is the number of
        // rows on screen after filtering.
        return (0 until rv.childCount).map { ItemCatalogRowBinding.bind(rv.getChildAt(it)) }
    }

    @Test
    fun browseSearchFilterInstallAndSelect() = StubServer().use {
        // Settings' catalog row.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The settings fragment is the one hosted in android.R.id.content, and the catalog row is
        // found in it by its preference key.
        val row = (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat)
            .findPreference<Preference>(Preferences.KEY_CATALOG)!!
        // Opening through the row's click goes through the settings screen's own dialog rather
        // than the dialog field.
        val list = show { row.performClick() }
        assertEquals("Recipe catalog (2026-12-01)", list.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        val first = rows(list).single()
        assertEquals("City walk", first.tvName.text.toString())
        assertEquals("5 shots, 12.0 s", first.tvMeta.text.toString())
        // Search: a word of the Spanish name finds it, another word hides it.
        list.findViewById<TextView>(R.id.et_search)!!.text = "paseo"
        assertEquals(1, rows(list).size)
        list.findViewById<TextView>(R.id.et_search)!!.text = "kitchen"
        assertEquals(0, rows(list).size)
        // Clearing the search restores the full list, so the chip check below tests the topic
        // filter on its own.
        list.findViewById<TextView>(R.id.et_search)!!.text = ""
        // Topic chips: only the topics present; checking one filters to it.
        val chips = list.findViewById<ChipGroup>(R.id.cg_topics)!!
        // Two chips mean that the served entries cover exactly two topics.
        assertEquals(2, chips.childCount)
        chips.getChildAt(0).performClick()
        assertEquals(1, rows(list).size)

        // Download a new entry from its dialog: installed, then selected.
        rows(list).single().root.performClick()
        val entry = ShadowDialog.getLatestDialog() as AlertDialog
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The install finishes on a coroutine, so the test waits until the selected recipe id in
        // the preferences switches to the new entry.
        idleUntil("the install") { Preferences(activity).recipeId == "citywalk01" }
        // A fresh repository reads from storage, so finding the name shows the recipe was written
        // there.
        assertEquals("City walk", RecipeRepository(activity).byId("citywalk01")!!.name)
        // Reopening the list shows the installed marker appended to the entry's meta line.
        assertEquals("5 shots, 12.0 s · installed", rows(show { row.performClick() }).single().tvMeta.text.toString())
    }

    @Test
    fun welcomeTopicsFilterTheListOrFallBack() = StubServer().use {
        // Passing the welcome topic travel narrows the list to the single matching row.
        val list = show { dialog.show({}, { selected += it }, setOf("travel"), { none++ }) }
        assertEquals(1, rows(list).size)
        // Own cut of a new entry installs it, then hands it back.
        rows(list).single().btnOwnCut.performClick()
        idleUntil("own cut") { ownCut != null }
        // The handed-back entry's recipeId resolves in the repository, so the install has finished
        // before the entry is passed on.
        assertEquals("City walk", recipes.byId(ownCut!!.recipeId)!!.name)
        // No entry on these topics: the caller's fallback runs instead of a list.
        dialog.show({}, { selected += it }, setOf("food"), { none++ })
        idleUntil("the fallback") { none == 1 }
    }

    @Test
    fun failedFetchIsReported() {
        // With no StubServer running, the fetch fails and the same fourth callback runs.
        dialog.show({}, { selected += it }, emptySet(), { none++ })
        idleUntil("the failure") { none == 1 }
        // Passing the toast text as the message shows the actual text if the assertion fails.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Could not load the catalog"))
    }

    @Test
    fun linkOpensSettingsThatInstallsItsRecipe() = StubServer().use {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://recipe-share.example/r/citywalk01"))
        val router = Robolectric.buildActivity(RecipeLinkActivity::class.java, link).setup().get()
        // The link activity hands off by starting SettingsActivity, and nextStartedActivity
        // captures that intent.
        val next = shadowOf(router).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        val folder = next.getStringExtra("recipe_link")!!
        // The extra carries the link as a folder path ending in a slash.
        assertEquals("https://recipe-share.example/r/citywalk01/", folder)
        // Starting Settings with that intent is enough to install and select the recipe, with no
        // clicks.
        Robolectric.buildActivity(SettingsActivity::class.java, next).setup()
        idleUntil("the install") { Preferences(activity).recipeId == "citywalk01" }
        assertEquals("City walk", RecipeRepository(activity).byId("citywalk01")!!.name)
    }
}
