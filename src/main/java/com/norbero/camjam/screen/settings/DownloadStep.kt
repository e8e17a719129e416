package com.norbero.camjam.screen.settings

import com.norbero.camjam.R

/**
 * Relays a download step to the spinner dialog, as a percent when one is known
 * (a negative [percent] means it is not).
 */
internal suspend fun SettingsFragment.downloadStep(step: suspend (String) -> Unit, downloading: String, percent: Int) {
    // Zero and above show the percent; any negative value shows the plain text.
    step(if (percent < 0) downloading else getString(R.string.settings_downloading_percent, percent))
}
