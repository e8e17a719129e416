package com.norbero.camjam.screen

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.norbero.camjam.R
import com.norbero.camjam.montage.ShotCut
import com.norbero.camjam.montage.Storyboard
import com.norbero.camjam.recipe.Recipe

/**
 * The storyboard of a recipe: one row per slot, titled with the recipe's name and summary.
 * Rows can be picked only when [onPick] is given and the recipe is not open-ended.
 */
object StoryboardDialog {
    /**
     * When status is not given, every slot is shown as PLANNED.
     */
    fun show(
        context: Context,
        recipe: Recipe,
        cuts: List<ShotCut>,
        status: (Int) -> Storyboard.Status = { Storyboard.Status.PLANNED },
        onPick: ((Int) -> Unit)? = null,
    ) {
        val words = StoryboardWords(context)
        val rows = Storyboard.rows(recipe, cuts, words, status)
        val adapter = RowAdapter(context, rows)
        val builder = AlertDialog.Builder(context)
            .setTitle("${recipe.name} · ${Storyboard.summary(recipe, words)}")
            .setNegativeButton(R.string.camera_storyboard_close, null)
        // Open-ended recipes never accept a pick, even when onPick is supplied.
        if (onPick != null && !recipe.openEnded) {
            // which is the list position; the callback gets that row's order instead.
            builder.setAdapter(adapter) { _, which -> onPick(rows[which].order) }
        } else {
            builder.setAdapter(adapter, null)
        }
        builder.show()
    }
}
