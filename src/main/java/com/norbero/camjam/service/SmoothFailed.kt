/*
 * Unchecked exception type that carries just a message string.
 */
package com.norbero.camjam.service

class SmoothFailed(message: String) : RuntimeException(message)
