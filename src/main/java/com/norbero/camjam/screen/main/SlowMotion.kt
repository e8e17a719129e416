package com.norbero.camjam.screen.main

/**
 * 슬로우 모션 배율 → 캡처 fps 매핑. 배율로 고르면 구간이 따라온다.
 *
 * 케이스는 셋:
 *
 * - HIGH_SPEED : 고속 목록에 그 fps 가 있으면 그걸 쓴다.
 * - DIRECT     : 고속 목록에 없으면 direct 목록에서 그 fps 를 찾는다.
 * - STRETCH    : 둘 다 안 되면 일반 목록에서 그 fps 의 고정 구간을 쓴다.
 */
object SlowMotion {
    /** 배율 1·2·4·8 → 30/60/120/240fps */
    private val FACTORS = listOf(1, 2, 4, 8)

    /** 한 배율을 여는 방법 */
    enum class Path { HIGH_SPEED, DIRECT, STRETCH }

    /** 열 수 있는 배율 하나와 그 fps 구간, 여는 방법. */
    data class Choice(val factor: Int, val fps: IntRange, val path: Path)

    /**
     * Example: factor 8 wants 240fps, and a fixed 240..240 range is preferred over 120..240.
     */
    fun choices(
        highSpeed: List<IntRange>,
        normal: List<IntRange>,
        direct: List<IntRange>,
    ): Map<Int, Choice> = FACTORS.drop(1).mapNotNull { f ->
        val want = captureFps(f)
        /**
         * Sources are tried as high-speed, then direct, then normal. Factor 1 is dropped, and a
         * factor that no list can serve is left out of the map.
         */
        best(highSpeed, want)?.let { Choice(f, it, Path.HIGH_SPEED) }
            ?: best(direct, want)?.let { Choice(f, it, Path.DIRECT) }
            // 일반 목록에서는 정확히 그 fps 로 고정된 구간만 받는다.
            ?: normal.firstOrNull { it.first == want && it.last == want }?.let { Choice(f, it, Path.STRETCH) }
    }.associateBy { it.factor }

    /** 막힌 fps 를 사이즈별 구간에서 빼고, 남은 구간이 없는 사이즈는 버린다. */
    fun unblocked(
        id: String,
        sizes: Map<Pair<Int, Int>, List<IntRange>>,
        blocked: Set<String>,
    ): Map<Pair<Int, Int>, List<IntRange>> = sizes
        .mapValues { (_, r) -> r.filter { blockKey(id, it.last) !in blocked } }
        .filterValues { it.isNotEmpty() }

    /** "이 fps 가 안 된다 (id)" 를 나타내는 키. */
    fun blockKey(id: String, fps: Int) = "$id@$fps"

    /** [fps] 와, [sizes] 의 구간 끝값 중 [fps] 이상인 것 전부에 키를 만든다. */
    fun blockKeys(id: String, fps: Int, sizes: Map<Pair<Int, Int>, List<IntRange>>): Set<String> =
        (sizes.values.flatten().map { it.last }.filter { it >= fps } + fps)
            .map { blockKey(id, it) }
            .toSet()

    /** 끝값이 [fps] 인 구간 중 고정 구간을 우선해 하나 고른다. */
    private fun best(ranges: List<IntRange>, fps: Int): IntRange? = ranges
        .filter { it.last == fps }
        .minWithOrNull(compareBy({ if (it.first == it.last) 0 else 1 }))

    /**
     * DIRECT 로 열 사이즈 — (width, height).
     *
     * 16:9 이고 폭이 1920 이하이며 [fps] 고정 구간을 가진 사이즈 중 폭이 가장 큰 것.
     */
    fun directSize(sizes: Map<Pair<Int, Int>, List<IntRange>>, fps: Int): Pair<Int, Int>? {
        val candidates = sizes.filter { (size, ranges) ->
            val (w, h) = size
            // Exact 16:9 test in integers, e.g. 1920x1080 gives 17280 on both sides.
            w * 9 == h * 16 && w <= 1920 && ranges.any { it.first == fps && it.last == fps }
        }
        // Null when no size qualifies. On equal widths the first size found is kept.
        return candidates.keys.maxByOrNull { it.first }
    }

    /**
     * DIRECT 로 미리보기를 열 fps 후보 — 고정 구간 (c,c) 중 [directSize] 가 사이즈를 찾는 것만.
     */
    fun directRanges(sizes: Map<Pair<Int, Int>, List<IntRange>>): List<IntRange> {
        val all = sizes.values.flatten()
        // The same fixed range can appear under several sizes, so duplicates are removed.
        return all.filter { it.first == it.last && directSize(sizes, it.last) != null }.distinct()
    }

    /** 배율 하나가 어떻게 열리는지. */
    enum class Mode { OFF, STRETCH, HIGH_SPEED }

    fun mode(factor: Int, stretch: Int): Mode = when {
        // A factor of 1 or less is OFF whatever the stretch value.
        factor <= 1 -> Mode.OFF
        stretch > 1 -> Mode.STRETCH
        else -> Mode.HIGH_SPEED
    }

    /** 배율 → 캡처 fps. 1배면 30fps. */
    fun captureFps(factor: Int): Int = factor * 30

    /** [available] 중 [wanted] 이하인 가장 큰 배율. */
    fun pick(wanted: Int, available: Set<Int>): Int? = available.filter { it <= wanted }.maxOrNull()

    /** 탭 한 번에 다음 배율 — 끝에 닿으면 처음으로 돈다. */
    fun next(current: Int, available: Set<Int>): Int =
        (available + 1).sorted().let { rungs -> rungs.firstOrNull { it > current } ?: rungs.first() }
}
