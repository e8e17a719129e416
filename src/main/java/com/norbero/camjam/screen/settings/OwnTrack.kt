package com.norbero.camjam.screen.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.norbero.camjam.R
import com.norbero.camjam.extension.toast
import com.norbero.camjam.montage.Genre
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.screen.RecutDialog
import com.norbero.camjam.screen.recutErrorText
import com.norbero.camjam.screen.recutStatsText
import com.norbero.camjam.screen.withProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Picks an audio file; the input tells whether the recipe made from it re-cuts the series. */
private class PickTrack : ActivityResultContract<Boolean, Pair<Uri, Boolean>?>() {
    private val content = ActivityResultContracts.GetContent()
    private var recut = false
    override fun createIntent(context: Context, input: Boolean): Intent =
        content.createIntent(context, "audio/*").also { recut = input }
    override fun parseResult(resultCode: Int, intent: Intent?) = content.parseResult(resultCode, intent)?.let { it to recut }
}

/** The picker behind the own-track row, the pick_track extra and the re-cut's own-track button. */
internal fun SettingsFragment.trackPicker(): ActivityResultLauncher<Boolean> =
    registerForActivityResult(PickTrack()) { picked -> picked?.let { (uri, recut) -> importTrack(uri, recut) } }

/** Imports the picked track behind a progress dialog, then offers its recipe. */
internal fun SettingsFragment.importTrack(uri: Uri, recut: Boolean) {
    val context = requireContext()
    val last = Genre.entries.firstOrNull { it.name == preferences.lastGenre }
    lifecycleScope.launch {
        val result = withProgress(
            context, getString(R.string.track_import_title), getString(R.string.track_step_copy),
            getString(R.string.track_import_failed),
        ) { step -> importTrackResult(uri, last ?: Genre.WALK, step) } ?: return@launch
        RecipeReadyDialog(context, layoutInflater, lifecycleScope, importer).show(result, recut, last, { recipe, genre ->
            genre?.let { preferences.lastGenre = it.name }
            if (recut) recutSeries(recipe) else preferences.startSeries(recipe.id)
            refresh()
        }, onLater = {})
    }
}

/** The re-cut row: the series is re-cut with a recipe, or with a track imported for it. */
internal fun SettingsFragment.showRecut() {
    if (planStore.load(preferences.sessionDirname)?.shots.isNullOrEmpty()) {
        requireContext().toast(getString(R.string.track_recut_empty))
        return
    }
    RecutDialog.show(
        requireContext(), getString(R.string.track_recut_title), recipes.recipes, preferences.recipeId,
        chooseRecipeForRecut(recipes), { pickTrack.launch(true) }, { recutSeries(it) },
    )
}

/** Re-cuts the current series with [target] and tells how its takes fared. */
internal fun SettingsFragment.recutSeries(target: Recipe) {
    val context = requireContext()
    lifecycleScope.launch {
        val text = try {
            context.recutStatsText(recutResult(preferences.sessionDirname, target))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            context.recutErrorText(e)
        }
        refresh()
        context.toast(text)
    }
}
