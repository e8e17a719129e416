package com.norbero.camjam.service

import android.app.Application
import java.io.File
import timber.log.Timber

/** Keeps the last uncaught exception's stack trace in `crash.txt` of the app's files. */
object CrashReporter {
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { File(app.filesDir, "crash.txt").writeText(error.stackTraceToString()) }
                .onFailure { Timber.w(it, "crash report not written") }
            previous?.uncaughtException(thread, error)
        }
    }
}
