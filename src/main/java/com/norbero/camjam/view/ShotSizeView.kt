/*
 * Draws a small shot-size glyph: a rounded-rect outline with a filled figure clipped inside it.
 * Setting either property invalidates the view. onDraw then turns a coarse size into a framing
 * (medium becomes waist, wide becomes long) and keeps close as its own large-head case. Figure
 * geometry is given as fractions of the view's width and height, so the glyph scales with the
 * laid-out size, while stroke, corner radii and ground lines scale with density. One paint and two
 * rects are reused on every draw, so each branch sets the paint style it needs.
 */
package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.norbero.camjam.recipe.ShotFraming
import com.norbero.camjam.recipe.ShotSize
import com.google.android.material.R
import com.google.android.material.color.MaterialColors

/**
 * Small silhouette glyph for a shot size: a figure clipped to its
 * rounded-rect frame. Pass [framing] for the detailed body vocabulary, or a
 * coarse [size] — framing wins when both are set.
 */
class ShotSizeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Only read when framing is null. Clearing both leaves the view blank, frame included.
     */
    var size: ShotSize? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Takes precedence over [size] when set. */
    var framing: ShotFraming? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Pixels per dp. It sets the preferred size, stroke width, corner radius and ground-line
     * thickness.
     */
    private val density = resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Resolved once at construction from the theme, not on each draw.
        color = MaterialColors.getColor(this@ShotSizeView, R.attr.colorOnSurfaceVariant)
    }
    private val frame = RectF()
    /**
     * Scratch rect reused by the figure branches so onDraw allocates nothing.
     */
    private val shape = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Prefers 24×18 dp, so at density 2 that is 48×36 px. resolveSize still obeys an EXACTLY
        // spec and caps at an AT_MOST limit.
        setMeasuredDimension(
            resolveSize((24 * density).toInt(), widthMeasureSpec),
            resolveSize((18 * density).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // A null f here means the coarse close-up. With no framing and no size the method returns
        // before the outline is drawn.
        val f = framing ?: when (size) {
            ShotSize.CLOSE -> null
            ShotSize.MEDIUM -> ShotFraming.WAIST
            ShotSize.WIDE -> ShotFraming.LONG
            null -> return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // At density 2 the stroke is 3 px and the frame is inset 1.5 px on every side.
        val stroke = 1.5f * density
        // Inset by half the stroke so the outline stays inside the view.
        frame.set(stroke / 2f, stroke / 2f, w - stroke / 2f, h - stroke / 2f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        canvas.drawRoundRect(frame, 3f * density, 3f * density, paint)

        paint.style = Paint.Style.FILL
        val cx = w / 2f
        canvas.save()
        // The clip lets bodies run past the bottom edge (down to 1.5h) and be cut off at the
        // frame, which gives the cropped look. It is a plain rect, so fills can reach into the
        // rounded corners.
        canvas.clipRect(frame)
        when (f) {
            // Coarse close-up: one large head filling the frame.
            null -> canvas.drawCircle(cx, h * 0.6f, h * 0.42f, paint)
            // Head and shoulders.
            ShotFraming.CLOSE -> {
                canvas.drawCircle(cx, h * 0.42f, h * 0.27f, paint)
                // The body's bottom at 1.5h lies below the view, so only its rounded top shows as
                // shoulders.
                shape.set(cx - w * 0.38f, h * 0.80f, cx + w * 0.38f, h * 1.5f)
                canvas.drawRoundRect(shape, w * 0.30f, w * 0.30f, paint)
            }
            // Detail: an outlined oval around a small filled dot.
            ShotFraming.DETAIL -> {
                // Uses the same strokeWidth as the frame. FILL is set back right after so the dot
                // is solid.
                paint.style = Paint.Style.STROKE
                shape.set(w * 0.14f, h * 0.26f, w * 0.86f, h * 0.74f)
                canvas.drawOval(shape, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, h * 0.50f, h * 0.15f, paint)
            }
            // Knee: a little more leg than the waist shot.
            ShotFraming.KNEE -> {
                canvas.drawCircle(cx, h * 0.24f, h * 0.12f, paint)
                shape.set(cx - w * 0.17f, h * 0.40f, cx + w * 0.17f, h * 0.8f)
                canvas.drawRoundRect(shape, w * 0.10f, w * 0.10f, paint)
                // Legs start at 0.75h, inside the torso that ends at 0.8h, so no gap shows. They
                // end past the bottom, where the clip cuts them.
                canvas.drawRect(cx - w * 0.15f, h * 0.75f, cx - w * 0.03f, h * 1.1f, paint)
                canvas.drawRect(cx + w * 0.03f, h * 0.75f, cx + w * 0.15f, h * 1.1f, paint)
            }
            // Waist: head and upper body.
            ShotFraming.WAIST -> {
                canvas.drawCircle(cx, h * 0.30f, h * 0.17f, paint)
                shape.set(cx - w * 0.27f, h * 0.52f, cx + w * 0.27f, h * 1.2f)
                canvas.drawRoundRect(shape, w * 0.25f, w * 0.25f, paint)
            }
            // Full body standing on a ground line.
            ShotFraming.FULL -> {
                canvas.drawRect(0f, h * 0.84f, w, h * 0.84f + density, paint)
                canvas.drawCircle(cx, h * 0.24f, h * 0.08f, paint)
                // Horizontal offsets here use h, not w, so a wider view does not make the figure
                // fatter.
                canvas.drawRect(cx - h * 0.08f, h * 0.33f, cx + h * 0.08f, h * 0.60f, paint)
                // Legs end at 0.84h, exactly on the ground line, so the figure stands on it.
                canvas.drawRect(cx - h * 0.07f, h * 0.58f, cx - h * 0.015f, h * 0.84f, paint)
                canvas.drawRect(cx + h * 0.015f, h * 0.58f, cx + h * 0.07f, h * 0.84f, paint)
            }
            // Long: a horizon with a small figure.
            ShotFraming.LONG -> {
                canvas.drawRect(0f, h * 0.62f, w, h * 0.62f + density, paint)
                canvas.drawCircle(cx, h * 0.38f, h * 0.07f, paint)
                canvas.drawRect(cx - h * 0.05f, h * 0.45f, cx + h * 0.05f, h * 0.62f, paint)
            }
        }
        // Drops the clip so nothing drawn later on this canvas is clipped to the frame.
        canvas.restore()
    }
}
