package com.norbero.camjam.montage

import java.util.Locale

object FfmpegCommands {

    private class Read(val args: List<String>, val lastFrame: Boolean, val seekMs: Long)

    /** Builds one input's video chain: optional last-frame pick, scale/crop
     *  (with optional zoompan), target fps, optional freeze padding via
     *  `tpad`, the style filter and the output pixel format. */
    private fun normalize(
        p: EncodeProfile,
        style: String?,
        pad: Boolean = false,
        from: Read? = null,
        zoom: List<ZoomKey>? = null,
    ) = listOf(
        if (from?.lastFrame == true) "reverse,trim=end_frame=1,setpts=PTS-STARTPTS" else null,
        *frame(p, zoom, from).toTypedArray(),
        "fps=${p.fps}",
        if (pad || from?.lastFrame == true) "tpad=stop=-1:stop_mode=clone" else null,
        style,
        "format=yuv420p",
    ).filterNotNull().joinToString(",")

    fun encodeShot(
        input: String, output: String, spec: ShotSpec,
        encoder: VideoEncoder = spec.encoder, decoder: String? = null,
    ): String {
        val p = spec.profile
        /**
         * Skip and duration are rounded to frames separately before subtracting, so this matches
         * frames(segment). At 30 fps, 2000 ms gives 60 and a 50 ms skip gives 2, so 58 frames.
         */
        val targetFrames = spec.window.durationMs.frames(p.fps) - spec.skipMs.frames(p.fps)
        /**
         * A duration string: the wanted length plus half a frame of
         * guard, in integer ms. At 30 fps that is 500 / 30 = 16, so 2000 ms with no skip reads
         * 2.016 s, while -frames:v still caps the output exactly.
         */
        val readLength = (spec.window.durationMs - spec.skipMs + 500 / p.fps).seconds()
        val read = read(spec.window.startMs + spec.skipMs, spec)
        return (listOf("-y", "-filter_threads", "2") + read.args + decoderArgs(decoder) + arrayOf(
            "-i", input.quote(), "-t", readLength, "-frames:v", "$targetFrames",
            "-an", "-vf", normalize(p, spec.styleFilter, spec.window.padded, read, spec.recorded.zoom).quote(),
        ) + videoCodec(p, encoder) + output.quote()).joinToString(" ")
    }

    /** Crossfades the end of the previous shot into the start of the next one
     *  with `xfade`, each input read only for the transition length plus a
     *  small guard. */
    internal fun encodeTransition(
        prevInput: String, nextInput: String, output: String, t: TransitionSpec,
        encoder: VideoEncoder = t.encoder, prevDecoder: String? = null, nextDecoder: String? = null,
    ): String {
        val p = t.profile
        val targetFrames = t.durationMs.frames(p.fps)
        val readLength = (t.durationMs + 500 / p.fps).seconds()
        val prevRead = read(t.prev.window.endMs, t.prev)
        val nextRead = read(t.next.window.startMs, t.next)
        val prevChain = normalize(p, t.styleFilter, t.prev.window.padded, prevRead, t.prev.recorded.zoom)
        val nextChain = normalize(p, t.styleFilter, t.next.window.padded, nextRead, t.next.recorded.zoom)
        // offset=0 works because each input is read only for the transition length, starting at
        // the previous window's end and the next window's start.
        val graph = "[0:v]$prevChain[a];[1:v]$nextChain[b]" +
            ";[a][b]xfade=transition=${t.transition.type.xfade}:duration=${t.durationMs.seconds()}:offset=0,format=yuv420p[v]"
        return (listOf("-y", "-filter_complex_threads", "2") +
            prevRead.args + decoderArgs(prevDecoder) + arrayOf("-t", readLength, "-i", prevInput.quote()) +
            nextRead.args + decoderArgs(nextDecoder) + arrayOf("-t", readLength, "-i", nextInput.quote()) + arrayOf(
            "-filter_complex", graph.quote(), "-map", "[v]", "-frames:v", "$targetFrames", "-an",
        ) + videoCodec(p, encoder) + output.quote()).joinToString(" ")
    }

