/*
 * Xorshift state drives next, which nextInt bounds and shuffle uses for an in-place Fisher-Yates
 * pass.
 */
package com.norbero.camjam.montage

/** Small deterministic PRNG (xorshift): same seed -> same sequence. */
class SeedRandom(seed: Int) {
    private var x = seed xor 0x2545F491
    init { if (x == 0) x = 1 }

    fun next(): Int {
        x = x xor (x shl 13)
        x = x xor (x ushr 17)
        x = x xor (x shl 5)
        return x
    }

    /**
     * Reads next as unsigned so the remainder stays in 0 until bound; bound must be positive.
     */
    fun nextInt(bound: Int): Int = (next().toLong().and(0xffffffffL) % bound).toInt()

    fun <T> shuffle(list: MutableList<T>) {
        for (i in list.size - 1 downTo 1) {
            val j = nextInt(i + 1)
            val t = list[i]; list[i] = list[j]; list[j] = t
        }
    }
}
