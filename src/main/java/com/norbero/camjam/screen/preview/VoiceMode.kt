/*
 * Runs the preview's voice-over mode, which records a microphone take in step with the playing
 * montage and adds it to the voice track. The mode can record from the playhead or punch in over a
 * selected span of the strip. enter() checks the record permission, then attaches the strip
 * decoration and the edge-drag touch listener; exit() detaches them. The record and punch buttons
 * lead to record(), which launches one coroutine. That coroutine starts the recorder, asks the
 * montage to play through voiceCue, waits for voicePlayStarted, follows the montage clock until a
 * stop, then commits a VoiceTake. Stopping goes through the stopRequested and aborted flags, which
 * the coroutine polls.
 */
package com.norbero.camjam.screen.preview

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.norbero.camjam.R
import com.norbero.camjam.databinding.ActivityPreviewBinding
import com.norbero.camjam.extension.isGranted
import com.norbero.camjam.extension.secondsText
import com.norbero.camjam.extension.toast
import com.norbero.camjam.montage.StripCell
import com.norbero.camjam.montage.StripTimeline
import com.norbero.camjam.montage.VoiceTake
import com.norbero.camjam.service.VoiceInputs
import com.norbero.camjam.service.VoiceRecorder
import com.norbero.camjam.view.VoiceDecoration
import com.norbero.camjam.view.WaveformDecoration
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Voice-over mode of the preview: records a mic take against the playing
 * montage, either from the current position or punched into the piece of the
 * strip that is selected.
 */
