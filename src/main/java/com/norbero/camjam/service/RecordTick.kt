package com.norbero.camjam.service

/** One countdown step of a rolling take: time left to the target, time past it, and the slots it fills so far. */
data class RecordTick(val remainingMs: Long, val overrunMs: Long, val slots: Int)
