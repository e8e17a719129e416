package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Lang

/** The arc a drafted storyboard follows. */
enum class Dramaturgy(private val en: String, private val es: String, private val ca: String, private val ru: String) {
    /** From arriving to leaving, in the order things happen. */
    STORY("Story", "Historia", "Història", "История"),
    /** A question up front, answered on the drop. */
    QUESTION("Question and answer", "Pregunta y respuesta", "Pregunta i resposta", "Вопрос и ответ"),
    /** A fixed frame in which things appear, vanish and swap. */
    MAGIC("Magic trick", "Truco de magia", "Truc de màgia", "Фокус");

    fun label(lang: Lang): String = when (lang) {
        Lang.EN -> en
        Lang.ES -> es
        Lang.CA -> ca
        Lang.RU -> ru
    }
}
