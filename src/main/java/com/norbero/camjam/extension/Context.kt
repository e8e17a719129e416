package com.norbero.camjam.extension

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.recipe.Lang
import java.util.Locale
import kotlin.math.roundToInt

/** [dp] density-independent pixels in pixels, rounded. */
fun Context.dip(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** [ms] as seconds with one decimal, e.g. 12500 → "12.5 s". */
fun Context.secondsText(ms: Long): String =
    getString(R.string.camera_seconds, String.format(Locale.getDefault(), "%.1f", ms / 1000.0))

/** The language setting ([Preferences.KEY_LANGUAGE]); the system's language while it is not set. */
fun Context.lang(): Lang = Lang.of(
    Preferences(this).sharedPreferences.getString(Preferences.KEY_LANGUAGE, null)?.takeIf { it.isNotBlank() }
        ?: resources.configuration.locales[0].language
)

/** [context] with its resources in the language of [lang], for texts built outside an activity. */
fun localized(context: Context): Context =
    context.createConfigurationContext(Configuration(context.resources.configuration).apply {
        setLocale(Locale(context.lang().code))
    })
