package com.norbero.camjam.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norbero.camjam.montage.StripTimeline
import com.norbero.camjam.montage.VoicePiece

/**
 * A single thin track pinned to the BOTTOM of the waveform: a band where each voice piece sits
 * in the strip, red where new narration is being recorded, and a shaded selection with handles.
 * Drawn as an ItemDecoration in onDrawOver so it follows the waveform's scroll.
 */
class VoiceDecoration(
    private val waveform: WaveformDecoration,
    private val density: Float
) : RecyclerView.ItemDecoration() {

    /** Maps timeline ms to strip x; nothing is drawn until it is set. */
    var timeline: StripTimeline? = null

    /** Voice pieces drawn as bands, in timeline ms. */
    var pieces: List<VoicePiece> = emptyList()

    /** Live preview of a recording in progress (timeline ms). */
    var recording: LongRange? = null
    /** Selection for the bulk actions (timeline ms). */
    var selection: LongRange? = null

    private val voicePaint = Paint().apply { color = 0xFF4FD1C5.toInt() }
    private val recordPaint = Paint().apply { color = 0xFFE53935.toInt() }
    private val selectionPaint = Paint().apply { color = 0x40ffffff }
    private val handlePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); strokeWidth = 3 * density }

    /**
     * Strip x minus the current scroll, in view pixels. Null until both the timeline and the
     * scroll offset are known.
     */
    fun screenX(parent: RecyclerView, timeMs: Long): Float? {
        val x = timeline?.xAt(timeMs) ?: return null
        val scroll = waveform.scrollOffset(parent) ?: return null
        return (x - scroll).toFloat()
    }

    /** A touch x on the strip, inverted to timeline ms — null until the timeline and scroll offset are known. */
    fun timeAt(parent: RecyclerView, screenX: Float): Long? {
        val t = timeline ?: return null
        val scroll = waveform.scrollOffset(parent) ?: return null
        // Inverse of screenX. The touch x is truncated to whole pixels first.
        return t.timeAt(screenX.toInt() + scroll)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val h = parent.height.toFloat()
        // Voice and recording bands are 6dp tall at the bottom edge. The selection spans the full
        // height.
        val band = 6 * density
        for (piece in pieces) {
            val x0 = screenX(parent, piece.startMs) ?: continue
            // If the end cannot be mapped, the piece is drawn 1px wide rather than skipped.
            val x1 = screenX(parent, piece.startMs + piece.durationMs) ?: (x0 + 1)
            c.drawRect(x0, h - band, x1, h, voicePaint)
        }
        recording?.let { r ->
            val x0 = screenX(parent, r.first)
            // LongRange.last is inclusive. The recording band is drawn only when both ends map.
            val x1 = screenX(parent, r.last)
            if (x0 != null && x1 != null) c.drawRect(x0, h - band, x1, h, recordPaint)
        }
        selection?.let { s ->
            val x0 = screenX(parent, s.first) ?: return@let
            val x1 = screenX(parent, s.last) ?: return@let
            c.drawRect(x0, 0f, x1, h, selectionPaint)
            c.drawLine(x0, 0f, x0, h, handlePaint)
            c.drawLine(x1, 0f, x1, h, handlePaint)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Zero offsets, so the overlay takes no layout space from the items it draws over.
        outRect.set(0, 0, 0, 0)
    }
}
