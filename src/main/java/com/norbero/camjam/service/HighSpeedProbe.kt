package com.norbero.camjam.service

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.TextureView
import com.norbero.camjam.screen.main.HighSpeedCamera
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens each camera's fastest high-speed mode and reports the frame rate it really delivers
 * ([HighSpeedCamera.measuredFps]) next to the advertised one.
 */
object HighSpeedProbe {
    suspend fun run(context: Context): String = buildString {
        appendLine("== high-speed probe")
        val manager = context.getSystemService(CameraManager::class.java)
        var probed = 0
        for (id in manager.cameraIdList) {
            val sizes = HighSpeedCamera.sizes(context, id)
            // The largest size among those that reach the highest rate.
            val fps = sizes.values.flatten().maxOfOrNull { it.last } ?: continue
            val (width, height) = sizes.filterValues { ranges -> ranges.any { it.last == fps } }.keys
                .maxBy { it.first * it.second }
            probed++
            val measured = try {
                measure(context, id, width, height, fps)
                    ?.let { String.format(Locale.US, "%.1f fps", it) } ?: "no frames"
            } catch (e: Exception) {
                "${e.javaClass.simpleName}: ${e.message}"
            }
            appendLine("camera $id ${width}x$height@$fps: $measured")
        }
        if (probed == 0) appendLine("no camera has a high-speed mode")
    }

    /** One open, measure and close, on the main thread (the camera's texture view lives there). */
    private suspend fun measure(context: Context, id: String, width: Int, height: Int, fps: Int): Double? =
        withContext(Dispatchers.Main) {
            val view = TextureView(context).apply { setSurfaceTexture(SurfaceTexture(false)) }
            val camera = HighSpeedCamera(context, id, width, height, fps, view)
            try {
                withTimeoutOrNull(5000) {
                    camera.open(Surface.ROTATION_0)
                    camera.measuredFps()
                }
            } finally {
                camera.close()
            }
        }
}
