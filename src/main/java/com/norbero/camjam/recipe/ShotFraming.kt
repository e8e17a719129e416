package com.norbero.camjam.recipe

/**
 * The framing values of the recipe catalog, each mapped to the coarse [ShotSize] it falls under.
 */
enum class ShotFraming(
    val id: String,
    /** The coarse three-way size this framing maps to. */
    val coarse: ShotSize,
) {
    /**
     * Two framings share each coarse size, and tighter framings map to smaller sizes.
     */
    LONG("long", ShotSize.WIDE),
    FULL("full", ShotSize.WIDE),
    KNEE("knee", ShotSize.MEDIUM),
    WAIST("waist", ShotSize.MEDIUM),
    CLOSE("close", ShotSize.CLOSE),
    DETAIL("detail", ShotSize.CLOSE);

    companion object {
        /**
         * Exact, case-sensitive id match; unknown ids give null.
         */
        fun fromId(id: String): ShotFraming? = entries.firstOrNull { it.id == id }
    }
}
