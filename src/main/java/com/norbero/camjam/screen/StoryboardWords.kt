/*
 * Supplies each phrase the storyboard needs by formatting string and plural resources with the
 * numbers and preformatted seconds strings it is given; the transition phrase reuses the seconds
 * phrase, and the template phrase nests the beats plural.
 */
package com.norbero.camjam.screen

import android.content.Context
import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

import com.norbero.camjam.R
import com.norbero.camjam.montage.Storyboard
import com.norbero.camjam.recipe.ShotType
import com.norbero.camjam.recipe.TransitionType
import com.norbero.camjam.recipe.label

import java.util.Locale

/**
 * The [Storyboard.Words] backed by the app's string and plural resources; transition names
 * are lowercased in the configured locale.
 */
class StoryboardWords(private val context: Context) : Storyboard.Words {

    private val res: Resources = context.resources

    /**
     * With a total, such as 2 and 5, the shot-of-count string is used; a null total gives the
     * plain shot string.
     */
    override fun shot(order: Int, total: Int?): String =
        if (total != null) context.getString(R.string.camera_shot_of, order, total)
        else context.getString(R.string.camera_shot, order)

    override fun type(type: ShotType): String = type.label(context)
    override fun seconds(sec: String): String = context.getString(R.string.camera_seconds, sec)

    override fun transition(type: TransitionType, sec: String): String {
        // Falls back to the root locale when the configuration lists no locale.
        val word = type.label(context)
            .lowercase(ConfigurationCompat.getLocales(res.configuration)[0] ?: Locale.ROOT)
        return "$word ${seconds(sec)}"
    }

    override fun sound(percent: Int): String =
        context.getString(R.string.camera_sound_mic, percent)

    override fun record(sec: String): String =
        context.getString(R.string.camera_record_at_least, sec)

    /**
     * The outer plural form is chosen by maxShots and the nested beats phrase by beats, so 3 beats
     * with 1 shot pick each form from its own count.
     */
    override fun template(type: String, sec: String, beats: Int, maxShots: Int): String =
        res.getQuantityString(
            R.plurals.camera_template, maxShots,
            type, sec, res.getQuantityString(R.plurals.camera_beats, beats, beats), maxShots,
        )

    override fun openSummary(maxShots: Int, slotSec: String): String =
        context.getString(R.string.camera_open_summary, maxShots, slotSec)

    override fun fixedSummary(shots: Int, sec: String): String =
        res.getQuantityString(R.plurals.camera_fixed_summary, shots, shots, sec)
}
