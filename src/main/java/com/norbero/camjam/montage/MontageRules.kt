package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Shot

/** Turns a recipe's planned shots into the cuts a series is filmed against. */
object MontageRules {

    /**
     * One [ShotCut] per shot, in order. A transition belongs to the shot it leads into, so the first
     * shot has none, and the shot before it records the transition's length as its tail. A camera
     * move is anchored at the head of its take; a static shot's window may slide. The target adds
     * the type's trim pads (the start pad only where the window can start after it), and half the
     * shot is the least a clip must hold to be used at all.
     */
    fun resolve(shots: List<Shot>): List<ShotCut> = shots.mapIndexed { i, shot ->
        val transition = shot.transition?.takeIf { i > 0 && it.durationMs > 0 }
        val tailExtMs = shots.getOrNull(i + 1)?.transition?.durationMs?.coerceAtLeast(0L) ?: 0L
        val trim = TrimPresets.of(shot.type)
        val headAnchored = shot.type.isMoving
        val minRecordedMs = shot.durationMs + tailExtMs
        ShotCut(
            shot = shot,
            targetMs = (if (headAnchored) 0L else trim.startPadMs) + minRecordedMs + trim.endPadMs,
            minRecordedMs = minRecordedMs,
            minUsableMs = shot.durationMs / 2,
            headAnchored = headAnchored,
            movable = !headAnchored,
            tailExtMs = tailExtMs,
            transition = transition,
        )
    }
}
