package com.norbero.camjam.view

/**
 * The zoom dial shown while the shutter drag zooms: where the finger went down ([anchorX],
 * [anchorY], in the screen's pixels), the zoom at touch-down ([origin]), the current [zoom], where
 * the drag points ([target]) and the zoom range [min]..[max].
 */
data class ZoomDial(
    val anchorX: Float,
    val anchorY: Float,
    val origin: Float,
    val zoom: Float,
    val target: Float,
    val min: Float,
    val max: Float,
)
