package com.norbero.camjam.service

import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FrameHoles
import java.io.File
import timber.log.Timber

/**
 * Records how many frames each mode lost and how many were filled back in.
 */
object FrameHoleLog {

    /**
     * Counts the holes in the sample timestamps of [file] and records them.
     * Returns what [record] returns.
     */
    fun detect(preferences: Preferences, file: File, mode: String): Int {
        val sampleTimesUs = FrameExtractor.videoSampleTimesUs(file)
        // No count from FrameHoles.missing is treated as no holes.
        val holes = FrameHoles.missing(sampleTimesUs) ?: 0
        return record(preferences, mode, holes)
    }

    /**
     * Add [holes] to the stats and log it. Returns what to repair:
     * zero when nothing was found or when filling is off.
     */
    @Synchronized
    fun record(preferences: Preferences, mode: String, holes: Int): Int {
        // Counts of zero or below leave the stored stats untouched.
        if (holes > 0) {
            Timber.d("frame holes: %d lost in %s", holes, mode)
            // Read, update and write back of holeStats; @Synchronized stops concurrent record and
            // filled calls from losing each other's counts.
            preferences.holeStats = FrameHoles.Stats.decode(preferences.holeStats)
                .lost(mode, holes)
                .encode()
        }
        // Losses are recorded even when filling is off; only the repair count drops to zero.
        return if (preferences.fillHoles) holes else 0
    }

    /**
     * Add [frames] to the count of filled frames for [mode].
     */
    @Synchronized
    fun filled(preferences: Preferences, mode: String, frames: Int) {
        if (frames > 0) {
            preferences.holeStats = FrameHoles.Stats.decode(preferences.holeStats)
                .filled(mode, frames)
                .encode()
        }
    }
}
