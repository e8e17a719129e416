package com.norbero.camjam.screen

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.norbero.camjam.extension.dip

// A non-cancelable waiting dialog with a spinner and a line naming the current step.
class ProgressDialog private constructor(
    private val dialog: AlertDialog,
    private val message: TextView
) {
    // The name of the step that is about to run.
    fun step(text: String) {
        // This touches a view, so it must run on the main thread.
        message.text = text
    }

    // Dismissing can fail if the window is already gone, so failures are swallowed.
    fun dismiss() { if (dialog.isShowing) runCatching { dialog.dismiss() } }

    companion object {
        /**
         * The dialog is already on screen when this returns. Callers must dismiss it themselves.
         */
        fun show(context: Context, title: String, text: String): ProgressDialog {
            val message = TextView(context).apply { this.text = text }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dip(24), dip(16), dip(24), dip(16))
                // The spinner is a fixed 36dp square with a 16dp gap before the message.
                addView(ProgressBar(context), LinearLayout.LayoutParams(dip(36), dip(36)).apply { rightMargin = dip(16) })
                addView(message)
            }
            // show() both creates and displays the dialog. Because it is not cancelable, back
            // presses and outside taps never close it.
            val dialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setView(row)
                .setCancelable(false)
                .show()
            return ProgressDialog(dialog, message)
        }
    }
}
