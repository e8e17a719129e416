package com.norbero.camjam.screen.main

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.extension.toast
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.recipe.RecipeTopic
import com.norbero.camjam.screen.AnimaticDialog
import com.norbero.camjam.screen.settings.CatalogDialog
import com.norbero.camjam.screen.settings.SettingsActivity

/**
 * First-launch welcome: six topic choices, "I have my own song" and "not sure yet".
 */
class Welcome(
    private val activity: AppCompatActivity,
    private val preferences: Preferences,
    private val recipes: RecipeRepository,
    private val catalog: RecipeCatalog,
    private val onSelected: () -> Unit,
    private val onDone: () -> Unit,
) {
    fun show() {
        // Items appear in enum order, and `which` indexes this same list.
        val choices = Choice.entries
        AlertDialog.Builder(activity)
            .setTitle(R.string.welcome_title)
            .setItems(choices.map { activity.getString(it.label) }.toTypedArray()) { _, which ->
                pick(choices[which])
            }
            .setCancelable(false) // only a choice closes the welcome
            .show()
    }

    private fun pick(choice: Choice) {
        // Set on every choice, before its branch runs.
        preferences.welcomeDone = true
        when (choice) {
            // Own song: pick a track in Settings.
            Choice.OWN_TRACK -> {
                activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("pick_track", true))
                // Returns early, so the own-song choice never reaches onDone().
                return
            }
            // "Not sure yet": the default recipe, with its animatic; the toast
            // only when no animatic was shown.
            Choice.UNSURE -> {
                val recipe = recipes.default()
                val shown = AnimaticDialog.showRecipe(activity, recipes, recipe)
                select(recipe, toast = !shown)
            }
            // A topic card → the catalog filtered to the choice's topics; a pick
            // selects its recipe, falling back to a matching local one.
            else -> {
                // The catalog filter and local() both compare these topic ids as strings.
                val ids = choice.topics.map { it.id }.toSet()
                // The catalog's own-cut action opens Settings with that recipe's id.
                CatalogDialog(activity, activity.lifecycleScope, catalog) { entry ->
                    activity.startActivity(
                        Intent(activity, SettingsActivity::class.java).putExtra("own_cut", entry.recipeId),
                    )
                }.show(
                    { recipes.reload() },
                    { id ->
                        val recipe = recipes.byId(id)
                        // An id the repository does not know falls back to a non-draft local
                        // recipe sharing a chosen topic, else the default.
                        if (recipe != null) select(recipe) else select(local(ids))
                    },
                    ids,
                    { select(local(ids)) },
                )
            }
        }
        // Only the UNSURE and topic choices reach this line.
        onDone()
    }

    /** Match the subject against local recipes: the first non-draft recipe
     *  sharing a topic with [topics], else the default one. */
    private fun local(topics: Set<String>): Recipe =
        recipes.recipes.firstOrNull { recipe -> !recipe.draft && recipe.topics.any { it in topics } }
            ?: recipes.default()

    private fun select(recipe: Recipe, toast: Boolean = true) {
        // The series is started before the toast and onSelected, so both see the new recipe.
        preferences.startSeries(recipe.id)
        if (toast) activity.toast(activity.getString(R.string.welcome_selected, recipe.name))
        onSelected()
    }

    /** [topics] filter the catalog and the local recipes. */
    private enum class Choice(
        val label: Int,
        val topics: Set<RecipeTopic>,
    ) {
        HOME(R.string.welcome_home, setOf(RecipeTopic.HOME)),
        /**
         * A recipe matches a choice if it shares any one of its topics.
         */
        TRAVEL(R.string.welcome_travel, setOf(RecipeTopic.TRAVEL, RecipeTopic.NATURE)),
        EVENTS(R.string.welcome_events, setOf(RecipeTopic.EVENTS)),
        BUSINESS(R.string.welcome_business, setOf(RecipeTopic.BUSINESS, RecipeTopic.FOOD, RecipeTopic.REALESTATE)),
        CREATORS(R.string.welcome_creators, setOf(RecipeTopic.CREATORS)),
        WELLNESS(R.string.welcome_wellness, setOf(RecipeTopic.WELLNESS)),
        /**
         * These two have their own branches in pick(), so their empty topic sets never filter
         * anything.
         */
        OWN_TRACK(R.string.welcome_own_track, emptySet()),
        UNSURE(R.string.welcome_unsure, emptySet()),
    }
}
