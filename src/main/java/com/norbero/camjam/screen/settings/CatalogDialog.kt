package com.norbero.camjam.screen.settings

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.norbero.camjam.R
import com.norbero.camjam.extension.dip
import com.norbero.camjam.extension.lang
import com.norbero.camjam.extension.toast
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.screen.TrackPreview
import com.norbero.camjam.screen.withProgress
import com.google.android.material.button.MaterialButton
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
) {

    /**
     * Both callbacks are set on every show() call. showEntry and install read them, so neither may
     * run before show() has been called once.
     */
    private lateinit var onInstalled: () -> Unit
    private lateinit var onSelect: (String) -> Unit

    fun show(onInstalled: () -> Unit, onSelect: (String) -> Unit) {
        this.onInstalled = onInstalled
        this.onSelect = onSelect
        scope.launch {
            // A null result from withProgress ends here, and the list is never built.
            val index = context.withProgress(
                context.getString(R.string.settings_catalog),
                context.getString(R.string.settings_catalog_loading),
                context.getString(R.string.settings_catalog_failed),
            ) { catalog.fetch() } ?: return@launch
            if (index.recipes.isEmpty()) {
                context.toast(context.getString(R.string.settings_catalog_empty))
                return@launch
            }
            // Items keep the order of index.recipes, so the `which` index from setItems maps
            // straight back to the same entry.
            val items = index.recipes.map { entry ->
                val info = entry.describe(context).let {
                    when (catalog.state(entry)) {
                        RecipeCatalog.State.NEW -> it
                        RecipeCatalog.State.UPDATE ->
                            context.getString(R.string.settings_catalog_has_update, it)
                        RecipeCatalog.State.INSTALLED ->
                            context.getString(R.string.settings_catalog_installed, it)
                    }
                }
                "${entry.name(context.lang())}\n$info"
            }.toTypedArray()
            // If the index has no updated value, the plain catalog title is used instead.
            val title = index.updated?.let {
                context.getString(R.string.settings_catalog_title_dated, it)
            } ?: context.getString(R.string.settings_catalog)
            AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items) { _, which -> showEntry(index.recipes[which]) }
                .setNegativeButton(R.string.settings_close, null)
                .show()
        }
    }

    private fun showEntry(entry: RecipeCatalog.Entry) {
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
        // The Listen button and its preview exist only when the entry has a music URL. Otherwise
        // preview stays null and no custom view is set.
        catalog.musicUrl(entry)?.let { url ->
            val listen = MaterialButton(
                context, null, MaterialR.attr.materialButtonOutlinedStyle,
            ).apply {
                // The callback gets the id currently playing, or null, and flips the label and
                // icon between stop and play.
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
                // The initial play state is set here because the preview callback has not fired
                // yet.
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

        // Only a NEW entry is selected automatically after install. Updating or re-downloading an
        // existing entry leaves the selection to the user, and "select as is" picks the installed
        // version without updating it.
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
        // The preview is attached before show() so it is bound to this dialog instance.
        preview?.attach(dialog)
        dialog.show()
    }

    private fun install(entry: RecipeCatalog.Entry, select: Boolean) {
        scope.launch {
            val recipe = context.withProgress(
                context.getString(R.string.settings_quoted, entry.name(context.lang())),
                context.getString(R.string.settings_downloading),
                context.getString(R.string.settings_catalog_download_failed),
            ) { step -> catalog.install(entry) { step(it) } } ?: return@launch
            // onInstalled runs before onSelect, so the caller's state already includes the recipe
            // when it gets selected. The selected id comes from the installed recipe, not the
            // catalog entry.
            onInstalled()
            if (select) onSelect(recipe.id)
            context.toast(context.getString(R.string.settings_catalog_done, recipe.name))
        }
    }
}
