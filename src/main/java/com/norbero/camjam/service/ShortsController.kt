package com.norbero.camjam.service

import android.content.Context
import android.net.Uri
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.VideoRecordEvent
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.FrameHoles
import com.norbero.camjam.montage.MontagePlan
import com.norbero.camjam.montage.MontagePlanStore
import com.norbero.camjam.montage.MontagePlanner
import com.norbero.camjam.montage.MontageRules
import com.norbero.camjam.montage.RecordedShot
import com.norbero.camjam.montage.SeriesCursor
import com.norbero.camjam.montage.SeriesEdits
import com.norbero.camjam.montage.ShotCut
import com.norbero.camjam.montage.ShotSpec
import com.norbero.camjam.montage.Slots
import com.norbero.camjam.montage.Storyboard
import com.norbero.camjam.montage.StripLayout
import com.norbero.camjam.montage.ZoomCurve
import com.norbero.camjam.montage.ZoomKey
import com.norbero.camjam.recipe.Aspect
import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.screen.soundToggledText
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

class ShortsController @Inject constructor(
    @param:ApplicationContext internal val context: Context,
    private val preferences: Preferences,
    private val recipes: RecipeRepository,
    internal val planStore: MontagePlanStore,
) : CoroutineScope {
    
    /** Camera streaming and ready to record. */
    @Volatile var isCameraBound = false
    /** True while the most recent recording is still being stretched / persisted. */
    internal var isFinalizing = false
    
    /** The device's natural aspect. Until something is recorded the series follows it. */
    @Volatile var deviceAspect: Aspect = Aspect.PORTRAIT
    
    /**
     * The frame the running series has locked to. Null while nothing is recorded and no take is rolling.
     * [updateLock] carries the rule; this value only caches its answer.
     */
    private val _sessionAspect = MutableStateFlow<Aspect?>(null)
    val sessionAspect = _sessionAspect.asStateFlow()
    
    /** Current active recipe, taken from the user's selection. */
    private val _recipe = MutableStateFlow(selectedRecipe())
    val recipe = _recipe.asStateFlow()
    
    /** Per shot: its resolved cut. Recomputed from the recipe, never stored. */
    internal var cuts = MontageRules.resolve(recipe.value.shots)
    
    /** True while a take is being recorded. */
    private val _isRecording = MutableStateFlow(false)
    val isRecording = _isRecording.asStateFlow()
    
    /**
     * The file the next take is recorded into. Non-null starts a recording into it, null asks for the
     * running one to stop.
     */
    private val _recordFile = MutableSharedFlow<File?>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val recordFile = _recordFile.asSharedFlow()
    
    /** Highest slot filled so far. */
    private val _recordPosition = MutableStateFlow(0)
    val recordPosition = _recordPosition.asStateFlow()
    
    /**
     * The slot being edited, or null. Edit and record are exclusive: a take either lands at the next
     * open slot or replaces the edited one.
     */
    private val _editOrder = MutableStateFlow<Int?>(null)
    val editOrder = _editOrder.asStateFlow()
    private val _joinMode = MutableStateFlow(false)
    val joinMode = _joinMode.asStateFlow()
    
    /** Slot to describe in the on-screen recipe, 1-based, chosen by tapping a cell. */
    private val _inspectOrder = MutableStateFlow<Int?>(null)
    val inspectOrder = _inspectOrder.asStateFlow()
    
    /** The cut to record next. Null until there is one. */
    private val _currentShot = MutableStateFlow(cuts.firstOrNull())
    val currentShot = _currentShot.asStateFlow()
    
    /**
     * Source clip for onion skinning, the previous slot's raw take with its window, so the preview
     * can seek without re-planning. Only set in join mode.
     */
    private val _onionSource = MutableStateFlow<OnionClip?>(null)
    val onionSource = _onionSource.asStateFlow()
    
    /** Milliseconds left to the target while recording, null otherwise. */
    internal val _tick = MutableStateFlow<RecordTick?>(null)
    val tick = _tick.asStateFlow()
    
    /** Capture speed factor for the next take. */
    val speedFactor = MutableStateFlow(1)
    
    /** Time stretch applied to the next take. 1 for a normal take. */
    @Volatile var stretchFactor = 1
    
    /** Non-fatal notices for the UI to show. */
    private val _message = MutableSharedFlow<(Context) -> String>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val message = _message.asSharedFlow()
    
    /** Bumped whenever the plan or anything derived from it is republished. */
    private val _planVersion = MutableStateFlow(0)
    val planVersion = _planVersion.asStateFlow()
    
    private val pending = PendingDelete(this)
    
    /** Values of the take in progress, frozen when it starts. */
    private var recordingClip = ""
    private var recordingStretch = 1
    private var recordingSlowMo = 1
    private var recordingZoom: List<ZoomKey>? = null
    private var recordingHeadMs = 0L
    
    /**
     * A failing child does not cancel the scope or its other coroutines.
     */
    private val parentJob = SupervisorJob()
    private var plan = MontagePlan(recipe.value.id)
    private var fullHd = preferences.fullHd
    
    private var startTime: Long = 0L
    private var tickJob: Job? = null
    
    /** The current file being recorded (null if no recording is in progress). */
    private var file: File? = null
    
    /** The join decision taken automatically for a slot, so it is not taken again. */
    private var autoJoinOrder: Int? = null
    
    init {
        restoreSession(preferences.sessionDirname)
    }
    
    override val coroutineContext: CoroutineContext =
        Dispatchers.Main + parentJob + CoroutineExceptionHandler { _, e -> Timber.e(e) }
    
    private fun setFile(value: File?) {
        file = value
        // With capacity 1 and DROP_OLDEST, tryEmit never fails. An unconsumed start that is
        // followed by a stop is replaced by the stop. With no replay, a late collector sees
        // nothing.
        _recordFile.tryEmit(value)
    }
    
    internal fun say(text: (Context) -> String) {
        _message.tryEmit(text)
    }
    
    /**
     * Starts a series on the first take. Idempotent: only the call that starts the series creates it;
     * an empty plan picks up the frame it will be locked to.
     */
    internal fun ensureSession() {
        // startTime is epoch seconds and doubles as the series directory name. Until a series
        // starts, dirname reads "0".
        if (startTime == 0L) {
            startTime = System.currentTimeMillis() / 1000
            plan = MontagePlan(recipe.value.id)
            preferences.sessionDirname = dirname
            CleanWorker.sweep(context, dirname)
        }
        // Runs on every call, so a retake into an empty series picks up the current device frame.
        // Once a shot is banked, the frame stays.
        if (plan.shots.isEmpty()) {
            val lock = if (deviceAspect == Aspect.LANDSCAPE) Aspect.LANDSCAPE else recipe.value.aspect
            plan = plan.copy(aspectId = lock.id)
        }
        updateLock()
    }
    
    private val cursor get() = SeriesCursor(recipe.value, cuts, plan, _editOrder.value)
    internal val recordOrder get() = cursor.recordOrder
    val dirname: String get() = startTime.toString()
    internal val slotsLeft get() = cursor.slotsLeft
    val isComplete: Boolean get() = cursor.isComplete
    private val maxSlots get() = Slots.cap(recipe.value, Slots.setting(preferences.maxSlots))
    
    fun nextRecordOrder(): Int = recordOrder
    
    fun isRecorded(order: Int): Boolean = plan.shot(order) != null
    
    fun gaps() = plan.gaps()
    
    internal fun slotsFor(recordedMs: Long) =
        Slots.forRecording(recipe.value, recordedMs, maxSlots, slotsLeft)
    
    fun stripCells() = cursor.let {
        StripLayout.cells(recipe.value, plan, planStore.sessionDir(dirname), it.stripNext, it.slotsLeft)
    }
    
    private fun selectedRecipe(): Recipe {
        return recipes.byId(preferences.recipeId) ?: recipes.default()
    }
    
    private fun restoreSession(dirname: String) {
        if (dirname.isBlank()) return
        val saved = planStore.load(dirname)
        val recipe = saved?.let { recipes.byId(it.recipeId) }
        // The directory name must parse as a number, because startTime is restored from it.
        if (saved == null || recipe == null || dirname.toLongOrNull() == null) {
            // Without its recipe the plan is meaningless, without its files it is an empty promise.
            Timber.w("session %s is gone or its recipe is unknown", dirname)
            preferences.sessionDirname = ""
            return
        }
        
        val dir = planStore.sessionDir(dirname)
        // Only shots whose files survive are kept. A session with none left is forgotten.
        val shots = planStore.loadAlive(dirname, recipe.shots.size)?.shots ?: emptyList()
        if (shots.isEmpty()) {
            Timber.w("session %s has no usable shots (plan: %s, dir: %s)", dirname, saved.shots.map { it.rawName }, dir.list()?.joinToString())
            preferences.sessionDirname = ""
            return
        }
        val adopted = saved.copy(shots = shots)
        // The trimmed plan is written back only when something was actually dropped.
        if (adopted != saved) planStore.save(dirname, adopted)
        
        // Recordings that were still in progress cannot be resumed.
        dir.listFiles()?.filter { it.name.endsWith(".rec.mp4") }?.forEach { it.delete() }
        
        _recipe.value = recipe
        cuts = MontageRules.resolve(recipe.shots)
        plan = adopted
        startTime = dirname.toLong()
        if (preferences.recipeId != recipe.id) preferences.recipeId = recipe.id
        if (preferences.sessionDirname != dirname) preferences.sessionDirname = dirname
        
        // In case the process died between accepting a take and encoding its clip.
        for (segment in MontagePlanner.segments(recipe, adopted, Transcoder.encoder(preferences), preferences.fullHd)) {
            ShotWorker.enqueue(context, dirname, segment)
        }
        Timber.d("session %s restored: %d shots of %s", dirname, shots.size, recipe.id)
        publish()
    }
    
    /** Pushes everything derived from the plan and the cursor to the flows. */
    private fun publish() {
        // The getter builds a new cursor on each access; one snapshot keeps every value below
        // consistent.
        val cursor = cursor
        _recordPosition.value = plan.maxOrder
        _currentShot.value = cursor.current
        // autoJoinOrder remembers the slot whose join was decided automatically, so the decision
        // is not applied twice.
        val (join, auto) = cursor.join(_joinMode.value, autoJoinOrder)
        _joinMode.value = join
        autoJoinOrder = auto
        _onionSource.value = if (join) onionSource(cursor.recordOrder) else null
        // Bumped on every publish, even when nothing visible changed.
        _planVersion.value += 1
        updateLock()
    }
    
    /**
     * Locks the series to a frame once it has banked something or a take is rolling; an empty, idle
     * series is free to follow the device.
     */
    private fun updateLock() {
        // A finished take with nothing banked releases the lock again.
        _sessionAspect.value = if (_isRecording.value || plan.shots.isNotEmpty()) plan.aspectOr(recipe.value) else null
    }
    
    fun slotsAvailable(): Int = slotsLeft
    
    /** Where a slot's raw take is, or null for an empty one. */
    fun rawFile(order: Int): File? {
        val shot = plan.shot(order) ?: return null
        return File(planStore.sessionDir(dirname), shot.rawName)
    }
    
    private fun setEdit(order: Int?) {
        _editOrder.value = order
        publish()
    }
    
    /**
     * Picks up what the settings changed while this series was in the background: a switch to another
     * series, a recipe change or a quality change.
     */
    fun syncWithPreferences() {
        val wanted = preferences.sessionDirname
        val current = if (startTime == 0L) "" else dirname
        // A different stored series replaces this one. A blank name ends at an empty new series,
        // because restoreSession returns at once.
        if (wanted != current) {
            newSession(selectedRecipe())
            restoreSession(wanted)
        }
        
        val recipe = selectedRecipe()
        // This runs after the switch above, so it compares against the possibly restored recipe.
        if (recipe.id != this.recipe.value.id) {
            // The series cannot be carried over, it was planned against the old recipe.
            preferences.sessionDirname = ""
            newSession(recipe)
        } else if (recipe != this.recipe.value && !_isRecording.value) {
            _recipe.value = recipe
            cuts = MontageRules.resolve(recipe.shots)
            publish()
        }
        
        // The saved plan may have been changed by another writer.
        reloadPlan()
        
        // Re-encode every segment at the new resolution.
        if (preferences.fullHd != fullHd) {
            fullHd = preferences.fullHd
            if (startTime != 0L) enqueueFrom(1)
        }
    }
    
    /** The planned timing of [order]: its cut and its playback window together. */
    private fun spec(order: Int): ShotSpec? = MontagePlanner.specs(recipe.value, plan).firstOrNull { it.order == order }
    
    /** Adopts the stored plan when it differs from the one in memory. */
    private fun reloadPlan() {
        if (startTime == 0L || _isRecording.value) return
        
        val saved = planStore.load(dirname) ?: return
        if (saved == plan) return
        plan = saved
        publish()
    }
    
    private fun newSession(recipe: Recipe) {
        // The take is stopped and the held delete is committed before startTime is reset, so
        // dirname still names the old series.
        stopRecord()
        pending.commit()
        _recipe.value = recipe
        cuts = MontageRules.resolve(recipe.shots)
        plan = MontagePlan(recipe.id)
        startTime = 0L
        _editOrder.value = null
        _inspectOrder.value = null
        _joinMode.value = false
        autoJoinOrder = null
        publish()
    }
    
    // ---- the routes in ----
    
    fun toggleEdit(order: Int) {
        if (_editOrder.value == order) {
            if (!ready()) return
            if (_isRecording.value) return
            setEdit(null)
        } else {
            editShot(order)
        }
    }
    
    fun toggleInspect(order: Int) {
        // Slots are 1-based; taps outside the recipe are ignored.
        if (order !in 1..cuts.size) return
        _inspectOrder.value = if (_inspectOrder.value == order) null else order
    }
    
    fun editShot(order: Int) {
        if (!ready()) return
        if (_isRecording.value) return
        if (order !in 1..cuts.size) return
        _inspectOrder.value = null
        setEdit(order)
        val recorded = isRecorded(order)
        say { it.getString(if (recorded) R.string.camera_msg_edit_recorded else R.string.camera_msg_edit_slot, order) }
    }
    
    /**
     * Slots are 1-based; this returns null outside the recipe.
     */
    fun cut(order: Int): ShotCut? = cuts.getOrNull(order - 1)
    fun cuts(): List<ShotCut> = cuts
    fun status(order: Int): Storyboard.Status = cursor.status(order)
    
    /** Joining is only offered on the slot right before the next one to record. */
    fun toggleJoin(order: Int) {
        if (!ready() || _isRecording.value) return
        // Joining is only possible on the recorded slot directly before the next one.
        if (order == recordOrder - 1 && plan.shot(order) != null) {
            _joinMode.value = !_joinMode.value
            publish()
        } else {
            val previous = recordOrder - 1
            say { it.getString(R.string.camera_msg_join_only_previous, previous) }
        }
    }
    
    fun toggleRecord() {
        if (!ready()) return
        
        // Once the series is complete, a start tap is ignored without a notice.
        if (_isRecording.value) stopRecord() else if (!isComplete) startRecord()
    }
    
    private fun ready(): Boolean {
        val reason = when {
            !isCameraBound -> R.string.camera_msg_not_bound
            isFinalizing -> R.string.camera_msg_finalizing
            else -> return true
        }
        Timber.w("ignored tap (bound=%b finalizing=%b)", isCameraBound, isFinalizing)
        say { it.getString(reason) }
        return false
    }
    
    private fun startRecord() {
        // Recording is flagged before ensureSession, so updateLock there locks the frame even
        // while the plan is still empty.
        _isRecording.value = true
        _inspectOrder.value = null
        ensureSession()
        
        // Freeze the take's settings now, at the tap.
        recordingClip = System.currentTimeMillis().toString()
        recordingStretch = stretchFactor
        recordingSlowMo = speedFactor.value
        recordingHeadMs = cursor.headMs(_joinMode.value)
        
        val session = planStore.sessionDir(dirname)
        val file = File(session, ShotSpec.recordingFileName(recordingClip))
        file.parentFile?.mkdirs()
        setFile(file)
    }
    
    fun stopRecord() {
        // Without a bound camera, neither the tick nor the flow is touched.
        if (!isCameraBound) return
        stopTick()
        setFile(null)
    }
    
    /**
     * Whether the plan may change now: not while the camera is unbound, a take is finalizing or
     * recording. Editing the series also leaves edit mode.
     */
    private fun canEditSeries(): Boolean = when {
        // This has a side effect: when the answer is yes, edit mode is left.
        !isCameraBound || isFinalizing || _isRecording.value -> false
        else -> {
            if (_editOrder.value != null) setEdit(null)
            true
        }
    }
    
    // ---- plan operations ----
    
    /** Removes the edited shot from the series, held so it can be undone. */
    fun deleteShot(order: Int) {
        // Checked before canEditSeries, which leaves edit mode as a side effect and would clear
        // this.
        if (_editOrder.value != order) return
        if (!canEditSeries()) return
        val shot = plan.shot(order) ?: return
        // Only one delete is held at a time. Any earlier one becomes final here.
        pending.commit()
        apply(SeriesEdits.delete(plan, order))
        pending.hold(order, shot, planStore.sessionDir(dirname))
    }
    
    /** Puts back a deleted shot at its former slot. */
    fun undoDelete() {
        // Checked first so a tap with nothing to undo does not leave edit mode.
        pending.held ?: return
        if (!canEditSeries()) return
        val deleted = pending.take() ?: return
        apply(SeriesEdits.restore(plan, deleted.order, deleted.shot))
    }
    
    /** Cycles a shot's sound level. Slow-motion takes have no sound to toggle. */
    fun toggleSound(order: Int) {
        // Unlike the other edits, this keeps edit mode.
        if (!isCameraBound || isFinalizing || _isRecording.value) return
        val spec = spec(order) ?: return
        if (spec.recorded.isSlowMo) {
            say { it.getString(R.string.preview_sound_slow_mo, order) }
            return
        }
        
        val toggle = SeriesEdits.toggleSound(plan, order, spec.cut.shot.sound, spec.sound)
        plan = toggle.plan
        planStore.save(dirname, plan)
        
        say { it.soundToggledText(order, toggle.level) }
        publish()
    }
    
    /** Moves a recorded shot from slot [from] to slot [to]. */
    fun moveShot(from: Int, to: Int) {
        if (!canEditSeries() || from == to) return
        if (!isRecorded(from) || to !in 1..cuts.size) return
        
        pending.commit()
        apply(SeriesEdits.move(plan, from, to))
    }
    
    /** Commits a changed plan, drops the stale processed clips and re-encodes from the first stale slot. */
    private fun apply(change: SeriesEdits.Change) {
        plan = change.plan
        planStore.save(dirname, plan)
        ShotWorker.invalidate(context, planStore.sessionDir(dirname), dirname, change.stale)
        publish()
        
        // Processing restarts from the first slot the change made stale.
        enqueueFrom(change.stale.first)
    }
    
    /** Invalidates every processed slot from [order] up to one past the larger of [before] and the plan's end. */
    private fun invalidateFrom(order: Int, before: Int = plan.maxOrder) =
        ShotWorker.invalidate(context, planStore.sessionDir(dirname), dirname, order..maxOf(before, plan.maxOrder) + 1)
    
    /** Queues every segment that shows [order] or anything after it. */
    private fun enqueueFrom(order: Int) {
        val segments = MontagePlanner.segments(
            recipe.value, plan, Transcoder.encoder(preferences), preferences.fullHd,
        )
        // For example, with order 3, a segment showing slots 2 and 3 is queued, while one showing
        // only 1 and 2 is not.
        segments.filter { segment -> segment.orders.any { it >= order } }.forEach {
            ShotWorker.enqueue(context, dirname, it)
        }
    }
    
    private fun invalidateProcessed(order: Int) {
        ShotWorker.invalidate(context, planStore.sessionDir(dirname), dirname, listOf(order))
    }
    
    fun onRecordEvent(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> onRecordStarted()
            is VideoRecordEvent.Finalize -> {
                // Only these codes drop the take. Any other code, including none, keeps it if the
                // file exists.
                val failed = when (event.error) {
                    VideoRecordEvent.Finalize.ERROR_UNKNOWN,
                    VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED,
                    VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR,
                    VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA -> true
                    else -> false
                }
                // Takes are always recorded into files here; any other output option would fail
                // this cast.
                onRecordFinished(
                    recorded = (event.outputOptions as FileOutputOptions).file,
                    failed = failed,
                    realMs = event.recordingStats.recordedDurationNanos / 1_000_000L,
                )
            }
        }
    }
    
    fun onRecordStarted() {
        startTick()
    }
    
    /** Counts down to the target while recording and stops the take at the slot cap. */
    private fun startTick() {
        val cursor = cursor
        // With no cut at the next slot there is no countdown and no auto-stop.
        val targetCut = cuts.getOrNull(cursor.recordOrder - 1) ?: return
        val targetMs = targetCut.targetMs
        val stopAtMs = cursor.autoStopMs(targetCut, maxSlots)
        val startedAt = System.nanoTime()
        val speed = speedFactor.value
        stopTick()
        tickJob = launch { tickLoop(this@ShortsController, startedAt, speed, targetMs, stopAtMs) }
    }
    
    private fun stopTick() {
        tickJob?.cancel()
        tickJob = null
        _tick.value = null
    }
    
    fun onRecordFinished(recorded: File, failed: Boolean, realMs: Long, zoom: List<ZoomKey> = emptyList()) {
        // Zoom key times are multiplied by the stretch frozen at the tap so they line up with the
        // stretched clip. For example, t = 500 with stretch 4 becomes 2000.
        recordingZoom = ZoomCurve.of(zoom.map { it.copy(t = it.t * recordingStretch) })
        stopTick()
        _isRecording.value = false
        updateLock()
        Timber.d(
            "finalize %s: failed=%b exists=%b size=%d stats=%dms",
            recorded.name, failed, recorded.exists(), recorded.length(), realMs,
        )
        if (failed || !recorded.exists()) {
            recorded.delete()
            return
        }
        // The slot is read when the take finishes, not when it started. It is either the edited
        // slot or the next open one.
        val order = recordOrder
        val cut = cuts.getOrNull(order - 1)
        if (cut == null || slotsLeft <= 0) {
            recorded.delete()
            return
        }
        // Set before the launch so ready() refuses taps until the take is accepted or dropped. The
        // finally clears it on every path, including a failed stretch, a rename error or
        // cancellation.
        isFinalizing = true
        launch {
            try {
                // A failed stretch has already told the user and removed its files.
                val source = if (recordingStretch > 1) stretch(recorded) ?: return@launch else recorded
                // The container's own duration; the stopwatch stands in when it cannot be read in time.
                val probedMs = withTimeoutOrNull(8000L) { recordedDurationMs(source) }
                // The container's duration wins; without it the stopwatch is scaled by the capture
                // speed, and 40 ms is taken off either way. For example, no probe, realMs 2000 and
                // speed 2 give 4000 - 40 = 3960 ms.
                val recordedMs = (probedMs ?: realMs * recordingSlowMo) - 40L
                Timber.d(
                    "shot %d recorded %d ms, window %d ms, target %d ms",
                    order, recordedMs, cut.shot.durationMs, cut.targetMs,
                )
                // A take shorter than the cut's minimum is dropped with a notice naming the target
                // length.
                if (recordedMs >= cut.minRecordedMs) {
                    accept(order, source, recordingClip, recordedMs, recordingHeadMs, recordingZoom, recordingSlowMo)
                } else {
                    source.delete()
                    say { it.getString(R.string.camera_msg_too_short, FfmpegCommands.seconds(cut.targetMs)) }
                }
            } finally {
                isFinalizing = false
            }
        }
    }
    
    /** Stretches a take to the slow-motion file. Null, with a notice, when that fails. The input is always deleted. */
    private suspend fun stretch(recorded: File): File? {
        // The name ends in ".rec.mp4", so a leftover file from a killed process is swept by
        // restoreSession.
        val out = File(recorded.parentFile, "$recordingClip.slow.rec.mp4")
        try {
            // Whether the video track carries frames out of presentation order.
            val reordered = withContext(Dispatchers.IO) { stretchReordered(recorded) }
            ffmpegOrThrow(FfmpegCommands.stretch(recorded.path, out.path, reordered))
            return out
        } catch (e: Throwable) {
            Timber.e(e)
            out.delete()
            val error = e.message?.take(80)
            say { it.getString(R.string.camera_msg_stretch_failed, error) }
            return null
        } finally {
            // The input goes on success too. The caller only ever keeps the returned output.
            recorded.delete()
        }
    }
    
    internal suspend fun accept(
        order: Int, recorded: File, clip: String, recordedMs: Long, headMs: Long,
        zoom: List<ZoomKey>? = null, slowMo: Int = 1, imported: Boolean = false,
    ) {
        val raw = File(recorded.parentFile, ShotSpec.rawFileName(clip))
        val previous = plan.shot(order)
        val slots = slotsFor(recordedMs)
        // Rename, old take removal and plan write all touch disk.
        val staged = withContext(Dispatchers.IO) {
            invalidateProcessed(order)
            // A rename failure throws out of accept. For an import, this also abandons the
            // remaining clips.
            if (recorded != raw) renameOrFail(recorded, raw)
            // The replaced take's raw file goes, unless it is the one just written.
            if (previous != null) {
                val old = File(raw.parentFile, previous.rawName)
                if (old != raw) old.delete()
            }
            val shot = RecordedShot(
                order = order,
                recordedMs = recordedMs,
                rawSize = raw.length(),
                clip = clip,
                slots = slots,
                headMs = headMs,
                sound = previous?.sound,
                zoom = zoom,
                slowMo = slowMo,
                holes = FrameHoleLog.detect(preferences, raw, FrameHoles.Stats.mode(slowMo, imported)),
                imported = imported,
            )
            val staged = plan.withShot(shot)
            // The stored plan is written before the in-memory one is replaced, both for a new take
            // and for a replacement.
            planStore.save(dirname, staged)
            staged
        }
        plan = staged
        // A long take fills several slots; say so.
        if (slots > 1) say { it.resources.getQuantityString(R.plurals.camera_msg_slots, slots, order, slots) }
        // A changed slot count shifts every later slot.
        if (previous != null && previous.slots != slots) invalidateFrom(order + 1)
        _joinMode.value = false
        // setEdit publishes itself, so publish runs exactly once either way.
        if (_editOrder.value != null) setEdit(null)
        else publish()
        enqueueFrom(order)
    }
    
    /** Copies the picked clips into the series, one slot each, in order. */
    fun importClips(uris: List<Uri>) {
        // Refused while a take is rolling or finalizing. Taps are blocked for the whole import.
        if (uris.isEmpty() || _isRecording.value || isFinalizing) return
        isFinalizing = true
        launch { importClipsLoop(uris) }
    }
    
    private fun onionSource(order: Int): OnionClip? {
        // The first slot has nothing before it to overlay.
        if (order <= 1) return null
        val spec = spec(order - 1) ?: return null
        return OnionClip(
            file = File(planStore.sessionDir(dirname), spec.rawName),
            startMs = spec.window.startMs,
            endMs = spec.window.endMs,
        )
    }
    
    fun clear() {
        // This also cancels a running tick and any take or import still finalizing.
        parentJob.cancel()
    }
}
