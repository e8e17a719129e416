package com.norbero.camjam.montage

import kotlin.collections.ArrayDeque

/**
 * Undo/redo for series edits on a draft. Keeps whole shot-list snapshots, at most [limit]
 * undo steps, and turns a step back into a change through [SeriesEdits.between].
 */
class EditHistory(private val limit: Int = 50) {

    private val undo = ArrayDeque<List<RecordedShot>>()  // states to step back to
    private val redo = ArrayDeque<List<RecordedShot>>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    /** Call with the plan BEFORE a series edit. */
    fun record(before: MontagePlan) {
        undo.addLast(before.shots)
        if (undo.size > limit) undo.removeFirst()
        redo.clear()    // new edit kills the redo branch
    }

    fun undo(current: MontagePlan): SeriesEdits.Change? = step(undo, redo, current)

    fun redo(current: MontagePlan): SeriesEdits.Change? = step(redo, undo, current)

    fun clear() { undo.clear(); redo.clear() }

    /** Every clip name referenced by either stack. */
    fun clips(): Set<String> = (undo + redo).flatMap { s -> s.map { it.rawName } }.toSet()

    private fun step(
        from: ArrayDeque<List<RecordedShot>>,
        to: ArrayDeque<List<RecordedShot>>,
        current: MontagePlan,
    ): SeriesEdits.Change? {
        val target = from.removeLastOrNull() ?: return null
        to.addLast(current.shots)
        return SeriesEdits.between(current, current.copy(shots = target))
    }
}
