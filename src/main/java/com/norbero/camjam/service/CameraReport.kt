/*
 * Builds a plain-text report of the device's cameras, saves it as a timestamped file and shows the
 * outcome in a toast. start launches on a main-thread scope and moves to the IO dispatcher for
 * write, which names the file and passes the text from build to Downloads.writeText. build writes
 * a device header, one section per camera id through camera2 and camcorder, a CameraX section and
 * the HighSpeedProbe output. A failure inside a section is written into the report as a line
 * instead of ending it, and the only state these methods share is the StringBuilder passed down.
 */
package com.norbero.camjam.service

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.os.Build
import android.util.Range
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.DynamicRange
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import com.norbero.camjam.BuildConfig
import com.norbero.camjam.R
import com.norbero.camjam.extension.awaitKeep
import com.norbero.camjam.extension.localized
import com.norbero.camjam.extension.toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Text report of the device's cameras: Camera2 characteristics,
 * CamcorderProfile high-speed profiles, CameraX capabilities and the
 * result of [HighSpeedProbe], saved through [Downloads].
 */
object CameraReport {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later start calls
     * still run; the Main dispatcher puts the toast on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Capability values missing from this map are printed by camera2 as raw integers.
     */
    private val CAPABILITIES = mapOf(
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE to "BACKWARD_COMPATIBLE",
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR to "MANUAL_SENSOR",
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW to "RAW",
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE to "BURST_CAPTURE",
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO to "CONSTRAINED_HIGH_SPEED_VIDEO",
        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA to "LOGICAL_MULTI_CAMERA",
    )

    /**
     * The list order sets the printed order of the available profiles, smallest first.
     */
    private val HIGH_SPEED_PROFILES = listOf(
        CamcorderProfile.QUALITY_HIGH_SPEED_480P to "480p",
        CamcorderProfile.QUALITY_HIGH_SPEED_720P to "720p",
        CamcorderProfile.QUALITY_HIGH_SPEED_1080P to "1080p",
        CamcorderProfile.QUALITY_HIGH_SPEED_2160P to "2160p",
    )

