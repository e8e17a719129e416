package com.norbero.camjam.recipe

/**
 * Video topics published in the recipe catalog. Lookups use `id`, not the enum name.
 */
enum class RecipeTopic(val id: String) {
    HOME("home"),
    TRAVEL("travel"),
    NATURE("nature"),
    FOOD("food"),
    BUSINESS("business"),
    REALESTATE("realestate"),
    EVENTS("events"),
    CREATORS("creators"),
    WELLNESS("wellness");

    companion object {
        /**
         * Matches the exact, case-sensitive id; an unknown id gives null instead of throwing like
         * valueOf.
         */
        fun of(id: String): RecipeTopic? = entries.firstOrNull { it.id == id }
    }
}
