package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Aspect

/** Output frame size and rate every segment of a montage is encoded at. */
data class EncodeProfile(val width: Int, val height: Int, val fps: Int = 30) {
    companion object {
        /** 16:9 in the series' frame: 720p, or 1080p with [fullHd]. */
        fun of(aspect: Aspect, fullHd: Boolean): EncodeProfile {
            val short = if (fullHd) 1080 else 720
            val long = short * 16 / 9
            return if (aspect == Aspect.LANDSCAPE) EncodeProfile(long, short) else EncodeProfile(short, long)
        }
    }
}
