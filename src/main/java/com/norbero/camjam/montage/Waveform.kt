package com.norbero.camjam.montage

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.sqrt

/**
 * RMS envelope of a clip's audio, decimated to [binMs] bins, normalized to 0‥1 (full scale) so the
 * timeline can draw a waveform.
 */
class Waveform(private val binMs: Int, private val rms: FloatArray) {

    /**
     * A partial trailing bin counts as a whole bin here.
     */
    val durationMs: Long get() = rms.size.toLong() * binMs

    /** Normalized amplitude (0‥1) at [timeMs]; 0 outside range. */
    fun at(timeMs: Long): Float {
        if (timeMs < 0) return 0f
        val i = (timeMs / binMs).toInt()
        return if (i < rms.size) rms[i] else 0f
    }

    /**
     * Incremental builder fed one sample at a time:
     * accumulate sub-bin squared-sum as samples arrive, finalize to a normalized [Waveform].
     */
    class Builder(sampleRate: Int, private val binMs: Int = 20) {
        /**
         * Long math avoids Int overflow; e.g. 48000 Hz × 20 ms gives 960 samples per bin. Kept at
         * least 1 so very low rates still close bins.
         */
        private val perBin = (sampleRate * binMs.toLong() / 1000).toInt().coerceAtLeast(1)
        private var acc = 0.0; private var inBin = 0; private var bins = FloatArray(4096); private var count = 0
        var size: Long = 0L; private set   // total samples fed

        fun add(v: Float) {
            acc += v.toDouble() * v; inBin++; size++
            if (inBin == perBin) flush()
        }
        private fun flush() {
            // Skipping an empty bin avoids dividing by zero when build() runs right after a full
            // bin closed.
            if (inBin == 0) return
            if (count == bins.size) bins = bins.copyOf(bins.size * 2)
            bins[count++] = (sqrt(acc / inBin)).toFloat()
            acc = 0.0; inBin = 0
        }
        fun build(): Waveform {
            flush()
            val out = bins.copyOf(count)
            // Scales so the loudest bin becomes 1. Silent or empty input has max 0 or none, so it
            // stays all zeros.
            val max = out.maxOrNull() ?: 0f
            if (max > 0f) for (i in out.indices) out[i] /= max
            return Waveform(binMs, out)
        }
    }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { o ->
            o.writeInt(MAGIC); o.writeInt(binMs); o.writeInt(rms.size)
            for (v in rms) o.writeFloat(v)
        }
    }

    companion object {
        private const val MAGIC = 0x57415631   // ASCII "WAV1"

        /** Load a cached [save]d waveform, or null if absent/corrupt. */
        fun load(file: File): Waveform? {
            if (!file.exists()) return null
            return try {
                DataInputStream(file.inputStream().buffered()).use { d ->
                    if (d.readInt() != MAGIC) return null
                    val bin = d.readInt(); val n = d.readInt()
                    // Bounding n rejects a corrupt header before a huge array is allocated.
                    if (bin <= 0 || n < 0 || n > 10_000_000) return null
                    Waveform(bin, FloatArray(n) { d.readFloat() })
                }
            } catch (_: Exception) { null }
        }

        /** Waveform from float PCM samples + their rate. */
        fun fromPcm(samples: FloatArray, sampleRate: Int, binMs: Int = 20): Waveform {
            val b = Builder(sampleRate, binMs)
            for (v in samples) b.add(v)
            return b.build()
        }
    }
}
