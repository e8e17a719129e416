package com.norbero.camjam.screen

import android.content.Context
import android.net.Uri

import com.norbero.camjam.R
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.label

/**
 * The re-cut picker: a list of recipes with the current one marked. The neutral button
 * switches to the user's own track; the positive button re-cuts with the selected recipe.
 */
object RecutDialog {
    fun show(
        context: Context,
        title: String,
        recipes: List<Recipe>,
        currentId: String?,
        music: (Recipe) -> Uri,
        onOwnTrack: () -> Unit,
        onRecipe: (Recipe) -> Unit,
    ) {
        // Labels follow the order of recipes, so index i of labels names recipes[i]; only the
        // current recipe's label is wrapped in the "current" text.
        val labels = recipes.map { r ->
            if (r.id == currentId) context.getString(R.string.recut_current, r.label(context))
            else r.label(context)
        }
        RecipePicker.show(context, title, recipes, currentId, labels, music) { b, selected ->
            b.setNegativeButton(android.R.string.cancel, null)
            b.setNeutralButton(R.string.recut_own_track) { _, _ -> onOwnTrack() }
            // selected() is read when the button is clicked, so the re-cut uses the choice shown
            // at that moment.
            b.setPositiveButton(R.string.recut_action) { _, _ -> onRecipe(selected()) }
        }
    }
}
