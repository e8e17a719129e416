/*
 * Ties the camera screen to a `ShortsController` held by `MainViewModel`. Only on the first
 * creation does it add the camera fragment, ask for the camera and microphone permissions, show
 * the welcome or the start chooser and offer an update. The strip is refilled from the
 * controller's cells when the plan version or the inspected order changes, on resume and after
 * each strip gesture. Touches on the record button either click it or feed `zoomTouch`, whose
 * resulting dial is drawn above the finger. Rendering runs `VideoWorker` and opens
 * `PlayerFragment` on its output.
 */
package com.norbero.camjam.screen.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.extension.isGranted
import com.norbero.camjam.extension.secondsText
import com.norbero.camjam.extension.toast
import com.norbero.camjam.recipe.RecipeCatalog
import com.norbero.camjam.recipe.RecipeRepository
import com.norbero.camjam.screen.PlayerFragment
import com.norbero.camjam.screen.StripAdapter
import com.norbero.camjam.screen.StripMenu
import com.norbero.camjam.screen.StripTouchCallback
import com.norbero.camjam.screen.settings.SettingsActivity
import com.norbero.camjam.service.PermProvider
import com.norbero.camjam.service.AppUpdater
import com.norbero.camjam.service.ShortsController
import com.norbero.camjam.service.VideoWorker
import com.norbero.camjam.view.ZoomDial
import androidx.work.WorkInfo
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Provider
import kotlin.math.abs
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The camera screen: the camera fragment, the strip of takes, the record button (dragged up or
 * down it zooms), the take's countdown and the way to Settings; the welcome on first launch and the
 * start dialog for a recipe with no series yet.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var preferences: Preferences
    @Inject lateinit var recipes: RecipeRepository
    @Inject lateinit var catalog: RecipeCatalog
    @Inject lateinit var permProvider: PermProvider
    /**
     * Through the `Provider`, a controller is built only when the ViewModel factory runs, so one
     * controller lasts as long as the ViewModel.
     */
    @Inject lateinit var controllers: Provider<ShortsController>
    @Inject lateinit var updater: AppUpdater

    // The fragment reads this ViewModel through activityViewModels, so the activity creates it first.
    private val viewModel: MainViewModel by viewModels {
        viewModelFactory { initializer { MainViewModel(controllers.get()) } }
    }
    private val strip = StripAdapter()
    private val menu = StripMenu()
    private lateinit var rvStrip: RecyclerView
    /** Set by a delete until it is undone, so the strip menu offers the undo. */
    private var undoable = false

    /**
     * Whatever the user answers, the permissions are published again.
     */
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { publishPerms() }
    private val pickVideos = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.controller.importClips(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val c = viewModel.controller
        // On a recreation, the fragment manager brings back the camera fragment, and the welcome,
        // the start chooser and the update offer are not shown again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fl_camera, CameraFragment()).commit()
            askPerms.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            if (!preferences.welcomeDone) {
                Welcome(this, preferences, recipes, catalog, { c.syncWithPreferences() }, ::showStrip).show()
            } else if (preferences.sessionDirname.isBlank()) {
                showStart()
            }
            // A null offer shows nothing.
            lifecycleScope.launch { updater.offer()?.let { UpdateOfferDialog.of(it).show(supportFragmentManager, "update_offer") } }
        }
        rvStrip = findViewById(R.id.rv_strip)
        rvStrip.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvStrip.adapter = strip
        // Gestures are off while recording, and only recorded shots can be swiped. A cell with no
        // positive order, such as an empty tail cell, gives no drop order.
        ItemTouchHelper(StripTouchCallback(
            strip,
            enabled = { !c.isRecording.value },
            canSwipe = c::isRecorded,
            dropOrder = { cell -> cell.order.takeIf { it > 0 } },
            onMove = { from, to -> c.moveShot(from, to); showStrip() },
            onTap = { order -> c.toggleInspect(order); showStrip(); showStripMenu(order) },
            onSwipe = { order -> delete(order); showStrip() },
        )).attachToRecyclerView(rvStrip)
        findViewById<View>(R.id.btn_render).setOnClickListener { render() }
        findViewById<View>(R.id.btn_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        val record = findViewById<View>(R.id.btn_record)
        record.setOnClickListener { c.toggleRecord() }
        record.setOnTouchListener(::onRecordTouch)
        val tick = findViewById<TextView>(R.id.tv_tick)
        lifecycleScope.launch {
            // The collectors stop when the activity stops and restart when it starts, so no toast
            // or view update runs in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { c.message.collect { toast(it(this@MainActivity)) } }
                launch { c.isRecording.collect { record.isSelected = it } }
                // The combine serves only as a trigger: a change in either value redraws the
                // strip.
                launch { combine(c.planVersion, c.inspectOrder) { _, _ -> }.collect { showStrip() } }
                launch { viewModel.zoomDial.collect(::showDial) }
                launch {
                    c.tick.collect {
                        tick.isVisible = it != null
                        // A positive remaining time shows the countdown; after it runs out, the
                        // overrun shows with a plus sign.
                        if (it != null) tick.text = if (it.remainingMs > 0) secondsText(it.remainingMs) else "+" + secondsText(it.overrunMs)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings may have switched the series or the recipe, or granted a permission.
        viewModel.controller.syncWithPreferences()
        publishPerms()
        showStrip()
    }

    private fun publishPerms() {
        permProvider.grantedPerms.value = PermProvider.Perms(
            isGranted(Manifest.permission.CAMERA), isGranted(Manifest.permission.RECORD_AUDIO),
        )
    }

    private fun showStart() {
        StartChooser(this, recipes, viewModel.controller.recipe.value) { pickVideos.launch("video/*") }.show()
    }

    private fun showStrip() {
        val c = viewModel.controller
        strip.submit(c.stripCells(), c.inspectOrder.value)
        // The render button appears only when at least one cut has been recorded.
        findViewById<View>(R.id.btn_render).isVisible = c.cuts().any { c.isRecorded(it.order) }
    }

    /** Renders the series and plays the result. */
    private fun render() {
        val c = viewModel.controller
        val dir = c.planStore.sessionDir(c.dirname)
        toast(getString(R.string.main_rendering))
        lifecycleScope.launch {
            // The wait lasts until the work reaches a finished state. Because the predicate needs
            // a non-null info, the `!!` always holds.
            val info = VideoWorker.launch(this@MainActivity, c.dirname).first { it?.state?.isFinished == true }!!
            val name = info.outputData.getString("filename")
            // A failed or cancelled render, or one with no output name, ends with a toast.
            if (info.state != WorkInfo.State.SUCCEEDED || name == null) {
                toast(getString(R.string.main_render_failed))
                return@launch
            }
            // The player is added to the back stack, so back returns to the camera.
            supportFragmentManager.beginTransaction().replace(R.id.fl_player, PlayerFragment.of(File(dir, name)))
                .addToBackStack(null).commit()
        }
    }

    /** The take's actions on a tapped strip cell. */
    private fun showStripMenu(order: Int) {
        val c = viewModel.controller
        // When no holder is bound for that position, the menu anchors on the strip itself.
        val anchor = rvStrip.findViewHolderForAdapterPosition(strip.positionOf(order))?.itemView ?: rvStrip
        // `listOfNotNull` drops the items whose `takeIf` failed. Join is offered only for the last
        // recorded order, and undo only after a delete.
        menu.show(anchor, listOfNotNull(
            StripMenu.Item(R.string.strip_retake, android.R.drawable.ic_menu_camera) { c.toggleEdit(order) },
            StripMenu.Item(R.string.strip_join, android.R.drawable.ic_menu_add) { c.toggleJoin(order) }
                .takeIf { order == c.nextRecordOrder() - 1 },
            StripMenu.Item(R.string.strip_sound, android.R.drawable.ic_lock_silent_mode_off) { c.toggleSound(order) },
            StripMenu.Item(R.string.strip_delete, android.R.drawable.ic_menu_delete) { delete(order) },
            StripMenu.Item(R.string.strip_undo_delete, android.R.drawable.ic_menu_revert) {
                undoable = false
                c.undoDelete()
            }.takeIf { undoable },
        ))
    }

    /** The controller deletes only the shot being edited, so the shot is taken into edit first. */
    private fun delete(order: Int) {
        val c = viewModel.controller
        if (c.editOrder.value != order) c.editShot(order)
        val before = c.planVersion.value
        c.deleteShot(order)
        // A delete that left the plan version unchanged removed nothing, so it offers no undo.
        if (c.planVersion.value != before) undoable = true
    }

    /** A tap records; a drag up or down past the dead band zooms, with the dial shown meanwhile. */
    @SuppressLint("ClickableViewAccessibility")
    private fun onRecordTouch(v: View, e: MotionEvent): Boolean {
        // Positive values mean the finger has moved up since the down event, measured in dp.
        val dpUp = (downY - e.rawY) / resources.displayMetrics.density
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = e.rawY
                dragged = false
            }
            // Once past the dead band the drag stays a drag, so moving back near the start point
            // still zooms.
            MotionEvent.ACTION_MOVE -> if (dragged || abs(dpUp) > DRAG_DP) {
                dragged = true
                viewModel.zoomTouch.value = ZoomTouch(e.rawX, downY, dpUp)
            }
            // Lifting after a drag clears the zoom touch. Otherwise `performClick` runs the click
            // listener, which toggles recording.
            MotionEvent.ACTION_UP -> if (dragged) viewModel.zoomTouch.value = null else v.performClick()
            MotionEvent.ACTION_CANCEL -> viewModel.zoomTouch.value = null
        }
        // Every event is consumed, so a click comes only through `performClick`.
        return true
    }
    private var downY = 0f
    private var dragged = false

    private fun showDial(dial: ZoomDial?) {
        val view = findViewById<TextView>(R.id.tv_zoom_dial)
        view.isVisible = dial != null
        if (dial == null) return
        // `Locale.US` keeps a decimal point whatever the device's language.
        view.text = String.format(Locale.US, "🔍%.1f×", dial.zoom)
        // Above the finger, clear of it.
        view.x = dial.anchorX - view.width / 2f
        // The dial sits 64 dp above the anchor point.
        view.y = dial.anchorY - view.height - 64 * resources.displayMetrics.density
    }

    companion object {
        /** Drag distance, in dp, below which the record button still counts as tapped. */
        private const val DRAG_DP = 12f
    }
}
