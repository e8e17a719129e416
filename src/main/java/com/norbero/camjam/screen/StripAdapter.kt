package com.norbero.camjam.screen

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import coil.request.videoFrameMillis
import com.norbero.camjam.databinding.ItemStripCellBinding
import com.norbero.camjam.extension.secondsText
import com.norbero.camjam.montage.StripCell

/** The strip's cells: a frame of each recorded shot, the next slot and the empty ones. */
class StripAdapter : RecyclerView.Adapter<StripAdapter.Holder>() {
    private var cells: List<StripCell> = emptyList()
    private var inspected: Int? = null

    class Holder(val binding: ItemStripCellBinding) : RecyclerView.ViewHolder(binding.root)

    /** Shows [cells], marking the shot of order [inspected]. */
    fun submit(cells: List<StripCell>, inspected: Int?) {
        this.cells = cells
        this.inspected = inspected
        notifyDataSetChanged()
    }

    fun cellAt(position: Int): StripCell? = cells.getOrNull(position)

    /** Position of the shot or slot cell of [order], -1 when there is none. */
    fun positionOf(order: Int): Int = cells.indexOfFirst { it.order == order }

    override fun getItemCount() = cells.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStripCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cell = cells[position]
        val b = holder.binding
        val isShot = cell.kind == StripCell.Kind.SHOT
        // An EMPTY tail cell has no order; it shows how many slots it stands for.
        b.tvNum.text = if (cell.order > 0) "${cell.order}" else "+${cell.slots}"
        if (cell.file != null) b.ivThumb.load(cell.file) { videoFrameMillis(cell.frameMs) } else {
            b.ivThumb.dispose()
            b.ivThumb.setImageDrawable(null)
        }
        b.root.setBackgroundColor(if (cell.kind == StripCell.Kind.NEXT) 0xFF2E7D32.toInt() else 0xFF333333.toInt())
        b.root.alpha = if (cell.kind == StripCell.Kind.EMPTY) 0.5f else 1f
        b.tvLock.text = if (cell.locked) "🔒" else ""
        b.ivSlowMo.isVisible = cell.slowMo
        b.tvSound.text = if (isShot && cell.soundOriginal > 0f) "♪${Math.round(cell.soundOriginal * 100)}%" else ""
        b.tvPad.text = if (isShot && cell.padMs > 0) "+" + b.root.context.secondsText(cell.padMs) else ""
        b.vTransition.isVisible = cell.transition != null
        b.vInspect.isVisible = isShot && cell.order == inspected
    }
}