    fun start(context: Context) {
        // The coroutine can outlive the caller, so it keeps only the application context.
        val app = context.applicationContext
        scope.launch {
            // On success the toast shows the path returned by write; any Exception shows its
            // message, or its class simple name when the message is null.
            val message = try {
                val path = withContext(Dispatchers.IO) { write(app) }
                localized(app).getString(R.string.settings_camera_report_done, path)
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            app.toast(message)
        }
    }

    /**
     * The file name uses local time formatted with US locale digits, giving
     * CamJam-camera-yyyyMMdd-HHmmss.txt, and the function returns the path string that
     * Downloads.writeText yields.
     */
    suspend fun write(context: Context): String =
        Downloads.writeText(context, "CamJam-camera-" + SimpleDateFormat(
            "yyyyMMdd-HHmmss", Locale.US
        ).format(Date()) + ".txt", build(context))

    private suspend fun build(context: Context) = buildString {
        appendLine("CamJam ${BuildConfig.VERSION_NAME} camera report")
        appendLine("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        val manager = context.getSystemService(CameraManager::class.java)
        val advertised = manager.cameraIdList.toList()
        // Physical cameras of logical multi-cameras that cameraIdList does not list.
        val hidden = if (Build.VERSION.SDK_INT >= 28) advertised.flatMap {
            manager.getCameraCharacteristics(it).physicalCameraIds
        }.filterNot { it in advertised }.distinct() else emptyList()
        appendLine("camera ids: $advertised, hidden physical: $hidden")
        // Hidden ids come after the advertised ones, and each section is flagged by checking
        // membership in hidden.
        for (id in advertised + hidden) {
            appendLine()
            try {
                camera2(this, manager, id, id in hidden)
            } catch (e: Throwable) {
                appendLine("camera $id: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        appendLine()
        try {
            cameraX(this, context)
        } catch (e: Throwable) {
            appendLine("CameraX: ${e.javaClass.simpleName}: ${e.message}")
        }
        appendLine()
        try {
            append(HighSpeedProbe.run(context))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            appendLine("high-speed probe: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun camera2(out: StringBuilder, manager: CameraManager, id: String, hidden: Boolean) {
        val cc = manager.getCameraCharacteristics(id)
        // A null or unrecognised facing value is printed as "external".
        val facing = when (cc.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_BACK -> "back"
            CameraCharacteristics.LENS_FACING_FRONT -> "front"
            else -> "external"
        }
        out.appendLine("== camera $id ($facing${if (hidden) ", hidden physical" else ""})")
        val focal = cc.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        val sensor = cc.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        out.appendLine("focal: ${focal?.toList()}, sensor: $sensor")
        if (Build.VERSION.SDK_INT >= 28 && cc.physicalCameraIds.isNotEmpty()) {
            out.appendLine("physical ids: ${cc.physicalCameraIds}")
        }
        val capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.map { CAPABILITIES[it] ?: it.toString() }
        out.appendLine("capabilities: $capabilities")
        out.appendLine("hardware level: ${cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)}")
        val aeRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        out.appendLine("AE target fps ranges: ${aeRanges?.toList()}")
        // Without a stream configuration map, the rest of this camera's section is skipped,
        // including the MediaRecorder sizes, CamcorderProfile and vendor keys.
        val map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
        val highSpeedSizes = map.highSpeedVideoSizes ?: emptyArray()
        // Prints "none" after the header when there are no sizes; otherwise each size follows on
        // its own indented line with its fps ranges.
        out.appendLine("high-speed sizes: ${if (highSpeedSizes.isEmpty()) "none" else ""}")
        for (size in highSpeedSizes) {
            out.appendLine("  $size: ${map.getHighSpeedVideoFpsRangesFor(size).toList()}")
        }
        out.appendLine("high-speed fps ranges: ${(map.getHighSpeedVideoFpsRanges() ?: emptyArray<Range<Int>>()).toList()}")
        // Max fps MediaRecorder can reach per output size, largest first.
        val recorderSizes = (map.getOutputSizes(MediaRecorder::class.java) ?: emptyArray())
            .filter { it.width * it.height in 921_600..8_294_400 } // 720p-ish to 4K
            .sortedByDescending { it.width * it.height }
        out.appendLine(
            "MediaRecorder max fps by size: " + recorderSizes.joinToString {
                // The minimum frame duration is in nanoseconds, so fps = 1e9 / ns; for example
                // 33,333,333 ns gives 30 and 8,333,333 ns gives 120. A value of zero or less
                // prints "?".
                val ns = map.getOutputMinFrameDuration(MediaRecorder::class.java, it)
                "$it ${if (ns > 0) String.format(Locale.US, "%.0f", 1e9 / ns) else "?"}"
            }
        )
        // CamcorderProfile takes integer ids, so an id that is not a plain number gets no
        // CamcorderProfile line.
        id.toIntOrNull()?.let { camcorder(out, it) }
        // Non-android keys whose names hint at frame rate or slow motion.
        val vendorKeys = cc.keys.map { it.name }.filter { name ->
            !name.startsWith("android.") && VENDOR_HINTS.any { name.contains(it, ignoreCase = true) }
        }
        if (vendorKeys.isNotEmpty()) {
            out.appendLine("vendor keys:")
            // Walks the keys again to get the Key objects for the matched names; the unchecked
            // cast lets a value of any type be read, and a read that throws is printed as "null".
            for (key in cc.keys.filter { it.name in vendorKeys }) {
                val value = try {
                    cc.get(key as CameraCharacteristics.Key<Any>)
                } catch (e: Throwable) {
                    null
                }
                out.appendLine("  ${key.name} = ${format(value)}")
            }
        }
    }

    /**
     * apply returns the builder, but the caller ignores it.
     */
    private fun camcorder(out: StringBuilder, id: Int) = out.apply {
        // hasProfile may throw; a failure counts as no profile.
        val available = HIGH_SPEED_PROFILES.filter { (quality, _) ->
            try { CamcorderProfile.hasProfile(id, quality) } catch (e: Throwable) { false }
        }.map { it.second }
        appendLine("CamcorderProfile high-speed: ${available.ifEmpty { listOf("none") }}")
    }

    private suspend fun cameraX(out: StringBuilder, context: Context) {
        val provider = ProcessCameraProvider.getInstance(context).awaitKeep()
        out.appendLine("== CameraX")
        for (info in provider.availableCameraInfos) {
            // If the Camera2 id cannot be read, the camera is still listed, under "?".
            val id = try {
                Camera2CameraInfo.from(info).cameraId
            } catch (e: Throwable) {
                "?"
            }
            val caps = Recorder.getHighSpeedVideoCapabilities(info)
            // When the recorder reports no high-speed capabilities the line shows "none";
            // otherwise it shows the qualities supported for SDR.
            val qualities = caps?.getSupportedQualities(DynamicRange.SDR) ?: "none"
            out.appendLine("camera $id: frame rates ${info.supportedFrameRateRanges}, high-speed $qualities")
        }
    }

    /**
     * Primitive arrays are turned into lists so their elements print instead of an array identity,
     * and object arrays are formatted recursively so nested arrays print the same way.
     */
    private fun format(value: Any?): String = when (value) {
        null -> "null"
        is IntArray -> value.toList().toString()
        is LongArray -> value.toList().toString()
        is FloatArray -> value.toList().toString()
        is ByteArray -> value.toList().toString()
        is Array<*> -> value.map { format(it) }.toString()
        is Size -> value.toString()
        else -> value.toString()
    }

    // Name fragments that mark vendor keys related to frame rate or slow motion.
    private val VENDOR_HINTS = listOf(
        "fps", "speed", "slow", "frame", "hfr", "ssm"
    )
}
