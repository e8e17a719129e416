package com.norbero.camjam.screen.preview

// Coroutine body launched by updateNarration: persists the current plan.
internal class PreviewViewModelUpdateNarration(
    private val model: PreviewViewModel,
) {
    /**
     * Saves the whole current plan under the model's dirname and suspends until the store returns.
     */
    suspend operator fun invoke() {
        model.planStore.save(model.dirname, model.plan)
    }
}
