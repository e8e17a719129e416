package com.norbero.camjam.screen.settings

/** The latest release as reported by the updater. */
internal suspend fun SettingsFragment.checkUpdateRelease() = updater.check()
