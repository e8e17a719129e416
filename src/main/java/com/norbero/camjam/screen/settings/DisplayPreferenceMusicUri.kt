package com.norbero.camjam.screen.settings

import android.net.Uri
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository

/** The music track of a recipe. */
internal fun displayPreferenceMusicUri(recipes: RecipeRepository): (Recipe) -> Uri = recipes::musicUri
