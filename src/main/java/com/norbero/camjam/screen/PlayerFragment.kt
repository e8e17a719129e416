/*
 * Shows a full video player for a rendered file whose path comes in the fragment's arguments. The
 * player is built when the view is created and released when the view is destroyed, so it never
 * outlives its view.
 */
package com.norbero.camjam.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.norbero.camjam.databinding.FragmentPlayerBinding
import java.io.File

/** Plays a rendered video; back closes it. */
class PlayerFragment : Fragment() {
    private var player: ExoPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPlayerBinding.inflate(inflater, container, false)
        // The path argument has to be set, as `of` does; without it, `!!` throws.
        val file = File(requireArguments().getString(ARG_PATH)!!)
        player = ExoPlayer.Builder(requireContext()).build().also {
            binding.video.player = it
            it.setMediaItem(MediaItem.fromUri(file.toURI().toString()))
            it.prepare()
            it.play()
        }
        return binding.root
    }

    override fun onDestroyView() {
        player?.release()
        // Set to null so that the released player is not used or released again.
        player = null
        super.onDestroyView()
    }

    companion object {
        const val ARG_PATH = "path"

        fun of(file: File) = PlayerFragment().apply { arguments = bundleOf(ARG_PATH to file.path) }
    }
}
