package com.norbero.camjam.montage

import kotlinx.serialization.Serializable

/** A zoom keyframe: Z (1f = full frame) at time [t] in ms. */
@Serializable
data class ZoomKey(val t: Long, val z: Float)
