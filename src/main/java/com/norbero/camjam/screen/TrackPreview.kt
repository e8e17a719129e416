package com.norbero.camjam.screen

import android.app.Dialog
import android.content.Context
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.norbero.camjam.R
import com.norbero.camjam.extension.toast
import timber.log.Timber

/**
 * Previews one audio source at a time with its own player; toggling the same
 * key again stops it. [onChange] reports the key now playing, or null.
 */
class TrackPreview(
    private val context: Context,
    private val onChange: (playing: String?) -> Unit,
) {
    /** Key of the source loaded in [player]. */
    var playing: String? = null
        private set

    // Created on demand in toggle; released when the dialog is dismissed.
    private var player: ExoPlayer? = null

    /**
     * Play/stop for [key] at [uri]. [startMs] is the position playback starts at.
     */
    fun toggle(key: String, uri: Uri, startMs: Long = 0) {
        // Toggling the key already playing stops it.
        if (playing == key) {
            stop()
            return
        }
        // One player serves every source. setMediaItem replaces whatever was loaded, so switching
        // keys never reports null in between.
        val p = player ?: createPlayer().also { player = it }
        p.setMediaItem(MediaItem.fromUri(uri), startMs)
        p.prepare()
        p.play()
        playing = key
        onChange(key)
    }

    /** Stops playback and reports null via [onChange] if something was playing. */
    fun stop() {
        player?.stop()
        if (playing != null) {
            playing = null
            onChange(null)
        }
    }

    /**
     * Ties the player to the host's lifecycle: stops on ON_STOP, dismisses
     * [dialog] on ON_DESTROY, and releases the player once the dialog is dismissed.
     */
    fun attach(dialog: Dialog) {
        // If the context is not a LifecycleOwner, nothing stops playback on ON_STOP; only
        // dismissal releases the player.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> stop()
                Lifecycle.Event.ON_DESTROY -> dialog.dismiss()
                else -> Unit
            }
        }
        lifecycle?.addObserver(observer)
        // This replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener {
            lifecycle?.removeObserver(observer)
            player?.release()
            player = null
            // Cleared without calling onChange, since the dialog is gone.
            playing = null
        }
    }

    private fun createPlayer(): ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus= */ true,
            )
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Reaching the end reports null through stop, like a manual stop.
                    if (state == Player.STATE_ENDED) stop()
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Unplayable source: log, tell the user and stop the player.
                    Timber.w(error)
                    context.toast(context.getString(R.string.recipe_listen_failed))
                    stop()
                }
            })
        }
}
