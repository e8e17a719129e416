package com.norbero.camjam.recipe

// A blend token carries the id the recipe stores and the ffmpeg xfade mode it compiles to.
enum class TransitionType(val id: String, val xfade: String) {
    /**
     * The stored id and the xfade mode differ here: dissolve compiles to fade.
     */
    DISSOLVE("dissolve", "fade"),
    FADE_BLACK("fade-black", "fadeblack");

    companion object {
        /**
         * An unknown id resolves to null.
         */
        fun fromId(id: String): TransitionType? = values().firstOrNull { it.id == id }
    }
}
