// Stand-in for ffmpeg-kit's MediaInformationSession.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaInformationSession extends AbstractSession {
    MediaInformationSession(String[] arguments) { super(arguments); }

    /** Read from ffprobe's default writer: one [FORMAT] section and a [STREAM] section per stream. */
    public MediaInformation getMediaInformation() {
        // Parsed afresh from the output on every call, so each call gives a new object, unlike
        // ffmpeg-kit, which returns the one it stored.
        if (!ReturnCode.isSuccess(getReturnCode())) return null;
        Map<String, String> format = null, section = null;
        List<StreamInformation> streams = new ArrayList<>();
        for (String line : getOutput().split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.equals("[STREAM]")) streams.add(new StreamInformation(section = new LinkedHashMap<>()));
            else if (line.equals("[FORMAT]")) section = format = new LinkedHashMap<>();
            else if (line.equals("[/STREAM]") || line.equals("[/FORMAT]")) section = null;
            else if (section != null && eq > 0 && !line.endsWith("=N/A")) section.putIfAbsent(line.substring(0, eq), line.substring(eq + 1));
        }
        return format == null ? null : new MediaInformation(format, streams);
    }
}
