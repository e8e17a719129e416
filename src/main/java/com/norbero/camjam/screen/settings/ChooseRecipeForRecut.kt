/*
 * Gives a function that looks up each recipe's music URI in the given repository.
 */
package com.norbero.camjam.screen.settings

import android.net.Uri
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository

internal fun chooseRecipeForRecut(recipes: RecipeRepository): (Recipe) -> Uri = recipes::musicUri
