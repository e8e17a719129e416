package com.norbero.camjam.service

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun watchWork(preempted: AtomicBoolean, work: Deferred<String>) {
    /*
     * Wait until the camera opens, then mark the run as preempted and keep
     * asking the native side to cancel until the work has stopped.
     */
    Smoother.cameraOpen.first { it }
    // Set before any cancel request, so the flag is already true once the work stops.
    preempted.set(true)
    while (work.isActive) {
        RifeNative.cancel()
        delay(200L)
    }
}
