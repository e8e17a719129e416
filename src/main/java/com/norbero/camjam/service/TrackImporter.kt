package com.norbero.camjam.service

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.norbero.camjam.R
import com.norbero.camjam.extension.lang
import com.norbero.camjam.montage.Dramaturgy
import com.norbero.camjam.montage.Genre
import com.norbero.camjam.recipe.Lang
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.recipe.Shot
import com.norbero.camjam.recipe.ShotType
import com.norbero.camjam.recipe.Transition
import com.norbero.camjam.recipe.TransitionType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a recipe from the user's own track: copies it into the recipe folder, decodes it to PCM with
 * ffmpeg and finds its beat grid. A track whose beat is audible gets a drafted shot list (genre,
 * dramaturgy, seed, half time); any track can fall back to the open-ended template of one bar a slot.
 */
@Singleton
class TrackImporter @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val recipes: RecipeRepository,
) {
    /** The beat grid: tempo, meter, how sure the tempo is (0–100) and where the first bar starts. */
    data class Grid(val bpm: Double, val beatsPerBar: Int, val confidence: Int, val firstDownbeatMs: Long, val barMs: Double)

    /** A drafted shot list: each part a moment of the [dramaturgy] lasting whole bars. */
    class Draft(
        val seed: Int, val genre: Genre, val dramaturgy: Dramaturgy, val half: Boolean,
        val parts: List<Pair<Moment, Int>>, val notes: List<String>,
    ) {
        /** One line a shot: its span in the track (from the first downbeat) and what to film. */
        fun storyboard(barMs: Double, lang: Lang): String {
            var bars = 0
            return parts.mapIndexed { i, (moment, n) ->
                val from = bars * barMs / 1000
                bars += n
                "%d. %.1f–%.1f s · %s".format(i + 1, from, bars * barMs / 1000, moment.label(lang))
            }.joinToString("\n")
        }
    }

    /** What a drafted shot shows, with the camera moves that suit it. */
    enum class Moment(private val words: List<String>, val types: List<ShotType>) {
        OPEN(listOf("Where we are", "Dónde estamos", "On som", "Где мы"), listOf(ShotType.ZOOM_OUT, ShotType.PAN_RIGHT)),
        LOOK(listOf("Look around", "Mira alrededor", "Mira al voltant", "Осмотрись"), listOf(ShotType.PAN_LEFT, ShotType.PAN_RIGHT)),
        DETAIL(listOf("A close detail", "Un detalle de cerca", "Un detall de prop", "Деталь крупно"), listOf(ShotType.ZOOM_IN, ShotType.STATIC)),
        ACTION(listOf("Something happens", "Algo pasa", "Passa alguna cosa", "Что-то происходит"), listOf(ShotType.STATIC, ShotType.PAN_RIGHT)),
        QUESTION(listOf("A question: what is it?", "Una pregunta: ¿qué es?", "Una pregunta: què és?", "Вопрос: что это?"), listOf(ShotType.STATIC, ShotType.ZOOM_IN)),
        ANSWER(listOf("The answer, on the drop", "La respuesta, en el drop", "La resposta, al drop", "Ответ — на дропе"), listOf(ShotType.ZOOM_OUT)),
        APPEAR(listOf("Same frame: something appears", "Mismo plano: algo aparece", "Mateix pla: alguna cosa apareix", "Тот же кадр: что-то появляется"), listOf(ShotType.STATIC)),
        VANISH(listOf("Same frame: it vanishes", "Mismo plano: desaparece", "Mateix pla: desapareix", "Тот же кадр: исчезает"), listOf(ShotType.STATIC)),
        FINALE(listOf("The last look", "La última mirada", "L'última mirada", "Финальный взгляд"), listOf(ShotType.ZOOM_OUT, ShotType.STATIC));

        fun label(lang: Lang): String = words[lang.ordinal]
    }

    /** An imported track's recipe and grid; [draft] is null for the template of a track without an audible beat. */
    data class Result(val recipe: Recipe, val grid: Grid, val trackSeconds: Int, val draft: Draft?) {
        internal val trackMs: Long get() = trackSeconds * 1000L
    }

    /** Copies, decodes and analyses the picked audio; [step] names each stage for a progress dialog. */
    suspend fun import(uri: Uri, genre: Genre, step: suspend (String) -> Unit): Result {
        step(context.getString(R.string.track_step_copy))
        val (id, track) = withContext(Dispatchers.IO) { copy(uri) }
        step(context.getString(R.string.track_step_decode))
        val pcm = File(context.cacheDir, "$id.pcm")
        try {
            ffmpegOrThrow("-y -i '${track.path}' -vn -ac 1 -ar $RATE -t $MAX_SECONDS -f s16le '${pcm.path}'")
            step(context.getString(R.string.track_step_beat))
            val samples = withContext(Dispatchers.IO) { readPcm(pcm) }
            val grid = withContext(Dispatchers.Default) { grid(samples) }
            val ms = withContext(Dispatchers.IO) { FrameExtractor.durationMs(track) } ?: (samples.size * 1000L / RATE)
            val base = Recipe(id, name(uri), music = Recipe.Music(track.name, grid.firstDownbeatMs), bpm = grid.bpm)
            val result = Result(base, grid, ((ms + 500) / 1000).toInt(), null)
            return if (grid.confidence >= MIN_CONFIDENCE && bars(result, 1) >= MIN_BARS) {
                rebuild(result, genre, genre.dramaturgy, seedOf(id), false)
            } else result.copy(recipe = save(template(result)))
        } catch (e: Throwable) {
            track.parentFile?.deleteRecursively()
            throw e
        } finally {
            pcm.delete()
        }
    }

    /** The draft of [result]'s track again with other knobs, saved in place of its recipe. */
    suspend fun rebuild(result: Result, genre: Genre, drama: Dramaturgy, seed: Int, half: Boolean): Result =
        withContext(Dispatchers.IO) {
            val draft = draft(result, genre, drama, seed, half)
            var at = 0
            var from = 0L
            val shots = draft.parts.mapIndexed { i, (moment, n) ->
                at += n
                val to = Math.round(at * result.grid.barMs)
                val random = Random(seed + i)
                val transition = if (moment == Moment.FINALE && i > 0) Transition(TransitionType.DISSOLVE, (result.grid.barMs / result.grid.beatsPerBar / 2).toLong()) else null
                Shot(i + 1, to - from, moment.types[random.nextInt(moment.types.size)], moment.label(context.lang()), transition).also { from = to }
            }
            result.copy(recipe = save(result.recipe.copy(shots = shots, openEnded = false, slotMs = null, template = null)), draft = draft)
        }

    /** The open-ended template of [result]'s track, saved in place of its recipe. */
    fun switchToTemplate(result: Result): Recipe = save(template(result))

    private fun template(result: Result): Recipe {
        val g = result.grid
        // Slots of one bar, or of two when bars are short.
        val per = if (g.barMs < 1500) 2 else 1
        val slotMs = per * g.barMs
        val shot = Shot(1, Math.round(slotMs), hint = context.getString(R.string.track_template_hint))
        val count = (bars(result, per) / per).coerceIn(1, MAX_SLOTS)
        return result.recipe.copy(
            shots = (1..count).map { shot.copy(order = it) }, openEnded = true, slotMs = slotMs, template = shot,
        )
    }

    /** Whole bars of the track from its first downbeat, rounded down to a multiple of [per]. */
    private fun bars(result: Result, per: Int): Int =
        (((result.trackMs - result.grid.firstDownbeatMs) / result.grid.barMs).toInt() / per * per).coerceAtLeast(0)

    private fun draft(result: Result, genre: Genre, drama: Dramaturgy, seed: Int, half: Boolean): Draft {
        val unit = if (half) 2 else 1
        val random = Random(seed)
        // About half a minute of montage, in whole units, at least 4.
        val units = minOf(bars(result, unit) / unit, (TARGET_MS / (result.grid.barMs * unit)).roundToInt()).coerceAtLeast(4)
        val middle = List(units) { pool(genre)[random.nextInt(3)] }
        val moments = when (drama) {
            Dramaturgy.STORY -> listOf(Moment.OPEN to 2) + middle.drop(4).map { it to 1 } + listOf(Moment.FINALE to 2)
            Dramaturgy.QUESTION -> List(units / 2 - 1) { Moment.QUESTION to 1 } + listOf(Moment.ANSWER to 2) +
                middle.drop(units / 2 + 2).map { it to 1 } + listOf(Moment.FINALE to 1)
            Dramaturgy.MAGIC -> listOf(Moment.OPEN to 1) + List(units - 2) { (if (it % 2 == 0) Moment.APPEAR else Moment.VANISH) to 1 } +
                listOf(Moment.FINALE to 1)
        }.map { (m, n) -> m to n * unit }
        val lang = context.lang()
        val total = moments.sumOf { it.second } * result.grid.barMs / 1000
        val notes = listOf(genre.label(lang), drama.label(lang), context.getString(R.string.track_draft_shots, moments.size, "%.1f".format(total))) +
            listOfNotNull(if (half) context.getString(R.string.track_draft_half) else null)
        return Draft(seed, genre, drama, half, moments, notes)
    }

    /** What fills the middle of a draft, by genre. */
    private fun pool(genre: Genre): List<Moment> = when (genre) {
        Genre.TRIP -> listOf(Moment.LOOK, Moment.DETAIL, Moment.ACTION)
        Genre.WALK, Genre.NATURE -> listOf(Moment.LOOK, Moment.LOOK, Moment.DETAIL)
        Genre.VISIT, Genre.EVENT -> listOf(Moment.ACTION, Moment.ACTION, Moment.DETAIL)
        Genre.FOOD, Genre.RESTAURANT -> listOf(Moment.DETAIL, Moment.DETAIL, Moment.ACTION)
    }

    /** Writes the recipe into its folder next to the track and reloads the repository. */
    private fun save(recipe: Recipe): Recipe {
        File(folder(recipe.id), RecipeRepository.FILE).writeText(RecipeRepository.JSON.encodeToString(recipe))
        recipes.reload()
        return recipe
    }

    private fun folder(id: String) = File(context.filesDir, "${RecipeRepository.DIR}/$id")

    /** Copies the track into a folder named after its content, so a second import replaces the first. */
    private fun copy(uri: Uri): Pair<String, File> {
        val tmp = File(context.cacheDir, "import.tmp")
        val sha = MessageDigest.getInstance("SHA-1")
        checkNotNull(context.contentResolver.openInputStream(uri)) { "cannot open $uri" }.use { input ->
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf).takeIf { it > 0 } ?: break
                    sha.update(buf, 0, n)
                    out.write(buf, 0, n)
                }
            }
        }
        val id = "track-" + sha.digest().take(5).joinToString("") { "%02x".format(it) }
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
            ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.length in 1..4 } ?: "m4a"
        val dir = folder(id).apply { deleteRecursively(); mkdirs() }
        val track = File(dir, "track.$ext")
        if (!tmp.renameTo(track)) error("cannot move the track into $dir")
        return id to track
    }

    /** The picked file's name without its extension. */
    private fun name(uri: Uri): String {
        val shown = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "track"
        return shown.substringAfterLast('/').substringBeforeLast('.')
    }

    private fun seedOf(id: String) = id.hashCode() and Int.MAX_VALUE

    private fun readPcm(file: File): ShortArray {
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buf.remaining()).also { buf.get(it) }
    }

    companion object {
        /** Sample rate of the analysed PCM; with [HOP] it gives 100 onset frames a second. */
        const val RATE = 12_000
        private const val HOP = 120
        private const val WIN = 256
        private const val FPS = RATE / HOP
        private const val MAX_SECONDS = 240
        private const val MAX_SLOTS = 60
        private const val MIN_BARS = 8
        private const val TARGET_MS = 30_000
        /** Below this the beat is fuzzy and no shot list is drafted. */
        const val MIN_CONFIDENCE = 15

        /**
         * The beat grid of mono 16-bit PCM at [RATE]: a spectral-flux onset envelope, its
         * autocorrelation combed over four multiples of each tempo from 55 to 210 BPM (weighted
         * towards 120), the period refined by lining up every beat of the track, the beat phase,
         * the meter (3 or 4) and the downbeat from the accents. The confidence is the envelope's
         * normalised autocorrelation at the beat; noise has none.
         */
        fun grid(pcm: ShortArray): Grid {
            val (full, low) = onsets(pcm)
            val n = full.size
            val fallback = Grid(120.0, 4, 0, 0, 2000.0)
            if (n < 4 * FPS) return fallback
            val mean = full.average()
            val e = DoubleArray(n) { full[it] - mean }
            val maxLag = minOf(n - 1, 4 * FPS * 60 / 55 + 2)
            val ac = DoubleArray(maxLag + 1) { l -> (0 until n - l).sumOf { e[it] * e[it + l] } / (n - l) }
            if (ac[0] <= 0.0) return fallback
            fun acAt(x: Double): Double {
                val i = x.toInt()
                if (i + 1 > maxLag) return 0.0
                return (ac[i] + (ac[i + 1] - ac[i]) * (x - i)) / ac[0]
            }
            var best = 0.0
            var lag = FPS / 2.0
            var bpm = 55.0
            while (bpm <= 210.0) {
                val l = FPS * 60 / bpm
                val prior = exp(-0.5 * log2(bpm / 120).let { it * it })
                val score = (1..4).sumOf { acAt(l * it) / it } * prior
                if (score > best) { best = score; lag = l }
                bpm += 0.5
            }
            val confidence = ((1..4).sumOf { acAt(lag * it) } / 4 * 100).roundToInt().coerceIn(0, 100)
            // Refine the period and find the phase by summing the envelope at every beat.
            val smooth = DoubleArray(n) { full[maxOf(it - 1, 0)] + 2 * full[it] + full[minOf(it + 1, n - 1)] }
            fun at(x: Double): Double {
                val i = x.toInt()
                return if (i + 1 >= n) 0.0 else smooth[i] + (smooth[i + 1] - smooth[i]) * (x - i)
            }
            var period = lag
            var phase = 0.0
            var top = -1.0
            var p = lag * 0.98
            while (p <= lag * 1.02) {
                var f = 0.0
                while (f < p) {
                    var sum = 0.0
                    var x = f
                    while (x < n - 1) { sum += at(x); x += p }
                    if (sum > top) { top = sum; period = p; phase = f }
                    f += 1.0
                }
                p += 0.005
            }
            // The meter and downbeat whose beats carry the strongest accents (full and low band).
            val beats = generateSequence(phase) { it + period }.takeWhile { it < n - 1 }.toList()
            val fullMean = full.average().coerceAtLeast(1e-9)
            val lowMean = low.average().coerceAtLeast(1e-9)
            val accent = beats.map { b -> (-1..1).maxOf { d -> full[(b.roundToInt() + d).coerceIn(0, n - 1)] / fullMean + low[(b.roundToInt() + d).coerceIn(0, n - 1)] / lowMean } }
            fun byPosition(m: Int) = DoubleArray(m) { j -> accent.filterIndexed { i, _ -> i % m == j }.average() }
            fun contrast(s: DoubleArray) = (s.max() - s.average()) / s.average().coerceAtLeast(1e-9)
            val three = byPosition(3)
            val four = byPosition(4)
            val meter = if (contrast(three) > contrast(four) * 1.2) 3 else 4
            val first = (if (meter == 3) three else four).let { s -> s.indices.maxBy { s[it] } }
            // The first downbeat at or after the first clear onset (less half a beat).
            val onset = full.indexOfFirst { it > 0.2 * full.max() }.coerceAtLeast(0)
            var down = phase + first * period
            while (down - meter * period >= onset - period / 2) down -= meter * period
            while (down < onset - period / 2) down += meter * period
            val beatMs = period * 1000 / FPS
            return Grid(
                Math.round(600.0 * FPS / period) / 10.0, meter, confidence,
                Math.round(down * 1000 / FPS + OFFSET_MS).coerceAtLeast(0), beatMs * meter,
            )
        }

        /** Where in its window a frame's onset shows, ms. */
        private const val OFFSET_MS = 10.0

        /** Log-magnitude spectral flux of each frame, over all bins and over the bass bins (below ~190 Hz). */
        private fun onsets(pcm: ShortArray): Pair<DoubleArray, DoubleArray> {
            val frames = if (pcm.size < WIN) 0 else (pcm.size - WIN) / HOP + 1
            val hann = DoubleArray(WIN) { 0.5 - 0.5 * cos(2 * PI * it / WIN) }
            val cosT = DoubleArray(WIN / 2) { cos(-2 * PI * it / WIN) }
            val sinT = DoubleArray(WIN / 2) { sin(-2 * PI * it / WIN) }
            val re = DoubleArray(WIN)
            val im = DoubleArray(WIN)
            val prev = DoubleArray(WIN / 2)
            val full = DoubleArray(frames)
            val low = DoubleArray(frames)
            for (t in 0 until frames) {
                for (i in 0 until WIN) { re[i] = pcm[t * HOP + i] / 32768.0 * hann[i]; im[i] = 0.0 }
                fft(re, im, cosT, sinT)
                for (k in 1 until WIN / 2) {
                    val m = ln(1 + 100 * hypot(re[k], im[k]))
                    if (m > prev[k] && t > 0) {
                        full[t] += m - prev[k]
                        if (k <= 4) low[t] += m - prev[k]
                    }
                    prev[k] = m
                }
            }
            return rectify(full) to rectify(low)
        }

        /** The envelope above its moving average over half a second. */
        private fun rectify(x: DoubleArray): DoubleArray {
            val sums = DoubleArray(x.size + 1).also { s -> x.forEachIndexed { i, v -> s[i + 1] = s[i] + v } }
            val half = FPS / 4
            return DoubleArray(x.size) { i ->
                val a = maxOf(0, i - half)
                val b = minOf(x.size, i + half + 1)
                (x[i] - (sums[b] - sums[a]) / (b - a)).coerceAtLeast(0.0)
            }
        }

        private fun fft(re: DoubleArray, im: DoubleArray, cosT: DoubleArray, sinT: DoubleArray) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
            }
            var len = 2
            while (len <= n) {
                val step = n / len
                for (i in 0 until n step len) for (k in 0 until len / 2) {
                    val a = i + k
                    val b = a + len / 2
                    val wr = cosT[k * step]
                    val wi = sinT[k * step]
                    val vr = re[b] * wr - im[b] * wi
                    val vi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - vr; im[b] = im[a] - vi
                    re[a] += vr; im[a] += vi
                }
                len = len shl 1
            }
        }
    }
}
