package com.norbero.camjam.service

import android.net.Uri
import com.norbero.camjam.R
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.ShotSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

/**
 * Import picked clips into the next open shots, in record order. A clip shorter than the
 * cut's usable minimum is dropped; one under the recorded minimum is kept and counted as
 * frozen. Stops once no cut or slot is left.
 */
suspend fun ShortsController.importClipsLoop(uris: List<Uri>) {
    var imported = 0
    var frozen = 0
    try {
        for (uri in uris) {
            val order = recordOrder
            // Order is 1-based while cuts is indexed from zero, so order 1 uses cuts[0].
            val cut = cuts.getOrNull(order - 1)
            if (cut == null || slotsLeft <= 0) { say { it.getString(R.string.camera_msg_all_slots) }; break }
            ensureSession()
            val stem = System.currentTimeMillis().toString()
            val source = File(planStore.sessionDir(dirname), ShotSpec.rawFileName(stem))
            source.parentFile?.mkdirs()
            val ms = withContext(Dispatchers.IO) {
                // A failed copy deletes the partial file and yields null, so only that clip is
                // skipped.
                runCatching { ClipImporter.copy(context, uri, source) }
                    .onFailure { Timber.e(it); source.delete() }
                    .getOrNull()
            }
            if (ms == null) { say { it.getString(R.string.camera_msg_open_failed) }; continue }
            // Too-short clips are removed and never reach accept, so they take no slot.
            if (ms < cut.minUsableMs) {
                source.delete()
                say { it.getString(R.string.camera_msg_clip_too_short, order, FfmpegCommands.seconds(cut.minUsableMs)) }
                continue
            }
            // Short picks are padded up to the bar, not dropped — keep the clip.
            if (ms < cut.minRecordedMs) frozen++
            accept(order, source, stem, ms, 0, imported = true)
            imported++
        }
        // Nothing is announced if no pick was imported; 3 imported with 1 frozen gives both plural
        // messages joined by " · ".
        if (imported > 0) say {
            val head = it.resources.getQuantityString(R.plurals.camera_msg_imported, imported, imported)
            val freeze = if (frozen > 0) it.resources.getQuantityString(R.plurals.camera_msg_frozen, frozen, frozen) else null
            listOfNotNull(head, freeze).joinToString(" · ")
        }
    } finally { isFinalizing = false }   // always clear the finalizing flag
}
