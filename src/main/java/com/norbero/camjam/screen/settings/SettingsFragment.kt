package com.norbero.camjam.screen.settings

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.norbero.camjam.BuildConfig
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.databinding.ItemProjectBinding
import com.norbero.camjam.extension.toast
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.MontageRules
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.recipe.label
import com.norbero.camjam.screen.ListSort
import com.norbero.camjam.screen.RecipePicker
import com.norbero.camjam.screen.StoryboardDialog
import com.norbero.camjam.screen.setSortedTitle
import com.norbero.camjam.screen.withProgress
import com.norbero.camjam.service.AppUpdater
import com.norbero.camjam.service.SessionRecutter
import com.norbero.camjam.service.TrackImporter
import dagger.hilt.android.AndroidEntryPoint
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The settings rows: the recipe, the series, the plain settings, the version, licences and the
 * engineering tools. Each row's key is a [Preferences] key; the plain settings are stored by the
 * rows themselves and read where the app uses them.
 */
@AndroidEntryPoint(PreferenceFragmentCompat::class)
class SettingsFragment : Hilt_SettingsFragment() {

    @Inject lateinit var preferences: Preferences
    @Inject lateinit var recipes: RecipeRepository
    @Inject lateinit var planStore: MontagePlanStore
    @Inject lateinit var updater: AppUpdater
    @Inject lateinit var importer: TrackImporter
    @Inject lateinit var recutter: SessionRecutter
    @Inject lateinit var catalog: RecipeCatalog

    /** The own-track picker (OwnTrack.kt); its input tells whether the track re-cuts the series. */
    internal val pickTrack = trackPicker()

    /** The version row; the update check writes its result into the summary. */
    lateinit var checkUpdate: Preference

    /** A series directory with its plan, as the projects list shows it. */
    private class Project(val dirname: String, val plan: MontagePlan, val name: String, val bytes: Long) {
        val startedMs get() = (dirname.toLongOrNull() ?: 0L) * 1000
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        checkUpdate = findPreference(Preferences.KEY_VERSION)!!
        checkUpdate.summary = BuildConfig.VERSION_NAME
        click(Preferences.KEY_RECIPE_ID) { pickRecipe() }
        click(Preferences.KEY_STORYBOARD) { showStoryboard() }
        click(Preferences.KEY_DELETE_RECIPE) { deleteRecipe() }
        click(Preferences.KEY_NEW_SESSION) {
            preferences.startSeries(selected().id)
            requireContext().toast(getString(R.string.settings_new_session_done))
            refresh()
        }
        click(Preferences.KEY_PROJECTS) { showProjects() }
        click(KEY_LICENSES) { LicensesDialog.show(requireContext()) }
        click(Preferences.KEY_VERSION) { lifecycleScope.launch { runUpdateCheck(requireContext()) } }
        click(Preferences.KEY_CATALOG) { catalogDialog().show({ recipes.reload(); refresh() }, ::select) }
        click(Preferences.KEY_IMPORT_TRACK) { pickTrack.launch(false) }
        click(Preferences.KEY_DRAFT_SESSION) { showRecut() }

        // The summary tells why smoothing was turned off; turning it on again clears the failure.
        val smooth = findPreference<SwitchPreferenceCompat>(Preferences.KEY_SMOOTH_SLOW_MO)!!
        fun smoothSummary() {
            smooth.summary = if (preferences.smoothFailure.isEmpty()) getString(R.string.settings_row_smooth_summary)
                else getString(R.string.settings_row_smooth_failed, preferences.smoothFailure)
        }
        smoothSummary()
        smooth.setOnPreferenceChangeListener { _, value ->
            if (value == true) preferences.smoothFailure = ""
            smoothSummary()
            true
        }
        refresh()
        // The extras the app opens Settings with; a recreated screen does not run them again.
        val extras = requireActivity().intent
        if (savedInstanceState == null) when {
            extras.getBooleanExtra(EXTRA_PICK_TRACK, false) -> pickTrack.launch(false)
            extras.getBooleanExtra(EXTRA_CHECK_UPDATE, false) -> lifecycleScope.launch { runUpdateCheck(requireContext()) }
            extras.getStringExtra(EXTRA_RECIPE_LINK) != null -> catalogDialog()
                .openLink(extras.getStringExtra(EXTRA_RECIPE_LINK)!!, { recipes.reload(); refresh() }, ::select)
            extras.getStringExtra(EXTRA_OWN_CUT) != null -> ownCut(extras.getStringExtra(EXTRA_OWN_CUT)!!)
        }
    }

    private fun catalogDialog() = CatalogDialog(requireContext(), lifecycleScope, catalog) {
        recipes.reload()
        ownCut(it.recipeId)
    }

    /** The user's takes cut to recipe [id]: the current series re-cut with it, else a new series with it. */
    private fun ownCut(id: String) {
        val recipe = recipes.byId(id) ?: return
        if (planStore.load(preferences.sessionDirname)?.shots.isNullOrEmpty()) select(id) else recutSeries(recipe)
    }

    override fun onResume() {
        super.onResume()
        // The camera screen may have started or dropped a series meanwhile.
        refresh()
    }

    /** The version row's summary: the installed version and [status]. */
    fun versionSummary(status: String): String =
        getString(R.string.settings_row_version_summary, BuildConfig.VERSION_NAME, status)

