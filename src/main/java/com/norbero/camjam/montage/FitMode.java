/*
 * MusicFitter picks TRIM when the track covers the montage, otherwise LOOP.
 */
package com.norbero.camjam.montage;

public enum FitMode {
    TRIM,
    LOOP
}
