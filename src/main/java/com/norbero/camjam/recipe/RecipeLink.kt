package com.norbero.camjam.recipe

/**
 * Resolves shared recipe links to their folder URL.
 */
object RecipeLink {
    /**
     * The lookahead rejects ids that run on into more word characters or a hyphen, so a
     * 65-character id matches nothing.
     */
    private val LINK = Regex(
        """(?:https?://)?(?:www\.)?recipe-share\.example/r/([a-z0-9]{8,64})(?![\w-])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The canonical folder URL (`https://recipe-share.example/r/<folder>/`) inside a shared recipe link,
     * or null when the text holds none.
     */
    fun folder(text: String): String? =
        LINK.find(text)?.groupValues?.get(1)
            ?.lowercase()
            ?.let { "https://recipe-share.example/r/$it/" }
}
