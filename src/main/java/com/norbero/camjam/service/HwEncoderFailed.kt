package com.norbero.camjam.service

/** The hardware (MediaCodec) encoder failed; the message says how. The render is redone with x264. */
class HwEncoderFailed(message: String) : RuntimeException(message)
