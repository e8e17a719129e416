package com.norbero.camjam.montage

import java.security.MessageDigest

/**
 * One processed piece of the montage: a shot ([ShotSpec]) or the transition between two shots
 * ([TransitionSpec]). Segments are encoded one by one to [processedName] and concatenated in order.
 */
sealed interface Segment {
    val encoder: VideoEncoder
    /** The montage orders the segment shows. */
    val orders: List<Int>
    /** The raw clips it reads. */
    val rawNames: List<String>
    /** Its output file, named after every input so a changed input gets a new file. */
    val processedName: String

    companion object {
        /** A short hex digest of [parts]; nested arrays count element by element. */
        fun hash(vararg parts: Any?): String = MessageDigest.getInstance("SHA-1")
            .digest(parts.contentDeepToString().toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }

        /** What a padded window adds to the output: the held last frame. */
        fun padInputs(window: ShotWindow): Array<Any> = arrayOf(window.padded, window.padMs)

        fun encoderInputs(encoder: VideoEncoder): Array<Any> = arrayOf(encoder.name)

        /** The zoom curve baked into the frames, or "none". */
        fun zoomInputs(recorded: RecordedShot): Array<Any> =
            arrayOf(recorded.zoom?.joinToString(";") { "${it.t}:${it.z}" } ?: "none")
    }
}
