/*
 * Lists the two HeroAt options, DROP and START, for a montage.
 */
package com.norbero.camjam.montage;

public enum HeroAt {
    DROP,
    START
}
