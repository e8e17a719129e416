/*
 * Lists the two ending options for a montage: LOOP and FADE.
 */
package com.norbero.camjam.montage;

public enum Ending {
    LOOP,
    FADE
}
