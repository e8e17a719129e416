package com.norbero.camjam

import android.Manifest
import android.app.Application
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Size
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Stand-in for the camera device (a host this machine lacks), for the start command and the tests:
 * Robolectric's camera shadows get a back camera with a flash and a front camera, its codec list an
 * H.264 and an AAC encoder, and the app its camera and microphone grants, so CameraX binds the
 * camera screen. The stand-in delivers no frames: a take's file is made with ffmpeg and handed to
 * the controller as the recorder's events would hand it.
 */
fun installCameraStandIn(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))
    val map = StreamConfigurationMapBuilder.newBuilder().apply {
        for (size in sizes) for (format in listOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888)) addOutputSize(format, size)
    }.build()
    val manager = app.getSystemService(CameraManager::class.java)
    for (facing in listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT)) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            // CameraX reads its zoom range from the digital zoom under Robolectric.
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30), Range(60, 60)))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
        }
        shadowOf(manager).addCamera(facing.toString(), characteristics)
    }
    for (type in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
        val video = type == MediaFormat.MIMETYPE_VIDEO_AVC
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, type)
            if (video) {
                setString("size-range", "16x16-1920x1088")
                setString("alignment", "2x2")
                setString("block-size", "16x16")
                setString("frame-rate-range", "1-60")
                setString("bitrate-range", "1-40000000")
            }
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).apply {
            if (video) {
                setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh
                    level = CodecProfileLevel.AVCLevel42
                }))
            }
        }.build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.$type").setIsEncoder(true).setCapabilities(capabilities).build())
    }
    // CameraX outlives a test in the test JVM: an earlier test's instance is shut down, so the app finds these cameras.
    val provider = ProcessCameraProvider.getInstance(app)
    idleUntil("CameraX") { provider.isDone }
    val shutdown = provider.get().shutdownAsync()
    idleUntil("CameraX shutdown") { shutdown.isDone }
}
