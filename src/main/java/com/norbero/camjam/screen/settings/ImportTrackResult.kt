package com.norbero.camjam.screen.settings

import android.net.Uri
import com.norbero.camjam.montage.Genre

/** Imports the picked audio file as a track of [genre], reporting progress via [step]. */
internal suspend fun SettingsFragment.importTrackResult(
    uri: Uri, genre: Genre, step: suspend (String) -> Unit,
) = importer.import(uri, genre = genre) { step(it) }
