package com.norbero.camjam.recipe

import android.content.Context
import com.norbero.camjam.R

/** The shot type's name in the app's language. */
fun ShotType.label(context: Context): String = context.getString(
    when (this) {
        ShotType.STATIC -> R.string.shot_static
        ShotType.PAN_LEFT -> R.string.shot_pan_left
        ShotType.PAN_RIGHT -> R.string.shot_pan_right
        ShotType.ZOOM_IN -> R.string.shot_zoom_in
        ShotType.ZOOM_OUT -> R.string.shot_zoom_out
    }
)

/** The transition's name in the app's language. */
fun TransitionType.label(context: Context): String = context.getString(
    when (this) {
        TransitionType.DISSOLVE -> R.string.transition_dissolve
        TransitionType.FADE_BLACK -> R.string.transition_fade_black
    }
)

/** The recipe's name as lists show it; a draft is marked as one. */
fun Recipe.label(context: Context): String =
    if (draft) context.getString(R.string.recipe_draft, name) else name
