/*
 * Lists the device's audio inputs except Bluetooth ones, and gives each a text key and a display
 * label, so a chosen input can be stored as a string and looked up again later. The lookup queries
 * the live input list on every call, so a key whose device is no longer present yields null.
 */
package com.norbero.camjam.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/**
 * Audio inputs offered for the voice track. Bluetooth endpoints are left out.
 */
object VoiceInputs {
    private val BLUETOOTH = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    fun list(context: Context): List<AudioDeviceInfo> {
        val am = context.getSystemService(AudioManager::class.java)
        // If AudioManager is unavailable the result is an empty list rather than an error.
        return (am?.getDevices(AudioManager.GET_DEVICES_INPUTS) ?: emptyArray())
            .filterNot { it.type in BLUETOOTH }
    }

    /** Key identifying a device; [find] treats an empty key as no device. */
    fun key(device: AudioDeviceInfo): String = "${device.type}:${device.address}"

    /**
     * Matching is by type and address, so if two inputs share both, the first one in the list
     * wins.
     */
    fun find(context: Context, key: String): AudioDeviceInfo? =
        if (key.isEmpty()) null else list(context).firstOrNull { key(it) == key }

    fun label(device: AudioDeviceInfo): String = "${device.productName} (${typeName(device.type)})"

    /**
     * Types not listed fall back to the raw number, so type 5 gives "type 5".
     */
    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "built-in"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB"
        else -> "type $type"
    }
}
