package com.norbero.camjam.screen.settings

import android.os.Bundle
import androidx.annotation.Keep
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.extension.toast
import com.norbero.camjam.service.BenchWorker
import com.norbero.camjam.service.CameraReport
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Engineering tools: the encoder bench, the camera report and the hardware encoder switch.
 */
@Keep
@AndroidEntryPoint(PreferenceFragmentCompat::class)
class EngineeringFragment : Hilt_EngineeringFragment() {

	@Inject lateinit var preferences: Preferences

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		addPreferencesFromResource(R.xml.settings_engineering)

		preferenceManager.findPreference<Preference>(Preferences.KEY_ENCODER_BENCH)?.setOnPreferenceClickListener {
			// Queues the encoder bench, confirms with a toast and closes the settings activity.
			BenchWorker.start(requireContext())
			requireContext().toast(getString(R.string.bench_started))
			requireActivity().finish()
			true
		}

		// Starts a camera capability report; the toast only says that it is running.
		preferenceManager.findPreference<Preference>(Preferences.KEY_CAMERA_REPORT)?.setOnPreferenceClickListener {
			requireContext().toast(getString(R.string.settings_camera_report_running))
			CameraReport.start(requireContext())
			true
		}

		// The summary shows the recorded hardware encoder failure, if there is one.
		val switch = preferenceManager.findPreference<SwitchPreferenceCompat>(Preferences.KEY_HW_ENCODER) ?: return
		// Reads the stored failure each time, so it can run again after the listener changes it.
		fun refresh() {
			// Only the text before the first " — " is shown. A value without the separator is
			// shown whole, and an empty value means no failure is recorded.
			val why = preferences.hwEncoderFailure.substringBefore(" — ")
			switch.summary = if (why.isNotEmpty()) getString(R.string.settings_hw_encoder_failed, why)
				else getString(R.string.settings_hw_encoder_summary)
		}
		refresh()
		switch.setOnPreferenceChangeListener { _, value ->
			if (value == true) preferences.hwEncoderFailure = ""   // turning it on clears the recorded failure
			refresh()
			true
		}
	}

	override fun onResume() {
		super.onResume()
		requireActivity().setTitle(R.string.settings_engineering)
	}

	override fun onPause() {
		// Puts back the settings title before pausing, undoing the title set in onResume.
		requireActivity().setTitle(R.string.settings_title)
		super.onPause()
	}
}
