package com.norbero.camjam.extension

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits the future's result. Unlike a plain await, cancelling the caller leaves the future
 * running, so a shared one such as ProcessCameraProvider.getInstance is kept for later callers.
 */
suspend fun <T> ListenableFuture<T>.awaitKeep(): T = suspendCancellableCoroutine { cont ->
    addListener({
        try {
            cont.resume(get())
        } catch (e: ExecutionException) {
            cont.resumeWithException(e.cause ?: e)
        } catch (e: Throwable) {
            cont.resumeWithException(e)
        }
    }, Runnable::run)
}
