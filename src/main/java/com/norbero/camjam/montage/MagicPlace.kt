package com.norbero.camjam.montage

import com.norbero.camjam.recipe.ShotFraming

/**
 * Which place a magic shot is captioned with, decided by the genre's magic framing:
 * [TABLE] for knee framing, [PLACE] otherwise.
 */
internal enum class MagicPlace {
    TABLE, PLACE;

    companion object {
        fun of(genre: Genre?): MagicPlace =
            if (genre?.let { FramingV3.magicFraming(it) } == ShotFraming.KNEE) TABLE else PLACE
    }
}
