package com.norbero.camjam.service

import com.arthenica.ffmpegkit.ReturnCode
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.VideoEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs ffmpeg with hardware decoders and, if chosen, the hardware encoder first, and falls back
 * to software once a hardware path fails. A failed hardware decode switches hardware decoding
 * off until restart; a failed hardware encode is thrown as [HwEncoderFailed].
 */
internal object Transcoder {

    // One switch for all files, reset only by a restart.
    private val hwDecode = AtomicBoolean(true)

    fun encoder(preferences: Preferences): VideoEncoder =
        if (preferences.hwEncoder) VideoEncoder.MEDIACODEC else VideoEncoder.X264

    // Turns the hardware encoder off and stores when and why it failed.
    fun encoderFailed(preferences: Preferences, e: HwEncoderFailed) {
        Timber.w(e, "hardware encoder disabled")
        preferences.hwEncoder = false
        preferences.hwEncoderFailure =
            "${SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date())} — ${e.message?.take(80)}"
    }

    suspend fun run(
        output: File,
        expectedFrames: Long,
        inputs: List<File>,
        encoder: VideoEncoder = VideoEncoder.X264,
        command: (decoders: List<String?>) -> String,
    ) {
        val decoders = inputs.map { decoderFor(it) }
        // No hardware decoder for any input: software decode.
        val softwareDecoders = List<String?>(inputs.size) { null }
        // Also taken when inputs is empty.
        if (decoders.none { it != null }) {
            if (encoder == VideoEncoder.MEDIACODEC) {
                attempt(command(softwareDecoders), output, expectedFrames)?.let {
                    output.delete()
                    throw HwEncoderFailed(it)
                }
            } else {
                ffmpegOrThrow(command(softwareDecoders))
            }
            return
        }
        attempt(command(decoders), output, expectedFrames)?.let {
            // Removes the partial file before the retry writes to the same path.
            output.delete()

            // With the hardware encoder, a failure may come from either side, so the retry keeps
            // the encoder and decodes in software. If that also fails, the encoder is blamed and
            // hardware decoding stays on.
            if (encoder == VideoEncoder.MEDIACODEC)
                attempt(command(softwareDecoders), output, expectedFrames)?.let { enc ->
                    output.delete(); throw HwEncoderFailed(enc)
                }
            else {
                Timber.w("hw decode failed for %s — software decode until restart (%s)", output.name, it)
                hwDecode.set(false)
                ffmpegOrThrow(command(softwareDecoders))
                return
            }

            // Reached only when the software-decode retry succeeded, so hardware decoding was at
            // fault.
            Timber.w("hw decode failed for %s — software decode until restart (%s)", output.name, it)
            hwDecode.set(false)
        }
    }

    private suspend fun decoderFor(file: File): String? =
        if (!hwDecode.get()) null else FfmpegCommands.hwDecoder(withContext(Dispatchers.IO) { FrameExtractor.videoMime(file) })

    // Returns the failure reason, or null on success; fallback is the caller's job.
    private suspend fun attempt(command: String, output: File, expectedFrames: Long): String? {
        val session = ffmpeg(command)
        if (!ReturnCode.isSuccess(session.returnCode)) {
            // Prefers the stack trace, else the last 300 characters of the log.
            val reason = "rc ${session.returnCode}: ${
                (session.failStackTrace ?: session.output?.takeLast(300) ?: "").trim()
            }"
            Timber.w("hw path %s", reason)
            return reason
        }
        // A successful return code is not enough: the output must hold the expected number of frames.
        val frames = output.ffprobeFrames()
        if (frames != expectedFrames) {
            Timber.w("hw path gave %s frames of %d in %s", frames, expectedFrames, output.name)
            return "$frames of $expectedFrames frames"
        }
        return null
    }
}
