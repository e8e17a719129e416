package com.norbero.camjam.service;

import java.util.concurrent.CancellationException;

/** Cancellation with the reason "recording". */
final class Preempted extends CancellationException {
    /**
     * Being a CancellationException, it is treated by coroutines as cancellation rather than
     * failure.
     */
    public Preempted() {
        super("recording");
    }
}