    fun exportWindow(
        input: String, output: String, spec: ShotSpec, withAudio: Boolean,
        encoder: VideoEncoder = VideoEncoder.X264, decoder: String? = null,
    ): String {
        val p = spec.profile
        val targetFrames = spec.window.durationMs.frames(p.fps)
        val readLength = (spec.window.durationMs + 500 / p.fps).seconds()
        val audio = if (withAudio) listOf("-c:a", "aac", "-b:a", "160k") else listOf("-an")
        val read = read(spec.window.startMs, spec)
        return (listOf("-y", "-filter_threads", "2") + read.args + decoderArgs(decoder) + listOf(
            "-i", input.quote(), "-t", readLength, "-frames:v", "$targetFrames",
        ) + audio + arrayOf(
            "-vf", normalize(p, spec.styleFilter, spec.window.padded, read, spec.recorded.zoom).quote(),
        ) + videoCodec(p, encoder) + output.quote()).joinToString(" ")
    }

    /** Hardware decoder for the given MIME type; null leaves software decode in place. */
    fun hwDecoder(mime: String?): String? = when (mime) {
        "video/avc" -> "h264_mediacodec"
        "video/hevc" -> "hevc_mediacodec"
        else -> null
    }

    private fun decoderArgs(dec: String?) = dec?.let { listOf("-c:v", it) } ?: emptyList()

    fun frames(segment: Segment): Long = when (segment) {
        is ShotSpec -> segment.window.durationMs.frames(segment.profile.fps) -
            segment.skipMs.frames(segment.profile.fps)
        is TransitionSpec -> segment.durationMs.frames(segment.profile.fps)
    }

    /** ffprobe arguments that count the decoded frames of the first video stream. */
    fun probeFrames(file: String) =
        "-v error -select_streams v:0 -count_frames " +
            "-show_entries stream=nb_read_frames -of csv=p=0 ${file.quote()}"

    /**
     * Only the first line counts; null, empty or non-numeric output gives null.
     */
    fun parseFrames(output: String?): Long? = output?.trim()?.lines()?.firstOrNull()?.trim()?.toLongOrNull()

    /** Reads within 100 ms of the recording's end seek from the end of the file
     *  and keep only the last frame; all others seek to the wanted position. */
    private fun read(wantedMs: Long, spec: ShotSpec): Read =
        if (wantedMs > spec.recorded.recordedMs - 100L) {
            // -sseof -0.5 starts reading half a second before the file's end. Together with the
            // reverse/trim chain, which keeps the last frame, and tpad cloning, this gives a
            // frozen final frame where a plain -ss near or past the end might decode nothing.
            Read(listOf("-sseof", (-500L).seconds()), true, wantedMs)
        } else {
            Read(listOf("-ss", wantedMs.seconds()), false, wantedMs)
        }

    /** Retimes every frame to a constant 30 fps: re-encoded when frames are
     *  reordered, otherwise by rewriting packet timestamps on a stream copy. */
    fun stretch(input: String, output: String, reordered: Boolean): String {
        val fps = 30
        return if (reordered) {
            "-y -i ${input.quote()} -an -vf setpts=N/($fps*TB) -r $fps " +
                "-c:v libx264 -preset ultrafast -crf 18 ${output.quote()}"
        } else {
            "-y -i ${input.quote()} -an -c:v copy -bsf:v setts=ts=N/($fps*TB) ${output.quote()}"
        }
    }

    /** Copies the first audio stream when it is already AAC, otherwise re-encodes it to AAC. */
    fun extractAudio(input: String, output: String, aac: Boolean) =
        "-y -i ${input.quote()} -vn -map 0:a:0 -c:a ${if (aac) "copy" else "aac -b:a 192k"} ${output.quote()}"

    /**
     * A single quote becomes '\'' (close, escaped quote, reopen) inside the concat list's quoting.
     */
    fun concatList(paths: List<String>) =
        paths.joinToString("\n") { "file '${it.replace("'", "'\\''")}'" }

    /**
     * -safe 0 allows absolute paths in the list. -c copy needs every segment encoded with matching
     * parameters.
     */
    fun concat(listFile: String, output: String) =
        "-y -f concat -safe 0 -i ${listFile.quote()} -c copy ${output.quote()}"

