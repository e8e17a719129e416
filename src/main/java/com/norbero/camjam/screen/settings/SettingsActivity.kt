package com.norbero.camjam.screen.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norbero.camjam.R
import dagger.hilt.android.AndroidEntryPoint

/** The settings screen; [SettingsFragment] reads the extras it was opened with. */
@AndroidEntryPoint(AppCompatActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_title)
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }
}
