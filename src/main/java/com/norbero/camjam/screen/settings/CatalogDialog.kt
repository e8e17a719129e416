/*
 * Shows the recipe catalog as a filterable list and installs entries from it. show reads the index
 * behind a progress dialog, builds the list dialog and wires the search field and topic chips to
 * one refresh closure. Taps on a row open showEntry, whose buttons call install or onSelect.
 * install downloads under progress, then runs onInstalled, redraws the open list, optionally
 * selects the recipe and finally runs a follow-up. The callbacks stored by show or openLink are
 * shared by every later install and selection, so one of those two must run first.
 */
package com.norbero.camjam.screen.settings

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norbero.camjam.R
import com.norbero.camjam.databinding.DialogCatalogBinding
import com.norbero.camjam.databinding.ItemCatalogRowBinding
import com.norbero.camjam.extension.dip
import com.norbero.camjam.extension.lang
import com.norbero.camjam.extension.toast
import com.norbero.camjam.recipe.CatalogSearch
import com.norbero.camjam.recipe.CatalogSearch.Shown
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.recipe.RecipeTopic
import com.norbero.camjam.screen.TrackPreview
import com.norbero.camjam.screen.withProgress
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.google.android.material.R as MaterialR

/**
 * Browser for the recipe catalog. Shows the index as a list (each entry
 * tagged whether it's new, updated or already installed), lets you preview
 * the music, download + install, then hands control back for selection.
 *
 * [onInstalled] is called after any install (insert/update) so the caller can
 * refresh its own state. [onSelect] is called with the recipe id when the user
 * picks an entry to become the active recipe — either a new one (right after
 * download) or an already-installed one.
 */
