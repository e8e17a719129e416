// Stand-in for ffmpeg-kit's FFmpegSession.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    FFmpegSession(String[] arguments) { super(arguments); }
}
