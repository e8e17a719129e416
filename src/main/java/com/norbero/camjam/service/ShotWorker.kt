package com.norbero.camjam.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.Segment
import com.norbero.camjam.montage.ShotSpec
import com.norbero.camjam.montage.Smooth
import com.norbero.camjam.montage.TransitionSpec
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Encodes one segment of a series into its processed file, ahead of the render. Each output file
 * has one unique work, so a segment is never encoded twice at once; a hardware-encoder failure
 * turns the hardware encoder off ([Transcoder.encoderFailed]) and fails the work.
 */
@HiltWorker
class ShotWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val planStore: MontagePlanStore,
    private val preferences: Preferences,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val name = inputData.getString(KEY_NAME)!!
        // Segments are handed over in memory; work left from a dead process finds none and ends,
        // and the series queues its segments again when it is restored.
        val segment = segments.remove(name) ?: return Result.success()
        return try {
            process(planStore.sessionDir(inputData.getString(KEY_DIRNAME)!!), segment, applicationContext)
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: HwEncoderFailed) {
            Transcoder.encoderFailed(preferences, failed)
            Result.failure()
        } catch (thrown: Throwable) {
            Timber.e(thrown, "segment %s", segment.processedName)
            Result.failure()
        }
    }

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_DIRNAME = "dirname"
        private val segments = ConcurrentHashMap<String, Segment>()

        /** Processed segment files: `s<order>_<hash>.mp4` and `t<prev>-<next>_<hash>.mp4`. */
        private val PROCESSED = Regex("""(?:s(\d+)|t(\d+)-(\d+))_[0-9a-f]+\.mp4""")

        private fun tag(dirname: String, order: Int) = "shot:$dirname:$order"

        /**
         * Queues [segment] of the series [dirname] unless its work is already queued or running, and
         * returns the work's unique name for [await].
         */
        fun enqueue(context: Context, dirname: String, segment: Segment): String {
            val name = "shot:$dirname:${segment.processedName}"
            segments[name] = segment
            val request = OneTimeWorkRequestBuilder<ShotWorker>()
                .setInputData(workDataOf(KEY_NAME to name, KEY_DIRNAME to dirname))
                .apply { segment.orders.forEach { addTag(tag(dirname, it)) } }
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
            return name
        }

        /** Waits until the work [name] from [enqueue] has ended, however it ended. */
        suspend fun await(context: Context, name: String) {
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(name)
                .first { infos -> infos.all { it.state.isFinished } }
        }

        /**
         * Encodes [segment] into its processed file in [dir], through a temp file so an existing
         * processed file is always complete. With a [context], a shot that [Smooth.eligible] and
         * [Smoother.wanted] allow is encoded from its smoothed copy; a smoothing failure turns
         * smoothing off and the shot is encoded from its take.
         */
        suspend fun process(dir: File, segment: Segment, context: Context? = null) {
            val output = File(dir, segment.processedName)
            val tmp = File(dir, "${segment.processedName}.tmp.mp4")
            try {
                when (segment) {
                    is ShotSpec -> {
                        val (input, spec) = context?.let { smoothed(it, dir, segment) }
                            ?: (File(dir, segment.rawName) to segment)
                        Transcoder.run(tmp, FfmpegCommands.frames(segment), listOf(input), segment.encoder) {
                            FfmpegCommands.encodeShot(input.path, tmp.path, spec, decoder = it[0])
                        }
                    }
                    is TransitionSpec -> {
                        val prev = File(dir, segment.prev.rawName)
                        val next = File(dir, segment.next.rawName)
                        Transcoder.run(tmp, FfmpegCommands.frames(segment), listOf(prev, next), segment.encoder) {
                            FfmpegCommands.encodeTransition(
                                prev.path, next.path, tmp.path, segment, prevDecoder = it[0], nextDecoder = it[1],
                            )
                        }
                    }
                }
                withContext(Dispatchers.IO) { renameOrFail(tmp, output) }
            } finally {
                tmp.delete()
            }
        }

        private suspend fun smoothed(context: Context, dir: File, spec: ShotSpec): Pair<File, ShotSpec>? {
            val preferences = Preferences(context)
            if (!Smooth.eligible(spec.recorded, spec.window, preferences.fillHoles)) return null
            if (!Smoother.wanted(preferences)) return null
            return try {
                Smoother.prepare(context, dir, spec)
            } catch (failed: SmoothFailed) {
                Smoother.failed(preferences, failed)
                null
            }
        }

        /**
         * Cancels the queued work of every segment that shows one of [orders] in the series
         * [dirname] and deletes their processed files in [dir].
         */
        fun invalidate(context: Context, dir: File, dirname: String, orders: Iterable<Int>) {
            val stale = orders.toSet()
            val work = WorkManager.getInstance(context)
            stale.forEach { work.cancelAllWorkByTag(tag(dirname, it)) }
            dir.listFiles()?.filter { file ->
                PROCESSED.matchEntire(file.name)?.groupValues?.drop(1)?.any { it.toIntOrNull() in stale } == true
            }?.forEach { it.delete() }
        }
    }
}