class CatalogDialog(
    private val context: Context,
    private val scope: CoroutineScope,
    private val catalog: RecipeCatalog,
    /** A row's own-cut button: the entry to cut the user's own track with. */
    private val onOwnCut: (RecipeCatalog.Entry) -> Unit = {},
) {

    // Set by show or openLink before any install or selection can happen; reading them earlier
    // throws.
    private lateinit var onInstalled: () -> Unit
    // Inside show this is replaced with a wrapper that also dismisses the list, so every later
    // selection closes it.
    private lateinit var onSelect: (String) -> Unit

    /** Redraws the open list, after an install. */
    private var refreshList: () -> Unit = {}

    /**
     * [topics] preselects those topic chips. [onNone] runs instead of the list when the catalog
     * cannot be read, is empty, or has nothing on [topics].
     */
    fun show(
        onInstalled: () -> Unit,
        onSelect: (String) -> Unit,
        topics: Set<String> = emptySet(),
        onNone: () -> Unit = {},
    ) {
        // Stored before launching, so installs started from this dialog report to these callbacks.
        this.onInstalled = onInstalled
        this.onSelect = onSelect
        scope.launch {
            // A read failure runs onNone; reading has already shown the error, so a null result
            // just stops here.
            val index = reading({ onNone() }) { catalog.fetch() } ?: return@launch
            if (index.recipes.isEmpty()) {
                context.toast(context.getString(R.string.settings_catalog_empty))
                onNone()
                return@launch
            }
            // Uses an empty query and the preselected topics, so the dialog only opens when its
            // first view has at least one row.
            if (CatalogSearch.filter(index.recipes, "", topics, Shown.ALL, catalog::state).isEmpty()) {
                return@launch onNone()
            }
            val binding = DialogCatalogBinding.inflate(LayoutInflater.from(context))
            val title = index.updated?.let {
                context.getString(R.string.settings_catalog_title_dated, it)
            } ?: context.getString(R.string.settings_catalog)
            binding.tvTitle.text = title
            val dialog = AlertDialog.Builder(context).setView(binding.root).create()
            val rows = Rows(dialog)
            // A selection closes the list.
            this@CatalogDialog.onSelect = { dialog.dismiss(); onSelect(it) }
            // A mutable copy of the caller's set, changed by the chips and read by refresh.
            val chosen = topics.toMutableSet()
            // Recomputes the rows from the current query, the checked topics and each entry's
            // install state, then redraws the whole list.
            val refresh = {
                rows.shown = CatalogSearch.filter(
                    index.recipes, binding.etSearch.text?.toString().orEmpty(), chosen, Shown.ALL, catalog::state,
                )
                binding.tvEmpty.isVisible = rows.shown.isEmpty()
                rows.notifyDataSetChanged()
            }
            CatalogSearch.topics(index.recipes).forEach { topic ->
                binding.cgTopics.addView(Chip(context).apply {
                    text = label(topic)
                    isCheckable = true
                    // Preselected topics start checked; their listener is attached afterwards, so
                    // setting this does not trigger a refresh.
                    isChecked = topic.id in chosen
                    setOnCheckedChangeListener { _, on ->
                        if (on) chosen += topic.id else chosen -= topic.id
                        refresh()
                    }
                })
            }
            // The filter button only shows or hides the chip row; it does not clear the checked
            // topics.
            binding.btnFilter.setOnClickListener { binding.hsvTopics.isVisible = !binding.hsvTopics.isVisible }
            binding.btnClose.setOnClickListener { dialog.dismiss() }
            binding.etSearch.doAfterTextChanged { refresh() }
            binding.rvRecipes.layoutManager = LinearLayoutManager(context)
            binding.rvRecipes.adapter = rows
            refresh()
            // Only set once the list exists, so an install finishing before then redraws nothing.
            refreshList = { rows.notifyDataSetChanged() }
            // Ties the shared row preview to the list dialog.
            rows.preview.attach(dialog)
            dialog.show()
        }
    }

    /** The list's rows: name, meta with the install state, about, listen and own-cut buttons. */
    private inner class Rows(private val dialog: AlertDialog) : RecyclerView.Adapter<Rows.Holder>() {
        inner class Holder(val row: ItemCatalogRowBinding) : RecyclerView.ViewHolder(row.root)

        /**
         * Replaced as a whole by refresh, followed by a full redraw.
         */
        var shown: List<RecipeCatalog.Entry> = emptyList()
        /**
         * A change in the playing track redraws every row, so the previous row's stop icon turns
         * back to play.
         */
        val preview = TrackPreview(context) { notifyDataSetChanged() }

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemCatalogRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            shown[position].let { entry ->
                val info = entry.describe(context).let {
                    // Wraps the entry description in a string that names its install state; a new
                    // entry shows the description unchanged.
                    when (catalog.state(entry)) {
                        RecipeCatalog.State.NEW -> it
                        RecipeCatalog.State.UPDATE ->
                            context.getString(R.string.settings_catalog_has_update, it)
                        RecipeCatalog.State.INSTALLED ->
                            context.getString(R.string.settings_catalog_installed, it)
                    }
                }
                bind(holder.row, entry, info)
            }
        }

        private fun bind(row: ItemCatalogRowBinding, entry: RecipeCatalog.Entry, info: String) {
            row.tvName.text = entry.name(context.lang())
            row.tvMeta.text = info
            row.tvAbout.text = entry.about(context.lang())
            row.tvAbout.isVisible = row.tvAbout.text.isNotEmpty()
            // The badge stays hidden in this list.
            row.tvBadge.isVisible = false
            val url = catalog.musicUrl(entry)
            val playing = preview.playing == entry.id
            // Entries with no music URL get no listen button.
            row.btnPlay.isVisible = url != null
            row.btnPlay.setImageResource(if (playing) R.drawable.ic_stop_24 else R.drawable.ic_play_24)
            row.btnPlay.contentDescription = context.getString(
                if (playing) R.string.recipe_listen_stop else R.string.recipe_listen
            )
            // The preview is keyed by entry id, so the icon follows whichever entry is playing.
            row.btnPlay.setOnClickListener { url?.let { preview.toggle(entry.id, Uri.parse(it)) } }
            // Own cut needs the recipe on the device: a new entry is installed first.
            row.btnOwnCut.setOnClickListener {
                // The list closes before either path runs.
                dialog.dismiss()
                // Installs without selecting, and onOwnCut runs only after a successful install.
                if (catalog.state(entry) == RecipeCatalog.State.NEW) install(entry, false) { onOwnCut(entry) }
                else onOwnCut(entry)
            }
            // Tapping the row itself opens the detail dialog.
            row.root.setOnClickListener { showEntry(entry) }
        }
    }

    // Maps every topic to its label string; a new topic must be added here or the when stops
    // compiling.
    private fun label(topic: RecipeTopic) = context.getString(
        when (topic) {
            RecipeTopic.HOME -> R.string.catalog_topic_home
            RecipeTopic.TRAVEL -> R.string.catalog_topic_travel
            RecipeTopic.NATURE -> R.string.catalog_topic_nature
            RecipeTopic.FOOD -> R.string.catalog_topic_food
            RecipeTopic.BUSINESS -> R.string.catalog_topic_business
            RecipeTopic.REALESTATE -> R.string.catalog_topic_realestate
            RecipeTopic.EVENTS -> R.string.catalog_topic_events
            RecipeTopic.CREATORS -> R.string.catalog_topic_creators
            RecipeTopic.WELLNESS -> R.string.catalog_topic_wellness
        },
    )

    /** A shared link's catalog [folder] (Settings' `recipe_link`): installs that entry and selects it. */
    fun openLink(folder: String, onInstalled: () -> Unit, onSelect: (String) -> Unit) {
        this.onInstalled = onInstalled
        this.onSelect = onSelect
        scope.launch {
            // A folder with no linked entry throws inside reading, which shows the failure and
            // returns null; the folder is the message.
            val entry = reading { checkNotNull(catalog.linked(folder)) { folder } } ?: return@launch
            // A linked entry is always selected once installed.
            install(entry, true)
        }
    }

    private fun showEntry(entry: RecipeCatalog.Entry) {
        // Description, then the about text and the track credit, each separated by a blank line
        // when present.
        val body = buildString {
            append(entry.describe(context))
            entry.about(context.lang())?.let { append("\n\n$it") }
            entry.source?.let {
                append("\n\n")
                append(context.getString(R.string.settings_catalog_track, it))
            }
        }
        val dialogBuilder = AlertDialog.Builder(context)
            .setTitle(entry.name(context.lang()))
            .setMessage(body)
            .setNegativeButton(R.string.settings_cancel, null)

        // Listen button so the track can be previewed before downloading.
        var preview: TrackPreview? = null
        // The listen button and its own preview exist only when the entry has a music URL.
        catalog.musicUrl(entry)?.let { url ->
            val listen = MaterialButton(
                context, null, MaterialR.attr.materialButtonOutlinedStyle,
            ).apply {
                // A preview separate from the list's; its callback gets the playing id, or null
                // when stopped, and updates the button's text and icon.
                val trackPreview = TrackPreview(this@CatalogDialog.context) { current: String? ->
                    setText(
                        if (current != null) R.string.recipe_listen_stop
                        else R.string.recipe_listen
                    )
                    setIconResource(
                        if (current != null) R.drawable.ic_stop_24
                        else R.drawable.ic_play_24
                    )
                }
                preview = trackPreview
                setOnClickListener { trackPreview.toggle(entry.id, Uri.parse(url)) }
                // Starts in the play state before anything plays.
                setText(R.string.recipe_listen)
                setIconResource(R.drawable.ic_play_24)
            }
            val pad = context.dip(20)
            val layout = FrameLayout(context).apply {
                setPadding(pad, context.dip(8), pad, 0)
                addView(
                    listen,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
            dialogBuilder.setView(layout)
        }

        // New: download and select. Update: update without selecting, or select the installed
        // version as it is. Installed: select, or download again without selecting.
        when (catalog.state(entry)) {
            RecipeCatalog.State.NEW -> dialogBuilder
                .setPositiveButton(R.string.settings_catalog_download) { _, _ ->
                    install(entry, true)
                }
            RecipeCatalog.State.UPDATE -> dialogBuilder
                .setPositiveButton(R.string.settings_catalog_update) { _, _ ->
                    install(entry, false)
                }
                .setNeutralButton(R.string.settings_catalog_select_as_is) { _, _ ->
                    onSelect(entry.id)
                }
            RecipeCatalog.State.INSTALLED -> dialogBuilder
                .setPositiveButton(R.string.settings_select) { _, _ -> onSelect(entry.id) }
                .setNeutralButton(R.string.settings_catalog_redownload) { _, _ ->
                    install(entry, false)
                }
        }
        val dialog = dialogBuilder.create()
        // Only attached when a listen button was built.
        preview?.attach(dialog)
        dialog.show()
    }

    /** [block] behind the catalog's loading progress; null when it failed (the failure is shown). */
    private suspend fun <T> reading(onError: (Throwable) -> Unit = {}, block: suspend () -> T): T? = withProgress(
        context,
        context.getString(R.string.settings_catalog),
        context.getString(R.string.settings_catalog_loading),
        context.getString(R.string.settings_catalog_failed),
        onError,
    ) { block() }

    // select picks the recipe after installing; then runs last and is skipped when the download
    // fails.
    private fun install(entry: RecipeCatalog.Entry, select: Boolean, then: () -> Unit = {}) {
        scope.launch {
            // Progress steps reported by catalog.install are forwarded to the progress dialog.
            val recipe = withProgress(
                context,
                context.getString(R.string.settings_quoted, entry.name(context.lang())),
                context.getString(R.string.settings_downloading),
                context.getString(R.string.settings_catalog_download_failed),
            ) { step -> catalog.install(entry) { step(it) } } ?: return@launch
            // Callers refresh their own state before the list redraws and before any selection.
            onInstalled()
            refreshList()
            // When reached from the list, this selection also dismisses it.
            if (select) onSelect(recipe.id)
            context.toast(context.getString(R.string.settings_catalog_done, recipe.name))
            then()
        }
    }
}
