/*
 * Runs the capture screen: it binds a camera for the selected lens and slow-motion factor, shows
 * shot hints and an onion-skin clip, and starts or stops takes whenever the shared controller's
 * record file changes. There are two capture paths. One uses CameraX preview and video use cases,
 * either normal, frame-rate stretched or as a high-speed session; the other, the direct path, uses
 * a HighSpeedCamera drawing into tvHighSpeed. bindLens is the single rebind point: startCamera,
 * switchFacing, setZoom, toggleSlowMotion and the direct-path failure fallback all end in it. All
 * zoom input (pinch, buttons, label tap and drag) goes through setZoom, which clamps the value and
 * may switch lenses, and then through applyZoom. ensureCamera must obtain the camera provider
 * before startCamera runs.
 */
package com.norbero.camjam.screen.main

import android.Manifest
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Range
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.DynamicRange
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.HighSpeedVideoSessionConfig
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapabilities
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.databinding.FragmentCameraBinding
import com.norbero.camjam.extension.awaitKeep
import com.norbero.camjam.extension.isGranted
import com.norbero.camjam.extension.padSystemBars
import com.norbero.camjam.extension.toast
import com.norbero.camjam.montage.FfmpegCommands
import com.norbero.camjam.montage.ShotCut
import com.norbero.camjam.montage.Storyboard
import com.norbero.camjam.screen.StoryboardDialog
import com.norbero.camjam.screen.StoryboardWords
import com.norbero.camjam.service.OnionClip
import com.norbero.camjam.service.PermProvider
import com.norbero.camjam.view.ZoomDial
import com.google.android.material.R as MaterialR
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Holds mutable camera state (lens, zoom, bound camera, direct session) that is only touched on
 * the main thread, from UI callbacks and the view lifecycle scope.
 */
@AndroidEntryPoint(Fragment::class)
class CameraFragment : Hilt_CameraFragment() {

    @Inject
    lateinit var permProvider: PermProvider

    @Inject
    lateinit var preferences: Preferences

    private lateinit var binding: FragmentCameraBinding
    private lateinit var cameraProvider: ProcessCameraProvider
    internal val viewModel: MainViewModel by activityViewModels()

    private lateinit var scaleDetector: ScaleGestureDetector
    private lateinit var videoCapture: VideoCapture<Recorder>

    /**
     * The active CameraX take; it stays null on the direct path, where HighSpeedCamera owns the
     * recording.
     */
    private var recording: Recording? = null
    private var camera: Camera? = null
    /**
     * Set while ensureCamera awaits the provider, so a second launch (from the permission flow and
     * from onResume) returns early instead of starting twice.
     */
    private var cameraStarting = false
    /**
     * Remembers that the user switched the torch on, so bindLens can turn it on again on the newly
     * bound camera; it is cleared when the new camera has no flash or the direct path is used.
     */
    private var torchWanted = false
    /**
     * Non-null exactly while the direct path is in use; camera is null then, because bindLens
     * clears it before calling bindDirect and never assigns it on that path.
     */
    private var highSpeedCamera: HighSpeedCamera? = null
    /**
     * The coroutine that opens the direct session; closeHighSpeed cancels it.
     */
    private var highSpeedJob: Job? = null
    private var displayManager: DisplayManager? = null
    private var level: LevelSensor? = null

    /**
     * Facing used to choose lenses; startCamera may move it to the front camera.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var lenses: CameraLenses? = null
    /**
     * The selected lens; activeLens may return a direct-path variant of it that has the same id.
     */
    private var lens: CameraLenses.Lens? = null
    /**
     * User-facing zoom, kept within zoomRange and converted per lens by ratioFor before it reaches
     * the camera.
     */
    private var zoom = 1f
    private val zoomDrive = CinematicZoom()
    private var zoomJob: Job? = null
    /**
     * Latest drag touch; the zoom loop reads its anchor for the dial.
     */
    private var zoomTouch: ZoomTouch? = null
    /**
     * While true, setZoom never switches lenses, and zoomRange is limited to the active lens's own
     * range.
     */
    private var zoomDragging = false
    /** Lenses usable for the current direct high-speed mode. */
    private var directLenses: List<CameraLenses.Lens> = emptyList()
    /** Zoom at the start of a high-speed take. */
    private var recordZoom = 1f
    private var onionPlayer: ExoPlayer? = null
    /**
     * Upper bound applied to the slow-motion preference before SlowMotion.pick; a direct-path
     * failure lowers it and toggleSlowMotion resets it.
     */
    internal var slowCap = Int.MAX_VALUE
    /**
     * Slow-motion options keyed by factor, rebuilt on every bindLens.
     */
    private var slowChoices: Map<Int, SlowMotion.Choice> = emptyMap()

