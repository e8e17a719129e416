/*
 * Shows an app-update offer built from the arguments that of() packs into a bundle. The positive
 * button either launches the injected updater's store intent, where runCatching swallows any
 * failure to start it, or opens Settings with the check_update extra. The negative button stores
 * the offered version code and the current time in preferences. Hilt injects both fields before
 * the dialog is created.
 */
package com.norbero.camjam.screen.main

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.screen.settings.SettingsActivity
import com.norbero.camjam.service.AppUpdater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Update offer: "now" opens the store or the update check in Settings,
 * "later" records which version was declined and when.
 */
@AndroidEntryPoint(DialogFragment::class)
class UpdateOfferDialog : Hilt_UpdateOfferDialog() {
    @Inject lateinit var updater: AppUpdater
    @Inject lateinit var preferences: Preferences

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when the fragment has no bundle, so instances should come from
        // of(). A missing code reads as 0.
        val code = requireArguments().getInt(ARG_CODE)
        val play = requireArguments().getBoolean(ARG_PLAY) // true: update through the store
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.camera_update_title)
            .setMessage(getString(R.string.camera_update_message, requireArguments().getString(ARG_NAME).orEmpty()))
            .setPositiveButton(R.string.camera_update_now) { _, _ ->
                if (play) runCatching { startActivity(updater.storeIntent()) }
                else startActivity(
                    Intent(requireContext(), SettingsActivity::class.java)
                        .putExtra("check_update", true),
                )
            }
            .setNegativeButton(R.string.camera_update_later) { _, _ ->
                // Remember which version was declined and when.
                preferences.updateDeclinedCode = code
                preferences.updateDeclinedAt = System.currentTimeMillis()
            }
        return builder.create()
    }

    companion object {
        private const val ARG_CODE = "code"
        private const val ARG_NAME = "name"
        private const val ARG_PLAY = "play"

        /**
         * Packs the offer's version code and name. The play flag is set to false here, so the
         * positive button takes the Settings path.
         */
        fun of(offer: AppUpdater.Offer) = UpdateOfferDialog().apply {
            arguments = bundleOf(ARG_CODE to offer.versionCode, ARG_NAME to offer.name, ARG_PLAY to false)
        }
    }
}
