package com.norbero.camjam.recipe

import android.content.Context
import com.norbero.camjam.R
import com.norbero.camjam.service.fetchBytes
import com.norbero.camjam.service.fetchFile
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * The recipe catalog on a server ([R.string.catalog_url]): `index.json` lists the entries, and each
 * entry's folder (its [Entry.id]) holds a `recipe.json` and its track. Installing copies the folder
 * into the repository's `filesDir/recipes/<recipeId>/` with the catalog version it came from.
 */
@Singleton
class RecipeCatalog @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val recipes: RecipeRepository,
) {
    @Serializable
    data class Index(val recipes: List<Entry> = emptyList(), val updated: String? = null)

    @Serializable
    data class Entry(
        /** The catalog folder, as a shared link names it, and the id of the recipe in it. */
        val id: String,
        val name: String,
        val about: String? = null,
        /** Texts by language code, each with "name" and "about". */
        val i18n: Map<String, Map<String, String>> = emptyMap(),
        /** [RecipeTopic] ids. */
        val topics: List<String> = emptyList(),
        /** Where the track comes from (its credit). */
        val source: String? = null,
        /** Raised with every change of the folder. */
        val version: Int = 1,
        val shots: Int = 0,
        val durationMs: Long = 0,
        /** The track's file in the folder, to listen to before installing. */
        val music: String? = null,
    ) {
        /** The recipe it installs, whose `recipe.json` carries the folder's name as its id. */
        val recipeId: String get() = id

        fun name(lang: Lang): String = i18n[lang.code]?.get("name") ?: name
        fun about(lang: Lang): String? = i18n[lang.code]?.get("about") ?: about
        fun describe(context: Context): String = context.resources.getQuantityString(
            R.plurals.camera_fixed_summary, shots, shots,
            String.format(Locale.getDefault(), "%.1f", durationMs / 1000.0),
        )
    }

    /** NEW: not on this device; UPDATE: installed from an older version of the folder (or bundled). */
    enum class State { NEW, UPDATE, INSTALLED }

    private val base: String get() = context.getString(R.string.catalog_url).trimEnd('/') + "/"

    suspend fun fetch(): Index = withContext(Dispatchers.IO) {
        RecipeRepository.JSON.decodeFromString<Index>(fetchBytes(base + INDEX).decodeToString())
    }

    fun state(entry: Entry): State {
        if (recipes.byId(entry.recipeId) == null) return State.NEW
        val version = File(dir(entry.recipeId), VERSION).takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0
        return if (version < entry.version) State.UPDATE else State.INSTALLED
    }

    fun musicUrl(entry: Entry): String? = entry.music?.let { folderUrl(entry) + it }

    /** Downloads the entry's recipe and track, replaces any installed copy and reloads the repository. */
    suspend fun install(entry: Entry, step: suspend (String) -> Unit): Recipe = withContext(Dispatchers.IO) {
        val text = fetchBytes(folderUrl(entry) + RecipeRepository.FILE).decodeToString()
        val recipe = RecipeRepository.JSON.decodeFromString<Recipe>(text)
        check(recipe.id == entry.recipeId) { "${entry.id} holds the recipe ${recipe.id}" }
        val track = File(recipe.music.file).name
        val part = File(context.cacheDir, "catalog/${entry.recipeId}").apply { deleteRecursively(); mkdirs() }
        File(part, RecipeRepository.FILE).writeText(text)
        fetchFile(folderUrl(entry) + track, File(part, track)) {
            step(if (it < 0) context.getString(R.string.settings_downloading)
                 else context.getString(R.string.settings_downloading_percent, it))
        }
        File(part, VERSION).writeText(entry.version.toString())
        val dir = dir(recipe.id)
        dir.deleteRecursively()
        check(part.renameTo(dir) || part.copyRecursively(dir)) { "cannot install ${recipe.id}" }
        part.deleteRecursively()
        recipes.reload()
        recipe
    }

    /** The entry in folder [id] (the last part of a shared link's folder), or null. */
    suspend fun linked(id: String): Entry? = fetch().recipes.firstOrNull { it.id == id.trimEnd('/').substringAfterLast('/') }

    private fun folderUrl(entry: Entry): String {
        require(SAFE.matches(entry.id)) { "bad catalog entry ${entry.id}" }
        return "$base${entry.id}/"
    }

    private fun dir(recipeId: String) = File(context.filesDir, "${RecipeRepository.DIR}/$recipeId")

    companion object {
        const val INDEX = "index.json"
        /** The catalog version of an installed folder. */
        const val VERSION = "catalog-version"
        /** Folder names: no path separators or dot-only names. */
        private val SAFE = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")
    }
}
