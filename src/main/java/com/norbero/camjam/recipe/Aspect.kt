package com.norbero.camjam.recipe

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The frame a series is filmed and rendered in. [id] is the stored token. */
@Serializable
enum class Aspect(val id: String) {
    @SerialName("portrait") PORTRAIT("portrait"),
    @SerialName("landscape") LANDSCAPE("landscape");

    companion object {
        /** Null for a null or unknown id. */
        fun of(id: String?): Aspect? = entries.firstOrNull { it.id == id }
    }
}