class VoiceMode(
    private val activity: ComponentActivity,
    private val voiceInputKey: () -> String,
    private val binding: ActivityPreviewBinding,
    internal val viewModel: PreviewViewModel,
    waveform: WaveformDecoration,
    /** Called before the mode is shown. */
    private val onEnter: () -> Unit,
) {

    private val strip = binding.panel.rvShots
    /**
     * Holds the selected span, the voice pieces and the live recording span, and maps strip x
     * positions to montage ms.
     */
    private val decoration = VoiceDecoration(waveform, activity.resources.displayMetrics.density)
    private var job: Job? = null

    /**
     * Set by the state collector when the montage stops being Ready during a take; the loop stops
     * on it and the take then fails.
     */
    internal var aborted = false
    /**
     * Set by the buttons during a take and by exit(); polled after each countdown tick and each 50
     * ms loop pass, and cleared at the start of every record().
     */
    private var stopRequested = false
    var active = false
        private set
    /**
     * True while the take coroutine runs; the coroutine's finally block clears job, so this turns
     * false before its last refresh().
     */
    internal val recording get() = job?.isActive == true
    private val ready get() = viewModel.state.value is PreviewState.Ready

    /**
     * Starts disabled; only enter() and exit() switch it, so back leaves the mode only while it is
     * active.
     */
    val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = exit()
    }

    init {
        binding.panel.btnVoiceRecord.setOnClickListener {
            // While a take runs, the same button only asks it to stop, and the loop ends on its
            // next pass.
            if (recording) stopRequested = true else recordFromHere()
        }
        binding.panel.btnVoicePunch.setOnClickListener {
            if (recording) stopRequested = true else punch()
        }
        binding.panel.btnVoiceDone.setOnClickListener { exit() }
        // Redraw whenever the voice track changes.
        activity.lifecycleScope.launch { viewModel.voice.collect { refresh() } }
        activity.lifecycleScope.launch {
            viewModel.state.collect {
                // Losing the ready montage mid-take aborts the take.
                if (it !is PreviewState.Ready && recording) aborted = true
                refresh()
            }
        }
    }

    /**
     * Created once, on first use, so removeOnItemTouchListener gets the same instance that was
     * added.
     */
    private val handles: RecyclerView.OnItemTouchListener by lazy { HandleDrag() }

    fun enter() {
        if (active) return
        // Without microphone permission the mode stays inactive and onEnter is not called.
        if (!activity.isGranted(Manifest.permission.RECORD_AUDIO)) {
            activity.toast(activity.getString(R.string.voice_no_permission))
            return
        }
        onEnter()
        active = true
        back.isEnabled = true
        strip.addItemDecoration(decoration)
        strip.addOnItemTouchListener(handles)
        binding.panel.llVoice.isVisible = true
        binding.panel.tvWindow.isVisible = false
        refresh()
    }

    fun exit() {
        if (!active) return
        // A running take is not cancelled here; its loop sees the flag, and the take is still
        // stopped and committed.
        stopRequested = true
        active = false
        back.isEnabled = false
        decoration.selection = null
        strip.removeItemDecoration(decoration)
        strip.removeOnItemTouchListener(handles)
        binding.panel.llVoice.isVisible = false
        binding.panel.tvWindow.isVisible = true
    }

    fun onCellClick(cell: StripCell) {
        if (recording) return
        val span = cell.startMs..cell.endMs
        // Ranges compare by their ends, so clicking cell 2000..5000 twice clears the selection.
        decoration.selection = if (decoration.selection == span) null else span
        // Selecting a shot seeks playback to its start.
        viewModel.seekCue.tryEmit(cell.startMs)
        refresh()
    }

    fun setTimeline(timeline: StripTimeline?) {
        decoration.setTimeline(timeline)
        refresh()
    }

    internal fun refresh() {
        // The voice pieces are worked out against the current montage length on every refresh.
        decoration.setPieces(viewModel.voice.value?.pieces(viewModel.montageMs()).orEmpty())
        val selected = decoration.selection != null
        binding.panel.btnVoiceRecord.setText(
            if (recording) R.string.voice_stop else R.string.voice_record_from_here
        )
        // During a take both buttons stay enabled because they serve as stop buttons.
        binding.panel.btnVoiceRecord.isEnabled =
            recording || ready
        binding.panel.btnVoicePunch.isEnabled = recording || (
                selected && ready)
        binding.panel.btnVoicePunch.setText(
            if (recording) R.string.voice_stop else R.string.voice_punch
        )
        binding.panel.btnVoiceDone.isEnabled = !recording
        // During a take the recording loop writes the elapsed time into this label instead.
        if (!recording) {
            binding.panel.tvVoiceStatus.setText(
                when {
                    !ready -> R.string.voice_wait_montage
                    !headphones() -> R.string.voice_headphones_hint
                    selected -> R.string.voice_hint_punch
                    else -> R.string.voice_hint
                }
            )
        }
        strip.invalidate()
    }

    // <editor-fold desc="record">

    private fun recordFromHere() {
        // The player's live position, else the last reported playback position.
        val from = (viewModel.playerPositionMs?.invoke() ?: viewModel.playbackMs.value ?: 0L)
            .coerceIn(0L, (viewModel.montageMs() - 1L).coerceAtLeast(0L))
        record(from, until = null, countdown = true)
    }

    private fun punch() {
        val window = decoration.selection
        if (window == null) {
            activity.toast(activity.getString(R.string.voice_pick_piece))
            return
        }
        // A punch records from the selection's start to its end with no countdown.
        record(window.first, until = window.last, countdown = false)
    }

    private fun record(
        from: Long,
        until: Long?,
        countdown: Boolean,
    ) {
        val montageMs = viewModel.montageMs()
        // With no montage length or no Ready state, nothing is launched and the flags are left as
        // they were.
        if (montageMs <= 0L || !ready) return
        stopRequested = false
        aborted = false
        job = activity.lifecycleScope.launch {
            val file = viewModel.newVoiceFile()
            val recorder = VoiceRecorder(file, preferredInput())
            var take: VoiceTake? = null
            try {
                refresh()
                if (countdown) {
                    // The countdown shows 3, 2, 1 for 800 ms each. A stop during it returns early,
                    // and the finally block still runs.
                    for (n in 3 downTo 1) {
                        binding.tvCountdown.text = n.toString()
                        binding.tvCountdown.isVisible = true
                        delay(800L)
                        if (stopRequested) return@launch
                    }
                    binding.tvCountdown.isVisible = false
                }
                if (!ready) {
                    error(activity.getString(R.string.voice_wait_montage))
                }
                // The mic starts before the montage is cued; the take's real start is found in the
                // file later through fileMsAt.
                recorder.start()
                // A punch-in starts playback two seconds early as a pre-roll.
                val cueFrom = if (until == null) from else (from - 2_000L).coerceAtLeast(0L)
                // Ask the montage to play from here, then wait for it to report
                // the position and clock it actually started at.
                viewModel.voicePlayStarted.value = null
                // The cue carries 1f when headphones are connected and 0f otherwise.
                viewModel.voiceCue.tryEmit(cueFrom to if (headphones()) 1f else 0f)
                // If no start report arrives within 3 s, the take fails through the catch block
                // with a toast.
                val cued = withTimeoutOrNull(3_000L) {
                    viewModel.voicePlayStarted.first { it != null }
                } ?: error("player did not start")
                // The first value is the montage ms playback began at, and the second is the
                // nanoTime clock at that moment.
                val cuedFrom = cued.first
                val cuedClock = cued.second
                val end = until ?: montageMs
                var at = cuedFrom
                // Wall-clock nanos minus player position; their median maps
                // montage time onto the wall clock.
                val offsets = mutableListOf<Long>()
                // Too few samples yet: fall back to the start report.
                fun clock() = if (offsets.size < 5) cuedClock - 1_000_000 * cuedFrom
                    else offsets.sorted()[offsets.size / 2]
                // clock() gives the nanoTime at montage zero, for example cuedClock −
                // 3_000_000_000 when cuedFrom is 3000. After five samples it uses their median,
                // which damps single late reports.
                val rollingSince = System.nanoTime()
                // The loop ends on a stop request, an abort, or when montage time reaches the end
                // (the punch end or the montage length).
                while (!stopRequested && !aborted && at < end) {
                    val now = System.nanoTime()
                    val position = viewModel.playerPositionMs?.invoke()
                    // Samples from the first 300 ms after the start are skipped.
                    if (position != null && now - rollingSince > 300_000_000L) {
                        offsets += now - position * 1_000_000
                    }
                    // The current montage ms, worked out from the wall clock and not from the last
                    // reported position.
                    at = (now - clock()) / 1_000_000
                    // The recorded span is drawn only once the montage has passed
                    // the take's start.
                    val passedStart = at > from
                    decoration.setRecording((from..at.coerceAtMost(end)).takeIf { passedStart })
                    binding.panel.tvVoiceStatus.text = activity.getString(
                        R.string.voice_recording,
                        activity.secondsText((at - from).coerceAtLeast(0L))
                    )
                    strip.invalidate()
                    delay(50L)
                }
                // Stop position in montage ms, capped at the end.
                at = ((System.nanoTime() - clock()) / 1_000_000).coerceAtMost(end)

                // The playback cue is withdrawn before the recorder is stopped.
                viewModel.voiceCue.tryEmit(null)
                val fileMs = recorder.stop()
                // The montage stopped being ready mid-take: fail the take.
                if (aborted) error(activity.getString(R.string.voice_wait_montage))
                // Map the take's start onto the recorder's file timeline.
                val fileAt = recorder.fileMsAt(clock() + from * 1_000_000L)
                // Takes the shorter of the montage span and the audio left in the file: 4000
                // against 3900 gives 3900.
                val durationMs = minOf(at - from, fileMs - fileAt)
                take = VoiceTake(file.name, from, durationMs, fileAt)
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine still ends as cancelled; the finally
                // block runs either way.
                if (e is CancellationException) throw e
                Timber.e(e, "voice take")
                activity.toast(activity.getString(R.string.voice_failed, e.message))
            } finally {
                binding.tvCountdown.isVisible = false
                decoration.setRecording(null)
                viewModel.voiceCue.tryEmit(null)
                // The mic may already be stopped; a failure here must not skip
                // the commit below.
                runCatching { recorder.stop() }
                // Every way the coroutine can end reaches this commit, including a stop during the
                // countdown. A take that stopped early or failed is committed with a 0 ms
                // duration.
                viewModel.addVoiceTake(take ?: VoiceTake(file.name, from, 0L))
                // Cleared before refresh() so the buttons and status go back to their idle state.
                job = null
                refresh()
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="window">

    private inner class HandleDrag : RecyclerView.SimpleOnItemTouchListener() {

        /** Which selection edge is being dragged: -1 start, 1 end, 0 none. */
        private var dragging = 0

        /**
         * Takes over touches only in the active mode, with no take running, a span selected, and
         * an ACTION_DOWN within 24 dp of a span edge. Later events are claimed while an edge is
         * held.
         */
        override fun onInterceptTouchEvent(
            rv: RecyclerView,
            e: MotionEvent,
        ): Boolean {
            if (!active || recording) return false
            val window = decoration.selection ?: return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Grab an edge only when the touch lands near one.
                    val slop = 24f * activity.resources.displayMetrics.density
                    val l = decoration.screenX(rv, window.first)
                    val r = decoration.screenX(rv, window.last)
                    dragging = when {
                        l != null && abs(e.x - l) < slop -> -1
                        r != null && abs(e.x - r) < slop -> 1
                        else -> 0
                    }
                    // Keeps the parent views from taking the drag away while an edge is moving.
                    if (dragging != 0) rv.parent.requestDisallowInterceptTouchEvent(true)
                    return dragging != 0
                }
                else -> return dragging != 0
            }
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            val window = decoration.selection ?: return
            // Touches that do not map to a montage time are ignored.
            val ms = decoration.timeAt(rv, e.x) ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // The span never gets shorter than 300 ms. Dragging the start of 2000..5000 to
                    // 4900 gives 4700..5000, and dragging its end to 1000 gives 2000..2300.
                    decoration.selection = if (dragging < 0) {
                        ms.coerceAtMost(window.last - 300L)..window.last
                    } else {
                        window.first..ms.coerceAtLeast(window.first + 300L)
                    }
                    rv.invalidate()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragging = 0
                    // The refresh updates the punch button and the hint for the changed span.
                    refresh()
                }
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="audio devices">

    /** Whether headphones are among the current audio outputs. */
    private fun headphones(): Boolean {
        val am = activity.getSystemService(AudioManager::class.java) ?: return false
        // Any one output of a type in HEADPHONES is enough; without an AudioManager the answer is
        // false.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADPHONES }
    }

    /**
     * The key is read again for each take, so a changed input choice applies to the next
     * recording.
     */
    private fun preferredInput(): AudioDeviceInfo? =
        VoiceInputs.find(activity, voiceInputKey())

    // </editor-fold>

    companion object {

        // Wired headsets and headphones, USB headsets, Bluetooth A2DP and BLE headsets count as
        // headphones.
        private val HEADPHONES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
        )
    }
}
