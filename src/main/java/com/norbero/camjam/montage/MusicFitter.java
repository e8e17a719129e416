package com.norbero.camjam.montage;

import kotlin.ranges.RangesKt;

/**
 * Pure logic: given a track length, montage length and fade settings,
 * produce a plan for trimming or looping the track and fading it.
 */
public final class MusicFitter {
    private MusicFitter() {
    }

    public static MusicFit fit(long trackMs, long montageMs, long fadeOutMs, long fadeInMs) {
        if (trackMs <= 0) {
            throw new IllegalArgumentException("trackMs must be > 0");
        }
        if (montageMs <= 0) {
            throw new IllegalArgumentException("montageMs must be > 0");
        }
        FitMode mode = trackMs >= montageMs ? FitMode.TRIM : FitMode.LOOP;
        // Ceiling division minus the first play: track 4000, montage 10000 means 3 plays, 2 loops.
        int loops = mode == FitMode.LOOP ? (int) ((montageMs + trackMs - 1L) / trackMs) - 1 : 0;
        // Clamping keeps the fade-out start, montageMs - fo, within 0..montageMs.
        long fo = RangesKt.coerceIn(fadeOutMs, 0L, montageMs);
        // Fade-in never exceeds 300 ms or the montage length.
        long fi = RangesKt.coerceIn(fadeInMs, 0L, Math.min(montageMs, 300L));
        return new MusicFit(mode, loops, montageMs, montageMs - fo, fo, fi);
    }
}
