package com.norbero.camjam.screen.settings

import com.norbero.camjam.service.AppUpdater

/** Downloads the release's APK, relaying progress to [step]. */
internal suspend fun SettingsFragment.downloadApk(
    release: AppUpdater.Release,
    downloading: String,
    step: suspend (String) -> Unit,
) = updater.download(release) { downloadStep(step, downloading, it) }
