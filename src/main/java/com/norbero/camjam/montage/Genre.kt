package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Lang

/** What a video is about; each genre comes with the [dramaturgy] it is drafted with by default. */
enum class Genre(
    val dramaturgy: Dramaturgy,
    private val en: String,
    private val es: String,
    private val ca: String,
    private val ru: String,
) {
    TRIP(Dramaturgy.STORY, "Trip", "Viaje", "Viatge", "Поездка"),
    WALK(Dramaturgy.STORY, "Walk", "Paseo", "Passeig", "Прогулка"),
    VISIT(Dramaturgy.QUESTION, "Visit", "Visita", "Visita", "В гостях"),
    NATURE(Dramaturgy.STORY, "Nature", "Naturaleza", "Natura", "Природа"),
    EVENT(Dramaturgy.STORY, "Event", "Evento", "Esdeveniment", "Событие"),
    FOOD(Dramaturgy.MAGIC, "Food", "Comida", "Menjar", "Еда"),
    RESTAURANT(Dramaturgy.QUESTION, "Restaurant", "Restaurante", "Restaurant", "Ресторан");

    fun label(lang: Lang): String = when (lang) {
        Lang.EN -> en
        Lang.ES -> es
        Lang.CA -> ca
        Lang.RU -> ru
    }
}
