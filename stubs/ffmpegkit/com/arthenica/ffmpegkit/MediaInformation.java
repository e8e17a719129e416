// Stand-in for ffmpeg-kit's MediaInformation: ffprobe's format fields and streams.
package com.arthenica.ffmpegkit;

import java.util.List;
import java.util.Map;

/**
 * Unlike ffmpeg-kit's MediaInformation, this one has no getTags or getChapters.
 */
public class MediaInformation {
    private final Map<String, String> format;
    private final List<StreamInformation> streams;

    MediaInformation(Map<String, String> format, List<StreamInformation> streams) {
        this.format = format;
        this.streams = streams;
    }

    public String getFilename() { return format.get("filename"); }
    public String getFormat() { return format.get("format_name"); }
    /** Seconds, as ffprobe prints them ("12.345000"). */
    public String getDuration() { return format.get("duration"); }
    public String getStartTime() { return format.get("start_time"); }
    public String getSize() { return format.get("size"); }
    public String getBitrate() { return format.get("bit_rate"); }
    public List<StreamInformation> getStreams() { return streams; }
    public String getStringProperty(String key) { return format.get(key); }
    public Long getNumberProperty(String key) { return StreamInformation.number(format.get(key)); }
}
