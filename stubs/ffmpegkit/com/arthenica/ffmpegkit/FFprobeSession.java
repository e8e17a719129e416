// Stand-in for ffmpeg-kit's FFprobeSession.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    FFprobeSession(String[] arguments) { super(arguments); }
}
