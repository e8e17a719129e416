package com.norbero.camjam.service

import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.Recutter
import com.norbero.camjam.montage.Slots
import com.norbero.camjam.recipe.Recipe
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-cuts a series with another recipe ([Recutter.replan]). The result is a new series next to the
 * old one, holding copies of the kept takes, and becomes the current series; the old one stays in
 * the projects list.
 */
@Singleton
class SessionRecutter @Inject constructor(
    private val store: MontagePlanStore,
    private val preferences: Preferences,
) {
    /** No take of the series fits the target recipe; [stats] tells how they fared. */
    class NothingFits(val stats: Recutter.Stats) : Exception("nothing fits: $stats")

    suspend fun recut(dirname: String, target: Recipe): Recutter.Stats = withContext(Dispatchers.IO) {
        val source = checkNotNull(store.loadAlive(dirname, Int.MAX_VALUE)) { "no series $dirname" }
        val (plan, stats) = Recutter.replan(source, target, Slots.setting(preferences.maxSlots))
        if (stats.placed == 0) throw NothingFits(stats)
        // The series directory name is its start time in seconds; a taken second moves on by one.
        var name = System.currentTimeMillis() / 1000
        while (store.sessionDir(name.toString()).exists()) name++
        val from = store.sessionDir(dirname)
        val to = store.sessionDir(name.toString()).apply { mkdirs() }
        for (file in plan.shots.map { it.rawName } + listOfNotNull(plan.narration?.clip)) {
            File(from, file).takeIf { it.isFile }?.copyTo(File(to, file))
        }
        store.save(name.toString(), plan)
        preferences.recipeId = target.id
        preferences.sessionDirname = name.toString()
        stats
    }
}
