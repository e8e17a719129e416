/*
 * Suspending helper that returns the logical negation of its Boolean argument.
 */
package com.norbero.camjam.service

internal suspend fun invertFlag(it: Boolean): Boolean = !it
