package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe

/** Plans the montage of a series: which part of each take plays, and the segments to encode. */
object MontagePlanner {

    /**
     * One [ShotSpec] per take of [plan] whose order the recipe has, in order. A take filling several
     * slots plays for all of them. The first take has no transition in; later ones blend in over
     * their cut's transition, at most the whole window.
     */
    fun specs(
        recipe: Recipe,
        plan: MontagePlan,
        encoder: VideoEncoder = VideoEncoder.X264,
        fullHd: Boolean = false,
    ): List<ShotSpec> {
        val cuts = MontageRules.resolve(recipe.shots)
        val profile = EncodeProfile.of(plan.aspectOr(recipe), fullHd)
        val out = ArrayList<ShotSpec>()
        for (shot in plan.shots.sortedBy { it.order }) {
            val cut = cuts.getOrNull(shot.order - 1)?.let { span(recipe, it, shot.slots) } ?: continue
            val window = WindowPlanner.window(cut, shot.recordedMs, shot.manualStartMs, shot.headMs)
                .copy(speed = if (shot.isSlowMo) -shot.slowMo else 1)
            val skipMs = if (out.isEmpty()) 0L else (cut.transition?.durationMs ?: 0L).coerceIn(0L, window.durationMs)
            val sound = shot.sound?.let { cut.shot.sound.copy(original = it) } ?: cut.shot.sound
            out += ShotSpec(shot.order, cut, shot, window, skipMs, sound, profile, encoder)
        }
        return out
    }

    /** The segments of [specs] in montage order: each shot, preceded by its transition in. */
    fun segments(specs: List<ShotSpec>): List<Segment> = buildList {
        specs.forEachIndexed { i, spec ->
            if (i > 0 && spec.skipMs > 0) add(TransitionSpec(specs[i - 1], spec))
            add(spec)
        }
    }

    fun segments(recipe: Recipe, plan: MontagePlan, encoder: VideoEncoder, fullHd: Boolean): List<Segment> =
        segments(specs(recipe, plan, encoder, fullHd))

    /** Transitions overlap the shot they lead into, so the montage is as long as the windows. */
    fun montageDurationMs(specs: List<ShotSpec>): Long = specs.sumOf { it.window.durationMs }

    /** [cut] stretched over [slots] slots of an open-ended recipe. */
    private fun span(recipe: Recipe, cut: ShotCut, slots: Int): ShotCut {
        if (slots <= 1) return cut
        val ms = recipe.slotMs?.let { Math.round(it * slots) } ?: (cut.shot.durationMs * slots)
        val extra = ms - cut.shot.durationMs
        return cut.copy(
            shot = cut.shot.copy(durationMs = ms),
            targetMs = cut.targetMs + extra,
            minRecordedMs = cut.minRecordedMs + extra,
            minUsableMs = ms / 2,
        )
    }
}
