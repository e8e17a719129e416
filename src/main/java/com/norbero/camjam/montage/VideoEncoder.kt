package com.norbero.camjam.montage

/** The H.264 encoder a segment is written with: software x264 or the device's MediaCodec. */
enum class VideoEncoder { X264, MEDIACODEC }
