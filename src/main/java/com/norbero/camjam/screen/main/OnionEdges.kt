package com.norbero.camjam.screen.main

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Reference edge overlay for the onion skin: a Sobel pass that keeps only the
 * *strong* gradients (the frame's actual contours) in one tint.
 *
 * Pure and `Bitmap`-free so it tests on the plain JVM.
 */
internal object OnionEdges {
    /** Reusable scratch buffers. */
    class Scratch(val size: Int) {
        internal val luma = IntArray(size)
        internal val mag = IntArray(size)
        internal val histogram = IntArray(2041) // magnitudes are capped at 2040
    }

    /**
     * Edge pixels of [px] written into [out] with the tint [color]'s RGB and an
     * alpha growing with edge strength. Only "strong" edges survive: a pixel
     * must clear the frame's own 88th-percentile gradient (floored at 60 so a
     * dead-flat frame produces nothing rather than noise).
     */
    fun edges(px: IntArray, w: Int, h: Int, color: Int, out: IntArray, scratch: Scratch) {
        require(px.size >= w * h && out.size >= w * h && scratch.size >= w * h)
        val luma = scratch.luma
        for (i in 0 until w * h) {
            val p = px[i]
            // The weights 77 + 150 + 29 sum to 256, so shr 8 keeps luma within 0..255.
            luma[i] = (77 * (p shr 16 and 0xFF) + 150 * (p shr 8 and 0xFF) + 29 * (p and 0xFF)) shr 8
        }
        val mag = scratch.mag
        // Border pixels get no gradient. Clearing them keeps leftover values from a previous call
        // from passing the threshold.
        mag.fill(0, 0, w * h)
        val histogram = scratch.histogram
        histogram.fill(0)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val gx = luma[i - w + 1] + 2 * luma[i + 1] + luma[i + w + 1] -
                luma[i - w - 1] - 2 * luma[i - 1] - luma[i + w - 1]
            val gy = luma[i + w - 1] + 2 * luma[i + w] + luma[i + w + 1] -
                luma[i - w - 1] - 2 * luma[i - w] - luma[i - w + 1]
            // Each Sobel sum is at most 4 × 255 = 1020, so |gx| + |gy| fits in 2040, the
            // histogram's last index.
            val m = min(abs(gx) + abs(gy), 2040)
            mag[i] = m
            histogram[m]++
        }
        // Only interior pixels were counted. With fewer than 3 rows or columns nothing is counted,
        // so the floor of 60 applies.
        val threshold = max(60, percentile(histogram, (w - 2) * (h - 2), 0.88))
        val rgb = color and 0x00FFFFFF
        for (i in 0 until w * h) {
            val m = mag[i]
            out[i] = if (m < threshold) 0
            else {
                // For example, threshold 100 and m 150 give alpha 127. Edges barely above the
                // threshold still get alpha 64.
                val a = ((m - threshold) * 255 / threshold).coerceIn(64, 255)
                (a shl 24) or rgb
            }
        }
    }

    /** The [quantile]th value of a gradient-magnitude histogram. */
    private fun percentile(histogram: IntArray, total: Int, quantile: Double): Int {
        // The target is rounded down, and the first magnitude whose running count reaches it is
        // returned.
        val target = (total * quantile).toLong()
        var seen = 0L
        for (m in histogram.indices) {
            seen += histogram[m]
            if (seen >= target) return m
        }
        return histogram.size - 1
    }
}
