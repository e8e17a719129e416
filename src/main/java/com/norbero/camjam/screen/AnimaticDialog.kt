/*
 * Plays a recipe's animatic in a dialog, kept in step with the recipe's track by its own clock
 * rather than by the player's position. The values `at` and `since` hold that clock. `play`,
 * `pause` and `seek` move it, and `render` draws the frame that `Animatic.frame` gives for a time.
 * While the animatic plays, a lifecycle coroutine renders about every 33 ms. The strip blocks and
 * the seek bar both call `seek`. Dismissing the dialog cancels the loop and releases the player,
 * so the player lives no longer than the dialog.
 */
package com.norbero.camjam.screen

import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.load
import com.norbero.camjam.R
import com.norbero.camjam.databinding.DialogAnimaticBinding
import com.norbero.camjam.extension.dip
import com.norbero.camjam.extension.secondsText
import com.norbero.camjam.recipe.Animatic
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A recipe's animatic: its shots' sketches and camera moves, cut and faded to its track. */
object AnimaticDialog {
    /** Shows and plays [recipe]'s animatic; false, showing nothing, when it has no shots. */
    fun showRecipe(activity: AppCompatActivity, recipes: RecipeRepository, recipe: Recipe): Boolean {
        // A recipe with no shots returns here, before any view is inflated or any player is built.
        if (recipe.shots.isEmpty()) return false
        // Only an open-ended recipe needs the track's length, to know how many slots it plays.
        val trackMs = if (recipe.openEnded) runCatching { recipes.musicDurationMs(recipe) }.getOrNull() else null
        // `trackMs` is null for a recipe that is not open-ended, and also when reading the track's
        // length throws.
        val animatic = Animatic.of(recipe, trackMs)
        val b = DialogAnimaticBinding.inflate(activity.layoutInflater)
        val sketch = recipes.sketches(recipe)
        val n = animatic.shots.size
        b.tvTitle.text = recipe.name
        b.tvMeta.text = activity.resources.getQuantityString(R.plurals.start_plan_note, n, n, activity.secondsText(animatic.totalMs))
        // The seek bar counts milliseconds, so its progress and the clock share one scale.
        b.sbTime.max = animatic.totalMs.toInt()
        val player = ExoPlayer.Builder(activity).build()
        player.setMediaItem(MediaItem.fromUri(recipes.musicUri(recipe)))
        player.prepare()
        // The animatic's own clock: the time at the last start or seek, and when it started (0 while paused).
        var at = 0L
        var since = 0L
        var shown = -1
        var job: Job? = null
        // While playing, the time is the last start or seek plus the uptime since then: with `at`
        // = 2000 and a start 500 ms ago, it returns 2500. A `since` of 0 marks the animatic as
        // paused.
        fun now() = if (since > 0) at + SystemClock.uptimeMillis() - since else at
        fun render(t: Long) {
            val f = animatic.frame(t)
            // The sketches, the move, the hint and the strip highlight change only when the shot
            // changes. Because `shown` starts at -1, the first call always loads them.
            if (f.index != shown) {
                shown = f.index
                val shot = animatic.shots[f.index]
                // The sketch lookup takes a 1-based order, hence `index + 1`. When the recipe has
                // no sketches, null is passed to the image loader.
                b.ivTop.load(sketch?.invoke(f.index + 1))
                b.ivBottom.load(sketch?.invoke(f.previous + 1))
                b.vMove.type = shot.type
                b.tvHint.text = shot.hint
                for (i in 0 until b.llStrip.childCount) b.llStrip.getChildAt(i).alpha = if (i == f.index) 1f else 0.4f
            }
            for ((view, move) in listOf(b.ivTop to f.top, b.ivBottom to f.bottom)) {
                view.scaleX = move.scale
                view.scaleY = move.scale
                // The move's shift is a fraction of the view's width, turned into pixels here.
                view.translationX = move.shift * view.width
            }
            b.ivTop.alpha = f.topAlpha
            b.ivBottom.alpha = f.bottomAlpha
            b.vBlack.alpha = f.black
            player.volume = f.volume
            b.sbTime.progress = t.toInt()
            b.tvTime.text = activity.secondsText(t)
        }
        fun pause() {
            at = now()
            since = 0
            player.pause()
            b.btnPlay.setImageResource(R.drawable.ic_play_24)
        }
        fun seek(t: Long) {
            at = t
            // While playing, the start time is reset so that `now()` counts on from the new
            // position. While paused, only `at` moves.
            if (since > 0) since = SystemClock.uptimeMillis()
            // The player's position is offset by the point in the track where the recipe starts.
            player.seekTo(recipe.music.startMs + t)
            render(t)
        }
        fun play() {
            // Playing again after the end starts over from 0.
            if (at >= animatic.totalMs) at = 0
            since = SystemClock.uptimeMillis()
            player.seekTo(recipe.music.startMs + at)
            player.play()
            b.btnPlay.setImageResource(R.drawable.ic_stop_24)
            // When the loop reaches `totalMs` it pauses, which sets `at` to at least `totalMs`, so
            // the next `play` restarts from 0.
            job = activity.lifecycleScope.launch {
                while (now() < animatic.totalMs) {
                    render(now())
                    delay(33)
                }
                pause()
            }
        }
        // One block per shot, 20 dp a second; a tap plays from its start.
        animatic.shots.forEachIndexed { i, shot ->
            b.llStrip.addView(TextView(activity).apply {
                text = "${i + 1}"
                setBackgroundColor(if (i % 2 == 0) 0xFF546E7A.toInt() else 0xFF78909C.toInt())
                setOnClickListener { seek(animatic.starts[i]) }
            }, LinearLayout.LayoutParams(activity.dip(20) * shot.durationMs.toInt() / 1000, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // A running clock means the animatic is playing, so the loop is cancelled before pausing.
        // Otherwise a second loop would keep rendering.
        b.btnPlay.setOnClickListener { if (since > 0) { job?.cancel(); pause() } else play() }
        b.sbTime.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only the user's drags seek. `render` sets the progress with `fromUser` false, so it
            // does not seek again.
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) { if (fromUser) seek(progress.toLong()) }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(b.root)
            .setOnDismissListener {
                job?.cancel()
                player.release()
            }
            .show()
        b.btnClose.setOnClickListener { dialog.dismiss() }
        render(0)
        play()
        return true
    }
}
