package com.norbero.camjam.screen

import android.content.Context

import com.norbero.camjam.R
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.Recutter
import com.norbero.camjam.montage.ShotCut
import com.norbero.camjam.service.SessionRecutter

/**
 * The message gives the cut's minimum usable length, in seconds as formatted by
 * FfmpegCommands.seconds.
 */
fun Context.tooShortText(cut: ShotCut): String =
    getString(R.string.preview_too_short, FfmpegCommands.seconds(cut.minUsableMs))

/** Tells whether the sound of the given shot is now on or off. */
fun Context.soundToggledText(order: Int, level: Float): String =
    getString(
        if (level > 0f) R.string.preview_sound_on else R.string.preview_sound_off,
        order,
    )

/** The re-cut's counts joined in one line; padded, skipped and dropped only when non-zero. */
fun Context.recutStatsText(stats: Recutter.Stats): String = listOfNotNull(
    resources.getQuantityString(R.plurals.recut_stats_placed, stats.placed, stats.placed),
    if (stats.padded > 0) getString(R.string.recut_stats_padded, stats.padded) else null,
    if (stats.skipped > 0)
        resources.getQuantityString(R.plurals.recut_stats_skipped, stats.skipped, stats.skipped)
    else null,
    if (stats.dropped > 0)
        resources.getQuantityString(R.plurals.recut_stats_dropped, stats.dropped, stats.dropped)
    else null,
).joinToString(" · ")

/** [SessionRecutter.NothingFits] is spelled out with its stats; other errors show their message. */
fun Context.recutErrorText(e: Throwable): String =
    if (e is SessionRecutter.NothingFits) getString(R.string.recut_nothing_fits, recutStatsText(e.stats))
    else e.message.orEmpty()
