package com.norbero.camjam.montage

import com.norbero.camjam.recipe.ShotType

/** Start and end trim padding for each shot type. */
object TrimPresets {
    /**
     * Exhaustive over ShotType, so a new type needs a preset here. Only STATIC keeps an end pad.
     */
    fun of(type: ShotType): TrimPreset = when (type) {
        ShotType.STATIC -> TrimPreset(startPadMs = 200, endPadMs = 300)
        ShotType.PAN_LEFT, ShotType.PAN_RIGHT -> TrimPreset(startPadMs = 200, endPadMs = 0)
        ShotType.ZOOM_IN, ShotType.ZOOM_OUT -> TrimPreset(startPadMs = 200, endPadMs = 0)
    }
}
