package com.norbero.camjam.screen.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.norbero.camjam.R
import com.norbero.camjam.databinding.DialogRecipeBinding
import com.norbero.camjam.extension.lang
import com.norbero.camjam.extension.toast
import com.norbero.camjam.montage.Dramaturgy
import com.norbero.camjam.montage.Genre
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.service.TrackImporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Shows the recipe made from an imported track. For an analyzed track the genre, dramaturgy, seed
 * and half knobs rebuild it; rebuilds run one after another. The user can select the recipe, switch
 * to the template, or postpone.
 */
class RecipeReadyDialog(
	private val context: Context,
	private val inflater: LayoutInflater,
	private val scope: CoroutineScope,
	private val importer: TrackImporter,
) {

	fun show(
		first: TrackImporter.Result,
		recut: Boolean,
		lastGenre: Genre?,      // starting genre when the draft has none
		onChoose: (Recipe, lifestyleGenre: Genre?) -> Unit,
		onLater: () -> Unit,
	) {
		var result = first
		// the knobs start from what was computed from the track
		var seed = first.draft?.seed ?: 0

		val layout = DialogRecipeBinding.inflate(inflater)
		layout.tvName.setText(first.recipe.name)
		fillBinding(layout, first)

		var job: Job? = null
		fun rebuild() {
			val genre = Genre.entries[layout.spGenre.selectedItemPosition]
			val drama = Dramaturgy.entries[layout.spDrama.selectedItemPosition]
			val half = layout.cbHalf.isChecked
			// Knob values are read when the rebuild is requested, so a later dice roll or
			// selection cannot change a rebuild that is already queued.
			val s = seed
			val previous = job
			job = scope.launch {
				// Each rebuild starts from the result of the one before, so they must finish in
				// order.
				previous?.join()   // wait for the rebuild before this one
				try {
					result = importer.rebuild(result, genre, drama, s, half)
					fillBinding(layout, result)
				} catch (e: Throwable) {   // a failed rebuild only shows a toast
					// Cancellation is rethrown so that cancelling the scope stops the chain and is
					// not shown as a failed rebuild.
					if (e is CancellationException) throw e
					Timber.e(e)
					context.toast(context.getString(R.string.settings_ready_rebuild_failed, e.message))
				}
			}
		}
		val start = first.draft?.genre ?: lastGenre ?: Genre.WALK
		// picking a genre moves the dramaturgy to the genre's own, which then rebuilds
		layout.spGenre.bindSpinner(Genre.entries.map { it.label(context.lang()) }, start.ordinal) {
			val drama = Genre.entries[it].dramaturgy.ordinal
			// Setting the same position again would not fire the dramaturgy listener, so that case
			// rebuilds here. Otherwise the dramaturgy listener does it, which avoids a double
			// rebuild.
			if (layout.spDrama.selectedItemPosition != drama) layout.spDrama.setSelection(drama, false)
			else rebuild()
		}
		layout.spDrama.bindSpinner(
			Dramaturgy.entries.map { it.label(context.lang()) },
			(first.draft?.dramaturgy ?: start.dramaturgy).ordinal,
		) { rebuild() }
		layout.btnDice.setOnClickListener {
			// Gives a seed from 0 up to Int.MAX_VALUE - 1. For example, 0.5 gives 1073741823.
			seed = (Math.random() * Int.MAX_VALUE).toInt()
			rebuild()
		}
		layout.cbHalf.setOnCheckedChangeListener { _, _ -> rebuild() }
		AlertDialog.Builder(context)
			.setTitle(title(structured = first.draft != null, recut))
			.setView(layout.root)
			.setNegativeButton(R.string.settings_later) { _, _ -> onLater() }
			.setOnCancelListener { onLater() }
			.setPositiveButton(R.string.settings_select) { _, _ ->
				val r = result
				onChoose(r.recipe, r.draft?.genre)
			}
			.apply {
				if (first.draft != null) setNeutralButton(R.string.settings_ready_template) { _, _ ->
					onChoose(importer.switchToTemplate(result), null)
				}
			}
			.show()
	}

	private fun fillBinding(binding: DialogRecipeBinding, r: TrackImporter.Result) {
		val g = r.grid
		val grid = context.getString(
			R.string.settings_ready_grid,
			g.bpm, g.beatsPerBar, g.confidence, clarityWord(g.confidence),
		)
		val draft = r.draft
		if (draft != null) {
			binding.tvPlan.setText(draft.storyboard(g.barMs, context.lang()))
			binding.tvNotes.setText(draft.notes.joinToString("; ") + "\n" + grid)
		} else {
			// A result without a draft must carry slotMs; a null value throws here.
			val slot = r.recipe.slotMs!!
			binding.tvPlan.setText(
				context.getString(
					R.string.settings_ready_beat_plan,
					r.recipe.shots.size, slot / 1000.0, g.firstDownbeatMs / 1000.0, r.trackSeconds,
				)
			)
			binding.tvNotes.setText(grid)
		}
		// The knobs only apply to results with a draft.
		binding.llKnobs.isVisible = draft != null
	}

	private fun title(structured: Boolean, recut: Boolean): String {
		val t = context.getString(if (structured) R.string.settings_ready_title else R.string.settings_ready_title_template)
		if (recut) return context.getString(R.string.settings_ready_title_recut, t)
		return t
	}

	private fun clarityWord(confidence: Int): String = context.getString(
		when {
			// Confidence of 50 or more reads as sure, 15 to 49 as audible, and anything lower as
			// fuzzy.
			confidence >= 50 -> R.string.settings_beat_sure
			confidence >= TrackImporter.MIN_CONFIDENCE -> R.string.settings_beat_audible
			else -> R.string.settings_beat_fuzzy
		}
	)

	private fun Spinner.bindSpinner(labels: List<String>, selected: Int, onChange: (Int) -> Unit) {
		adapter = ArrayAdapter(this@RecipeReadyDialog.context, android.R.layout.simple_spinner_item, labels)
			.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
		setSelection(selected, false)
		// a Spinner can report the initial selection once it is laid out; listening only after
		// that keeps the initial selection from triggering a rebuild
		post {
			onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
				override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onChange(position)
				override fun onNothingSelected(parent: AdapterView<*>?) = Unit
			}
		}
	}
}
