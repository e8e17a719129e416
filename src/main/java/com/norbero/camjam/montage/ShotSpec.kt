package com.norbero.camjam.montage

import com.norbero.camjam.recipe.SoundMix

/**
 * A recorded shot as it goes into the montage (see [MontagePlanner.specs]): its [cut], the take,
 * the [window] of the take that plays, and [skipMs], the head of the window that the transition from
 * the previous shot covers (so this shot's own segment starts after it).
 */
data class ShotSpec(
    val order: Int,
    val cut: ShotCut,
    val recorded: RecordedShot,
    val window: ShotWindow,
    val skipMs: Long,
    /** The planned mix with the take's own sound level, when one was set. */
    val sound: SoundMix,
    val profile: EncodeProfile,
    override val encoder: VideoEncoder,
    /** An extra ffmpeg filter for the look of the shot; null for none. */
    val styleFilter: String? = null,
) : Segment {
    val rawName: String get() = recorded.rawName
    override val orders: List<Int> get() = listOf(order)
    override val rawNames: List<String> get() = listOf(rawName)
    override val processedName: String get() = "s${order}_${hash()}.mp4"

    /** Changing any value here, including the leading 2, changes the output file name. */
    private fun hash(): String = Segment.hash(
        2, order, rawName, recorded.recordedMs, recorded.rawSize,
        window.startMs, window.durationMs, skipMs,
        profile.width, profile.height, profile.fps, styleFilter.orEmpty(),
        *Segment.padInputs(window), *Segment.encoderInputs(encoder), *Segment.zoomInputs(recorded),
    )

    companion object {
        /** The kept take of [clip]; matches [RecordedShot.rawName]. */
        fun rawFileName(clip: String): String = "$clip.mp4"

        /** A take still being written; such files are dropped when a series is restored. */
        fun recordingFileName(clip: String): String = "$clip.rec.mp4"
    }
}
