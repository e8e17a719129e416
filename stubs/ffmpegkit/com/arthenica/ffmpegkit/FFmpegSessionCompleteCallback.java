// Stand-in for ffmpeg-kit's completion callback of executeAsync.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
