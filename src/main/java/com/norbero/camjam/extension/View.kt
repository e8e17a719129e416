package com.norbero.camjam.extension

import android.view.View

/**
 * Fade this view out while recording and back in to [shown] afterwards.
 */
fun View.fadeForRecording(recording: Boolean, shown: Float = 1f) {
    animate().cancel()
    if (recording) {
        if (visibility == View.GONE) return
        animate().alpha(0f).setDuration(200).withEndAction {
            if (visibility == View.VISIBLE) visibility = View.INVISIBLE
        }.start()
    } else {
        if (visibility == View.INVISIBLE) visibility = View.VISIBLE
        animate().alpha(shown).setDuration(200).start()
    }
}
