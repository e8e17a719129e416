package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.norbero.camjam.R
import com.norbero.camjam.recipe.ShotFraming
import com.norbero.camjam.recipe.ShotSize
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * The recipe timeline.
 *
 * Draws one block per cue, whose height follows the cue's framing (or its
 * size when no framing is given), tints the hero cue, brackets the hook,
 * marks the drop, lays a beat grid under the blocks and a time axis under
 * the grid, and sweeps a single playhead line across the blocks.
 *
 * `compact` keeps only the blocks, the playhead and the drop mark.
 */
class RecipeStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** Immutable render input. */
    class Model(
        val durations: List<Long>,
        val sizes: List<ShotSize>,
        /** Per-shot framing; drives the block height when present. */
        val framings: List<ShotFraming>,
        val heroIndex: Int,
        val dropOffsetMs: Long?,
        val beatMs: Double,
        val beatsPerBar: Int,
    ) {
        val totalMs: Long = durations.sum()
    }

    /** When true, the hook/drop labels, beat ticks and time axis are dropped. */
    var compact: Boolean = false
        set(value) {
            field = value
            // Layout, not just a redraw: the band heights below depend on compact, so the measured
            // height changes.
            requestLayout()
        }

    var model: Model? = null
        set(value) {
            field = value
            // A new model never changes the measured height, so a redraw is enough.
            invalidate()
        }

    /** Null hides the playhead. */
    var playheadMs: Long? = null
        set(value) {
            // Skips the redraw when the same position is pushed again.
            if (field == value) return
            field = value
            invalidate()
        }

    // Localized strings pushed in by the host; empty by default.
    var hookLabel: String = ""

    var dropLabel: String = ""

    /** Tick labels: (ms) -> text; defaults to whole seconds. */
    var secondsLabel: (Long) -> String = { "${it / 1000}" }

    /** Label at the right edge of the time axis. */
    var endLabel: String = ""

    private val density = resources.displayMetrics.density
    /**
     * Theme colors are read once here and are not re-read later.
     */
    private val primary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)
    private val shotA = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutline)
    private val shotB = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)
    private val onSurface = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurface)
    private val surface = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface)
    private val variant = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant)
    private val dropColor = context.getColor(R.color.recipe_drop)

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = dp(10f) }
    private val rect = RectF()
    private val path = Path()

    private fun dp(v: Float) = v * density

    // Layout
    private val topH get() = if (compact) 0f else dp(15f) // hook + drop labels
    private val barsH get() = dp(if (compact) 26f else 32f)
    private val ticksH get() = if (compact) 0f else dp(10f)
    private val axisH get() = if (compact) 0f else dp(14f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Full mode is 15 + 32 + 10 + 14 = 71 dp plus padding; compact mode is 26 dp plus padding.
        val h = (topH + barsH + ticksH + axisH).roundToInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(h, heightMeasureSpec),
        )
    }

    /** Time → x, unclamped. */
    private fun timeToX(left: Float, width: Float, m: Model, ms: Long): Float =
        left + width * ms / m.totalMs

    companion object {
        /**
         * Block height of a cue (fraction of the bar band's height).
         * Framing wins when present; size is the fallback.
         */
        fun height(framing: ShotFraming?, size: ShotSize?): Float {
            // Framing takes priority; size only matters when no framing is given.
            if (framing != null) {
                return when (framing) {
                    ShotFraming.DETAIL -> 1.0f
                    ShotFraming.CLOSE -> 0.875f
                    ShotFraming.WAIST -> 0.625f
                    ShotFraming.KNEE -> 0.5f
                    ShotFraming.FULL -> 0.375f
                    ShotFraming.LONG -> 0.25f
                }
            }
            // A null size or any other size gives a full-height block.
            return when (size) {
                ShotSize.MEDIUM -> 0.62f
                ShotSize.WIDE -> 0.32f
                else -> 1.0f
            }
        }

        /** Block-element glyph for a framing, tallest for DETAIL. */
        fun glyph(framing: ShotFraming): String = when (framing) {
            ShotFraming.DETAIL -> "█"
            ShotFraming.CLOSE -> "▇"
            ShotFraming.WAIST -> "▅"
            ShotFraming.KNEE -> "▄"
            ShotFraming.FULL -> "▃"
            ShotFraming.LONG -> "▂"
        }
    }

    override fun onDraw(canvas: Canvas) {
        val m = model ?: return
        // Every x position divides by totalMs, so an empty or zero-length recipe draws nothing.
        if (m.totalMs <= 0L) return
        val left = paddingLeft.toFloat()
        val width = (width - paddingLeft - paddingRight).toFloat()
        val barsTop = paddingTop + topH
        val barsBottom = barsTop + barsH
        val gap = dp(1f)

        // --- Cue blocks ---
        var startMs = 0L
        for (i in m.durations.indices) {
            val span = m.durations[i]
            // getOrNull lets framings and sizes be shorter than durations; missing entries fall
            // back as in height().
            val h = barsH * height(m.framings.getOrNull(i), m.sizes.getOrNull(i))
            // The right edge is at least 1 dp past the left edge, so very short cues stay visible.
            // Otherwise the 1 dp gap separates neighbours.
            rect.set(
                timeToX(left, width, m, startMs),
                barsBottom - h,
                maxOf(
                    timeToX(left, width, m, startMs) + dp(1f),
                    timeToX(left, width, m, startMs + span) - gap,
                ),
                barsBottom,
            )
            // The hero tint overrides the alternating shades.
            fill.color = when {
                i == m.heroIndex -> primary
                i % 2 == 0 -> shotA
                else -> shotB
            }
            canvas.drawRoundRect(rect, dp(2.5f), dp(2.5f), fill)
            startMs += span
        }

        // --- Playhead ---
        playheadMs?.let { ms ->
            val clamped = ms.coerceIn(0L, m.totalMs)
            val x = timeToX(left, width, m, clamped)
            // A wide surface-colored stroke goes under the thin line, so the playhead stands out
            // against any block color.
            line.color = surface
            line.strokeWidth = dp(4f)
            canvas.drawLine(x, barsTop - dp(2f), x, barsBottom + dp(2f), line)
            line.color = onSurface
            line.strokeWidth = dp(2f)
            canvas.drawLine(x, barsTop - dp(2f), x, barsBottom + dp(2f), line)
        }

        // Compact mode returns before the label, tick and axis drawing, which have no height to
        // draw into.
        if (compact) {
            // Compact strip: only the drop mark.
            drawDropMark(canvas, m, { ms -> timeToX(left, width, m, ms) }, barsTop)
            return
        }

        // --- Hook flag (label over a tab bracket above the first cue) ---
        val hookEnd = m.durations.firstOrNull() ?: 0L
        line.color = onSurface
        line.strokeWidth = dp(1.5f)
        val tabY = paddingTop + dp(9f)
        path.reset()
        path.moveTo(timeToX(left, width, m, 0L), barsTop - dp(1f))
        path.lineTo(timeToX(left, width, m, 0L), tabY)
        path.lineTo(timeToX(left, width, m, hookEnd) - gap, tabY)
        path.lineTo(timeToX(left, width, m, hookEnd) - gap, barsTop - dp(1f))
        canvas.drawPath(path, line)
        text.color = onSurface
        text.isFakeBoldText = true
        canvas.drawText(hookLabel, timeToX(left, width, m, 0L), paddingTop + dp(7f), text)

        // --- Drop (mark + label) ---
        drawDropMark(canvas, m, { ms -> timeToX(left, width, m, ms) }, barsTop)
        m.dropOffsetMs?.let { dropMs ->
            text.color = dropColor
            canvas.drawText(dropLabel, timeToX(left, width, m, dropMs) + dp(6f), paddingTop + dp(7f), text)
        }
        // The text Paint is shared across sections, so bold is reset here.
        text.isFakeBoldText = false

        // --- Beat ticks: bar lines emphasized; beats narrower than a
        // hair are skipped ---
        val ticksTop = barsBottom + dp(1f)
        // For example, 60 000 ms at 500 ms per beat across 300 px gives 120 beats, each 2.5 px
        // wide.
        val beatPx = width * m.beatMs / m.totalMs
        val beatCount = (m.totalMs / m.beatMs).roundToInt()
        val barStep = m.beatsPerBar
        // When bars are this dense, only every 4th bar keeps its tick.
        val barEvery = if (barStep * beatPx < dp(3f)) barStep * 4 else barStep
        for (b in 0..beatCount) {
            val isBar = b % barStep == 0
            // Plain beats are dropped when a single beat is under 3 dp. Bar ticks stay.
            if (!isBar && beatPx < dp(3f)) continue
            if (isBar && b % barEvery != 0) continue
            val x = (b * beatPx).toFloat() + left
            line.color = if (isBar) onSurface else shotA
            line.strokeWidth = if (isBar) dp(1.5f) else dp(1f)
            val h = if (isBar) ticksH else ticksH * 0.45f
            canvas.drawLine(x, ticksTop, x, ticksTop + h, line)
        }

        // --- Time axis ---
        text.color = variant
        val axisY = ticksTop + ticksH + dp(11f)
        // This picks the first step that gives at most 4 steps (integer division). For example, 45
        // 000 ms gives a 10 s step, with ticks at 0, 10, 20, 30 and 40 s. From 600 000 ms onward
        // the step is 300 s.
        val stepMs = listOf(5_000L, 10_000L, 20_000L, 30_000L, 60_000L, 120_000L)
            .firstOrNull { m.totalMs / it <= 4 } ?: 300_000L
        val endText = endLabel
        val endTextW = text.measureText(endText)
        var t = 0L
        // The strict comparison leaves the right edge to endLabel.
        while (t < m.totalMs) {
            val label = secondsLabel(t)
            val tx = timeToX(left, width, m, t)
            // Don't let a mid tick collide with the end label.
            if (tx + text.measureText(label) < left + width - endTextW - dp(6f)) {
                canvas.drawText(label, tx, axisY, text)
            }
            t += stepMs
        }
        text.color = primary
        text.isFakeBoldText = true
        canvas.drawText(endText, left + width - endTextW, axisY, text)
        text.isFakeBoldText = false
    }

    private fun drawDropMark(
        canvas: Canvas,
        m: Model,
        x: (Long) -> Float,
        barsTop: Float,
    ) {
        val dropMs = m.dropOffsetMs ?: return
        val cx = x(dropMs)
        fill.color = dropColor
        path.reset()
        // In compact mode topH is 0, so the mark sits at the top padding.
        val topY = if (compact) paddingTop.toFloat() else barsTop - dp(9f)
        // This draws a triangle 8 dp wide and 6 dp tall, pointing down at the drop time.
        path.moveTo(cx - dp(4f), topY)
        path.lineTo(cx + dp(4f), topY)
        path.lineTo(cx, topY + dp(6f))
        path.close()
        canvas.drawPath(path, fill)
    }
}
