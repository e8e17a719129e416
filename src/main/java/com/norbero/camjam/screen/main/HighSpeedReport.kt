package com.norbero.camjam.screen.main

import android.content.Context
import java.io.File

/** Appends a slow-motion take's frame report to `highspeed-report.txt` in the app's external files folder. */
fun writeHighSpeedReport(context: Context, report: String) {
    File(context.getExternalFilesDir(null) ?: context.filesDir, "highspeed-report.txt").appendText(report + "\n\n")
}
