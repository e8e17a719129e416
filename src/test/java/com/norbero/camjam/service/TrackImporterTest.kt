/*
 * Tests beat detection and recipe drafting from music tracks. clickTrack synthesizes clicks with
 * ffmpeg at a known tempo, meter and first downbeat. pcm() decodes any file to mono 16-bit
 * little-endian samples at the importer's RATE, and TrackImporter.grid must recover the tempo,
 * meter and downbeat from those samples. The import test drafts a recipe from a 40 s click track,
 * rebuilds it with other settings, then switches it to an open-ended template. Each time, it
 * checks that the repository holds the latest version under the first id.
 */
package com.norbero.camjam.service

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.norbero.camjam.MainApp
import com.norbero.camjam.montage.Dramaturgy
import com.norbero.camjam.montage.Genre
import com.norbero.camjam.recipe.Lang
import com.norbero.camjam.recipe.RecipeRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackImporterTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()

    @Test
    fun clickTracksGiveTheirTempoMeterAndFirstDownbeat() {
        // Two cases: 4/4 at 128 bpm from 300 ms, and 3/4 at 96 bpm from 750 ms.
        for ((bpm, meter, startMs) in listOf(Triple(128.0, 4, 300L), Triple(96.0, 3, 750L))) {
            val g = TrackImporter.grid(pcm(clicks(bpm, meter, startMs, 30)))
            assertEquals("bpm of $g", bpm, g.bpm, 0.5)
            assertEquals("meter of $g", meter, g.beatsPerBar)
            assertTrue("downbeat of $g", abs(g.firstDownbeatMs - startMs) <= 40)
            // The bar length follows from tempo and meter: at 128 bpm, 60000 / 128 × 4 = 1875 ms.
            assertEquals(60_000.0 / bpm * meter, g.barMs, 5.0)
            assertTrue("confidence of $g", g.confidence >= 50)
        }
    }

    @Test
    fun noiseHasAFuzzyBeat() {
        val noise = File(app.cacheDir, "noise.wav")
        runFfmpeg("-y -f lavfi -i anoisesrc=d=20:c=pink:a=0.3 '${noise.path}'")
        val g = TrackImporter.grid(pcm(noise))
        // Pink noise must give a grid whose confidence falls below the importer's threshold.
        assertTrue("confidence of $g", g.confidence < TrackImporter.MIN_CONFIDENCE)
    }

    @Test
    fun importDraftsARecipeAndTheKnobsRebuildIt() = runBlocking {
        val recipes = RecipeRepository(app)
        val importer = TrackImporter(app, recipes)
        val steps = mutableListOf<String>()
        // The callback receives each progress step as text.
        val first = importer.import(Uri.fromFile(clicks(125.0, 4, 500L, 40)), Genre.WALK) { steps += it }
        assertEquals(3, steps.size)
        assertEquals(125.0, first.grid.bpm, 0.5)
        assertEquals(40, first.trackSeconds)
        assertEquals(Dramaturgy.STORY, first.draft!!.dramaturgy)
        // About half a minute in bars of 1.92 s from the downbeat at 0.5 s: 16 bars, two for the
        // opening, one a shot, two for the finale.
        assertEquals(14, first.recipe.shots.size)
        // At 125 bpm in 4/4, a bar is 60000 / 125 × 4 = 1920 ms, and 16 bars make 30720 ms.
        assertEquals(30_720.0, first.recipe.montageDurationMs.toDouble(), 20.0)
        assertEquals(first.recipe, recipes.byId(first.recipe.id))
        assertTrue(recipes.musicFile(first.recipe).isFile)
        assertTrue(first.draft!!.storyboard(first.grid.barMs, Lang.ES).contains("Dónde estamos"))

        // The rebuild keeps the montage length but yields 8 shots, and it replaces the stored
        // recipe under the first id.
        val half = importer.rebuild(first, Genre.FOOD, Dramaturgy.MAGIC, 7, true)
        assertEquals(Genre.FOOD, half.draft!!.genre)
        assertTrue(half.draft!!.parts.all { it.second == 2 })
        assertEquals(8, half.recipe.shots.size)
        assertEquals(30_720.0, half.recipe.montageDurationMs.toDouble(), 20.0)
        assertEquals(half.recipe, recipes.byId(first.recipe.id))

        val template = importer.switchToTemplate(half)
        assertTrue(template.openEnded)
        // One template slot is one bar, 1920 ms.
        assertEquals(1920.0, template.slotMs!!, 5.0)
        assertEquals(20, template.shots.size)
        assertEquals(template, recipes.byId(first.recipe.id))
        // A track without a beat gets the template only.
        val noise = File(app.cacheDir, "noise.m4a").also { runFfmpeg("-y -f lavfi -i anoisesrc=d=12:a=0.3 '${it.path}'") }
        // A beatless track still imports, but without a draft.
        assertNull(importer.import(Uri.fromFile(noise), Genre.WALK) {}.draft)
    }

    /** The file decoded the way the importer decodes it. */
    private fun pcm(file: File): ShortArray {
        val raw = File(app.cacheDir, "test.pcm")
        // -ac 1 gives mono and -f s16le raw signed 16-bit little-endian, which matches the byte
        // order read below.
        runFfmpeg("-y -i '${file.path}' -ac 1 -ar ${TrackImporter.RATE} -f s16le '${raw.path}'")
        val buf = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // remaining() is the number of 16-bit samples in the buffer.
        return ShortArray(buf.remaining()).also { buf.get(it) }
    }

    private fun clicks(bpm: Double, meter: Int, startMs: Long, seconds: Int) = clickTrack(app.cacheDir, bpm, meter, startMs, seconds)
}

/**
 * Blocks on ffmpegOrThrow, so a failing command throws in the calling test.
 */
private fun runFfmpeg(command: String) = runBlocking { ffmpegOrThrow(command) }

/** Clicks at [bpm], the first of each bar of [meter] twice as loud, from [startMs] on, as an m4a file in [dir]. */
internal fun clickTrack(dir: File, bpm: Double, meter: Int, startMs: Long, seconds: Int): File {
    // Seconds per beat; for example, 0.5 at 120 bpm.
    val p = 60 / bpm
    // Time since the first click in seconds, as text inserted into the ffmpeg expression.
    val t = "(t-${startMs / 1000.0})"
    // The name carries the bpm, so tracks of different tempo do not overwrite each other, while a
    // repeat of the same tempo does.
    val out = File(dir, "click$bpm.m4a")
    // The expression is silent before the start, doubles the amplitude when the beat index modulo
    // the meter is 0, and makes each click a 1500 Hz sine decaying exponentially from its beat.
    runFfmpeg("-y -f lavfi -i \"aevalsrc='gte($t,0)*(1+eq(mod(floor($t/$p),$meter),0))*0.3*sin(2*PI*1500*t)*exp(-mod($t,$p)*150)':s=44100:d=$seconds\" '${out.path}'")
    return out
}
