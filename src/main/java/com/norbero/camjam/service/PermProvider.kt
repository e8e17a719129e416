package com.norbero.camjam.service

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/** The runtime permissions granted so far; MainActivity updates them after asking. */
@Singleton
class PermProvider @Inject constructor() {
    data class Perms(val cameraPermission: Boolean = false, val audioPermission: Boolean = false)

    val grantedPerms = MutableStateFlow(Perms())
}