    /**
     * Keeps the video target rotation and the direct-path transform in line with the display;
     * registered in onResume and removed in onPause.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        override fun onDisplayChanged(displayId: Int) {
            val display = view?.display ?: return
            // Changes are reported for every display; only the one showing this view matters.
            if (display.displayId != displayId) return
            if (::videoCapture.isInitialized) videoCapture.targetRotation = display.rotation
            highSpeedCamera?.updateTransform(display.rotation)
        }
    }
    /**
     * Overlay opacity as 0..1, taken from a percentage preference in onResume; 0 hides the onion
     * clip entirely.
     */
    private var onionAlpha = 0.45f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val inLandscape = resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        binding.clOverlay.padSystemBars(true, true, !inLandscape)
        // Tapping the hint opens the storyboard, and a shot chosen there is handed to
        // controller.editShot.
        binding.llHint.setOnClickListener {
            val controller = viewModel.controller
            StoryboardDialog.show(
                requireContext(),
                controller.recipe.value,
                controller.cuts(),
                controller::status,
            ) { order -> controller.editShot(order) }
        }
        // Bind the preview only once the user grants the camera.
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission that includes camera permission launches ensureCamera in its own
            // coroutine so collection is not blocked; ensureCamera's guards turn repeats into
            // no-ops.
            permProvider.grantedPerms.filter { it.cameraPermission }.collect {
                viewLifecycleOwner.lifecycleScope.launch { ensureCamera() }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // startRecording stops any running take before it starts, so a new file replaces the
            // old take directly.
            viewModel.controller.recordFile.collect { file ->
                if (file != null) startRecording(file) else stopRecording()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val c = viewModel.controller
            // The five flows serve only as a trigger; each value is re-read through .value, and an
            // inspected shot takes priority over the current-shot hint.
            combine(c.currentShot, c.editOrder, c.joinMode, c.speedFactor, c.inspectOrder) { _, _, _, _, _ -> Unit }
                .collect {
                    val inspect = c.inspectOrder.value
                    if (inspect != null) {
                        showInspected(inspect)
                    } else {
                        val shot = c.currentShot.value
                        updateHint(shot?.let { c.cut(it.order) }, c.editOrder.value != null, c.joinMode.value)
                    }
                }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.controller.onionSource.collect { updateOnion(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.controller.isRecording.collect { onRecordingChanged(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.zoomTouch.collect(::onZoomTouch)
        }

        // Pinching scales the zoom multiplicatively: at 2.0× a scale factor of 1.1 requests 2.2×.
        scaleDetector = ScaleGestureDetector(
            requireContext(),
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    setZoom(zoom * detector.scaleFactor)
                    return true
                }
            }
        )
        // Returning true consumes every touch, so the detector sees full gesture sequences on
        // either surface.
        binding.preview.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            true
        }
        binding.tvHighSpeed.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            true
        }
        // A resize of the direct-path view needs a new transform for the current rotation.
        binding.tvHighSpeed.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            highSpeedCamera?.updateTransform(displayRotation())
        }
        // Steps are multiplicative: 1.0 → 1.25 → 1.5625, and zoom out divides by the same 1.25.
        binding.btnZoomIn.setOnClickListener { setZoom(zoom * ZOOM_STEP) }
        binding.btnZoomOut.setOnClickListener { setZoom(zoom / ZOOM_STEP) }
        binding.tvZoom.setOnClickListener { setZoom(1f) }
        binding.btnSwitch.setOnClickListener { switchFacing() }
        binding.btnTorch.setOnClickListener { toggleTorch() }
        binding.btnSlowmo.setOnClickListener { toggleSlowMotion() }
        // Before lenses are known this disables both zoom buttons.
        updateZoomControls()
    }

    /**
     * Rebinds everything for lens: it tears down the old camera, probes high-speed and direct
     * capabilities, builds slowChoices, picks a factor, and then takes either the direct path or
     * the CameraX path. It may call itself after switching lens, and each such call starts over
     * from the teardown.
     */
    internal fun bindLens() {
        val target = lens ?: return
        // The direct session and its take are closed before CameraX unbinds, and observers on the
        // old camera are removed so they cannot update the UI for a camera that is no longer used.
        closeHighSpeed()
        cameraProvider.unbindAll()
        camera?.cameraInfo?.torchState?.removeObservers(viewLifecycleOwner)
        camera?.cameraInfo?.cameraState?.removeObservers(viewLifecycleOwner)
        camera = null
        viewModel.controller.isCameraBound = false
        // Null capabilities give an empty map, which means no high-speed choice for this lens.
        val highSpeedModes = Recorder.getHighSpeedVideoCapabilities(target.info)
        // Each quality maps to the frame-rate ranges its probe reported; a failed probe yields an
        // empty list for that quality.
        val highSpeed = highSpeedModes?.let(::highSpeedQualities).orEmpty()
            .associateWith { highSpeedRanges(target, it) }
        val direct = directSizes(target.id)
        // Choices merge three sources: high-speed session ranges, the lens's ordinary frame-rate
        // ranges, and direct-path sizes that are not blocked.
        val choices = SlowMotion.choices(
            highSpeed.values.flatten().distinct(),
            target.info.supportedFrameRateRanges
                .map { it.lower..it.upper },
            SlowMotion.directRanges(direct),
        )
        slowChoices = choices
        // A null result leaves choice null, and the rest of the method treats that as factor 1.
        val factor = SlowMotion.pick(
            minOf(preferences.slowMotionFactor, slowCap),
            choices.keys,
        )
        val choice = factor?.let(choices::getValue)
        binding.btnSlowmo.visibility = if (choices.isEmpty()) View.GONE else View.VISIBLE
        if (choice?.path == SlowMotion.Path.DIRECT) {
            // Hosts are the same-facing lenses that have a direct size at the choice's top frame
            // rate, with the target always included.
            val hosts = lenses?.lenses(lensFacing).orEmpty().filter {
                it.id == target.id || SlowMotion.directSize(directSizes(it.id), choice.fps.last) != null
            }
            directLenses = hosts.map(CameraLenses.Lens::withoutWider)
            // Zoom is clamped to the combined range of the hosts before the covering lens is
            // chosen.
            zoom = zoom.coerceIn(CameraLenses.range(directLenses))
            val best = CameraLenses.bestFor(directLenses, zoom)
            // Switch to the lens that covers the current zoom.
            if (best != null && best.id != target.id) {
                lens = lenses?.lenses(lensFacing)?.first { it.id == best.id }
                bindLens()
                return
            }
            val size = SlowMotion.directSize(direct, choice.fps.last)!!
            bindDirect(target, choice, size)
            return
        }
        directLenses = emptyList()
        binding.tvHighSpeed.visibility = View.GONE
        binding.preview.visibility = View.VISIBLE
        // The first quality whose probed ranges contain the picked range supplies the recorder
        // quality.
        val highSpeedQuality = choice?.takeIf { it.path == SlowMotion.Path.HIGH_SPEED }
            ?.let { picked -> highSpeed.entries.first { picked.fps in it.value }.key }
        // On the stretch path the chosen range becomes the target frame rate of both preview and
        // video.
        val stretched = choice?.takeIf { it.path == SlowMotion.Path.STRETCH }?.let {
            Range(it.fps.first, it.fps.last)
        }
        // High-speed uses exactly its quality; otherwise FHD is tried, then HD, with fallback for
        // lower or higher quality than HD.
        val recorder = Recorder.Builder().run {
            highSpeedQuality?.let { setQualitySelector(QualitySelector.from(it)) }
                ?: setQualitySelector(
                    QualitySelector.fromOrderedList(
                        listOf(Quality.FHD, Quality.HD),
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.HD),
                    )
                )
        }.build()
        videoCapture = VideoCapture.Builder(recorder).apply {
            if (stretched != null) setTargetFrameRate(stretched)
        }.build()
        val preview = Preview.Builder().apply {
            if (stretched != null) setTargetFrameRate(stretched)
        }.build()
        preview.setSurfaceProvider(binding.preview.surfaceProvider)
        try {
            // Rotation is set before binding, so the first take already has the current
            // orientation.
            view?.display?.rotation?.let { videoCapture.targetRotation = it }
            val bound = if (highSpeedQuality != null) {
                bindHighSpeed(target, preview, choice!!.fps)
            } else {
                cameraProvider.bindToLifecycle(
                    this, target.selector, preview, videoCapture
                )
            }
            val factor = choice?.factor ?: 1
            camera = bound
            // speedFactor always carries the factor, but stretchFactor does so only on the stretch
            // path. For example, high-speed ×4 gives speed 4 and stretch 1, while stretch ×2 gives
            // 2 and 2.
            viewModel.controller.speedFactor.value = factor
            viewModel.controller.stretchFactor = if (stretched != null) factor else 1
            viewModel.controller.isCameraBound = true
            updateSlowmoButton(factor > 1)
            binding.btnTorch.visibility =
                if (bound.cameraInfo.hasFlashUnit()) View.VISIBLE else View.GONE
            // The torch button is enabled here; bindDirect disables it.
            setTorchEnabled(true)
            bound.cameraInfo.torchState.observe(viewLifecycleOwner, ::updateTorchButton)
            // Reapply the zoom whenever this camera (re)opens.
            bound.cameraInfo.cameraState.observe(viewLifecycleOwner) { state ->
                if (state.type == CameraState.Type.OPEN && camera === bound) {
                    applyZoom()
                }
            }
            if (torchWanted && bound.cameraInfo.hasFlashUnit()) {
                bound.cameraControl.enableTorch(true)
            } else {
                torchWanted = false
            }
            applyZoom()
        } catch (e: Throwable) {
            Timber.e(e)
            requireContext().toast(getString(R.string.camera_start_failed, e.message))
        }
    }

    /**
     * Clamps the request and, when not recording or dragging, switches to another lens if the
     * active one does not cover the new zoom; otherwise it only applies the zoom.
     */
    private fun setZoom(requested: Float) {
        val ls = lenses ?: return
        val current = activeLens() ?: return
        zoom = requested.coerceIn(zoomRange())
        if (!viewModel.controller.isRecording.value && !zoomDragging &&
            !current.covers(zoom)
        ) {
            // On the direct path only direct-capable lenses are candidates.
            val target = if (highSpeedCamera != null) {
                CameraLenses.bestFor(directLenses, zoom)
            } else {
                ls.bestFor(lensFacing, zoom)
            }
            // The lens is only switched when the candidate differs; bindLens applies the zoom
            // itself, hence the early return.
            if (target != null && target.id != current.id) {
                lens = ls.lenses(lensFacing).first { it.id == target.id }
                bindLens()
                return
            }
        }
        applyZoom()
    }

    override fun onResume() {
        super.onResume()
        // Restore an unbound camera.
        if (camera == null && highSpeedCamera == null && requireContext().isGranted(Manifest.permission.CAMERA)) {
            viewLifecycleOwner.lifecycleScope.launch { ensureCamera() }
        }
        displayManager = requireContext().getSystemService(DisplayManager::class.java)
            ?.also { it.registerDisplayListener(displayListener, null) }
        // A stored 45 gives 0.45; values outside 0..100 are clamped first, so 150 gives 1.0.
        onionAlpha = preferences.onionAlpha.coerceIn(0, 100) / 100f
        // While recording, the overlay stays faded as set by onRecordingChanged.
        if (!viewModel.controller.isRecording.value) binding.pvOnion.alpha = onionAlpha
        binding.guides.showGrid = preferences.showGrid
        binding.guides.showLevel = preferences.showLevel
        if (preferences.showLevel) {
            // The sensor is created on each resume and stopped in onPause; with no view attached
            // the rotation reads as 0.
            level = LevelSensor(requireContext(), { view?.display?.rotation ?: 0 }) {
                binding.guides.rollDegrees = it
            }.also { it.start() }
        }
    }

    override fun onPause() {
        level?.stop()
        level = null
        displayManager?.unregisterDisplayListener(displayListener)
        displayManager = null
        super.onPause()
    }

    /**
     * Shows tvHighSpeed in place of the CameraX preview and opens the HighSpeedCamera
     * asynchronously in highSpeedJob; speed and stretch factors are set before the open finishes.
     */
    private fun bindDirect(lens: CameraLenses.Lens, choice: SlowMotion.Choice, size: Pair<Int, Int>) {
        binding.preview.visibility = View.GONE
        binding.tvHighSpeed.visibility = View.VISIBLE
        // The torch is not available on this path.
        binding.btnTorch.visibility =
            if (lens.info.hasFlashUnit()) View.VISIBLE else View.GONE
        setTorchEnabled(false)
        // A state other than TorchState.ON draws the torch as off.
        updateTorchButton(0)
        torchWanted = false
        val hs = HighSpeedCamera(
            requireContext(), lens.id, size.first, size.second, choice.fps.last, binding.tvHighSpeed,
        )
        highSpeedCamera = hs
        updateSlowmoButton(true)
        viewModel.controller.speedFactor.value = choice.factor
        viewModel.controller.stretchFactor = choice.factor
        highSpeedJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                hs.open(displayRotation())
                // The camera counts as bound only once the open has succeeded.
                viewModel.controller.isCameraBound = true
                applyZoom()
            } catch (e: Exception) {
                // Cancellation, including the one from closeHighSpeed, must propagate rather than
                // be treated as a camera failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Timber.e(e, "high-speed camera")
                // Close first so a half-open session is not left behind.
                closeHighSpeed()
                // Block this lens and factor, then fall back to the next factor.
                val factor = choice.factor
                // Fallback only happens when a larger factor exists. The entry is stored as
                // "id@factor" after a comma, and blockedHighSpeed drops the blank pieces this
                // leaves; slowCap becomes SlowMotion.next of the failed factor, and the rebind
                // then skips the blocked size.
                if (factor < (slowChoices.keys.maxOrNull() ?: factor)) {
                    preferences.highSpeedBlocked += ",${lens.id}@$factor"
                    slowCap = SlowMotion.next(factor, slowChoices.keys)
                    bindLens()
                } else {
                    requireContext().toast(getString(R.string.camera_start_failed, e.message))
                }
            }
        }
    }

    /**
     * Builds the lens set from the provider's cameras, picks a default lens, and shows the switch
     * button only when both facings exist.
     */
    private fun startCamera() {
        val selectable = CameraLenses(cameraProvider.availableCameraInfos)
        lenses = selectable
        // If neither facing has a default, lens stays null and bindLens returns at once.
        lens = selectable.default(lensFacing)
            // Fall back to the front camera when the preferred facing has none.
            ?: selectable.default(CameraSelector.LENS_FACING_FRONT)?.also {
                lensFacing = CameraSelector.LENS_FACING_FRONT
            }
        binding.btnSwitch.visibility =
            if (selectable.hasFacing(CameraSelector.LENS_FACING_FRONT) &&
                selectable.hasFacing(CameraSelector.LENS_FACING_BACK)
            ) View.VISIBLE else View.GONE
        bindLens()
    }

    /**
     * Plays the source's clipped time range muted in the overlay. A null source or zero opacity
     * hides the overlay and empties the player.
     */
    internal fun updateOnion(source: OnionClip?) {
        if (source == null || onionAlpha <= 0f) {
            binding.pvOnion.visibility = View.GONE
            onionPlayer?.stop()
            onionPlayer?.clearMediaItems()
            return
        }
        // One player is built on first use, attached to the view and then reused.
        val player = onionPlayer ?: ExoPlayer.Builder(requireContext()).build()
            .also {
                it.volume = 0f
                binding.pvOnion.player = it
                onionPlayer = it
            }
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(Uri.fromFile(source.file))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(source.startMs)
                        .setEndPositionMs(source.endMs)
                        .build()
                )
                .build()
        )
        player.prepare()
        player.playWhenReady = true
        binding.pvOnion.visibility = View.VISIBLE
    }

    /**
     * Shows the inspected shot's status and storyboard line; open-ended recipes pass no shot
     * total.
     */
    internal fun showInspected(order: Int) {
        val controller = viewModel.controller
        val recipe = controller.recipe.value
        val cut = controller.cut(order) ?: return
        val state = getString(
            when (controller.status(order)) {
                Storyboard.Status.RECORDED -> R.string.camera_status_recorded
                Storyboard.Status.NEXT -> R.string.camera_status_next
                Storyboard.Status.PLANNED -> R.string.camera_status_planned
            }
        )
        val line = Storyboard.line(
            cut,
            if (recipe.openEnded) null else recipe.shots.size,
            StoryboardWords(requireContext()),
        )
        binding.tvShot.text = "$state · $line"
        val hint = cut.shot.hint
        // A blank hint falls back to the recipe name.
        binding.tvHint.text = if (hint.isBlank()) recipe.name else hint
    }

    /**
     * Builds the shot line from optional parts joined by " · ". A null part is skipped, so a speed
     * factor of 1 or a tail extension of 0 adds nothing; a null cut shows the end-of-recipe
     * message.
     */
    internal fun updateHint(cut: ShotCut?, isEdit: Boolean, isJoin: Boolean) {
        val recipe = viewModel.controller.recipe.value
        if (cut == null) {
            binding.tvShot.text = recipe.name
            binding.tvHint.text = getString(
                if (recipe.openEnded) R.string.camera_track_ended else R.string.camera_all_shot
            )
            return
        }
        val shot = cut.shot
        val edit = if (!isEdit) {
            null
        } else {
            getString(
                if (viewModel.controller.isRecorded(shot.order)) R.string.camera_retake else R.string.camera_slot
            )
        }
        val join = when {
            !isJoin -> null
            // Join labels name the previous shot, order minus one.
            cut.headAnchored -> getString(R.string.camera_join_motion, shot.order - 1)
            else -> getString(R.string.camera_join, shot.order - 1)
        }
        val count = if (recipe.openEnded) {
            val free = viewModel.controller.slotsAvailable()
            // The plural form follows the count of free slots.
            resources.getQuantityString(R.plurals.camera_shot_open, free, shot.order, free)
        } else {
            getString(R.string.camera_shot_of, shot.order, recipe.shots.size)
        }
        val factor = viewModel.controller.speedFactor.value
        binding.tvShot.text = listOfNotNull(
            edit,
            join,
            count,
            StoryboardWords(requireContext()).type(shot.type),
            getString(R.string.camera_target, FfmpegCommands.seconds(cut.targetMs)),
            factor.takeIf { it > 1 }?.let { getString(R.string.camera_slow_mo_factor, it) },
            cut.tailExtMs.takeIf { it > 0L }?.let {
                getString(R.string.camera_transition_tail, FfmpegCommands.seconds(it))
            },
            shot.sound.takeIf { it.hasOriginal }?.let {
                getString(R.string.camera_sound, Math.round(it.original * 100))
            },
        ).joinToString(" · ")
        val hint = shot.hint
        binding.tvHint.text = if (hint.isBlank()) recipe.name else hint
    }

    internal fun onRecordingChanged(isRecording: Boolean) {
        // Cancelling first stops a running fade from overriding the restored alpha; the fade to 0
        // takes 500 ms, while restoring is instant.
        binding.pvOnion.animate().cancel()
        if (isRecording) {
            binding.pvOnion.animate().alpha(0f).setDuration(500L).start()
        } else {
            binding.pvOnion.alpha = onionAlpha
        }
        binding.btnSwitch.isEnabled = !isRecording
        binding.btnSwitch.alpha = if (isRecording) 0.4f else 1f
        // zoomRange depends on the recording state, so the buttons are re-evaluated.
        updateZoomControls()
    }

    /**
     * Ignored while recording; when the other facing has no camera it shows a toast; otherwise
     * zoom resets to 1× and the camera rebinds.
     */
    private fun switchFacing() {
        val ls = lenses ?: return
        if (viewModel.controller.isRecording.value) return
        val facing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        val next = ls.default(facing) ?: run {
            requireContext().toast(getString(R.string.camera_no_second))
            return
        }
        lensFacing = facing
        lens = next
        zoom = 1f
        bindLens()
    }

    internal suspend fun ensureCamera() {
        // Returns at once when either path is bound or a start is already in progress.
        if (camera != null || highSpeedCamera != null || cameraStarting) return
        cameraStarting = true
        try {
            if (!::cameraProvider.isInitialized) {
                cameraProvider =
                    ProcessCameraProvider.getInstance(requireContext().applicationContext)
                        .awaitKeep()
            }
            // The view may have been destroyed while the provider was awaited.
            if (view != null) startCamera()
        } catch (e: Throwable) {
            Timber.e(e)
            context?.let { it.toast(it.getString(R.string.camera_x_init_failed, e.message)) }
        } finally {
            // Cleared even after a failure so later calls can retry.
            cameraStarting = false
        }
    }

    /**
     * Entries have the form "lens id@factor"; blank pieces from leading commas are dropped.
     */
    internal fun blockedHighSpeed(): Set<String> =
        preferences.highSpeedBlocked.split(',').filter { it.isNotBlank() }.toSet()

    private fun directSizes(id: String) =
        SlowMotion.unblocked(id, HighSpeedCamera.sizes(requireContext(), id), blockedHighSpeed())

    /**
     * Stops the take first so the direct recording is finalized through stopRecording, then
     * cancels the opener and closes the session.
     */
    private fun closeHighSpeed() {
        val hsc = highSpeedCamera ?: return
        stopRecording()
        highSpeedJob?.cancel()
        highSpeedJob = null
        highSpeedCamera = null
        hsc.close()
        viewModel.controller.isCameraBound = false
    }

    internal fun displayRotation() = view?.display?.rotation ?: 0

    /**
     * On the direct path the entry in directLenses with the same id replaces the selected lens.
     */
    private fun activeLens() =
        lens?.let { current -> directLenses.find { it.id == current.id } ?: current }

    /**
     * While a direct take runs, the range is the record-start zoom up to three times it (2× gives
     * 2..6). While recording on CameraX or while dragging, it is the active lens's own range, so
     * no lens switch is needed. Otherwise it spans the direct lenses or all lenses of the facing.
     */
    private fun zoomRange(): ClosedFloatingPointRange<Float> {
        val ls = lenses ?: return 1f..1f
        val current = activeLens() ?: return 1f..1f
        return when {
            highSpeedCamera != null && viewModel.controller.isRecording.value ->
                recordZoom..recordZoom * 3f
            viewModel.controller.isRecording.value || zoomDragging -> current.minZoom..current.maxZoom
            highSpeedCamera != null -> CameraLenses.range(directLenses)
            else -> ls.range(lensFacing)
        }
    }

    /** Starts or updates a drag-driven zoom. */
    internal fun onZoomTouch(touch: ZoomTouch?) {
        zoomTouch = touch
        if (touch == null) {
            // Lifting ends the drag; the zoom loop finishes once the drive settles.
            zoomDragging = false
            return
        }
        if (!zoomDragging) {
            zoomDragging = true
            // The drive starts from the current zoom only at drag start; later touches just re-aim
            // it.
            zoomDrive.begin(zoom)
        }
        zoomDrive.aim(touch.dpUp, zoomRange())
        // Only one loop runs; it clears zoomJob when it ends.
        if (zoomJob == null) startZoomLoop()
    }

    private fun startZoomLoop() {
        zoomJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Two frames are awaited to get a first time delta.
                var last = awaitFrame()
                var now = awaitFrame()
                while (true) {
                    // Frame times are in nanoseconds, so a 16,666,667 ns gap advances the drive by
                    // about 0.0167 s.
                    setZoom(zoomDrive.advance((now - last) / 1_000_000_000f))
                    last = now
                    val bounds = zoomRange()
                    val touch = zoomTouch
                    // After lift zoomTouch is null, so the dial hides while the zoom keeps
                    // settling.
                    viewModel.zoomDial.value = touch?.let {
                        ZoomDial(
                            it.anchorX,
                            it.anchorY,
                            zoomDrive.origin,
                            zoom,
                            zoomDrive.target,
                            bounds.start,
                            bounds.endInclusive,
                        )
                    }
                    // The loop outlives the finger until the drive settles.
                    if (!zoomDragging && zoomDrive.settled) break
                    now = awaitFrame()
                }
            } finally {
                // Clears the dial and the job so the next touch starts a fresh loop.
                viewModel.zoomDial.value = null
                zoomJob = null
            }
        }
    }

    /** Applies the current zoom to the bound camera. */
    internal fun applyZoom() {
        val current = activeLens() ?: return
        // camera is null on the direct path, so only one of the two camera calls acts.
        camera?.cameraControl?.setZoomRatio(current.ratioFor(zoom))
        // While recording, the high-speed camera zooms digitally relative to the zoom at record start.
        highSpeedCamera?.let {
            if (viewModel.controller.isRecording.value) {
                // Starting a take at 2× and zooming to 3× gives digital zoom 1.5.
                it.setDigitalZoom(zoom / recordZoom)
            } else {
                it.setZoom(current.ratioFor(zoom))
            }
        }
        updateZoomControls()
    }

    private fun updateZoomControls() {
        val ls = lenses
        val current = lens
        // Locale.US keeps the decimal separator a dot.
        binding.tvZoom.text = String.format(Locale.US, "%.1f×", zoom)
        if (ls == null || current == null) {
            binding.btnZoomIn.isEnabled = false
            binding.btnZoomOut.isEnabled = false
            return
        }
        val range = zoomRange()
        // The 0.01 margin disables a button when zoom sits at a limit apart from float rounding.
        binding.btnZoomIn.isEnabled = zoom < range.endInclusive - 0.01f
        binding.btnZoomOut.isEnabled = zoom > range.start + 0.01f
        binding.btnZoomIn.alpha = if (binding.btnZoomIn.isEnabled) 1f else 0.4f
        binding.btnZoomOut.alpha = if (binding.btnZoomOut.isEnabled) 1f else 0.4f
    }

    /** Binds a high-speed session for the given frame rate range. */
    private fun bindHighSpeed(
        lens: CameraLenses.Lens,
        preview: Preview,
        fps: IntRange,
    ): Camera {
        val config = HighSpeedVideoSessionConfig.Builder(videoCapture)
            .setPreview(preview)
            .setSlowMotionEnabled(true)
            .setFrameRateRange(Range(fps.first, fps.last))
            .build()
        // The session config is bound in place of individual use cases.
        return cameraProvider.bindToLifecycle(this, lens.selector, config)
    }

    /** Treat a probe failure as "no high-speed support" rather than crashing. */
    private fun highSpeedRanges(lens: CameraLenses.Lens, quality: Quality) = runCatching {
        // This capture is only built to ask the lens which frame rates this quality supports; it
        // is never bound.
        val capture = VideoCapture.Builder(
            Recorder.Builder().setQualitySelector(QualitySelector.from(quality)).build()
        ).build()
        val config = HighSpeedVideoSessionConfig.Builder(capture)
            .setPreview(Preview.Builder().build())
            .setSlowMotionEnabled(true)
            .build()
        lens.info.getSupportedFrameRateRanges(config).map { it.lower..it.upper }
    }.onFailure { Timber.w(it, "high-speed frame rates") }.getOrDefault(emptyList())

    /** Preferred qualities first, then the rest the lens supports. */
    private fun highSpeedQualities(capabilities: VideoCapabilities): List<Quality> {
        val qualities = capabilities.getSupportedQualities(DynamicRange.SDR)
        // With supported [UHD, HD] the result is [HD, UHD].
        return (listOf(Quality.FHD, Quality.HD, Quality.SD).filter { it in qualities } + qualities).distinct()
    }

    /**
     * Ignored while recording; otherwise it stores the next factor, clears the cap, rebinds
     * synchronously and toasts the resulting mode.
     */
    private fun toggleSlowMotion() {
        if (viewModel.controller.isRecording.value) {
            return
        }
        preferences.slowMotionFactor = SlowMotion.next(
            viewModel.controller.speedFactor.value,
            slowChoices.keys,
        )
        slowCap = Int.MAX_VALUE
        bindLens()
        // Read after bindLens, since the bind sets the factor actually in effect, which may differ
        // from the stored preference.
        val factor = viewModel.controller.speedFactor.value
        val stretched = viewModel.controller.stretchFactor
        val fps = SlowMotion.captureFps(factor)
        val message = when (SlowMotion.mode(factor, stretched)) {
            SlowMotion.Mode.OFF -> getString(R.string.camera_slow_mo_off)
            SlowMotion.Mode.STRETCH -> getString(R.string.camera_slow_mo_stretch, factor, fps)
            SlowMotion.Mode.HIGH_SPEED -> getString(R.string.camera_slow_mo_high_speed, factor, fps)
        }
        requireContext().toast(message)
    }

    private fun updateSlowmoButton(on: Boolean) = tint(binding.btnSlowmo, on)

    /**
     * Primary colour marks the on state; otherwise the plain icon colour is used.
     */
    private fun tint(button: ImageButton, on: Boolean) {
        button.imageTintList = ColorStateList.valueOf(
            if (on) {
                MaterialColors.getColor(button, MaterialR.attr.colorPrimary)
            } else {
                ContextCompat.getColor(requireContext(), R.color.camera_icon)
            }
        )
    }

    /**
     * Works only on the CameraX path; it flips the current state and records the wish for later
     * rebinds.
     */
    private fun toggleTorch() {
        val c = camera ?: return
        if (!c.cameraInfo.hasFlashUnit()) return
        torchWanted =
            c.cameraInfo.torchState.value != TorchState.ON
        c.cameraControl.enableTorch(torchWanted)
    }

    private fun setTorchEnabled(enabled: Boolean) {
        binding.btnTorch.isEnabled = enabled
        binding.btnTorch.alpha = if (enabled) 1f else 0.4f
    }

    private fun updateTorchButton(state: Int?) {
        val on = state == TorchState.ON
        binding.btnTorch.setImageResource(
            if (on) {
                R.drawable.ic_baseline_flash_on_24
            } else {
                R.drawable.ic_baseline_flash_off_24
            }
        )
        tint(binding.btnTorch, on)
    }

    /**
     * Stops any take first. On the direct path a start failure is reported as a failed take of 0
     * ms. On CameraX, audio is recorded only with the audio permission and a speed factor of 1.
     */
    internal fun startRecording(file: File) {
        val ctx = requireContext()
        stopRecording()
        val hsc = highSpeedCamera
        if (hsc != null) {
            // Digital zoom during the take is relative to this.
            recordZoom = zoom
            try {
                hsc.startRecording(file, displayRotation()) {
                    viewModel.controller.onRecordStarted()
                }
            } catch (e: Throwable) {
                Timber.e(e, "high-speed recording")
                viewModel.controller.onRecordFinished(file, true, 0L)
            }
            return
        }
        val pending =
            videoCapture.output.prepareRecording(
                ctx, FileOutputOptions.Builder(file).build()
            )
        if (ctx.isGranted(Manifest.permission.RECORD_AUDIO) &&
            viewModel.controller.speedFactor.value == 1
        ) {
            pending.withAudioEnabled()
        }
        // Events arrive on the main thread; a finalized stretched take also writes a frame-timing
        // report when debug reports are on, and every event goes to the controller.
        recording = pending.start(ContextCompat.getMainExecutor(ctx)) { event ->
            if (preferences.debugReports && event is VideoRecordEvent.Finalize &&
                viewModel.controller.stretchFactor > 1
            ) {
                saveHighSpeedReport(
                    "CamJam ×${viewModel.controller.stretchFactor} (CameraX), " +
                        "${Build.MANUFACTURER} ${Build.MODEL}\n${
                            runCatching { FrameTimes.fileReport(file) }
                                .getOrElse { "report failed: $it" }
                        }"
                )
            }
            viewModel.controller.onRecordEvent(event)
        }
    }

    internal fun stopRecording() {
        recording?.stop()
        recording = null
        // A null result means nothing was recording on the direct path.
        highSpeedCamera?.stopRecording()?.let { result ->
            if (preferences.debugReports) saveHighSpeedReport(result.report)
            viewModel.controller.onRecordFinished(result.file, result.failed, result.realMs, result.zoom)
            // Reapply the zoom once the take has ended.
            view?.post(::applyZoom)
        }
    }

    /**
     * Uses the application context and the fragment's scope, so the write can finish after the
     * view is gone.
     */
    private fun saveHighSpeedReport(report: String) {
        val ctx = requireContext().applicationContext
        lifecycleScope.launch(Dispatchers.IO) { writeHighSpeedReport(ctx, report) }
    }

    override fun onStop() {
        // The CameraX camera follows this fragment's lifecycle, while the direct session has to be
        // closed explicitly here.
        viewModel.controller.stopRecord()
        closeHighSpeed()
        super.onStop()
    }

    /**
     * Releases the onion player and unbinds CameraX along with the direct session.
     */
    override fun onDestroyView() {
        closeHighSpeed()
        viewModel.zoomDial.value = null
        if (::cameraProvider.isInitialized) cameraProvider.unbindAll()
        binding.pvOnion.player = null
        onionPlayer?.release()
        onionPlayer = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Each zoom button press multiplies or divides the zoom by this factor.
         */
        private const val ZOOM_STEP = 1.25f
    }
}
