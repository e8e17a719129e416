package com.norbero.camjam.service

import android.app.Application
import com.norbero.camjam.data.Preferences
import java.io.File
import timber.log.Timber

/**
 * Keeps the last uncaught exception's stack trace in `crash.txt` of the app's files, and turns smoothing
 * off when the last run died inside the native interpolator.
 */
object CrashReporter {
    fun install(app: Application) {
        Smoother.recoverAfterCrash(app, Preferences(app))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { File(app.filesDir, "crash.txt").writeText(error.stackTraceToString()) }
                .onFailure { Timber.w(it, "crash report not written") }
            previous?.uncaughtException(thread, error)
        }
    }
}
