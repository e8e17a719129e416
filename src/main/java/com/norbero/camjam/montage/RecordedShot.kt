package com.norbero.camjam.montage

import kotlinx.serialization.Serializable

/**
 * One clip actually recorded for a montage. A clip can fill more than one
 * montage slot (`slots`), and the Recutter re-plans from these recordings
 * without re-shooting.
 */
@Serializable
data class RecordedShot(
    // 1-based montage position this clip started.
    val order: Int,
    // Raw clip length, ms.
    val recordedMs: Long,
    // Raw file size, bytes.
    val rawSize: Long,
    // Where the clip started, ms. Null when not set.
    val manualStartMs: Long? = null,
    // Raw file name stem. Null falls back to `order`.
    val clip: String? = null,
    // Montage slots this clip fills — 1 = a plain shot, 2+ a clip spread over several slots.
    val slots: Int = 1,
    // Leading part of this raw, ms. 0 = a clean start.
    val headMs: Long = 0,
    // Measured loudness of the clip. Null when not measured.
    val sound: Float? = null,
    // Shot text is unlocked for this clip.
    val unlocked: Boolean = false,
    // The shot's zoom keys.
    val zoom: List<ZoomKey>? = null,
    // Speed divisor baked into this take. 1 = normal speed.
    val slowMo: Int = 1,
    // Frames missing from the take (FrameHoles). 0 = none found.
    val holes: Int = 0,
    // Picked from the gallery rather than filmed.
    val imported: Boolean = false,
) {
    /**
     * Only a divisor above 1 counts as slow motion, so 0 or a negative value reads as normal
     * speed.
     */
    val isSlowMo: Boolean get() = slowMo > 1
    // File name of the raw clip: the `clip` stem, or `order` when there is none.
    val rawName: String get() = "${clip ?: order}.mp4"
}
