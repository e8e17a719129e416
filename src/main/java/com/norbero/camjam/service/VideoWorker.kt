package com.norbero.camjam.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.Duck
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.MontagePlanner
import com.norbero.camjam.montage.MusicFit
import com.norbero.camjam.montage.MusicFitter
import com.norbero.camjam.montage.Narration
import com.norbero.camjam.montage.Segment
import com.norbero.camjam.montage.ShotSpec
import com.norbero.camjam.montage.SoundClip
import com.norbero.camjam.montage.VideoEncoder
import com.norbero.camjam.recipe.RecipeRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * Renders the final `.mp4` from the plan saved in the session directory:
 *
 *   1. Every segment is processed by its ShotWorker unless its output
 *      already exists. If the hardware encoder fails, it is reported to
 *      [Transcoder] and the whole plan is redone once with the software
 *      encoder.
 *   2. With more than one segment, the segments are concatenated.
 *   3. Music, narration and ducking are mixed over the montage.
 * Same inputs → same output filename, so an existing file is reused.
 * Temporary files are removed whatever the outcome.
 */
@HiltWorker
class VideoWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val planStore: MontagePlanStore,
    private val recipes: RecipeRepository,
    private val preferences: Preferences,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val dirname = inputData.getString("dirname")!!
        val dir = planStore.sessionDir(dirname)
        val temps = mutableListOf<File>()
        return try {
            val plan = checkNotNull(planStore.load(dirname)) { "no plan in $dirname" }
            val recipe = checkNotNull(recipes.byId(plan.recipeId)) { "unknown recipe ${plan.recipeId}" }

            var specs = MontagePlanner.specs(
                recipe, plan, Transcoder.encoder(preferences), preferences.fullHd,
            )
            // This must hold, because specs.first() and specs.last() are used for the fades below.
            check(specs.isNotEmpty()) { "nothing recorded" }
            var segments = MontagePlanner.segments(specs)
            try {
                for (segment in segments) ensureProcessed(dirname, dir, segment)
            } catch (failed: HwEncoderFailed) {
                Transcoder.encoderFailed(preferences, failed)
                // Redo the whole plan with the software encoder
                specs = MontagePlanner.specs(
                    recipe, plan, VideoEncoder.X264, preferences.fullHd,
                )
                segments = MontagePlanner.segments(specs)
                // Segment files that already exist are skipped here too. A failure on this second
                // pass goes to the outer catch and fails the work.
                for (segment in segments) ensureProcessed(dirname, dir, segment)
            }

            val montageMs = MontagePlanner.montageDurationMs(specs)
            val music = withContext(Dispatchers.IO) { recipes.musicFile(recipe) }
            val totalMs = withContext(Dispatchers.IO) { recipes.musicDurationMs(recipe) }
            // Start inside the track, never past its end
            val startMs = recipe.music.startMs.coerceAtMost(totalMs - 1L)
            val fit = MusicFitter.fit(
                totalMs - startMs,
                montageMs,
                recipe.music.fadeOut.resolve(specs.last().window.durationMs),
                recipe.music.fadeIn.resolve(specs.first().window.durationMs),
            )
            val (sounds, ducks) = soundPlan(dir, specs, plan.narration, montageMs)

            // Named after everything the final file depends on, so an
            // unchanged montage reuses the existing file
            val output = File(dir, "final_${hash(segments, music, totalMs, fit, startMs, sounds, ducks)}.mp4")
            if (!output.exists()) {
                // A single processed segment is used as is and is not deleted afterwards.
                val video = if (segments.size == 1) {
                    // A single segment needs no concat
                    File(dir, segments.single().processedName)
                } else {
                    // The worker's id is unique to this run, so its temp names cannot clash with
                    // another run's.
                    val list = File(dir, "$id.txt").also(temps::add)
                    val concat = File(dir, "$id.concat.mp4").also(temps::add)
                    withContext(Dispatchers.IO) {
                        list.writeText(
                            segments.joinToString("\n") { "file '${File(dir, it.processedName).path}'" },
                        )
                    }
                    ffmpegOrThrow(FfmpegCommands.concat(list.path, concat.path))
                    concat
                }
                val tmp = File(dir, "$id.final.mp4").also(temps::add)
                ffmpegOrThrow(
                    FfmpegCommands.muxMusic(
                        video.path,
                        music.path,
                        fit,
                        tmp.path,
                        startMs,
                        sounds,
                        ducks,
                    ),
                )
                // The render goes to a temp name and is renamed only at the end, so the existence
                // check above never finds a half-written final file.
                withContext(Dispatchers.IO) { tmp.renameTo(output) }
            }
            Result.success(workDataOf("filename" to output.name))
        } catch (cancelled: CancellationException) {
            // Rethrown so WorkManager sees a cancellation; the Throwable catch below would
            // otherwise report it as a failure.
            throw cancelled
        } catch (thrown: Throwable) {
            Timber.e(thrown)
            Result.failure()
        } finally {
            // NonCancellable lets the temp files be deleted even after cancellation, when a plain
            // withContext would throw at once. The processed segments and the output are never in
            // this list, so they are kept.
            withContext(Dispatchers.IO + NonCancellable) { temps.forEach { it.delete() } }
        }
    }

    /**
     * Makes sure the segment's processed file exists: queues its
     * ShotWorker and waits for it, then processes the segment in-process
     * if the file is still missing. Throws [HwEncoderFailed] instead when
     * the segment needs the hardware encoder and that is now disabled.
     */
    private suspend fun ensureProcessed(dirname: String, dir: File, segment: Segment) {
        if (File(dir, segment.processedName).exists()) return
        val workName = ShotWorker.enqueue(applicationContext, dirname, segment)
        ShotWorker.await(applicationContext, workName)
        if (File(dir, segment.processedName).exists()) return
        // The segment is processed in-process unless it needs MEDIACODEC while the
        // hardware-encoder preference is off. In that case the caller gets HwEncoderFailed.
        if (segment.encoder != VideoEncoder.MEDIACODEC || preferences.hwEncoder) {
            ShotWorker.process(dir, segment)
            return
        }
        throw HwEncoderFailed("failed in ShotWorker")
    }

    /**
     * Collects the extra sound clips mixed over the music — the
     * optional narration and each shot's original sound — and the spans
     * in which the music is ducked under them.
     *
     * Files without sound are skipped.
     */
    private fun soundPlan(
        dir: File,
        specs: List<ShotSpec>,
        narration: Narration?,
        montageMs: Long,
    ): Pair<List<SoundClip>, List<Duck>> {
        val sounds = mutableListOf<SoundClip>()
        val ducks = mutableListOf<Duck>()
        if (narration != null) {
            val file = File(dir, narration.clip)
            val clipMs = if (file.exists() && FrameExtractor.hasAudio(file)) {
                // A missing duration counts as 0, so the narration is left out.
                FrameExtractor.durationMs(file) ?: 0L
            } else {
                0L
            }
            val startMs = narration.startMs.coerceIn(0L, montageMs)
            // Never past the end of the montage
            val audibleMs = minOf(clipMs, montageMs - startMs)
            if (audibleMs > 0) {
                sounds += SoundClip(
                    file.path,
                    0L,
                    audibleMs,
                    startMs,
                    narration.volume,
                    60L,
                    60L,
                )
                if (narration.duckMusic < 1f) {
                    ducks += Duck(startMs, startMs + audibleMs, narration.duckMusic)
                }
            }
        }
        var startMs = 0L
        for ((index, spec) in specs.withIndex()) {
            val mix = spec.sound
            // The next shot's skip extends this shot's sound
            val neighbour = specs.getOrNull(index + 1)
            // For example, a 2000 ms slide followed by a shot that skips 300 ms gives a 2300 ms
            // clip.
            val tailMs = neighbour?.skipMs ?: 0L
            val slideMs = spec.window.durationMs
            val rawFile = File(dir, spec.rawName)
            // Original sound wanted, but the raw file has none
            val soundMissing = mix.hasOriginal && !FrameExtractor.hasAudio(rawFile)
            if (mix.hasOriginal && !soundMissing) {
                sounds += SoundClip(
                    rawFile.path,
                    spec.window.startMs,
                    slideMs + tailMs,
                    startMs,
                    mix.original,
                    maxOf(spec.skipMs, 20L),
                    maxOf(tailMs, 20L),
                )
            }
            if (mix.ducked && !soundMissing) ducks += Duck(startMs, startMs + slideMs, mix.music)
            // Positions advance by slide length only, so a tail overlaps the next shot's start.
            startMs += slideMs
        }
        return sounds to ducks
    }

    private fun hash(
        segments: List<Segment>,
        music: File,
        trackMs: Long,
        fit: MusicFit,
        startMs: Long,
        sounds: List<SoundClip>,
        ducks: List<Duck>,
    ): String {
        // The music file's size is included, so replacing the track under the same name changes
        // the output name. The fit, sounds and ducks count through their string forms.
        val source = (
            segments.map { it.processedName } +
                listOf(music.name, music.length(), trackMs, fit, startMs, sounds, ducks)
            )
        // MD5 serves only to name the file.
        return MessageDigest.getInstance("MD5")
            .digest(source.joinToString("|").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        fun launch(context: Context, dirname: String): Flow<WorkInfo?> {
            val request = OneTimeWorkRequestBuilder<VideoWorker>()
                .setInputData(workDataOf("dirname" to dirname)).build()
            val work = WorkManager.getInstance(context)
            // REPLACE cancels any render already running, so only one "video" job is active at a
            // time.
            work.enqueueUniqueWork("video", ExistingWorkPolicy.REPLACE, request)
            // This tracks this request by its id, not by the unique name.
            return work.getWorkInfoByIdFlow(request.id)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("video")
        }
    }
}
