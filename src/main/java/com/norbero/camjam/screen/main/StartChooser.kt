package com.norbero.camjam.screen.main

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import coil.load
import com.norbero.camjam.R
import com.norbero.camjam.databinding.DialogStartBinding
import com.norbero.camjam.extension.dip
import com.norbero.camjam.extension.secondsText
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.screen.settings.SettingsActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The start dialog for a recipe: shows its shot plan, projected length and
 * example sketches, and offers to follow the plan, pick existing videos, or
 * choose an own song in Settings.
 */
class StartChooser(
    private val activity: AppCompatActivity,
    private val recipes: RecipeRepository,
    private val recipe: Recipe,
    private val pickVideos: () -> Unit,
) {
    fun show() {
        val card = DialogStartBinding.inflate(LayoutInflater.from(activity))
        card.tvPlan.text = activity.getString(R.string.start_plan, recipe.name)
        // Open-ended recipes show their own note in place of the shot count and montage length.
        card.tvPlanNote.text = if (recipe.openEnded) activity.getString(R.string.start_plan_note_open)
        else activity.resources.getQuantityString(
            R.plurals.start_plan_note, recipe.shots.size, recipe.shots.size,
            activity.secondsText(recipe.montageDurationMs),
        )
        // Sketch row: four cells, shown only when the recipe has sketches.
        val sketch = recipes.sketches(recipe)
        card.llSketches.isVisible = sketch != null
        // Sketches are numbered 1 to 4. Zero width with weight 1 gives each cell an equal share of
        // the row.
        if (sketch != null) for (order in 1..4) {
            val cell = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundResource(R.drawable.bg_sketch_cell)
                load(sketch(order))
            }
            card.llSketches.addView(cell, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
                // The margin goes only between cells, never before the first one.
                if (order > 1) marginStart = activity.dip(6)
            })
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.start_title)
            .setView(card.root)
            .show()
        // A stray tap outside must not drop the choice; the cards below close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        // The plan card only closes the dialog. The other two cards close it before starting their
        // next step.
        card.cardPlan.setOnClickListener { dialog.dismiss() }
        card.cardVideos.setOnClickListener {
            dialog.dismiss()
            pickVideos()
        }
        card.cardSong.setOnClickListener {
            dialog.dismiss()
            // This sends the same "pick_track" extra as the welcome's own-song choice.
            activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("pick_track", true))
        }
    }
}
