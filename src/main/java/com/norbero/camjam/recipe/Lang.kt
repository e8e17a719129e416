package com.norbero.camjam.recipe

/** The languages the app's texts come in; [code] is the ISO 639-1 code. */
enum class Lang(val code: String) {
    EN("en"),
    ES("es"),
    CA("ca"),
    RU("ru");

    companion object {
        /** The language of [code] (a language tag such as "es" or "es-ES"), English when unknown. */
        fun of(code: String?): Lang = entries.firstOrNull { it.code == code?.substringBefore('-')?.lowercase() } ?: EN
    }
}
