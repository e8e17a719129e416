/*
 * Builds a single-choice recipe dialog whose selected index lives in one local variable, shared by
 * the row adapter, the choice listener and the chosen-recipe callback given to the buttons. A
 * TrackPreview drives each row's play or stop button and redraws the list through the adapter when
 * its state changes. The dialog is created, passed to the preview, and only then shown.
 */
package com.norbero.camjam.screen

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible

import com.norbero.camjam.R
import com.norbero.camjam.databinding.ItemRecipeChoiceBinding
import com.norbero.camjam.recipe.Recipe

// A single-choice dialog of recipes, each with a button to preview its music track.
object RecipePicker {
    // labels parallels recipes. The buttons get the builder and a callback that returns the currently checked
    // recipe. Returns null when there is nothing to choose from.
    fun show(
        context: Context,
        title: String,
        recipes: List<Recipe>,
        checkedId: String?,
        labels: List<String>,
        music: (Recipe) -> Uri,
        buttons: (AlertDialog.Builder, chosen: () -> Recipe) -> Unit
    ): AlertDialog? {
        if (recipes.isEmpty()) return null

        // indexOfFirst gives -1 for a null or unknown checkedId, so the first recipe is
        // preselected.
        var checked = recipes.indexOfFirst { it.id == checkedId }.coerceAtLeast(0)

        // lateinit lets the preview's refresh callback name the adapter assigned below; reading it
        // before assignment would throw.
        lateinit var adapter: BaseAdapter
        val preview = TrackPreview(context) { adapter.notifyDataSetChanged() }

        adapter = object : BaseAdapter() {
            override fun getCount() = recipes.size
            override fun getItem(position: Int) = recipes[position]
            override fun getItemId(position: Int) = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is rebound, otherwise a fresh one is inflated without attaching
                // it to the parent.
                val binding = convertView?.let(ItemRecipeChoiceBinding::bind)
                    ?: ItemRecipeChoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                val recipe = recipes[position]
                // Only the row whose id matches the preview's playing id shows the stop icon.
                val playing = preview.playing == recipe.id

                binding.rbChoice.isChecked = position == checked
                binding.tvName.text = labels[position]

                // Drafts get no listen button.
                binding.btnListen.isVisible = !recipe.draft
                binding.btnListen.setImageResource(if (playing) R.drawable.ic_stop_24 else R.drawable.ic_play_24)
                binding.btnListen.contentDescription = context.getString(
                    if (playing) R.string.recipe_listen_stop else R.string.recipe_listen
                )
                binding.btnListen.setOnClickListener { preview.toggle(recipe.id, music(recipe), recipe.music.startMs) }

                return binding.root
            }
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(adapter, checked) { _, which ->
                checked = which
                // Rows set their own radio state from checked, so the whole list must redraw to
                // move the mark.
                adapter.notifyDataSetChanged()
            }
            .apply { buttons(this) { recipes[checked] } }
            .create()

        preview.attach(dialog)
        dialog.show()
        return dialog
    }
}
