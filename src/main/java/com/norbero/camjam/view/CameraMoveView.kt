package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.norbero.camjam.recipe.ShotType
import kotlin.math.hypot

/**
 * Draws the recipe's camera motion as glyphs: pan L/R as a horizontal arrow,
 * zoom in/out as arrows at the corners of a dashed frame.
 *
 * Drawing coordinates are in a 180x320 space scaled to the view.
 */
class CameraMoveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var type: ShotType = ShotType.STATIC
        set(value) {
            // Redraws only when the type actually changes.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFC0392B.toInt()
        strokeWidth = 2.5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Copies the solid paint's colour and stroke, adding 6-on and 5-off dashes.
     */
    private val dashed = Paint(paint).apply { pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f) }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        // Zero width is skipped so the canvas is never scaled by 0.
        if (type == ShotType.STATIC || width == 0) return
        canvas.save()
        // The scale is non-uniform, so glyphs stretch when the view is not 9:16.
        canvas.scale(width / 180f, height / 320f)
        // Reset on every draw so earlier glyphs do not build up in the path.
        path.reset()
        when (type) {
            ShotType.PAN_RIGHT -> {
                path.moveTo(20f, 290f); path.lineTo(160f, 290f)
                path.moveTo(146f, 280f); path.lineTo(160f, 290f); path.lineTo(146f, 300f)
            }
            ShotType.PAN_LEFT -> {
                path.moveTo(160f, 290f); path.lineTo(20f, 290f)
                path.moveTo(34f, 280f); path.lineTo(20f, 290f); path.lineTo(34f, 300f)
            }
            ShotType.ZOOM_IN, ShotType.ZOOM_OUT -> {
                // a dashed frame with corner arrows pointing inward (in) or outward (out)
                canvas.drawRect(45f, 80f, 135f, 240f, dashed)
                val inward = type == ShotType.ZOOM_IN
                CORNERS.forEach { corner ->
                    val (ax, ay, bx, by) = if (inward) corner else floatArrayOf(corner[2], corner[3], corner[0], corner[1])
                    // line from a to b with an arrowhead at b
                    path.moveTo(ax, ay); path.lineTo(bx, by)
                    // Unit direction from a to b. The head runs 10 units back along it and 6 units
                    // out to each side along the perpendicular (-uy, ux).
                    val len = hypot(bx - ax, by - ay)
                    val ux = (bx - ax) / len; val uy = (by - ay) / len
                    val headLength = 10f
                    path.moveTo(bx - ux * headLength - uy * 6f, by - uy * headLength + ux * 6f)
                    path.lineTo(bx, by)
                    path.lineTo(bx - ux * headLength + uy * 6f, by - uy * headLength - ux * 6f)
                }
            }
            // STATIC already returned above. This branch only keeps the when exhaustive.
            ShotType.STATIC -> Unit
        }
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    companion object {
        // outer corners of the zoom frame, paired with the inner corners they converge on/from
        private val CORNERS = listOf(
            floatArrayOf(8f, 14f, 40f, 70f), floatArrayOf(172f, 14f, 140f, 70f),
            floatArrayOf(8f, 306f, 40f, 250f), floatArrayOf(172f, 306f, 140f, 250f),
        )
    }
}
