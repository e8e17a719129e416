package com.norbero.camjam.recipe;

public final class Sketches {
    private Sketches() {}

    /**
     * [order] in sequence: returns the (1-based) index that should show, or null when [order] is
     * past [count] and the set isn't open-ended. Non-positive orders or counts never match.
     */
    @org.jetbrains.annotations.Nullable
    public static Integer index(int order, int count, boolean openEnded) {
        if (order >= 1 && count >= 1) {
            if (openEnded) {
                // Wraps around: order 5 with count 3 gives ((5 - 1) % 3) + 1 = 2. The count check
                // above also keeps this modulo from dividing by zero.
                return ((order - 1) % count) + 1;
            }
            return order <= count ? order : null;
        }
        return null;
    }
}
