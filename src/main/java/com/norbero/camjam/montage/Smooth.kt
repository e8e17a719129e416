package com.norbero.camjam.montage

/** Motion-interpolation smoothing of a shot into its own file. The file holds only the shot's
 *  raw range ([range]), offset to 0 ([onCopy]), and is named deterministically ([fileName]). */
object Smooth {
    /** Smoothing multiplier: the slow-mo factor for speed < -1, otherwise 1. */
    fun factor(speed: Int): Int = if (speed < -1) -speed else 1

    /** Fires for a slow-mo shot, or for a shot with holes when [fillHoles] is set; a padded
     *  window or a zoomed shot is never smoothed. */
    fun eligible(recorded: RecordedShot, window: ShotWindow, fillHoles: Boolean): Boolean =
        (window.speed < -1 || (fillHoles && recorded.holes > 0)) && !window.padded
            && recorded.zoom == null

    /** The raw-ms range the file covers: the shot window plus the cut tail (and 200ms),
     *  capped at the recorded length. */
    fun range(spec: ShotSpec): LongRange {
        val from = spec.window.startMs
        // The tail is the cut's tail extension plus 200ms, converted to raw time at the window's
        // speed.
        val tail = Retime.toRaw(spec.cut.tailExtMs + 200L, spec.window.speed)
        // Example: window 1000..3000, tail 500, recordedMs 3200 gives 1000..3200, so the range
        // never runs past the recording.
        return from..minOf(spec.recorded.recordedMs, spec.window.endMs + tail)
    }

    /** Derived from the raw file, the covered range and the output size, so the same inputs
     *  always map to the same file. The '.smooth{factor}_' infix keeps different factors apart. */
    fun fileName(spec: ShotSpec): String {
        val r = range(spec)
        val p = spec.profile
        // Only a literal ".mp4" suffix is stripped; any other extension stays in the name. The
        // hash takes the capped range bounds, so changing the tail or the recorded length yields a
        // different file.
        return "${spec.recorded.rawName.removeSuffix(".mp4")}.smooth${factor(spec.window.speed)}_" +
            "${Segment.hash(1, spec.recorded.rawName, spec.recorded.rawSize, r.first, r.last, p.width, p.height)}.mp4"
    }

    /** Point a spec at its smoothed copy: the recorded length becomes [copyMs] and the window
     *  start shifts to the copy's t=0. */
    fun onCopy(spec: ShotSpec, copyMs: Long): ShotSpec = spec.copy(
        recorded = spec.recorded.copy(
            recordedMs = copyMs,
        ),
        window = spec.window.copy(startMs = spec.window.startMs - range(spec).first),
    )
}
