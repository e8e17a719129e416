package com.norbero.camjam.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norbero.camjam.R
import com.norbero.camjam.extension.dip
import com.norbero.camjam.screen.main.OnionEdges

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Overlay for a previous frame. It draws either the frame's edge map or, in frame mode, the whole
 * frame with a feathered rounded hole punched out of its middle.
 */
class OnionView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var frame: Bitmap? = null
    private var edges: Bitmap? = null
    private val dst = RectF()

    // Scratch for the edge pass, sized to the last bitmap. Reused so hot path allocations stay low.
    private var pixels = IntArray(0)
    private var edgePixels = IntArray(0)
    private var scratch = OnionEdges.Scratch(0)
    /**
     * Serialises setFrame so overlapping calls never share the pixel buffers or scratch mid-pass.
     */
    private val busy = Mutex()

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val hole = RectF()
    private val corner = context.dip(32).toFloat()
    private val edgeColor = ContextCompat.getColor(context, R.color.camera_ready)

    /** Size of the protected oval window as a fraction of the view. */
    var ovalSize: Float = 0.70f
        set(value) { if (field != value) { field = value; invalidate() } }

    /** Opacity of the edge overlay; it is fully opaque from 0.5 upward. */
    var strength: Float = 1f
        set(value) { if (field != value) { field = value; invalidate() } }

    /**
     * Shows [bitmap] scaled to [into], displayed as either its edges or the literal frame.
     */
    suspend fun setFrame(
        bitmap: Bitmap,
        into: RectF,
    ) = busy.withLock {
        val w = bitmap.width
        val h = bitmap.height
        // Buffers are reallocated only when the pixel count changes; the edges bitmap below also
        // checks width and height, since 4x3 and 3x4 share a count.
        if (pixels.size != w * h) {
            pixels = IntArray(w * h)
            edgePixels = IntArray(w * h)
            scratch = OnionEdges.Scratch(w * h)
        }
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        withContext(Dispatchers.Default) {
            OnionEdges.edges(pixels, w, h, edgeColor, edgePixels, scratch)
        }
        var out = edges
        if (out == null || out.width != w || out.height != h) {
            out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            edges = out
        }
        out.setPixels(edgePixels, 0, w, 0, 0, w, h)
        frame = bitmap
        dst.set(into)
        invalidate()
    }

    /** Drops the loaded frame so the overlay draws nothing. */
    fun clear() {
        frame = null
        invalidate()
    }

    var frameMode: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    override fun onDraw(canvas: Canvas) {
        // After clear() the edges bitmap is kept, but nothing is drawn until a new frame arrives.
        frame ?: return
        if (frameMode) {
            // The offscreen layer confines the DST_OUT hole to the frame; without it the hole
            // would also erase whatever was already drawn beneath this view.
            val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
            bitmapPaint.alpha = 255
            canvas.drawBitmap(frame!!, null, dst, bitmapPaint)
            drawHole(canvas)
            canvas.restoreToCount(layer)
        } else {
            val edgeBitmap = edges ?: return
            // Strength 0.25 gives alpha 127.
            bitmapPaint.alpha = (255 * (strength * 2).coerceAtMost(1f)).toInt()
            canvas.drawBitmap(edgeBitmap, null, dst, bitmapPaint)
        }
    }

    private fun drawHole(canvas: Canvas) {
        val feather = min(width, height) * 0.12f
        val baseLeft = width * (1f - ovalSize) / 2f
        val baseTop = height * (1f - ovalSize) / 2f
        val steps = 24
        for (i in 1..steps) {
            val inset = feather * i / steps
            hole.set(baseLeft + inset, baseTop + inset, width - baseLeft - inset, height - baseTop - inset)
            // Stops once the insets cross, which happens when ovalSize is large or the feather
            // exceeds the window.
            if (hole.isEmpty) break
            // Each ring paints alpha 255/(steps-i+1), so after ring n the inside keeps
            // (steps-n)/steps of the frame: ring 1 keeps 23/24, ring 24 (alpha 255) clears it
            // fully, giving a linear fade.
            val keepFraction = (steps - i).toFloat() / (steps - i + 1)
            holePaint.alpha = (255 * (1f - keepFraction)).toInt()
            canvas.drawRoundRect(hole, corner, corner, holePaint)
        }
    }
}