    /** Downloads [release] behind a progress dialog and hands the APK to the package installer. */
    fun startUpdate(release: AppUpdater.Release) {
        val context = requireContext()
        lifecycleScope.launch {
            val downloading = getString(R.string.settings_downloading)
            val apk = withProgress(
                context, getString(R.string.settings_update_title), downloading,
                getString(R.string.settings_catalog_download_failed),
            ) { step -> downloadApk(release, downloading, step) } ?: return@launch
            startActivity(updater.installIntent(apk))
        }
    }

    private fun click(key: String, action: () -> Unit) {
        findPreference<Preference>(key)!!.setOnPreferenceClickListener { action(); true }
    }

    /** The recipe the camera screen films: the stored one, else the default. */
    private fun selected(): Recipe = recipes.byId(preferences.recipeId) ?: recipes.default()

    /** The summaries that follow the stored recipe and series. */
    internal fun refresh() {
        val context = context ?: return
        findPreference<Preference>(Preferences.KEY_RECIPE_ID)?.summary = selected().label(context)
        val current = projects().firstOrNull { it.dirname == preferences.sessionDirname }
        findPreference<Preference>(Preferences.KEY_PROJECTS)?.summary =
            if (current == null) getString(R.string.settings_row_projects_none)
            else getString(R.string.settings_row_projects_current, describe(current))
    }

    /** The camera screen follows the chosen recipe on resume. */
    private fun pickRecipe() {
        val context = requireContext()
        val list = recipes.recipes
        RecipePicker.show(
            context, getString(R.string.settings_row_recipe), list, selected().id,
            list.map { it.label(context) }, displayPreferenceMusicUri(recipes),
        ) { builder, chosen ->
            builder.setNegativeButton(R.string.settings_cancel, null)
            builder.setPositiveButton(R.string.settings_select) { _, _ -> select(chosen().id) }
        }
    }

    /** Makes [id] the camera screen's recipe; another recipe than the current one starts a new series. */
    private fun select(id: String) {
        if (id != selected().id) preferences.startSeries(id)
        refresh()
    }

    private fun showStoryboard() {
        val recipe = selected()
        StoryboardDialog.show(requireContext(), recipe, MontageRules.resolve(recipe.shots))
    }

    /** Only installed recipes can go; deleting the selected one selects the default. */
    private fun deleteRecipe() {
        val context = requireContext()
        val list = recipes.recipes.filter { recipes.isInstalled(it) }
        if (list.isEmpty()) {
            context.toast(getString(R.string.settings_nothing_installed))
            return
        }
        RecipePicker.show(
            context, getString(R.string.settings_row_delete_recipe), list, null,
            list.map { it.label(context) }, displayPreferenceMusicUri(recipes),
        ) { builder, chosen ->
            builder.setNegativeButton(R.string.settings_cancel, null)
            builder.setPositiveButton(R.string.settings_delete) { _, _ ->
                val recipe = chosen()
                val wasSelected = recipe.id == selected().id
                recipes.delete(recipe)
                if (wasSelected) preferences.startSeries(recipes.default().id)
                context.toast(getString(R.string.settings_deleted, recipe.name))
                refresh()
            }
        }
    }

    private fun projects(): List<Project> = planStore.dirnames().mapNotNull { dirname ->
        val plan = planStore.load(dirname) ?: return@mapNotNull null
        val dir = planStore.sessionDir(dirname)
        val name = recipes.byId(plan.recipeId)?.label(requireContext()) ?: plan.recipeId
        Project(dirname, plan, name, dir.listFiles().orEmpty().sumOf { it.length() })
    }

    private fun describe(p: Project): String = resources.getQuantityString(
        R.plurals.settings_projects_shots, p.plan.shots.size,
        DateFormat.getMediumDateFormat(requireContext()).format(Date(p.startedMs)) + " " +
            DateFormat.getTimeFormat(requireContext()).format(Date(p.startedMs)),
        p.plan.shots.size,
    )

    /** The series on this device; picking one makes it the camera screen's series. */
    private fun showProjects() {
        val context = requireContext()
        val all = projects()
        if (all.isEmpty()) {
            context.toast(getString(R.string.settings_row_projects_none))
            return
        }
        var rows = all
        val adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val binding = convertView?.let(ItemProjectBinding::bind)
                    ?: ItemProjectBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                val p = rows[position]
                binding.tvName.text = if (p.dirname == preferences.sessionDirname)
                    getString(R.string.settings_projects_current, p.name) else p.name
                binding.tvDate.text = describe(p)
                return binding.root
            }
        }
        AlertDialog.Builder(context)
            .setSortedTitle(getString(R.string.settings_row_projects), ListSort.entries) { sort ->
                rows = sort.sorted(all, Locale.getDefault(), { it.name }, { it.startedMs }, { it.bytes })
                adapter.notifyDataSetChanged()
            }
            .setAdapter(adapter) { _, which ->
                val p = rows[which]
                // The camera screen restores this series and its recipe in syncWithPreferences.
                preferences.recipeId = p.plan.recipeId
                preferences.sessionDirname = p.dirname
                context.toast(getString(R.string.settings_projects_switched, describe(p)))
                refresh()
            }
            .setNegativeButton(R.string.settings_close, null)
            .show()
    }

    companion object {
        const val KEY_LICENSES = "licenses"
        const val EXTRA_PICK_TRACK = "pick_track"
        const val EXTRA_OWN_CUT = "own_cut"
        const val EXTRA_CHECK_UPDATE = "check_update"
        const val EXTRA_RECIPE_LINK = "recipe_link"
    }
}
