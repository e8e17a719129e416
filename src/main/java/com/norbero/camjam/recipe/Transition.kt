package com.norbero.camjam.recipe

// The visual transition between two consecutive video clips.
data class Transition(val type: TransitionType, val durationMs: Long)