    /** Muxes the video with looped music; with sound clips or ducks the audio is
     *  built in a filter graph and mixed with `amix`. */
    fun muxMusic(
        video: String, music: String, fit: MusicFit, output: String,
        startMs: Long, sounds: List<SoundClip>, ducks: List<Duck>,
    ): String {
        val fades = listOfNotNull(
            if (fit.fadeInMs > 0) "afade=t=in:st=0:d=${fit.fadeInMs.seconds()}" else null,
            if (fit.fadeOutMs > 0) "afade=t=out:st=${fit.fadeStartMs.seconds()}:d=${fit.fadeOutMs.seconds()}" else null,
        )
        val reads = if (startMs > 0) listOf("-ss", startMs.seconds()) else emptyList()
        // -stream_loop and the optional -ss come before -i music, so they apply to the music only.
        // The output -t then trims the result to the fitted length.
        val head = listOf("-y", "-i", video.quote(), "-stream_loop", "${fit.extraLoops}") + reads +
            listOf("-i", music.quote())
        val out = listOf(
            "-c:v", "copy", "-c:a", "aac", "-b:a", "160k",
            "-t", fit.lengthMs.seconds(), "-movflags", "+faststart", output.quote(),
        )
        if (sounds.isEmpty() && ducks.isEmpty()) {
            val af = if (fades.isNotEmpty()) listOf("-af", fades.joinToString(",").quote()) else emptyList()
            return (head + listOf("-map", "0:v:0", "-map", "1:a:0") + af + out).joinToString(" ")
        }
        val inputs = sounds.flatMap {
            listOf("-ss", it.seekMs.seconds(), "-t", it.durationMs.seconds(), "-i", it.input.quote())
        }
        val aformat = "aformat=sample_fmts=fltp:sample_rates=44100:channel_layouts=stereo"
        val music = listOf(aformat) + fades + listOfNotNull(duckFilter(ducks))
        val branches = buildList {
            add("[1:a]${music.joinToString(",")}[m]")
            sounds.forEachIndexed { i, s ->
                val delay = s.offsetMs
                // Input 0 is the video and input 1 the music, so sound i is input 2 + i. The delay
                // is given once per stereo channel.
                add("[${2 + i}:a]${listOfNotNull(
                    aformat,
                    "volume=${s.volume.gain()}",
                    if (s.fadeInMs > 0) "afade=t=in:st=0:d=${s.fadeInMs.seconds()}" else null,
                    if (s.fadeOutMs > 0) "afade=t=out:st=${(s.durationMs - s.fadeOutMs).coerceAtLeast(0L).seconds()}:d=${s.fadeOutMs.seconds()}" else null,
                    "adelay=$delay|$delay",
                ).joinToString(",")}[s$i]")
            }
            // normalize=0 stops amix from scaling each input down by the number of inputs.
            add("[m]" + sounds.indices.joinToString("") { "[s$it]" } + "amix=inputs=${sounds.size + 1}:normalize=0[a]")
        }
        // Double quotes are used here because the duck volume expression is itself wrapped in
        // single quotes.
        return (head + inputs + listOf(
            "-filter_complex", branches.joinToString(";").dquote(),
            "-map", "0:v:0", "-map", "[a]",
        ) + out).joinToString(" ")
    }

    /** One volume factor per duck, ramped in and out over 100 ms, multiplied together. */
    private fun duckFilter(ducks: List<Duck>): String? {
        if (ducks.isEmpty()) return null
        val ramp = 100L.seconds()
        val terms = ducks.joinToString("*") { d ->
            "(1-${(1f - d.level).gain()}*clip((t-${d.startMs.seconds()})/$ramp,0,1)*clip((${d.endMs.seconds()}-t)/$ramp,0,1))"
        }
        // eval=frame re-evaluates the expression as t advances; otherwise the volume is fixed
        // once.
        return "volume='$terms':eval=frame"
    }

    /** Scale and crop to the output size; with a zoom curve the crop is done at
     *  twice the output size and `zoompan` scales it back down. */
    private fun frame(p: EncodeProfile, zoom: List<ZoomKey>?, from: Read?): List<String> = if (zoom == null) {
        listOf(
            "scale=${p.width}:${p.height}:force_original_aspect_ratio=increase:out_range=tv",
            "crop=${p.width}:${p.height}",
        )
    } else {
        val cropW = p.width * 2
        val cropH = p.height * 2
        // When seeking normally, the zoom expression's time is zoompan's input timestamp shifted
        // by the seek, so it tracks source time. A frozen last frame gets one constant zoom at the
        // seek position.
        val expr = if (from != null && !from.lastFrame) {
            ZoomCurve.expr(zoom, "it+${from.seekMs.seconds()}")
        } else {
            // Locale.US keeps a decimal point in the zoom value; other locales could write a
            // comma, which ffmpeg would misread.
            String.format(Locale.US, "%.4f", ZoomCurve.at(zoom, from?.seekMs ?: 0L))
        }
        listOf(
            "scale=$cropW:$cropH:force_original_aspect_ratio=increase:out_range=tv",
            "crop=$cropW:$cropH",
            "zoompan=z=$expr:x=iw/2-iw/zoom/2:y=ih/2-ih/zoom/2:d=1:s=${p.width}x${p.height}:fps=${p.fps}",
        )
    }

    fun plainFilter(p: EncodeProfile) = normalize(p, null)

    fun videoCodec(p: EncodeProfile, encoder: VideoEncoder): List<String> {
        val head = when (encoder) {
            // The keyframe interval is at most 2 s and at least 1 s of frames.
            VideoEncoder.X264 -> listOf(
                "-c:v", "libx264", "-preset", "ultrafast", "-crf", "23",
                "-profile:v", "high", "-level", "4.0",
                "-x264-params", "keyint=${p.fps * 2}:min-keyint=${p.fps}",
                "-threads", "2",
            )
            VideoEncoder.MEDIACODEC -> listOf(
                "-c:v", "h264_mediacodec", "-ndk_codec", "1",
                "-b:v", "${mediacodecMbps(p)}M", "-bitrate_mode", "vbr",
                "-g", "${p.fps * 2}", "-profile:v", "high",
                "-bsf:v", "extract_extradata",
            )
        }
        // Every segment gets the same 90000 track timescale so stream-copy concat joins them on
        // one timebase.
        return head + listOf("-video_track_timescale", "90000", "-movflags", "+faststart")
    }

    /** MediaCodec bitrate in Mbit/s: 16 above 720p on the short side, otherwise 8. */
    fun mediacodecMbps(p: EncodeProfile) = if (minOf(p.width, p.height) > 720) 16 else 8

    /** Decodes [durationMs] of [input] from [startMs], scaled and cropped to w×h, into packed RGB frames. */
    fun rgbFrames(input: String, output: String, startMs: Long, durationMs: Long, w: Int, h: Int) =
        "-y -ss ${startMs.seconds()} -t ${durationMs.seconds()} -i ${input.quote()} -an " +
            "-vf ${"scale=$w:$h:force_original_aspect_ratio=increase,crop=$w:$h".quote()} -pix_fmt rgb24 -f rawvideo ${output.quote()}"

    /** Encodes packed w×h RGB frames at [fps] into an H.264 file. */
    fun denseVideo(input: String, output: String, w: Int, h: Int, fps: Int) =
        "-y -f rawvideo -pix_fmt rgb24 -s ${w}x$h -r $fps -i ${input.quote()} " +
            "-c:v libx264 -preset ultrafast -crf 18 -pix_fmt yuv420p ${output.quote()}"

    /** [ms] as seconds for ffmpeg and for display, e.g. 1500 → "1.500". */
    @JvmName("secondsOf")
    fun seconds(ms: Long): String = ms.seconds()

    /**
     * Locale.US guarantees a decimal point, so 1500 becomes "1.500".
     */
    fun Long.seconds() = String.format(Locale.US, "%.3f", this / 1000.0)
    /**
     * Rounds half up: 50 ms at 30 fps is 1.5, which becomes 2.
     */
    fun Long.frames(fps: Int) = Math.round(fps * this / 1000.0)
    private fun Float.gain() = String.format(Locale.US, "%.3f", this)
    private fun String.quote() = "'$this'"
    private fun String.dquote() = "\"$this\""
}
