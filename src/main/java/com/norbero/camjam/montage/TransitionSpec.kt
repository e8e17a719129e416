/*
 * Describes the overlap between two consecutive shots. Its timing, encoding and styling come from
 * the incoming shot `next`: the overlap lasts `next.skipMs`. From `prev`, only the identity,
 * recording and window end feed the hash.
 */
package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Transition

/**
 * The transition segment between two consecutive shots, [prev] and [next]. Its
 * output is named `t<prev>-<next>_<hash>.mp4`, where the hash covers every input
 * the segment consumes.
 */
internal data class TransitionSpec(
    val prev: ShotSpec,
    val next: ShotSpec,
) : Segment {
    /**
     * Throws IllegalStateException when the incoming shot's cut has no transition. Because hash()
     * reads this property, processedName throws in that case too.
     */
    val transition: Transition
        get() = checkNotNull(next.cut.transition) {
            "shot ${next.order} has no transition"
        }
    val durationMs: Long get() = next.skipMs
    val profile: EncodeProfile get() = next.profile
    val styleFilter: String? get() = next.styleFilter
    override val encoder: VideoEncoder get() = next.encoder
    override val orders: List<Int> get() = listOf(prev.order, next.order)
    override val rawNames: List<String> get() = listOf(prev.rawName, next.rawName)
    override val processedName: String
        get() = "t${prev.order}-${next.order}_${hash()}.mp4"

    /**
     * The hash includes prev's window end and next's window start. Retrimming either side of the
     * cut therefore changes the output name, as do changes to padding, encoder or zoom inputs.
     */
    private fun hash(): String = Segment.hash(
        arrayOf(
            3,
            // prev link
            prev.order, prev.rawName, prev.recorded.recordedMs,
            prev.recorded.rawSize, prev.window.endMs,
            // next link
            next.order, next.rawName, next.recorded.recordedMs,
            next.recorded.rawSize, next.window.startMs,
            // overlap params
            transition.type.xfade, durationMs,
            profile.width, profile.height, profile.fps,
            styleFilter.orEmpty(),
            *Segment.padInputs(prev.window),
            *Segment.padInputs(next.window),
            *Segment.encoderInputs(encoder),
            *Segment.zoomInputs(prev.recorded),
            *Segment.zoomInputs(next.recorded),
        ),
    )
}
