package com.norbero.camjam.service

/**
 * Passes the flag through, so first waits for a true value.
 */
internal suspend fun identityFlag(it: Boolean): Boolean = it
