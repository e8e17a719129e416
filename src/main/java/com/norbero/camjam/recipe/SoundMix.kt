package com.norbero.camjam.recipe

// The mix of the clip's own sound and the music bed, stored as two volumes, one per source.
data class SoundMix(
    val original: Float = 0f,
    val music: Float = 1f
) {
    /**
     * Any volume above zero counts as having original sound.
     */
    val hasOriginal: Boolean get() = original > 0f
    /**
     * Any music volume below full counts as ducked.
     */
    val ducked: Boolean get() = music < 1f

    companion object {
        val MUSIC_ONLY = SoundMix()
    }
}
