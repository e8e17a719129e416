package com.norbero.camjam.screen.main;

public final class RecordRotation {
    public static final RecordRotation INSTANCE = new RecordRotation();

    private RecordRotation() {}

    /**
     * Maps an orientation in degrees to a rotation (0..3); keeps [previous] when the orientation
     * is unknown or more than 30 degrees away from the nearest right angle.
     */
    @org.jetbrains.annotations.Nullable
    public final Integer device(int orientation, @org.jetbrains.annotations.Nullable Integer previous) {
        if (orientation < 0) {
            return previous;
        }
        // Rounds to the nearest quarter turn; % 4 folds values near 360 back to 0. For example,
        // 350 gives 395 / 90 = 4, then 0.
        int nearest = ((orientation + 45) / 90) % 4;
        int error = Math.abs(orientation - (nearest * 90));
        // Error is measured both ways round the circle, so 350 against 0 counts as 10.
        if (Math.min(error, 360 - error) > 30) {
            return previous;
        }
        // Degrees turn the opposite way to rotation steps, so 90 maps to 3 and 270 maps to 1.
        if (nearest == 0) {
            return 0;
        }
        if (nearest == 1) {
            return 3;
        }
        if (nearest == 2) {
            return 2;
        }
        if (nearest == 3) {
            return 1;
        }
        return 0;
    }

    /** Uses [device] only when it is the exact opposite of [display]. */
    public final int record(int display, @org.jetbrains.annotations.Nullable Integer device) {
        // Opposite rotation, e.g. display 1 accepts only device 3.
        int inverted = (display + 2) % 4;
        return (device != null && device == inverted) ? device : display;
    }
}
