package com.norbero.camjam.screen

import android.content.Context

import com.norbero.camjam.extension.toast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

// Shows a progress dialog while [block] runs; [block] gets a callback that updates the step text on the main thread.
// A cancel is rethrown. Any other failure is logged, shown as a toast prefixed with [fail], passed to [onError],
// and yields null. The dialog is dismissed in every case.
suspend fun <T> withProgress(
    context: Context,
    title: String,
    text: String,
    fail: String,
    onError: (Throwable) -> Unit = {},
    block: suspend (step: suspend (String) -> Unit) -> T
): T? {
    val progress = ProgressDialog.show(context, title, text)
    return try {
        // Each step update hops to the main thread because it sets view text.
        block { withContext(Dispatchers.Main) { progress.step(it) } }
    } catch (throwable: Throwable) {
        // Rethrown so cancellation propagates instead of being reported as a failure. The finally
        // block still dismisses the dialog.
        if (throwable is CancellationException) throw throwable
        Timber.e(throwable)
        // Dismissed before the toast so the error is not shown over the spinner. The dismiss in
        // finally then finds it closed and does nothing.
        progress.dismiss()
        context.toast("$fail: ${throwable.message}")
        onError(throwable)
        null
    } finally {
        progress.dismiss()
    }
}
