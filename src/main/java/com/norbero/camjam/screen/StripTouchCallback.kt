/*
 * Turns ItemTouchHelper gestures on the strip into events keyed by shot order rather than adapter
 * position. A long-press drag records the pressed order in onSelectedChanged. onMove then tracks
 * the first source order and the latest target order while the adapter only animates the views.
 * clearView resets the visuals and the state, then posts exactly one outcome: a move, a tap, or a
 * full refresh.
 */
package com.norbero.camjam.screen

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.norbero.camjam.montage.StripCell

/**
 * Drag-to-reorder and swipe for the strip.
 *
 * Only shot cells can be dragged (sideways) or swiped (up, when [canSwipe]
 * allows it); other cells get no movement flags. A drop target must map to a
 * shot order through [dropOrder]. A press released without movement counts as
 * a tap and fires [onTap].
 */
class StripTouchCallback(
    private val adapter: StripAdapter,
    private val enabled: () -> Boolean,
    private val canSwipe: (order: Int) -> Boolean,
    private val dropOrder: (StripCell) -> Int?,
    private val onMove: (fromOrder: Int, toOrder: Int) -> Unit,
    private val onTap: (order: Int) -> Unit,
    private val onSwipe: (order: Int) -> Unit,
) : ItemTouchHelper.Callback() {

    /**
     * Set only on the first accepted onMove of a drag, so it keeps the original order across
     * several hops.
     */
    private var dragFrom: Int? = null
    private var dragTo: Int? = null
    /**
     * Together with moved, this tells a tap apart from a drag; both are set when a drag starts.
     */
    private var pressed: Int? = null
    private var moved = false

    /**
     * Null when the position has no cell or the cell is not a shot.
     */
    private fun orderAt(holder: RecyclerView.ViewHolder): Int? =
        adapter.cellAt(holder.bindingAdapterPosition)
            ?.takeIf { it.kind == StripCell.Kind.SHOT }?.order

    private fun targetOrderAt(holder: RecyclerView.ViewHolder): Int? =
        adapter.cellAt(holder.bindingAdapterPosition)?.let(dropOrder)

    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean = targetOrderAt(target) != null

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        holder: RecyclerView.ViewHolder,
    ): Int {
        val order = orderAt(holder) ?: return makeMovementFlags(0, 0)
        if (!enabled()) return makeMovementFlags(0, 0)
        val swipeDirs = if (canSwipe(order)) {
            ItemTouchHelper.UP
        } else {
            0
        }
        return makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, swipeDirs)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.35f

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float = defaultValue * 0.5f

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            pressed = viewHolder?.let(::orderAt)
            moved = false
            viewHolder?.itemView?.animate()
                ?.scaleX(1.1f)?.scaleY(1.1f)?.alpha(0.8f)
                ?.setDuration(120)?.start()
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        from: RecyclerView.ViewHolder,
        to: RecyclerView.ViewHolder,
    ): Boolean {
        // Returning false leaves the item in place when the hovered cell has no drop order.
        val target = targetOrderAt(to) ?: return false
        moved = true
        if (dragFrom == null) dragFrom = orderAt(from)
        dragTo = target
        // Only the views move here; the data change is reported later through the onMove
        // constructor callback in clearView.
        adapter.notifyItemMoved(
            from.bindingAdapterPosition,
            to.bindingAdapterPosition,
        )
        return true
    }

    override fun clearView(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, holder)
        holder.itemView.animate().cancel()
        holder.itemView.scaleX = 1f
        holder.itemView.scaleY = 1f
        holder.itemView.alpha = 1f
        val from = dragFrom
        val to = dragTo
        // A press with no accepted onMove counts as a tap.
        val tapOrder = if (pressed != null && !moved) pressed else null
        dragFrom = null
        dragTo = null
        pressed = null
        // Posted, so the outcome runs after the clear pass has returned.
        recyclerView.post {
            when {
                // Dragging from 2 over 3 and back to 2 gives from == to, so this falls through to
                // the refresh that undoes the view moves.
                from != null && to != null && from != to -> onMove(from, to)
                tapOrder != null -> onTap(tapOrder)
                else -> adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val order = orderAt(viewHolder)
        viewHolder.itemView.post {
            // With no shot order, the refresh redraws the swiped view.
            if (order != null) onSwipe(order) else adapter.notifyDataSetChanged()
        }
    }
}
