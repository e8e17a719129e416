package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Shot
import com.norbero.camjam.recipe.Transition

/**
 * How one planned [shot] is filmed and cut (see [MontageRules]).
 *
 * @param targetMs      what a take should last: the window, the tail and the trim pads.
 * @param minRecordedMs the shortest take that fills the window and the tail; shorter takes are
 *                      refused when filmed.
 * @param minUsableMs   the shortest clip worth keeping at all (imports and re-cuts); between this
 *                      and [minRecordedMs] the clip is padded with its last frame.
 * @param headAnchored  the window starts at the take's first frame (a camera move runs from it).
 * @param movable       the window may be slid along the take.
 * @param tailExtMs     recorded past the window for the transition into the next shot.
 * @param transition    the transition into this shot from the previous one, null for a hard cut.
 */
data class ShotCut(
    val shot: Shot,
    val targetMs: Long,
    val minRecordedMs: Long,
    val minUsableMs: Long,
    val headAnchored: Boolean,
    val movable: Boolean,
    val tailExtMs: Long,
    val transition: Transition?,
) {
    val order: Int get() = shot.order
}
