package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.graphics.ColorUtils
import com.norbero.camjam.R
import com.norbero.camjam.montage.SectionAnalyzer
import com.norbero.camjam.montage.Waveform
import com.google.android.material.color.MaterialColors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/** The whole track as one strip: section bands, a drop-marker rail, the waveform as bars, and the draggable window. */
class TrackOverviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Everything the strip draws. */
    class Model(
        val waveform: Waveform?,
        val trackMs: Long,
        val sections: List<Section>,
        val drops: List<Long>,
        val mainDropMs: Long?,
        /** The window snaps to bars counted from this beat. */
        val firstDownbeatMs: Long,
        val barMs: Double
    )

    class Section(val kind: SectionAnalyzer.Kind, val startMs: Long, val endMs: Long)

    var model: Model? = null
        set(value) {
            field = value
            invalidate()
        }

    /** Window position and length, in track ms. */
    var windowStartMs: Long = 0L
        set(value) {
            field = value
            invalidate()
        }
    var windowMs: Long = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * onWindowMoving fires on every snapped change, including cancel. onWindowChanged fires once
     * per finished gesture or accessibility step.
     */
    var onWindowMoving: (Long) -> Unit = {}
    var onWindowChanged: (Long) -> Unit = {}

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val primary = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary)
    private val outside = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutline)
    private val dropColor = context.getColor(R.color.recipe_drop)
    private val dropSoft = ColorUtils.setAlphaComponent(dropColor, 110)
    private val surfaceVariant = MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurfaceVariant)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private val path = Path()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var dragging = false
    private var dragOffsetMs: Long? = null
    private var downX = 0f
    private var downStartMs: Long = 0L

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed 72dp plus padding, still subject to the parent's height spec.
        val h = dp(72f).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    // Horizontal content area inside the padding.
    private fun contentLeft(): Float = paddingLeft + dp(4f)
    private fun usableWidth(): Float = width - paddingLeft - paddingRight - dp(8f)

    /**
     * Maps 0..trackMs onto the usable width. A trackMs of zero is treated as 1 so the division
     * stays defined, e.g. 30000 ms of 60000 lands halfway across.
     */
    private fun x(ms: Long, m: Model): Float =
        contentLeft() + usableWidth() * ms / m.trackMs.coerceAtLeast(1)

    /**
     * Inverse of x(). It is not clamped, so a touch in the padding gives a negative time or one
     * past trackMs. move() clamps it later.
     */
    private fun ms(x: Float, m: Model): Long =
        (((x - contentLeft()) / usableWidth()) * m.trackMs).roundToLong()

    override fun onDraw(canvas: Canvas) {
        val m = model ?: return
        val top = paddingTop + dp(10f)
        val bandH = dp(6f)
        val bandTop = top
        val curveTop = bandTop + bandH + dp(4f)
        val curveBottom = height - paddingBottom - dp(4f)

        // Section bands.
        for (s in m.sections) {
            fill.color = context.getColor(sectionColor(s.kind))
            rect.set(x(s.startMs, m), bandTop, x(s.endMs, m), bandTop + bandH)
            canvas.drawRect(rect, fill)
        }

        // Waveform as mirrored bars, one per bin, on a rounded background.
        rect.set(contentLeft() - dp(4f), curveTop - dp(2f), contentLeft() + usableWidth() + dp(4f), curveBottom + dp(2f))
        fill.color = surfaceVariant
        canvas.drawRoundRect(rect, dp(8f), dp(8f), fill)

        // One bin per 3dp. Bars are 2dp wide, leaving a 1dp gap. binMs is an integer division,
        // e.g. 100 bins over 180000 ms gives 1800 ms each. When trackMs is below bins, binMs is 0
        // and every peak stays 0.
        val bins = (usableWidth() / dp(3f)).toInt().coerceAtLeast(1)
        val binMs = m.trackMs / bins
        val mid = (curveTop + curveBottom) / 2
        val amp = (curveBottom - curveTop) / 2
        val winEnd = windowStartMs + windowMs
        for (i in 0 until bins) {
            val from = i * binMs
            var peak = 0f
            var t = from
            // Peak is the loudest waveform sample in this bin, stepping by the waveform's own bin
            // size. That step must be positive for the loop to end.
            m.waveform?.let { wf -> while (t < from + binMs) { peak = max(peak, wf.at(t)); t += wf.binMs } }
            val bx = x(from, m)
            // At least 1dp, so silent stretches still show a bar.
            val h = max(dp(1f), amp * peak)
            // Bins inside the window use the accent colour.
            val center = from + binMs / 2
            // A bin is coloured by its centre, against a half-open window [start, end).
            fill.color = if (center >= windowStartMs && center < winEnd) primary else outside
            rect.set(bx, mid - h, bx + dp(2f), mid + h)
            canvas.drawRoundRect(rect, dp(1f), dp(1f), fill)
        }

        // Drop markers on a rail above the bands; drops within a bar of the main drop are drawn at full strength.
        for (d in m.drops) {
            val cx = x(d, m)
            // Strictly less than one bar from the main drop.
            val isMain = m.mainDropMs != null && abs(d - m.mainDropMs!!) < m.barMs
            fill.color = if (isMain) dropColor else dropSoft
            path.reset()
            // Markers sit in the 7dp directly under the top padding, above the section bands that
            // start 10dp down.
            path.moveTo(cx - dp(5f), paddingTop.toFloat())
            path.lineTo(cx + dp(5f), paddingTop.toFloat())
            path.lineTo(cx, paddingTop + dp(7f))
            path.close()
            canvas.drawPath(path, fill)
        }

        // The window: a translucent fill with an accent outline.
        val l = x(windowStartMs, m)
        // The window end is clamped to the track end, and the width is kept at 6dp or more so a
        // tiny window stays visible.
        val r = x(winEnd.coerceAtMost(m.trackMs), m)
        rect.set(l, curveTop - dp(5f), max(r, l + dp(6f)), curveBottom + dp(5f))
        fill.color = ColorUtils.setAlphaComponent(primary, 28)
        canvas.drawRoundRect(rect, dp(6f), dp(6f), fill)
        stroke.color = primary
        stroke.strokeWidth = dp(3f)
        canvas.drawRoundRect(rect, dp(6f), dp(6f), stroke)
    }

    // Touch moves the window: a tap jumps it, a drag slides it, both snapped to bars.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = model ?: return false
        // A window covering the whole track cannot move, so the touch is left unconsumed for
        // ancestors.
        if (windowMs >= m.trackMs) return false
        val t = ms(event.x, m)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Grab where you touched when it lands on the window; elsewhere the window centres on the touch.
                val inWindow = t >= windowStartMs && t <= windowStartMs + windowMs
                dragOffsetMs = if (inWindow) (t - windowStartMs) else windowMs / 2
                downX = event.x
                downStartMs = windowStartMs
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Only horizontal travel past the slop starts a drag. Until then nothing moves, so
                // a release counts as a tap.
                if (!dragging && abs(event.x - downX) > touchSlop) {
                    dragging = true
                    // Keep ancestors from intercepting the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) move(t, m)
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!dragging) move(t, m) // A tap is a jump, snapped to a bar.
                parent?.requestDisallowInterceptTouchEvent(false)
                dragOffsetMs = null
                // Reported only when the gesture ended somewhere new. A drag back to its origin
                // reports nothing.
                if (windowStartMs != downStartMs) onWindowChanged(windowStartMs)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancelled: put the window back where the gesture began.
                parent?.requestDisallowInterceptTouchEvent(false)
                dragOffsetMs = null
                // Cancel restores the start and reports it as moving, never as changed.
                if (windowStartMs != downStartMs) {
                    windowStartMs = downStartMs
                    onWindowMoving(windowStartMs)
                }
                return true
            }
        }
        return false
    }

    // ── Accessibility ──
    // Screen-reader users step the window by one bar per scroll action, clamped to the track.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        val m = model ?: return
        // Same rule as touch: a window covering the track offers no scroll actions.
        if (windowMs >= m.trackMs) return
        info.isScrollable = true
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        val m = model ?: return super.performAccessibilityAction(action, arguments)
        val step = when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> 1
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> -1
            else -> return super.performAccessibilityAction(action, arguments)
        }
        val before = windowStartMs
        dragOffsetMs = null // Step from the window as it is, not from a stale grab.
        // One bar per step, e.g. barMs 2000 moves a start of 8000 to 10000.
        move((windowStartMs + step * m.barMs).roundToLong(), m)
        // False when already clamped at an end, so nothing is reported as scrolled.
        if (windowStartMs == before) return false
        onWindowChanged(windowStartMs)
        return true
    }

    /** [at] is a track position in ms; the window start snaps to bars counted from the first downbeat. */
    private fun move(at: Long, m: Model) {
        val raw = at - (dragOffsetMs ?: 0L)
        // Bar index counted from the first downbeat. It can be negative before clamping.
        val bar = Math.round((raw - m.firstDownbeatMs) / m.barMs)
        val maxStart = m.trackMs - windowMs
        val snapped = (m.firstDownbeatMs + bar * m.barMs)
            .roundToLong().coerceIn(m.firstDownbeatMs, maxStart.coerceAtLeast(m.firstDownbeatMs))
        // Callback only on a real change, so moves within one bar stay quiet.
        if (snapped != windowStartMs) {
            windowStartMs = snapped
            onWindowMoving(snapped)
        }
    }

    private fun sectionColor(k: SectionAnalyzer.Kind) = when (k) {
        SectionAnalyzer.Kind.INTRO -> R.color.section_intro
        SectionAnalyzer.Kind.BUILD_UP -> R.color.section_build_up
        SectionAnalyzer.Kind.DROP -> R.color.section_drop
        SectionAnalyzer.Kind.BREAKDOWN -> R.color.section_breakdown
        SectionAnalyzer.Kind.BODY -> R.color.section_body
        SectionAnalyzer.Kind.OUTRO -> R.color.section_outro
    }
}
