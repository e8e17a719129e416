package com.norbero.camjam.screen.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.norbero.camjam.BuildConfig
import com.norbero.camjam.R
import com.norbero.camjam.screen.withProgress
import com.norbero.camjam.service.AppUpdater

/**
 * Fetches the latest release behind a progress spinner, then reports it in the row summary and
 * a follow-up dialog: "update available" when it is newer or "you are on the latest version".
 * Confirming the dialog starts the update.
 */
internal suspend fun SettingsFragment.runUpdateCheck(context: Context) {
    // A null result from withProgress ends the check here, leaving the dialog unshown and the
    // summary untouched by this function.
    val release: AppUpdater.Release = withProgress(
        context, getString(R.string.settings_update_title),
        getString(R.string.settings_update_checking),
        getString(R.string.settings_update_check_failed), { checkUpdateFailed(it) },
    ) { checkUpdateRelease() } ?: return
    val latest = updater.describe(release)
    // The summary reports the described release when newer, or only its versionName otherwise.
    checkUpdate.summary = versionSummary(
        if (release.isNewer) getString(R.string.settings_update_available_summary, latest)
        else getString(R.string.settings_update_latest_summary, release.versionName))
    val dialog = AlertDialog.Builder(context)
        .setTitle(if (release.isNewer) R.string.settings_update_available
                  else R.string.settings_update_none)
        .setMessage(getString(
            if (release.isNewer) R.string.settings_update_message
            else R.string.settings_update_message_same,
            BuildConfig.VERSION_NAME, latest))
        .setNegativeButton(R.string.settings_close, null)
    // Both buttons start the same update; only the label differs, so an equal release can be
    // reinstalled.
    if (release.isNewer) dialog.setPositiveButton(R.string.settings_update_download) { _, _ ->
        startUpdate(release)
    } else dialog.setPositiveButton(R.string.settings_update_reinstall) { _, _ ->
        startUpdate(release)
    }
    dialog.show()
}
