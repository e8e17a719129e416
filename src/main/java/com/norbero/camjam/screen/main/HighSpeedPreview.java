package com.norbero.camjam.screen.main;

public final class HighSpeedPreview {
    public static final HighSpeedPreview INSTANCE = new HighSpeedPreview();

    private HighSpeedPreview() {}

    /**
     * The smallest whole-number step taking [sensorFps] down to at most [displayHz] (capped at
     * 60) frames a second, grown until it divides [sensorFps] exactly.
     */
    public final int step(int sensorFps, float displayHz) {
        // Example: 240 fps on a 35 Hz display gives ceil(6.86) = 7. That doesn't divide 240, so 8
        // is returned (30 fps).
        float target = Math.min(60.0f, Math.max(displayHz, 1.0f));
        int every = Math.max((int) Math.ceil(sensorFps / target), 1);
        // For a positive sensorFps the step never exceeds it, so the loop always ends.
        while (sensorFps % every != 0) {
            every += 1;
        }
        return every;
    }
}
