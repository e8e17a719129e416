package com.norbero.camjam.service

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** The body at [url] (blocking); an HTTP error status fails. */
fun fetchBytes(url: String): ByteArray {
    val c = open(url)
    try {
        return c.inputStream.use { it.readBytes() }
    } finally {
        c.disconnect()
    }
}

/**
 * Copies the body at [url] into [file] (blocking, through a `.part` file), reporting the percent done,
 * or -1 while the length is unknown, each time it changes.
 */
suspend fun fetchFile(url: String, file: File, percent: suspend (Int) -> Unit) {
    val c = open(url)
    val part = File(file.path + ".part")
    try {
        val total = c.contentLengthLong
        var done = 0L
        var last = -2
        c.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    val p = if (total > 0) (done * 100 / total).toInt() else -1
                    if (p != last) percent(p).also { last = p }
                }
            }
        }
        if (total > 0 && done != total) throw IOException("$url: $done of $total bytes")
        if (!part.renameTo(file)) throw IOException("cannot write $file")
    } finally {
        c.disconnect()
        part.delete()
    }
}

private fun open(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        if (responseCode !in 200..299) {
            disconnect()
            throw IOException("$url: HTTP $responseCode")
        }
    }
