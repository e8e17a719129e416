/*
 * Lists three montage pace options: SMOOTH, BEAT and FAST.
 */
package com.norbero.camjam.montage;

public enum Pace {
    SMOOTH,
    BEAT,
    FAST
}
