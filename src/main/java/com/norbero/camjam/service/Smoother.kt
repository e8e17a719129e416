package com.norbero.camjam.service

import android.content.Context
import android.os.SystemClock
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.FrameHoles
import com.norbero.camjam.montage.ShotSpec
import com.norbero.camjam.montage.Smooth
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * RIFE slow-down coordinator. Builds cached smoothed clips for slow shots;
 * generation is queued on the single GPU lock, one shot at a time, and never
 * runs while the camera is open.
 */
object Smoother {
    private val locks = HashMap<String, Mutex>()
    private val gpu = Mutex()
    val cameraOpen = MutableStateFlow(false)

    /**
     * Matches only the staged files that make() writes next to each output.
     */
    private val TEMP = Regex(""".*\.smooth\d+_[0-9a-f]+\.mp4\.(in\.rgb|in\.done|out\.rgb|tmp\.mp4)$""")
    private const val VERSIONED_ASSET_DIR = "rife/rife-v4.6"

    /**
     * Extracts the bundled model assets to app-internal storage once per app
     * update (the lastUpdateTime in a sidecar stamp file forces a re-extract)
     * and returns that directory.
     */
    internal fun modelDir(context: Context): File {
        val out = File(context.filesDir, VERSIONED_ASSET_DIR)
        val stamp = File(out, ".version")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        if (stamp.exists() && stamp.readText() == version) return out
        out.mkdirs()
        context.assets.list(VERSIONED_ASSET_DIR)?.forEach { name ->
            context.assets.open("$VERSIONED_ASSET_DIR/$name").use { input ->
                File(out, name).outputStream().use { output -> input.copyTo(output) }
            }
        }
        // The stamp is written last, so an interrupted extraction is redone on the next call.
        stamp.writeText(version)
        return out
    }

    /** True when the toggle is on and the native library is loaded. */
    fun wanted(preferences: Preferences): Boolean =
        preferences.smoothSlowMo && RifeNative.loaded

    /** Any failure disables the toggle and stores a short, timestamped
     *  failure line; the user tries again by re-enabling. */
    fun failed(preferences: Preferences, e: SmoothFailed) {
        Timber.w(e, "smooth slow-down disabled")
        preferences.smoothSlowMo = false
        preferences.smoothFailure = SimpleDateFormat("dd.MM HH:mm", Locale.US)
            .format(Date()) + " — " + e.message?.take(80)
    }

    /** A crash mark found at process start means the last run died inside
     *  native RIFE; disable smooth slow-down instead of trying again. */
    fun recoverAfterCrash(context: Context, preferences: Preferences) {
        val mark = crashMark(context)
        if (!mark.exists()) return
        // The mark is deleted first, so it disables smoothing only once.
        mark.delete()
        failed(preferences, SmoothFailed("process died during RIFE"))
    }

    internal fun crashMark(context: Context) =
        File(context.filesDir, "rife-running")

