package com.norbero.camjam.recipe

// One shot in a storyboard. Static holds a single clip for the whole shot; the moving types pan or zoom.
// The id is the serialized token; an unknown token resolves to null.
enum class ShotType(val id: String, val isMoving: Boolean) {
    /**
     * Only STATIC is not moving.
     */
    STATIC("static", false),
    PAN_LEFT("pan-left", true),
    PAN_RIGHT("pan-right", true),
    ZOOM_IN("zoom-in", true),
    ZOOM_OUT("zoom-out", true);

    companion object {
        /**
         * Ids are distinct, so the first match is the only match.
         */
        fun fromId(id: String): ShotType? = values().firstOrNull { it.id == id }
    }
}
