// Stand-in for ffmpeg-kit's FFmpegKit: each command runs Debian's ffmpeg binary.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    private FFmpegKit() {}

    /** Runs the command to its end on the calling thread. */
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
        session.run("ffmpeg");
        return session;
    }

    /** Queues the command on the async pool (FFmpegKitConfig.setAsyncConcurrencyLimit) and returns at once. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
        FFmpegKitConfig.asyncExecutor().execute(() -> {
            session.run("ffmpeg");
            if (callback != null) callback.apply(session);
        });
        return session;
    }

    /** Cancels every running session; each ends with ReturnCode.CANCEL. */
    public static void cancel() {
        for (AbstractSession s : AbstractSession.running) s.cancel();
    }

    public static void cancel(long sessionId) {
        for (AbstractSession s : AbstractSession.running) if (s.getSessionId() == sessionId) s.cancel();
    }
}
