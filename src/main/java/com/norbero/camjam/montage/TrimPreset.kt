package com.norbero.camjam.montage

/** Extra time recorded before ([startPadMs]) and after ([endPadMs]) a shot's window. */
data class TrimPreset(val startPadMs: Long, val endPadMs: Long)
