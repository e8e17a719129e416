package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Aspect
import com.norbero.camjam.recipe.Recipe
import kotlinx.serialization.Serializable

/**
 * What a series holds, kept as `plan.json` in its directory: the recipe it follows, one
 * [RecordedShot] per filled order, the frame it is locked to and an optional voice-over.
 */
@Serializable
data class MontagePlan(
    val recipeId: String,
    val shots: List<RecordedShot> = emptyList(),
    /** [Aspect.id] of the locked frame; null until something is recorded. */
    val aspectId: String? = null,
    val narration: Narration? = null,
) {
    constructor(recipeId: String, shots: List<RecordedShot>, aspect: Aspect?, narration: Narration?) :
        this(recipeId, shots, aspect?.id, narration)

    val aspect: Aspect? get() = Aspect.of(aspectId)

    /** The locked frame, else the recipe's. */
    fun aspectOr(recipe: Recipe): Aspect = aspect ?: recipe.aspect

    /** Highest filled order, 0 when empty. */
    val maxOrder: Int get() = shots.maxOfOrNull { it.order } ?: 0

    fun shot(order: Int): RecordedShot? = shots.firstOrNull { it.order == order }

    /** Unfilled orders below [maxOrder]. */
    fun gaps(): List<Int> = (1..maxOrder).filter { shot(it) == null }

    /** This plan with [shot] in its order, replacing the take there. */
    fun withShot(shot: RecordedShot): MontagePlan =
        copy(shots = (shots.filter { it.order != shot.order } + shot).sortedBy { it.order })
}
