package com.norbero.camjam.recipe

/**
 * What a track ships under.
 *
 * [OWN] is a track the person brought themselves.
 */
enum class TrackLicense {
    OWN,
    CC0,
    CAMJAM;

    companion object {
        /**
         * The license shown for a recipe: [CC0] when its source mentions "CC0" or "public domain",
         * otherwise [CAMJAM].
         */
        fun ofRecipe(source: String?): TrackLicense =
            if (source != null && (source.contains("CC0") || source.contains("public domain", ignoreCase = true))) {
                // "CC0" must match case exactly, but "public domain" matches in any case. A null
                // source gives CAMJAM, and OWN never comes from here.
                CC0
            } else {
                CAMJAM
            }
    }
}
