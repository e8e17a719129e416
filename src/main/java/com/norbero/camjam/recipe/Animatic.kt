package com.norbero.camjam.recipe

/**
 * The montage's animatic — the timing model in one deterministic place.
 *
 * Maps a moment of the timeline to the shot playing, its motion, the transition state and the
 * track volume.
 */
class Animatic
/**
 * @param shots     the shots to render, in order.
 * @param fadeInMs  the track fade-in length.
 * @param fadeOutMs the track fade-out length.
 */
constructor(
    val shots: List<Shot>,
    private val fadeInMs: Long,
    private val fadeOutMs: Long,
) {
    /** Timeline start (ms) of every block. */
    val starts: List<Long> =
        shots.scan(0L) { acc: Long, s: Shot -> acc + s.durationMs }.dropLast(1)

    val totalMs: Long = shots.sumOf { it.durationMs }

    /** Index of the block playing at [t]. */
    fun index(t: Long): Int {
        var i = 0
        while (i + 1 < starts.size && starts[i + 1] <= t) i++
        return i
    }

    /**
     * One moment of the frame, fully resolved.
     *
     * @param top         the current block's motion, drawn at `topAlpha`.
     * @param previous    the previous block's index.
     * @param bottom      the previous block's motion at its end, drawn at `bottomAlpha`.
     * @param bottomAlpha 1 until halfway through a FADE, then 0.
     * @param black       opaque black laid over everything during a FADE (rises to 1 at half, then falls).
     * @param volume      the track's fade-in/fade-out volume.
     */
    data class Frame(
        val index: Int,
        private val intoMs: Long,
        val top: Move,
        val topAlpha: Float,
        val previous: Int,
        val bottom: Move,
        val bottomAlpha: Float,
        val black: Float,
        val volume: Float,
    )

    data class Move(val scale: Float, val shift: Float)

    fun frame(time: Long): Frame {
        /**
         * Clamping to totalMs - 1 keeps the last instant inside the final shot. The lower bound of
         * 0 keeps the range valid when totalMs is 0.
         */
        val t = time.coerceIn(0, (totalMs - 1).coerceAtLeast(0))
        val i = index(t)
        val shot = shots[i]
        val into = t - starts[i]
        /**
         * A zero-length shot counts as finished (p = 1), which avoids dividing by zero.
         */
        val p = if (shot.durationMs > 0) (into.toFloat() / shot.durationMs).coerceIn(0f, 1f) else 1f
        /**
         * The first block has no predecessor, so it uses itself as previous.
         */
        val prev = (i - 1).coerceAtLeast(0)
        val transition = shot.transition
        /**
         * This is null once the transition has ended. A zero-length transition is always null, so
         * it never divides by zero.
         */
        val ti = transition
            ?.takeIf { into < it.durationMs }
            ?.let { into.toFloat() / it.durationMs }
        var topAlpha = 1f
        var bottomAlpha = 1f
        var black = 0f
        if (ti != null && transition != null) {
            if (transition.type == TransitionType.DISSOLVE) topAlpha = ti
            else {
                // A FADE hides the incoming shot for the first half, then raises it. At ti = 0.75,
                // topAlpha is 0.5.
                topAlpha = if (ti < 0.5f) 0f else (ti - 0.5f) * 2
                bottomAlpha = if (ti < 0.5f) 1f else 0f
                // Black reaches 1 at the midpoint. At ti = 0.25 or 0.75, black is 0.5.
                black = if (ti < 0.5f) ti * 2 else 2f - ti * 2
            }
        }
        var volume = 1f
        /**
         * With a 300 ms fade-in, t = 150 gives a volume of 0.5.
         */
        if (fadeInMs > 0) volume = minOf(volume, t.toFloat() / fadeInMs)
        val toEnd = totalMs - t
        /**
         * toEnd is at least 1 because t ≤ totalMs - 1. With a 1000 ms fade-out, 250 ms before the
         * end gives 0.25.
         */
        if (fadeOutMs > 0 && toEnd < fadeOutMs) volume = minOf(volume, toEnd.toFloat() / fadeOutMs)
        return Frame(
            index = i,
            intoMs = into,
            top = move(shot.type, p),
            topAlpha = topAlpha,
            previous = prev,
            bottom = move(shots[prev].type, 1f),
            bottomAlpha = bottomAlpha,
            black = black,
            volume = volume.coerceIn(0f, 1f),
        )
    }

    companion object {
        /** The motion of a shot of [type] at progress [p] (0..1). */
        fun move(type: ShotType, p: Float): Move = when (type) {
            ShotType.ZOOM_IN -> Move(1f + 0.22f * p, 0f)
            ShotType.ZOOM_OUT -> Move(1.22f - 0.22f * p, 0f)
            // Pans hold a fixed 1.14 scale and sweep the shift between -0.06 and +0.06.
            ShotType.PAN_LEFT -> Move(1.14f, -0.06f + 0.12f * p)
            ShotType.PAN_RIGHT -> Move(1.14f, 0.06f - 0.12f * p)
            ShotType.STATIC -> Move(1f, 0f)
        }

        /**
         * Builds the timing model for a recipe and (for open-ended ones) a track length.
         * @param trackMs the song's duration, or null if unknown.
         */
        fun of(recipe: Recipe, trackMs: Long?): Animatic {
            val shots = when {
                recipe.openEnded -> {
                    // This is the track time left after the music's start offset. An unknown track
                    // imposes no limit.
                    val limit = trackMs?.let { it - recipe.music.startMs } ?: Long.MAX_VALUE
                    var end = 0L
                    // A shot is kept only while its running end fits the limit, capped at 64
                    // shots. With durations 2000, 3000, 4000 and a limit of 6000, the ends are
                    // 2000, 5000, 9000, so two shots are kept. If none fit, the first shot alone
                    // is kept.
                    recipe.shots.takeWhile { end += it.durationMs; end <= limit }
                        .take(64)
                        .ifEmpty { recipe.shots.take(1) }
                }
                else -> recipe.shots
            }
            // The fade-in is clamped to 300 ms, the fade-out to the last shot's length.
            return Animatic(
                shots = shots,
                fadeInMs = recipe.music.fadeIn.resolve(shots.firstOrNull()?.durationMs ?: 0L).coerceAtMost(300L),
                fadeOutMs = recipe.music.fadeOut.resolve(shots.lastOrNull()?.durationMs ?: 0L)
                    .coerceAtMost(shots.lastOrNull()?.durationMs ?: 0L),
            )
        }
    }
}