    /** Drop staged files older than a day. */
    fun sweepTemps(sessions: List<File>) {
        val cutoff = System.currentTimeMillis() - 24L * 3600 * 1000
        sessions.forEach { dir ->
            dir.listFiles()?.filter { it.name.matches(TEMP) && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        }
    }

    /**
     * Makes (or reuses) the smoothed clip for [spec] and returns it together
     * with [spec] pointed at that copy.
     */
    suspend fun prepare(
        context: Context,
        dir: File,
        spec: ShotSpec,
    ): Pair<File, ShotSpec> {
        val outName = Smooth.fileName(spec)
        // One mutex per output name, so two calls for the same spec never build the same file at
        // once; the map itself is guarded because HashMap is not thread-safe.
        val lock = synchronized(locks) { locks.getOrPut(outName) { Mutex() } }
        val out = File(dir, outName)
        lock.withLock {
            if (!out.exists()) gpu.withLock {
                // The first check ran before queueing on the GPU lock, so it is repeated once that
                // lock is held.
                if (out.exists()) return@withLock // a queued twin finished first
                make(context, dir, spec, out)
            }
        }
        val copyMs = withContext(Dispatchers.IO) { prepareFramesDuration(out) }
            ?: throw SmoothFailed("unreadable $outName")
        return out to Smooth.onCopy(spec, copyMs)
    }

    private suspend fun make(context: Context, dir: File, spec: ShotSpec, out: File) {
        val window = Smooth.range(spec)
        val k = Smooth.factor(spec.window.speed)
        val w = spec.profile.width
        val h = spec.profile.height
        val fps = 30
        val rec = File(dir, spec.recorded.rawName)
        val input = File(dir, "${out.name}.in.rgb")
        val inputDone = File(dir, "${out.name}.in.done")
        val dense = File(dir, "${out.name}.out.rgb")
        val tmp = File(dir, "${out.name}.tmp.mp4")
        var started = SystemClock.elapsedRealtime()
        var interrupted = false
        try {
            // The done marker is written only after decoding succeeds, so a partial RGB file is
            // never reused.
            if (!inputDone.exists()) {
                ffmpegOrThrow(FfmpegCommands.rgbFrames(rec.path, input.path, window.first, window.last - window.first, w, h))
                withContext(Dispatchers.IO) { createDecodedFile(inputDone) }
            }
            // Frames are packed RGB at 3 bytes per pixel, so at 1280×720 each frame is 2,764,800
            // bytes and a 27,648,000-byte file holds 10 frames.
            val inFrames = (input.length() / (3L * h * w)).toInt()
            // Interpolation needs at least one pair of neighbouring frames.
            if (inFrames < 2) throw SmoothFailed("$inFrames frames decoded")
            var waitedMs = 0L
            val filled = AtomicInteger()
            while (true) {
                if (cameraOpen.value) {
                    val wait = SystemClock.elapsedRealtime()
                    cameraOpen.first { !it } // never run while the camera is open
                    waitedMs += SystemClock.elapsedRealtime() - wait
                }
                val preempted = AtomicBoolean()
                // A run starts from the first frame, so holes counted by a stopped run are dropped.
                filled.set(0)
                // Opening the camera stops the run; the loop waits and starts it again.
                val rifeError = smoothWithWatchdog(context, out, input, dense, w, h, inFrames, k, filled, preempted)
                if (rifeError == "cancelled") {
                    if (preempted.get()) {
                        Timber.d("smooth %s: paused for the camera", out.name)
                        continue
                    }
                    // staged files are kept so a retry can skip decoding
                    interrupted = true
                    throw CancellationException("RIFE cancelled")
                }
                if (rifeError.isNotEmpty()) throw SmoothFailed(rifeError)
                break
            }
            // Time spent waiting for the camera is left out of the logged duration.
            started += waitedMs
            // The frame rate is multiplied by k, so k = 4 plays at 120 fps.
            ffmpegOrThrow(FfmpegCommands.denseVideo(dense.path, tmp.path, w, h, fps * k))
            FrameHoleLog.filled(Preferences(context), FrameHoles.Stats.mode(spec.recorded.slowMo, spec.recorded.imported), filled.get())
            // The output name appears only after encoding has finished, so an existing output is
            // always complete.
            withContext(Dispatchers.IO) { tmp.renameTo(out) }
            // Each gap between input frames becomes k frames, so 10 frames at k = 4 give 9 × 4 + 1
            // = 37.
            Timber.d("smooth %s: %d → %d frames in %d ms", out.name, inFrames, (inFrames - 1) * k + 1, SystemClock.elapsedRealtime() - started)
        } catch (e: SmoothFailed) {
            throw e
        } catch (e: CancellationException) {
            interrupted = true
            throw e
        } catch (e: Throwable) {
            // Every other error becomes SmoothFailed, which callers can pass to failed().
            throw SmoothFailed(e.message ?: e.javaClass.simpleName)
        } finally {
            tmp.delete()
            // After a cancellation the staged files stay, so a later call can skip decoding.
            if (!interrupted) { input.delete(); inputDone.delete(); dense.delete() }
        }
    }
}
