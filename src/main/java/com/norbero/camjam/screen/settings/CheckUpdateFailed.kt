package com.norbero.camjam.screen.settings

import com.norbero.camjam.R

/** Reports a failed update check in the row summary. */
internal fun SettingsFragment.checkUpdateFailed(error: Throwable) {
    // Overwrites any earlier summary, so the row shows only the latest check.
    checkUpdate.summary = versionSummary(
        getString(R.string.settings_update_check_failed_summary, error.message))
}
