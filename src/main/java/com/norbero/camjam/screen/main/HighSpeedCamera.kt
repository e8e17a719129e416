/*
 * Records high-frame-rate H.264 MP4 video through a Camera2 constrained high-speed session that
 * feeds both a TextureView preview and a persistent MediaCodec input surface owned by
 * MediaRecorder. open must run first: it waits for the texture, test-prepares a recorder, opens
 * the device with retries, configures the session with both surfaces and starts a preview-only
 * repeating burst. startRecording and stopRecording swap that burst between preview-only and
 * preview-plus-recorder requests, while one shared capture callback gathers per-frame metadata for
 * a text report. Camera zoom changes only outside recording; digital zoom scales only the preview
 * and is logged as ZoomKey entries timed from recording start.
 */
package com.norbero.camjam.screen.main

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.norbero.camjam.montage.ZoomKey
import java.io.File
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher
import timber.log.Timber

/**
 * Камера для высокоскоростной съёмки: прямой Camera2 с
 * `createConstrainedHighSpeedCaptureSession` и высокоскоростными burst-запросами.
 */
@SuppressLint("MissingPermission")
class HighSpeedCamera(
    private val context: Context,
    private val cameraId: String,
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val textureView: TextureView,
) {
    /** Итог записи: файл, признак сбоя остановки и отчёт о захвате. */
    class Result(
        val file: File,
        val failed: Boolean,
        val realMs: Long,
        val report: String,
        val zoom: List<ZoomKey>,
    )

    /**
     * All camera, session and capture callbacks are delivered on this thread's handler; close
     * quits it.
     */
    private val thread = HandlerThread("high-speed-camera").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Read once at construction; any exception from getCameraCharacteristics escapes the
     * constructor.
     */
    private val characteristics =
        context.getSystemService(CameraManager::class.java).getCameraCharacteristics(cameraId)
    /**
     * Falls back to 90 degrees when the key is absent; used only by orientationHint.
     */
    private val sensorOrientation =
        characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
    /**
     * Decides whether display rotation is added to or subtracted from the sensor orientation in
     * orientationHint.
     */
    private val front = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /**
     * device, session and previewSurface stay null until open succeeds, and recorder stays null
     * outside a recording; close nulls all of them.
     */
    private var device: CameraDevice? = null
    private var session: CameraConstrainedHighSpeedCaptureSession? = null
    private var recorder: MediaRecorder? = null
    /**
     * Created once per instance and attached to every recorder through setInputSurface, so the
     * session built in open keeps one stable target across recordings; it is released only in
     * close.
     */
    private val recorderSurface: Surface = MediaCodec.createPersistentInputSurface()
    private var previewSurface: Surface? = null

    /**
     * Non-null exactly between a successful startRecording and stopRecording; setZoom,
     * setDigitalZoom and measuredFps branch on it.
     */
    private var recording: Recording? = null
    private var zoomRatio = 1f
    /**
     * Preview-only scale factor; reset to 1 at each start and stop of a recording.
     */
    private var digital = 1f
    private var zoomKeys = ArrayList<ZoomKey>()
    /**
     * Remembered so setDigitalZoom and stopRecording can rebuild the preview matrix without a
     * rotation argument.
     */
    private var lastRotation = Surface.ROTATION_0

    /** Длительности первых кадров захвата. Нужны [measuredFps]. */
    private val probeDurations = Collections.synchronizedList(ArrayList<Long>())
    /**
     * Written by startRecording and stopRecording on the caller's thread and read by the capture
     * callback on the handler thread.
     */
    @Volatile
    private var stats: CaptureStats? = null
    /**
     * Passed to every repeating burst, so it also sees preview-only frames.
     */
    private val statsCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            // Fills with the first PROBE_FRAMES durations after open, recording or not; afterwards
            // it stops growing.
            if (probeDurations.size < PROBE_FRAMES) {
                result.get(CaptureResult.SENSOR_FRAME_DURATION)?.let(probeDurations::add)
            }
            // Outside a recording stats is null, so only the probe list is fed.
            val s = stats ?: return
            // Each key is added only when present, so the three lists can differ in length.
            result.get(CaptureResult.SENSOR_TIMESTAMP)?.let(s.timestamps::add)
            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let(s.exposures::add)
            result.get(CaptureResult.SENSOR_FRAME_DURATION)?.let(s.frameDurations::add)
        }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            stats?.let { it.failed++ }
        }

        override fun onCaptureBufferLost(
            session: CameraCaptureSession,
            request: CaptureRequest,
            target: Surface,
            frameNumber: Long,
        ) {
            // Buffers lost on any surface other than recorderSurface are counted as preview
            // losses.
            val s = stats ?: return
            if (target == recorderSurface) s.lostToRecorder++ else s.lostToPreview++
        }
    }

    /**
     * Filled on the handler thread; stopRecording reads it only after clearing the stats field.
     */
    private class CaptureStats {
        val timestamps = ArrayList<Long>()
        val exposures = ArrayList<Long>()
        val frameDurations = ArrayList<Long>()
        var failed = 0
        var lostToRecorder = 0
        var lostToPreview = 0
    }

    /** Диапазон fps для превью вне записи: с нижней границей ниже fps, иначе фиксированный. */
    private val previewRange: Range<Int> =
        runCatching {
            // A missing map makes the !! throw, and an unsupported size makes the lookup throw;
            // both fall back to the fixed range below. Example: fps 240 with ranges [30,240] and
            // [240,240] picks [30,240], the first match in array order.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            map.getHighSpeedVideoFpsRangesFor(Size(width, height))
                .firstOrNull { it.lower < fps && it.upper == fps }
        }.getOrNull() ?: Range(fps, fps)

    // --- жизненный цикл ---

    /**
     * Открывает камеру и поднимает сессию с превью.
     */
    suspend fun open(displayRotation: Int) {
        val texture = awaitTexture()
        val preview = Surface(texture)
        previewSurface = preview
        // Also records displayRotation in lastRotation.
        updateTransform(displayRotation)

        // Пробная подготовка рекордера во временный файл.
        val testFile = File(context.cacheDir, "high-speed-probe.mp4")
        // Orientation 0 because this file is discarded; an exception from prepare escapes open
        // before the camera is opened.
        val probe = createRecorder(testFile, 0)
        probe.prepare()
        probe.release()
        testFile.delete()

        // Stored in the field so close can release it even if session creation then fails.
        val device = openDevice().also { this.device = it }
        // Keeps the preview buffer at the width×height the high-speed session is configured with.
        texture.setDefaultBufferSize(width, height)
        // Both surfaces are configured now; repeat adds recorderSurface as a request target only
        // while recording.
        val targets = listOf(preview, recorderSurface)
        session = createSession(device, targets)
        // cameraRelaxed is still false here, so the first preview burst runs at the fixed [fps,
        // fps] range.
        repeat(recording = false)
    }

    /**
     * fps по медиане длительностей кадров (SENSOR_FRAME_DURATION). Ждёт кадры
     * не дольше 1.5 с; null, если их набралось слишком мало.
     */
    suspend fun measuredFps(): Double? {
        // Polls every 50 ms until PROBE_FRAMES durations arrive or 1.5 s pass.
        val deadline = SystemClock.elapsedRealtime() + 1500
        while (probeDurations.size < PROBE_FRAMES && SystemClock.elapsedRealtime() < deadline) {
            delay(50)
        }
        // The copy is taken under the list's own lock because the callback appends from the
        // handler thread.
        val durations = synchronized(probeDurations) { probeDurations.sorted() }
        // Set even when too few frames arrived, so later preview bursts use previewRange
        // regardless of the result.
        cameraRelaxed = true
        // дальше превью вне записи идёт с диапазоном [previewRange]
        if (recording == null) {
            // During a recording the burst must keep the fixed range, so it is not reissued then.
            runCatching { repeat(recording = false) }
                .onFailure { Timber.w(it, "high-speed relaxed preview") }
        }
        if (durations.size < PROBE_FRAMES) return null
        // Upper middle element. Example: 12 durations of 4,166,666 ns give index 6 and 1e9 /
        // 4,166,666 ≈ 240.0 fps.
        val median = durations[durations.size / 2]
        return 1e9 / median
    }

    /** После замера fps превью вне записи использует [previewRange]. */
    private var cameraRelaxed = false

    /**
     * If open never succeeded, session is null and repeat returns silently, so the recorder starts
     * without frames from the camera.
     */
    fun startRecording(file: File, displayRotation: Int, onStarted: () -> Unit) {
        check(recording == null) { "already recording" }
        val recorder = createRecorder(file, orientationHint(displayRotation))
        // On failure the recorder is released and no state is changed, so the call can be retried.
        try {
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            recorder.release()
            throw e
        }
        // The recorder is already started before the repeating burst switches to include its
        // surface.
        this.recorder = recorder
        // startedMs, from elapsedRealtime, is the zero point for zoom key times and for realMs.
        recording = Recording(file, SystemClock.elapsedRealtime())
        digital = 1f
        // Every recording's key list starts with (0 ms, 1×).
        zoomKeys = arrayListOf(ZoomKey(0, 1f))
        stats = CaptureStats()
        repeat(recording = true)
        // Invoked synchronously on the caller's thread after the burst is issued.
        onStarted()
    }

    /**
     * Returns null when no recording is active.
     */
    fun stopRecording(): Result? {
        val active = recording ?: return null
        // Cleared first so setZoom and setDigitalZoom treat the camera as idle from here on.
        recording = null
        val realMs = SystemClock.elapsedRealtime() - active.startedMs
        // превью снова без рекордера
        runCatching { repeat(recording = false) }.onFailure {
            Timber.w(it, "high-speed preview burst")
        }
        // Detaching stats before stopping means later callbacks no longer add to the snapshot used
        // for the report.
        val captured = stats
        stats = null
        // A throwing stop is logged and reported through Result.failed instead of propagating;
        // release still runs.
        val stopFailed = runCatching { recorder?.stop() }
            .onFailure { Timber.w(it, "high-speed recorder stop") }.isFailure
        recorder?.release()
        recorder = null
        // Any exception while building the report becomes the report text itself.
        val report = runCatching { report(active.file, realMs, captured) }
            .getOrElse { "report failed: $it" }
        Timber.d("high-speed recording\n%s", report)
        // The key list moves into the Result and a fresh list replaces it, so the caller owns the
        // returned one.
        val zoom = zoomKeys
        zoomKeys = ArrayList()
        digital = 1f
        // Rebuilds the preview matrix without the digital scale just reset to 1.
        updateTransform(lastRotation)
        return Result(active.file, stopFailed, realMs, report, zoom)
    }

    /**
     * Текстовый отчёт о записи: режим, файл и статистика захвата камеры.
     */
    private fun report(
        file: File,
        realMs: Long,
        captured: CaptureStats?,
    ): String = buildString {
        // bitrate() is recomputed here and shown in whole Mbit/s by integer division; zoom is the
        // current camera ratio.
        appendLine(
            "CamJam high-speed: camera $cameraId ${width}x$height @ $fps fps, " +
                "bitrate ${bitrate() / 1_000_000} Mbit/s, zoom $zoomRatio, " +
                "${Build.MANUFACTURER} ${Build.MODEL}",
        )
        appendLine("recorded $realMs ms real time, file ${file.length() / 1024} KB")
        if (captured != null) {
            // Timestamps are sorted before use in case results arrive out of order.
            val ts = captured.timestamps.sorted()
            val spanMs = if (ts.size > 1) (ts.last() - ts.first()) / 1e6 else 0.0
            // Rate is intervals over span. Example: 241 timestamps spanning 1000 ms give 240 ×
            // 1000 / 1000 = 240.0 fps.
            appendLine(
                "camera: ${ts.size} results over %.0f ms = %.1f fps; failed ${captured.failed}, ".format(
                    Locale.US, spanMs,
                    if (spanMs > 0) (ts.size - 1) * 1000 / spanMs else 0.0,
                ) +
                    "buffers lost: recorder ${captured.lostToRecorder}, preview ${captured.lostToPreview}",
            )
            // Gaps in nanoseconds between consecutive sorted sensor timestamps.
            appendLine(
                "camera intervals: " + FrameTimes.histogram(
                    ts.zipWithNext { a, b -> b - a },
                ),
            )
            appendLine(
                "exposure: ${percentiles(captured.exposures)}, " +
                    "frame duration: ${percentiles(captured.frameDurations)}",
            )
        }
        // Appended even when no capture stats exist.
        append(FrameTimes.fileReport(file))
    }

    /** Минимум, медиана и максимум в миллисекундах. */
    private fun percentiles(valuesNs: List<Long>): String {
        if (valuesNs.isEmpty()) return "none"
        val sorted = valuesNs.sorted()
        // Index is floor((n−1)·q). Example: n = 4 gives indices 0, 1 and 3, so the median is the
        // lower middle, unlike measuredFps.
        fun at(q: Double) = sorted[((sorted.size - 1) * q).toInt()] / 1e6
        return "min %.2f / median %.2f / max %.2f ms".format(
            Locale.US, at(0.0), at(0.5), at(1.0),
        )
    }

    /** Во время записи смена зума игнорируется. */
    fun setZoom(ratio: Float) {
        // CONTROL_ZOOM_RATIO needs API 30, so older devices ignore the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (ratio == zoomRatio || recording != null) return
        // Without a published zoom range the ratio is left unchanged.
        val range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ?: return
        val previous = zoomRatio
        // Lower bound is raised to at least 1. Example: range 0.6..8 turns 0.5 into 1.0 and 10
        // into 8.0.
        zoomRatio = ratio.coerceIn(range.lower.coerceAtLeast(1f), range.upper)
        // If the new burst cannot be issued, the field is rolled back to match the running
        // request.
        runCatching { repeat(recording = false) }.onFailure {
            Timber.w(it, "high-speed zoom")
            zoomRatio = previous
        }
    }

    /**
     * Цифровой зум во время записи: масштаб превью и ключи зума для монтажа.
     */
    fun setDigitalZoom(z: Float) {
        // Does nothing outside a recording.
        val active = recording ?: return
        if (z == digital) return
        val ms = SystemClock.elapsedRealtime() - active.startedMs
        // держим прежний зум до 40 мс перед скачком
        zoomKeys.lastOrNull()?.let { last ->
            if (ms - last.t > 40) zoomKeys.add(ZoomKey(ms - 40, digital))
        }
        digital = z
        zoomKeys.add(ZoomKey(ms, z))
        updateTransform(lastRotation)
    }

    /**
     * Works whether or not open ran, since each field is null-checked; the persistent surface and
     * handler thread are created only at construction and are not recreated afterwards.
     */
    fun close() {
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        recording = null
        runCatching { session?.close() }
        session = null
        runCatching { device?.close() }
        device = null
        previewSurface?.release()
        previewSurface = null
        recorderSurface.release()
        thread.quitSafely()
    }

    /**
     * Builds one TEMPLATE_RECORD request, expands it into a high-speed burst and replaces any
     * running repeating request; before open it does nothing.
     */
    private fun repeat(recording: Boolean) {
        val session = session ?: return
        val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            previewSurface?.let(::addTarget)
            if (recording) {
                addTarget(recorderSurface)
            }
            // при записи — фиксированный диапазон, вне записи после замера — [previewRange]
            set(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                if (!recording && cameraRelaxed) previewRange else Range(fps, fps),
            )
            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            // At ratio 1 the key is left unset, so the template's default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && zoomRatio != 1f) {
                set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio)
            }
        }
        session.setRepeatingBurst(session.createHighSpeedRequestList(builder.build()), statsCallback, handler)
    }

    /**
     * orientation is in degrees; the probe in open passes 0.
     */
    private fun createRecorder(file: File, orientation: Int): MediaRecorder {
        val recorder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()

        // MediaRecorder's state machine requires source, then output format, then file, encoder
        // and parameters, all before prepare.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(file.path)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        recorder.setVideoSize(width, height)
        recorder.setVideoFrameRate(fps)
        recorder.setVideoEncodingBitRate(bitrate())
        recorder.setOrientationHint(orientation)
        recorder.setInputSurface(recorderSurface)
        return recorder
    }

    /** ~0.1 бит на пиксель за кадр, не больше 80 Мбит/с. */
    private fun bitrate(): Int =
        (width.toLong() * height * fps / 10).coerceAtMost(80_000_000L).toInt()

    /** Поворот записи с учётом ориентации сенсора и экрана. */
    private fun orientationHint(displayRotation: Int): Int {
        // Surface.ROTATION_* values 0..3 become 0..270 degrees.
        val rot = displayRotation * 90
        val hint =
            if (front) sensorOrientation + rot else sensorOrientation - rot + 360
        return hint % 360
    }

    /**
     * Rotation is saved before the size check, so it is kept even when the view is not yet laid
     * out.
     */
    fun updateTransform(displayRotation: Int) {
        lastRotation = displayRotation
        val viewW = textureView.width.toFloat()
        val viewH = textureView.height.toFloat()
        // A zero-sized view leaves the previous transform in place.
        if (viewW == 0f || viewH == 0f) return
        val matrix = Matrix()
        val cx = viewW / 2
        val cy = viewH / 2

        when (displayRotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                val viewRect = RectF(0f, 0f, viewW, viewH)
                // Width and height are swapped to describe the camera buffer.
                val bufferRect = RectF(0f, 0f, height.toFloat(), width.toFloat())
                bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // The larger factor fills the view and crops the overflow.
                val scale = maxOf(viewH / height, viewW / width)
                matrix.postScale(scale, scale, cx, cy)
                // ROTATION_90 (1) rotates by −90°, ROTATION_270 (3) by +90°.
                matrix.postRotate(90f * (displayRotation - 2), cx, cy)
            }

            Surface.ROTATION_180 -> {
                val bufW = height.toFloat()
                val bufH = width.toFloat()
                val scale = maxOf(viewW / bufW, viewH / bufH)
                matrix.setScale(bufW * scale / viewW, bufH * scale / viewH, cx, cy)
                matrix.postRotate(180f, cx, cy)
            }

            else -> {
                val bufW = height.toFloat()
                val bufH = width.toFloat()
                // Example: view 1080×2400 with a 1280×720 stream gives bufW 720, bufH 1280, scale
                // max(1.5, 1.875) = 1.875, so x is scaled by 1.25, y by 1.0 and the sides are
                // cropped.
                val scale = maxOf(viewW / bufW, viewH / bufH)
                matrix.setScale(bufW * scale / viewW, bufH * scale / viewH, cx, cy)
            }
        }
        // цифровой зум меняет только превью, файл записи он не трогает
        if (digital != 1f) matrix.postScale(digital, digital, cx, cy)
        textureView.setTransform(matrix)
    }

    private suspend fun awaitTexture(): SurfaceTexture {
        val ready = CompletableDeferred<SurfaceTexture>()
        // The listener is installed before the existing texture is checked, so a texture that
        // becomes available later still completes the deferred.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                ready.complete(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                // Restores the recording size after any view resize.
                surface.setDefaultBufferSize(this@HighSpeedCamera.width, this@HighSpeedCamera.height)
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        return textureView.surfaceTexture ?: ready.await()
    }

    /** Открывает камеру: до четырёх попыток с паузой 300 мс между ними. */
    private suspend fun openDevice(): CameraDevice {
        // Only IllegalStateException, raised by the disconnect and error callbacks below, is
        // retried; the fourth such failure is rethrown, and other exceptions propagate at once.
        var attempt = 0
        while (true) {
            try {
                // Runs on the camera handler, the same thread that delivers the callbacks.
                return withContext(handler.asCoroutineDispatcher()) {
                    suspendCancellableCoroutine { continuation ->
                        val manager = context.getSystemService(CameraManager::class.java)
                        manager.openCamera(
                            cameraId,
                            object : CameraDevice.StateCallback() {
                                override fun onOpened(camera: CameraDevice) {
                                    continuation.resume(camera)
                                }

                                override fun onDisconnected(camera: CameraDevice) {
                                    // The device is closed before the failure is reported, so a
                                    // failed attempt leaves nothing open.
                                    camera.close()
                                    // The isActive check ignores a disconnect or error that comes
                                    // after the continuation has already resumed.
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(
                                            IllegalStateException("camera $cameraId disconnected"),
                                        )
                                    }
                                }

                                override fun onError(camera: CameraDevice, error: Int) {
                                    camera.close()
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(
                                            IllegalStateException("camera $cameraId error $error"),
                                        )
                                    }
                                }
                            },
                            handler,
                        )
                    }
                }
            } catch (error: IllegalStateException) {
                if (++attempt >= 4) throw error
                Timber.w(error, "open camera %s, retry", cameraId)
                delay(300)
            }
        }
    }

    private suspend fun createSession(
        camera: CameraDevice,
        surfaces: List<Surface>,
    ): CameraConstrainedHighSpeedCaptureSession =
        suspendCancellableCoroutine { continuation ->
            camera.createConstrainedHighSpeedCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // The cast holds because createConstrainedHighSpeedCaptureSession
                        // configures this session.
                        continuation.resume(session as CameraConstrainedHighSpeedCaptureSession)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        // This failure propagates out of open and is not retried.
                        continuation.resumeWithException(
                            IllegalStateException("high-speed session ${width}x$height@$fps failed"),
                        )
                    }
                },
                handler,
            )
        }

    private class Recording(
        val file: File,
        val startedMs: Long,
    )

    companion object {
        /**
         * Shared by the probe in the capture callback and by measuredFps.
         */
        private const val PROBE_FRAMES = 12

        /**
         * Размеры и fps-диапазоны для высокоскоростной съёмки этой камеры;
         * пусто, если камера её не поддерживает.
         */
        fun sizes(context: Context, cameraId: String): Map<Pair<Int, Int>, List<IntRange>> =
            runCatching {
                // Returns an empty map when the high-speed capability or the configuration map is
                // missing, or when any call throws; the exception is logged.
                val characteristics =
                    context.getSystemService(CameraManager::class.java).getCameraCharacteristics(cameraId)
                val capabilities =
                    characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                        ?: intArrayOf()
                if (!capabilities.contains(
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO,
                    )
                ) {
                    return@runCatching emptyMap()
                }
                val map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: return@runCatching emptyMap()
                (map.highSpeedVideoSizes ?: emptyArray()).associate { size ->
                    (size.width to size.height) to
                        map.getHighSpeedVideoFpsRangesFor(size).map { it.lower..it.upper }
                }
            }.onFailure { Timber.w(it, "high-speed sizes of %s", cameraId) }
                .getOrDefault(emptyMap())
    }
}
