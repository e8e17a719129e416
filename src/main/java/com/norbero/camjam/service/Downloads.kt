package com.norbero.camjam.service

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Text files saved where the user finds them: the Downloads collection, else the app's own Downloads folder. */
object Downloads {
    /** Writes [text] as [name] and returns where it went. Blocks. */
    fun writeText(context: Context, name: String, text: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            }
            val resolver = context.contentResolver
            // Without a media provider (or with the insert refused) the app's folder takes the file.
            val uri = runCatching { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            val out = uri?.let { runCatching { resolver.openOutputStream(it) }.getOrNull() }
            if (out != null) {
                out.use { it.write(text.toByteArray()) }
                return "${Environment.DIRECTORY_DOWNLOADS}/$name"
            }
        }
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "downloads")
        val file = File(dir.apply { mkdirs() }, name)
        file.writeText(text)
        return file.path
    }
}
