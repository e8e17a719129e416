/*
 * Runs a guided tour over the screen. start stores the steps and callback, shows the overlay on
 * top and posts the first show. show finds the next step whose target is on screen, maps the
 * target's bounds into this view's coordinates as the spotlight hole, updates the card's text and
 * buttons, places the card and invalidates. onDraw paints a dark scrim with an even-odd hole and a
 * white ring around it. Next advances from the current index; skip, or running out of visible
 * targets, calls finish, which hides the overlay, clears the steps and runs the callback.
 */
package com.norbero.camjam.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.norbero.camjam.R
import com.norbero.camjam.extension.dip
import com.google.android.material.button.MaterialButton

/**
 * Tour overlay. Each step spotlights one visible control with a dark scrim
 * and a card showing the step's text. Steps whose target is missing or not
 * shown are skipped. The `onFinish` passed to [start] runs when the tour
 * ends or is skipped.
 */
class TourView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * target is re-evaluated each time, so views are looked up when the step is reached. A null or
     * hidden result skips the step.
     */
    class Step(val target: () -> View?, val text: String)

    private var steps: List<Step> = emptyList()
    /**
     * Index of the step on screen; next calls show(index + 1).
     */
    private var index = 0
    private var onFinish: () -> Unit = {}

    /**
     * Black at alpha 190 out of 255.
     */
    private val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(190, 0, 0, 0) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dip(2).toFloat()
        color = Color.WHITE
    }
    private val hole = RectF()
    private val path = Path()

    private val text = TextView(context).apply {
        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyLarge)
        setTextColor(Color.WHITE)
        textSize = 18f
    }
    private val skip = MaterialButton(context, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
        setText(R.string.tour_skip)
        setTextColor(Color.WHITE)
    }
    private val next = MaterialButton(context)
    private val card = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val pad = context.dip(20)
        setPadding(pad, pad, pad, context.dip(8))
        background = GradientDrawable().apply {
            setColor(Color.argb(235, 32, 33, 36))
            cornerRadius = context.dip(16).toFloat()
        }
        addView(text)
        addView(
            LinearLayout(context).apply {
                gravity = android.view.Gravity.END
                addView(skip)
                addView(next)
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }

    init {
        setWillNotDraw(false)
        visibility = GONE
        isClickable = true // swallow touches while the tour is up

        addView(
            card,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                val margin = context.dip(16)
                // 16 dp on each side, which is why show measures the card at width minus 32 dp.
                setMargins(margin, 0, margin, 0)
            },
        )
        skip.setOnClickListener { finish() }
        next.setOnClickListener { show(index + 1) }
    }

    fun start(steps: List<Step>, onFinish: () -> Unit) {
        this.steps = steps
        this.onFinish = onFinish
        visibility = VISIBLE
        bringToFront()
        // Defers the first step so it runs after start returns, not in the middle of the caller's
        // work.
        post { show(0) }
    }

    private fun show(from: Int) {
        // Example: with steps [hidden A, shown B], show(0) picks index 1. If no later target is
        // shown, finish runs and show returns.
        val i = (from until steps.size).firstOrNull { steps[it].target()?.isShown == true } ?: return finish()
        index = i
        // Calls the lambda a second time. The !! relies on it returning the same visible view as
        // in the search above.
        val target = steps[i].target()!!
        val t = IntArray(2).also { target.getLocationInWindow(it) }
        val me = IntArray(2).also { getLocationInWindow(it) }
        val pad = context.dip(8).toFloat()
        // Subtracting this view's window position converts the target's bounds to local
        // coordinates, padded by 8 dp. Example with target at window (100,400), size 50×40, this
        // view at (0,80) and pad 16 px: the hole is (84,304)–(166,376).
        hole.set(
            t[0] - me[0] - pad, t[1] - me[1] - pad,
            t[0] - me[0] + target.width + pad, t[1] - me[1] + target.height + pad,
        )
        text.text = steps[i].text
        // This is the last step when no later target is shown. Then the button reads done and skip
        // hides, and tapping it makes show find nothing and finish.
        val last = steps.drop(i + 1).none { it.target()?.isShown == true }
        next.setText(if (last) R.string.tour_done else R.string.tour_next)
        skip.isVisible = !last

        // Card above the spotlight when it sits in the lower half, below otherwise.
        val above = hole.centerY() > height / 2f
        // Measured by hand so measuredHeight is known now, before the next layout, for the above
        // placement.
        card.measure(
            MeasureSpec.makeMeasureSpec(width - context.dip(32), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
        )
        // The card is laid out at the top, so translationY alone sets its vertical position, with
        // an 8 dp gap from the hole.
        card.translationY = if (above) hole.top - card.measuredHeight - context.dip(8) else hole.bottom + context.dip(8)
        invalidate()
    }

    private fun finish() {
        visibility = GONE
        // An empty list makes onDraw skip the scrim and lets a later start begin fresh.
        steps = emptyList()
        onFinish()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before start or after finish.
        if (steps.isEmpty()) return
        val cornerR = context.dip(16).toFloat()
        path.reset()
        // Under even-odd filling, the hole lies inside two contours and stays unpainted, so the
        // scrim gets a clear window.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addRoundRect(hole, cornerR, cornerR, Path.Direction.CW)
        canvas.drawPath(path, scrim)
        // The ring uses the same rect and radius as the cut-out, so it outlines the hole exactly.
        canvas.drawRoundRect(hole, cornerR, cornerR, ring)
    }
}
