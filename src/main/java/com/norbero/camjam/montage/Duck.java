/*
 * Immutable value holding a start and end in milliseconds with a float level; equality, hashing
 * and text output all use these three fields.
 */
package com.norbero.camjam.montage;

public final class Duck {
    private final long startMs;
    private final long endMs;
    private final float level;

    public Duck(long startMs, long endMs, float level) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.level = level;
    }

    public final long getEndMs() {
        return endMs;
    }

    public final float getLevel() {
        return level;
    }

    public final long getStartMs() {
        return startMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Duck)) return false;
        Duck duck = (Duck) o;
        if (startMs != duck.startMs) return false;
        if (endMs != duck.endMs) return false;
        // Float.compare treats NaN as equal to itself and 0.0f as unequal to -0.0f, matching
        // Float.hashCode so equal objects always hash alike.
        return Float.compare(level, duck.level) == 0;
    }

    @Override
    public int hashCode() {
        // Fields are combined with multiplier 31 in the order start, end, level.
        int result = Long.hashCode(startMs);
        result = 31 * result + Long.hashCode(endMs);
        result = 31 * result + Float.hashCode(level);
        return result;
    }

    @Override
    public String toString() {
        return "Duck(startMs=" + startMs + ", endMs=" + endMs + ", level=" + level + ")";
    }
}
