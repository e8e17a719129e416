// Stand-in for ffmpeg-kit's StreamInformation: one ffprobe stream section.
package com.arthenica.ffmpegkit;

import java.util.Map;

/**
 * Unlike ffmpeg-kit's StreamInformation, this one lacks getBitrate, getSampleRate,
 * getChannelLayout and getTags, so read those keys through getStringProperty.
 */
public class StreamInformation {
    private final Map<String, String> props;

    StreamInformation(Map<String, String> props) { this.props = props; }

    public Long getIndex() { return getNumberProperty("index"); }
    /** "video", "audio", ... */
    public String getType() { return props.get("codec_type"); }
    public String getCodec() { return props.get("codec_name"); }
    public String getFormat() { return props.get("pix_fmt"); }
    public Long getWidth() { return getNumberProperty("width"); }
    public Long getHeight() { return getNumberProperty("height"); }
    public String getAverageFrameRate() { return props.get("avg_frame_rate"); }
    public String getRealFrameRate() { return props.get("r_frame_rate"); }
    public String getTimeBase() { return props.get("time_base"); }
    public String getStringProperty(String key) { return props.get(key); }
    public Long getNumberProperty(String key) { return number(props.get(key)); }

    static Long number(String text) {
        try { return text == null ? null : Long.parseLong(text); } catch (NumberFormatException e) { return null; }
    }
}
