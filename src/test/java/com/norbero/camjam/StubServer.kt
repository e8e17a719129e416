package com.norbero.camjam

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in catalog and update server for tests: the files of [root] (stubs/server) over HTTP on
 * localhost:8765, where the app's `catalog_url` and `update_url` point.
 */
class StubServer(private val root: File = File("stubs/server")) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
        createContext("/") { ex ->
            val file = File(root, ex.requestURI.path).canonicalFile
            if (file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        start()
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds (the app's coroutines hop between it and IO threads). */
fun idleUntil(what: String, seconds: Int = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Picks row [position] of a list dialog, as a tap would. */
fun AlertDialog.pick(position: Int) {
    shadowOf(listView).performItemClick(position)
    shadowOf(Looper.getMainLooper()).idle()
}
