package com.norbero.camjam.montage

import com.norbero.camjam.recipe.Recipe
import com.norbero.camjam.recipe.Shot
import com.norbero.camjam.recipe.ShotType
import com.norbero.camjam.recipe.SoundMix
import com.norbero.camjam.recipe.Transition
import com.norbero.camjam.recipe.TransitionType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules the series jobs rest on: slots, cursor, edits, planner windows, plan store, strip. */
class MontageModelTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Static 2 s, a 2 s pan blended in over 400 ms, a 3 s pan. */
    private val fixed = Recipe(
        "fixed", "Fixed", listOf(
            Shot(1, 2000),
            Shot(2, 2000, ShotType.PAN_RIGHT, transition = Transition(TransitionType.DISSOLVE, 400)),
            Shot(3, 3000, ShotType.PAN_RIGHT, sound = SoundMix(0.8f, 0.5f)),
        ),
    )
    /** Six 3 s slots. */
    private val open = Recipe("open", "Open", List(6) { Shot(it + 1, 3000) }, openEnded = true, slotMs = 3000.0, template = Shot(0, 3000))

    private fun take(order: Int, ms: Long = 4000, slots: Int = 1) =
        RecordedShot(order = order, recordedMs = ms, rawSize = 1, clip = "c$order", slots = slots)

    private fun plan(vararg shots: RecordedShot) = MontagePlan("fixed", shots.toList())

    private fun cursor(recipe: Recipe, plan: MontagePlan, edit: Int? = null) =
        SeriesCursor(recipe, MontageRules.resolve(recipe.shots), plan, edit)

    @Test
    fun slotCapsAndLongTakesFillingSeveralSlots() {
        assertEquals(Slots.DEFAULT, Slots.setting("x"))
        assertEquals(3, Slots.setting(" 3 "))
        assertEquals(1, Slots.cap(fixed, 5))
        assertEquals(2, Slots.cap(open, 2))
        assertEquals(1, Slots.forRecording(fixed, 9000, 1, 3))
        assertEquals(2, Slots.forRecording(open, 7000, 3, 6))
        assertEquals(2, Slots.forRecording(open, 9500, 2, 6))
        assertEquals(1, Slots.forRecording(open, 9500, 3, 1))
        // A take over two slots uses both: four left, the next order is 2.
        val c = cursor(open, plan(take(1, 7000, slots = 2)))
        assertEquals(4, c.slotsLeft)
        assertEquals(2, c.recordOrder)
        // Auto-stop: the target plus one more slot while the cap and the free slots allow it.
        val cut = MontageRules.resolve(open.shots)[1]
        assertEquals(cut.targetMs + 3000, c.autoStopMs(cut, 2))
        assertEquals(cut.targetMs, cursor(open, plan(*Array(5) { take(it + 1) })).autoStopMs(cut, 3))
        assertEquals(MontageRules.resolve(fixed.shots)[0].targetMs, cursor(fixed, plan()).autoStopMs(MontageRules.resolve(fixed.shots)[0], 3))
    }

    @Test
    fun cursorFillsGapsFirstJoinsCameraMovesAndCompletes() {
        val cuts = MontageRules.resolve(fixed.shots)
        // Static: start pad + window + the next shot's 400 ms transition + end pad.
        assertEquals(2900, cuts[0].targetMs)
        assertEquals(2400, cuts[0].minRecordedMs)
        assertTrue(cuts[1].headAnchored && cuts[1].transition != null && cuts[0].transition == null)

        val gap = cursor(fixed, plan(take(1), take(3)))
        assertEquals(2, gap.recordOrder)
        assertEquals(1, gap.slotsLeft)
        assertEquals(listOf(Storyboard.Status.RECORDED, Storyboard.Status.NEXT, Storyboard.Status.RECORDED), (1..3).map(gap::status))
        // Editing a recorded order records into it and frees its slot.
        val edit = cursor(fixed, plan(take(1), take(3)), edit = 1)
        assertEquals(1 to 2, edit.recordOrder to edit.slotsLeft)

        // A pan after a pan joins by itself the first time; then the user's choice stands.
        val two = cursor(fixed, plan(take(1), take(2)))
        assertEquals(true to 3, two.join(false, null))
        assertEquals(false to 3, two.join(false, 3))
        assertEquals(0L, two.headMs(true))
        // A pan after a static shot does not; nothing before it, no join.
        assertEquals(false to 2, cursor(fixed, plan(take(1))).join(true, null))
        assertEquals(false to null, cursor(fixed, plan()).join(true, null))

        val full = cursor(fixed, plan(take(1), take(2), take(3)))
        assertTrue(full.isComplete)
        assertNull(full.current)
        assertEquals(0, full.stripNext)
    }

    @Test
    fun seriesEditsAndTheirStaleRange() {
        val abc = plan(take(1), take(2), take(3))
        val deleted = SeriesEdits.delete(abc, 2)
        assertEquals(listOf(1, 3), deleted.plan.shots.map { it.order })
        assertEquals(2..3, deleted.stale)
        val restored = SeriesEdits.restore(deleted.plan, 2, take(2))
        assertEquals(abc, restored.plan)
        assertEquals(2..3, restored.stale)

        val moved = SeriesEdits.move(abc, 1, 3)
        assertEquals(listOf("c2", "c3", "c1"), moved.plan.shots.map { it.clip })
        assertEquals(listOf(1, 2, 3), moved.plan.shots.map { it.order })
        assertEquals(1..4, moved.stale)
        // Across a gap: the take lands at 1, the one there moves on, the gap moves last.
        val gapped = SeriesEdits.move(plan(take(1), take(3)), 3, 1)
        assertEquals(listOf("c3" to 1, "c1" to 2), gapped.plan.shots.map { it.clip to it.order })

        val planned = SoundMix(0.8f, 0.5f)
        val off = SeriesEdits.toggleSound(abc, 3, planned, planned)
        assertEquals(0f, off.level)
        assertEquals(0f, off.plan.shot(3)!!.sound)
        assertEquals(0.8f, SeriesEdits.toggleSound(off.plan, 3, planned, SoundMix(0f, 0.5f)).level)
        assertEquals(1f, SeriesEdits.toggleSound(abc, 1, SoundMix.MUSIC_ONLY, SoundMix.MUSIC_ONLY).level)
    }

    @Test
    fun plannerWindows() {
        val specs = MontagePlanner.specs(
            fixed, plan(
                take(1, 5000).copy(manualStartMs = 4000),
                take(2, 3000).copy(manualStartMs = 500),
                take(3, 1000),
            ),
        )
        // Movable: the manual start is clamped to the last start that still fills window and tail.
        assertEquals(ShotWindow(2600, 2000), specs[0].window)
        assertEquals(0L, specs[0].skipMs)
        // Head-anchored: the drag is ignored; the transition in overlaps the window.
        assertEquals(ShotWindow(0, 2000), specs[1].window)
        assertEquals(400L, specs[1].skipMs)
        // Too short: starts at 0 and holds its last frame for the shortfall.
        assertEquals(ShotWindow(0, 3000, padMs = 2000), specs[2].window)
        assertEquals(7000L, MontagePlanner.montageDurationMs(specs))
        assertEquals(listOf(listOf(1), listOf(1, 2), listOf(2), listOf(3)), MontagePlanner.segments(specs).map { it.orders })
        // The automatic head start of a movable cut, and a long take over two open-ended slots.
        assertEquals(200L, MontagePlanner.specs(fixed, plan(take(1).copy(headMs = 200))).single().window.startMs)
        assertEquals(6000L, MontagePlanner.specs(open, plan(take(1, 7000, slots = 2))).single().window.durationMs)
    }

    @Test
    fun planStoreRoundTripAndLoadAlive() {
        val store = MontagePlanStore(tmp.root)
        val saved = MontagePlan("fixed", listOf(take(1), take(2).copy(sound = 0f, zoom = listOf(ZoomKey(0, 1f))), take(4)))
        store.save("100", saved)
        assertEquals(saved, store.load("100"))
        assertNull(store.load("200"))
        // Only takes whose raw file exists and whose order the recipe has are alive.
        File(store.sessionDir("100"), "c1.mp4").writeText("x")
        File(store.sessionDir("100"), "c4.mp4").writeText("x")
        assertEquals(listOf(1), store.loadAlive("100", 3)!!.shots.map { it.order })
    }

    @Test
    fun stripOfAFixedAndAnOpenEndedRecipe() {
        val dir = tmp.root
        val fixedCells = StripLayout.cells(fixed, plan(take(1)), dir, next = 2, slotsLeft = 2)
        assertEquals(
            listOf(StripCell.Kind.SHOT to 0L, StripCell.Kind.NEXT to 2000L, StripCell.Kind.EMPTY to 4000L),
            fixedCells.map { it.kind to it.startMs },
        )
        assertEquals(File(dir, "c1.mp4"), fixedCells[0].file)

        // A two-slot take, the next slot, then the three free slots left in one tail cell.
        val openCells = StripLayout.cells(open, plan(take(1, 7000, slots = 2)), dir, next = 2, slotsLeft = 4)
        assertEquals(
            listOf(Triple(StripCell.Kind.SHOT, 2, 6000L), Triple(StripCell.Kind.NEXT, 1, 3000L), Triple(StripCell.Kind.EMPTY, 3, 9000L)),
            openCells.map { Triple(it.kind, it.slots, it.durationMs) },
        )
        assertEquals(18000L, openCells.last().endMs)
    }
}
