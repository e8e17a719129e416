package com.norbero.camjam.service

import android.content.Context
import android.net.Uri
import java.io.File

/** Copies a picked video into the series. */
object ClipImporter {
    /** Copies [uri] to [target] and returns the clip's length; throws when it cannot be opened or measured. */
    fun copy(context: Context, uri: Uri, target: File): Long {
        val input = context.contentResolver.openInputStream(uri) ?: error("cannot open $uri")
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return FrameExtractor.clipDurationMs(target) ?: error("no duration in $uri")
    }
}
