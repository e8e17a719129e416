package com.norbero.camjam.service

import com.norbero.camjam.montage.RecordedShot
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The last deleted take, held so it can be undone; its raw file goes when the delete is committed. */
internal class PendingDelete(private val scope: CoroutineScope) {
    class Deleted(val order: Int, val shot: RecordedShot, val dir: File)

    var held: Deleted? = null
        private set

    fun hold(order: Int, shot: RecordedShot, dir: File) {
        commit()
        held = Deleted(order, shot, dir)
    }

    /** The held delete, handed back for undo and no longer held. */
    fun take(): Deleted? = held.also { held = null }

    /** Makes the held delete final. */
    fun commit() {
        val deleted = take() ?: return
        scope.launch(Dispatchers.IO) { File(deleted.dir, deleted.shot.rawName).delete() }
    }
}
