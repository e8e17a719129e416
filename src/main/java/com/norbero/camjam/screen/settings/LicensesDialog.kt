/*
 * Shows a licence dialog whose body is the NOTICE.html asset rendered as HTML, with two buttons
 * that each open a plain-text licence dialog. That dialog's OK button reopens the notices dialog,
 * so the user can go back and forth. Both use the same scrolling TextView with clickable links,
 * and the text is read fresh from the licenses asset folder each time a dialog opens.
 */
package com.norbero.camjam.screen.settings

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.norbero.camjam.R
import com.norbero.camjam.extension.dip

/** Shows the bundled open-source notices plus the full LGPL and GPL licence texts from assets. */
object LicensesDialog {
    fun show(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_licenses)
            .setView(scrolling(context, HtmlCompat.fromHtml(asset(context, "NOTICE.html"), HtmlCompat.FROM_HTML_MODE_COMPACT)))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton("LGPL v3") { _, _ -> text(context, "GNU LGPL v3", "LGPL-3.0.txt") }
            .setNegativeButton("GPL v3") { _, _ -> text(context, "GNU GPL v3", "GPL-3.0.txt") }
            .show()
    }

    private fun text(context: Context, title: String, file: String) {
        // Child 0 is the single TextView that scrolling adds, so the cast holds; the smaller size
        // suits the long licence texts.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(scrolling(context, asset(context, file)).apply { (getChildAt(0) as TextView).textSize = 11f })
            .setPositiveButton(android.R.string.ok) { _, _ -> show(context) }
            .show()
    }

    private fun scrolling(context: Context, text: CharSequence) = ScrollView(context).apply {
        val pad = context.dip(20)
        addView(TextView(context).apply {
            setPadding(pad, pad / 2, pad, 0)
            this.text = text
            movementMethod = LinkMovementMethod.getInstance()
        })
    }

    /**
     * Reads the whole asset into one string on the calling thread; AssetManager.open throws
     * IOException if the file is absent.
     */
    private fun asset(context: Context, file: String) = context.assets.open("licenses/$file").bufferedReader().use { it.readText() }
}
