package com.norbero.camjam.montage

/** Options for drafting a montage (everything but the clips). */
data class DraftOptions(
    val length: VideoLength = VideoLength.S30,
    val pace: Pace = Pace.BEAT,
    val heroAt: HeroAt = HeroAt.DROP,
    val ending: Ending = Ending.LOOP,
    val windowStartMs: Long? = null,
    /** Ids of the signals the user toggled. */
    val toggled: Set<String> = emptySet(),
    val groove: Boolean = false,
    /** Generator used for the draft; defaults to [GeneratorVersion.DEFAULT]. */
    val version: GeneratorVersion = GeneratorVersion.DEFAULT,
)
