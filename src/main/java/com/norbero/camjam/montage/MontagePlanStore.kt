package com.norbero.camjam.montage

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import timber.log.Timber

/** The series directories under `sessions/` of the app's files folder [files], each with its plan in `plan.json`. */
@Singleton
class MontagePlanStore @Inject constructor(files: File) {

    private val root = File(files, SESSIONS)

    private val json = Json { ignoreUnknownKeys = true }

    fun sessionDir(dirname: String): File = File(root, dirname)

    /** The series directories that hold a plan. */
    fun dirnames(): List<String> = root.list().orEmpty().filter { File(sessionDir(it), PLAN).isFile }

    /** The stored plan; null when there is none or it cannot be read. */
    fun load(dirname: String): MontagePlan? {
        val file = File(sessionDir(dirname), PLAN)
        if (!file.isFile) return null
        return runCatching { json.decodeFromString<MontagePlan>(file.readText()) }
            .onFailure { Timber.w(it, "unreadable %s", file) }
            .getOrNull()
    }

    /** The stored plan without the takes whose raw file is gone or whose order is past [maxOrder]. */
    fun loadAlive(dirname: String, maxOrder: Int): MontagePlan? {
        val plan = load(dirname) ?: return null
        val dir = sessionDir(dirname)
        return plan.copy(shots = plan.shots.filter { it.order in 1..maxOrder && File(dir, it.rawName).isFile })
    }

    /** Writes through a temporary file, so a reader never sees half a plan. */
    @Synchronized
    fun save(dirname: String, plan: MontagePlan) {
        val dir = sessionDir(dirname).apply { mkdirs() }
        val tmp = File(dir, "$PLAN.tmp")
        tmp.writeText(json.encodeToString(plan))
        if (!tmp.renameTo(File(dir, PLAN))) error("cannot write $PLAN in $dirname")
    }

    companion object {
        const val SESSIONS = "sessions"
        const val PLAN = "plan.json"
    }
}
