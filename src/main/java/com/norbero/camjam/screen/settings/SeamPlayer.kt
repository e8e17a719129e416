package com.norbero.camjam.screen.settings

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import timber.log.Timber

/**
 * Preview playback with two modes. Seamless loop ([play]) queues a short tail clip of the range then
 * [LOOP_COUNT] full loops of it. Play-once ([playWhole]) plays the range a single time and stops.
 */
class SeamPlayer(private val context: Context, private val onChange: (Boolean) -> Unit) {
    private var player: ExoPlayer? = null

    // Offset of the queued tail clip's start from the loop start, used to map the tail clip back onto
    // the real loop timeline. Null in play-once mode, where positions are already the real range.
    private var seamTailMs: Long? = null

    /**
     * Idle and ended both count as stopped, so positionMs returns null after stop(), an error or
     * the last loop.
     */
    val playing: Boolean
        get() = player?.let { it.playbackState != Player.STATE_IDLE && it.playbackState != Player.STATE_ENDED } == true

    fun play(uri: Uri, startMs: Long, endMs: Long, spanMs: Long) {
        val player = player ?: create().also { this.player = it }
        // The tail is at most half the range. For a 0–4000 ms range with a 3000 ms span, it is
        // 2000–4000 and seamTailMs is 2000.
        val tailSpan = minOf(spanMs, (endMs - startMs) / 2)
        seamTailMs = (endMs - tailSpan) - startMs
        val items = buildList {
            add(clip(uri, endMs - tailSpan, endMs))
            repeat(LOOP_COUNT) { add(clip(uri, startMs, endMs)) }
        }
        start(player, items)
    }

    fun playWhole(uri: Uri, startMs: Long, endMs: Long) {
        // Cleared before starting, so positionMs adds no tail offset to the single clip.
        seamTailMs = null
        val player = player ?: create().also { this.player = it }
        start(player, listOf(clip(uri, startMs, endMs)))
    }

    /**
     * The current position within the real loop timeline, or null when stopped. While the queued tail
     * clip is up, its position is offset by the tail's start so it lands at the end of the loop. Once
     * the loop bodies take over, currentPosition is already the loop position.
     */
    fun positionMs(): Long? {
        val player = player?.takeIf { playing } ?: return null
        val tail = seamTailMs ?: return player.currentPosition
        // Index 0 is the tail clip, whose positions start at 0 but map to the loop's end.
        return if (player.currentMediaItemIndex == 0) player.currentPosition + tail else player.currentPosition
    }

    private fun start(player: ExoPlayer, items: List<MediaItem>) {
        player.setMediaItems(items)
        player.prepare()
        player.play()
        onChange(true)
    }

    fun stop() {
        // The player is kept for reuse by the next play. Only release drops it.
        player?.stop()
        onChange(false)
    }

    fun release() {
        player?.release()
        player = null
    }

    private fun clip(uri: Uri, fromMs: Long, toMs: Long) = MediaItem.Builder().setUri(uri)
        .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder().setStartPositionMs(fromMs).setEndPositionMs(toMs).build())
        .build()

    private fun create(): ExoPlayer = ExoPlayer.Builder(context).build().apply {
        // The true lets the player handle audio focus itself.
        setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
        addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Fires after the last queued loop, so playback stops after LOOP_COUNT loops.
                if (state == Player.STATE_ENDED) onChange(false)
            }
            override fun onPlayerError(error: PlaybackException) { Timber.w(error); onChange(false) }
        })
    }

    companion object {
        private const val LOOP_COUNT = 3
    }
}
