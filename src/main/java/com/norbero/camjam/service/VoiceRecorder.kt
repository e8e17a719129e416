package com.norbero.camjam.service

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import timber.log.Timber
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread

/**
 * Records 48 kHz mono 16-bit PCM from an [AudioRecord] into a WAV file, and keeps
 * a time anchor so monotonic instants can be mapped to positions in the file.
 */
@SuppressLint("MissingPermission")
class VoiceRecorder(
    private val file: File,
    private val device: AudioDeviceInfo?,
) {
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile
    private var frames = 0L

    // Frame position paired with the monotonic time it was captured at: the
    // recording start time until the first successful AudioRecord timestamp.
    @Volatile
    private var anchorFrame = 0L
    @Volatile
    private var anchorNanos = 0L

    fun start() {
        // The buffer is at least BUFFER_BYTES, even when the platform minimum is smaller.
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, BUFFER_BYTES),
        )
        // Fails before the file is truncated, so an existing file is left intact.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            error("AudioRecord not initialized")
        }
        device?.let { ar.preferredDevice = it }
        record = ar
        // 44 zeroed bytes hold the header's place; the true sizes need the
        // frame count only stop() knows.
        RandomAccessFile(file, "rw").use { it.setLength(0); it.write(ByteArray(WAV_HEADER_BYTES)) }
        running = true
        // Set before startRecording() so that fileMsAt() works before the first timestamp, with
        // anchorFrame 0.
        anchorNanos = System.nanoTime()
        ar.startRecording()
        worker = thread(name = "voice-recorder") {
            // 20 ms of samples per read
            val buf = ShortArray(960)
            val bytes = ByteArray(buf.size * 2)
            val ts = AudioTimestamp()
            var anchored = false
            // This is a second handle on the file. Samples start right after the 44-byte
            // placeholder.
            RandomAccessFile(file, "rw").use { out ->
                out.seek(WAV_HEADER_BYTES.toLong())
                while (running) {
                    val read = ar.read(buf, 0, buf.size)
                    if (read > 0) {
                        for (i in 0 until read) {
                            // 16-bit WAV samples are little-endian, so the low byte comes first.
                            bytes[i * 2] = (buf[i].toInt() and 0xff).toByte()
                            bytes[i * 2 + 1] = (buf[i].toInt() shr 8).toByte()
                        }
                        out.write(bytes, 0, read * 2)
                        frames += read
                        // Only the first successful timestamp becomes the anchor. Later reads
                        // never move it.
                        if (!anchored && ar.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                            anchorFrame = ts.framePosition
                            anchorNanos = ts.nanoTime
                            anchored = true
                        }
                    }
                }
            }
        }
    }

    /** Position in the file, in ms, of a monotonic instant given in nanoseconds. */
    fun fileMsAt(nanos: Long): Long {
        // Example: anchorFrame 0 and an instant 500_000_000 ns after the anchor gives 24_000
        // samples, which is 500 ms. The multiply overflows Long once the gap passes about 53
        // hours.
        val samples = anchorFrame + (nanos - anchorNanos) * SAMPLE_RATE / 1_000_000_000
        // Instants before the anchor clamp to 0 ms.
        return (samples * 1000 / SAMPLE_RATE).coerceAtLeast(0)
    }

    /** Stops the capture and finalizes the WAV header. Returns the recorded duration in ms. */
    fun stop(): Long {
        running = false
        // Waits at most 1 s for the worker to leave its read loop.
        worker?.join(1_000)
        runCatching { record?.stop() }.onFailure { Timber.w(it, "voice stop") }
        record?.release()
        record = null
        // Written after the worker has been joined, so the header uses the last frame count.
        writeHeader(file, frames)
        // Example: 96_000 frames is 2000 ms.
        return frames * 1000 / SAMPLE_RATE
    }

    /**
     * Volatile, so the worker thread sees the false set by stop().
     */
    @Volatile
    private var running = false

    companion object {
        private const val SAMPLE_RATE = 48_000

        /** Minimum AudioRecord buffer size: 200 ms of 16-bit mono at 48 kHz. */
        private const val BUFFER_BYTES = 19_200

        private const val WAV_HEADER_BYTES = 44

        private fun writeHeader(file: File, frames: Long) {
            // Two bytes per mono frame. writeIntLE keeps only the low 32 bits of each size.
            val data = frames * 2
            RandomAccessFile(file, "rw").use { out ->
                out.seek(0)
                out.write("RIFF".toByteArray())
                // The RIFF size counts everything after these 8 bytes: the 36 header bytes plus
                // the data.
                out.writeIntLE(36 + data)
                out.write("WAVE".toByteArray())
                out.write("fmt ".toByteArray())
                out.writeIntLE(16L)               // chunk size
                out.writeShortLE(1)               // PCM
                out.writeShortLE(1)               // mono
                out.writeIntLE(SAMPLE_RATE.toLong())
                // Byte rate: 48_000 frames/s × 2 bytes = 96_000.
                out.writeIntLE((SAMPLE_RATE * 2).toLong())
                out.writeShortLE(2)               // block align
                out.writeShortLE(16)              // bit depth
                out.write("data".toByteArray())
                out.writeIntLE(data)
            }
        }

        private fun RandomAccessFile.writeIntLE(v: Long) = write(
            byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()),
        )

        private fun RandomAccessFile.writeShortLE(v: Int) = write(
            byteArrayOf(v.toByte(), (v shr 8).toByte()),
        )
    }
}
