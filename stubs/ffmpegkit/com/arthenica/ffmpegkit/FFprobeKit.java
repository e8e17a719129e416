// Stand-in for ffmpeg-kit's FFprobeKit: each command runs Debian's ffprobe binary.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    private FFprobeKit() {}

    /** Runs the command to its end on the calling thread. */
    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(FFmpegKitConfig.parseArguments(command));
        session.run("ffprobe");
        return session;
    }

    /** Format and stream facts of [path]; the session's getMediaInformation() is null when ffprobe fails. */
    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(new String[] {
            "-v", "error", "-print_format", "default", "-show_format", "-show_streams", "-i", path});
        session.run("ffprobe");
        return session;
    }
}
