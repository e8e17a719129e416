package com.norbero.camjam.screen.settings

import com.norbero.camjam.recipe.Recipe

/** Re-cuts the session in [dirname] with the [target] recipe. */
internal suspend fun SettingsFragment.recutResult(
    dirname: String, target: Recipe,
) = recutter.recut(dirname, target)
