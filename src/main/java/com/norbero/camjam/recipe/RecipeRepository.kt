package com.norbero.camjam.recipe

import android.content.Context
import android.net.Uri
import com.norbero.camjam.service.FrameExtractor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * The recipes on this device: those bundled in the app's assets (`assets/recipes/<id>/`) and those
 * installed from the catalog or made from an imported track (`filesDir/recipes/<id>/`). Each folder
 * holds a `recipe.json`, its track and optionally `sketch1.png`, `sketch2.png`, … An installed recipe
 * replaces a bundled one of the same id.
 */
@Singleton
class RecipeRepository @Inject constructor(@param:ApplicationContext private val context: Context) {

    /** Bundled recipes first, then the installed ones by name. */
    @Volatile
    var recipes: List<Recipe> = emptyList()
        private set

    /** Folder of each installed recipe by id; bundled recipes have none. */
    @Volatile
    private var installed: Map<String, File> = emptyMap()

    init {
        reload()
    }

    /** Reads the recipe folders again, after an install, import or delete. */
    @Synchronized
    fun reload() {
        val local = File(context.filesDir, DIR).listFiles().orEmpty()
            .mapNotNull { dir -> File(dir, FILE).takeIf { it.isFile }?.let { read(it.readText(), it.path) }?.let { it to dir } }
            .sortedBy { it.first.name }
        // Only the first path segment names the recipe (some asset managers list nested files too).
        val bundled = context.assets.list(DIR).orEmpty().map { it.substringBefore('/') }.distinct().mapNotNull { id ->
            read(context.assets.open("$DIR/$id/$FILE").use { it.readBytes().decodeToString() }, "assets $id")
        }
        installed = local.associate { (recipe, dir) -> recipe.id to dir }
        recipes = bundled.filter { it.id !in installed } + local.map { it.first }
    }

    fun byId(id: String): Recipe? = recipes.firstOrNull { it.id == id }

    /** Whether [recipe] is installed in app storage (bundled ones cannot be deleted). */
    fun isInstalled(recipe: Recipe): Boolean = recipe.id in installed

    /** Deletes an installed recipe's folder and reads the folders again. */
    fun delete(recipe: Recipe) {
        installed[recipe.id]?.deleteRecursively()
        reload()
    }

    /** The bundled recipe the app starts with. */
    fun default(): Recipe = byId(DEFAULT_ID) ?: recipes.first()

    /**
     * The track as a file ffmpeg can read. A bundled track is copied out of the assets once, into
     * the cache.
     */
    fun musicFile(recipe: Recipe): File {
        installed[recipe.id]?.let { return File(it, trackName(recipe)) }
        val out = File(context.cacheDir, "$DIR/${recipe.id}/${trackName(recipe)}")
        if (!out.isFile) {
            out.parentFile?.mkdirs()
            val tmp = File(out.path + ".tmp")
            context.assets.open("$DIR/${recipe.id}/${trackName(recipe)}").use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            if (!tmp.renameTo(out)) error("cannot copy the track of ${recipe.id}")
        }
        return out
    }

    /** The track for a player: the installed file, or the bundled asset. */
    fun musicUri(recipe: Recipe): Uri =
        installed[recipe.id]?.let { Uri.fromFile(File(it, trackName(recipe))) }
            ?: Uri.parse("asset:///$DIR/${recipe.id}/${trackName(recipe)}")

    /** Length of the whole track, read from the file. */
    fun musicDurationMs(recipe: Recipe): Long =
        checkNotNull(FrameExtractor.durationMs(musicFile(recipe))) { "unreadable track of ${recipe.id}" }

    /**
     * The sketch to show for a 1-based order (image data for an image loader), or null when the
     * recipe has no sketches. The sketches repeat over an open-ended recipe.
     */
    fun sketches(recipe: Recipe): ((Int) -> Any?)? {
        val dir = installed[recipe.id]
        val names = (dir?.list() ?: context.assets.list("$DIR/${recipe.id}")).orEmpty().toSet()
        val count = generateSequence(1) { it + 1 }.takeWhile { "sketch$it.png" in names }.count()
        if (count == 0) return null
        return { order ->
            Sketches.index(order, count, recipe.openEnded)?.let { i ->
                if (dir != null) File(dir, "sketch$i.png") else Uri.parse("file:///android_asset/$DIR/${recipe.id}/sketch$i.png")
            }
        }
    }

    /** The track's file name, kept inside the recipe's folder. */
    private fun trackName(recipe: Recipe) = File(recipe.music.file).name

    private fun read(text: String, from: String): Recipe? =
        runCatching { JSON.decodeFromString<Recipe>(text) }.onFailure { Timber.w(it, "unreadable recipe %s", from) }.getOrNull()

    companion object {
        /** Folder of the recipes, in the assets and in app storage. */
        const val DIR = "recipes"
        const val FILE = "recipe.json"
        const val DEFAULT_ID = "first-steps"
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
