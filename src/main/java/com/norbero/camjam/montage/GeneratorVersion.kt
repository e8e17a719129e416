/*
 * Maps generator numbers to versions; of gives null for null or unknown numbers.
 */
package com.norbero.camjam.montage

/** Montage generator version. */
enum class GeneratorVersion(val number: Int) {
    V2(2), V3(3);
    companion object {
        val DEFAULT = V3
        fun of(number: Int?): GeneratorVersion? = entries.find { it.number == number }
    }
}
