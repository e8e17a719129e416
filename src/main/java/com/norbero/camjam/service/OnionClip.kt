package com.norbero.camjam.service

import java.io.File

/** The previous slot's raw take and its playback window, overlaid while joining. */
data class OnionClip(val file: File, val startMs: Long, val endMs: Long)
