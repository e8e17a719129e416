package com.norbero.camjam.recipe

/**
 * The three coarse shot sizes: wide, medium and close.
 */
enum class ShotSize(val id: String) {
    CLOSE("close"),
    MEDIUM("medium"),
    WIDE("wide");

    companion object {
        /**
         * Exact, case-sensitive id match; unknown ids give null.
         */
        fun fromId(id: String): ShotSize? = entries.firstOrNull { it.id == id }
    }
}
