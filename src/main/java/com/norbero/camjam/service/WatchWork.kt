package com.norbero.camjam.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun watchWork(preempted: Ref.BooleanRef, work: Deferred<String>) {
    /*
     * Wait until the camera opens, then mark the run as preempted and keep
     * asking the native side to cancel until the work has stopped.
     */
    Smoother.cameraOpen.first { identityFlag(it) }
    // Set before any cancel request, so the flag is already true once the work stops.
    preempted.element = true
    while (work.isActive) {
        RifeNative.cancel()
        delay(200L)
    }
}
