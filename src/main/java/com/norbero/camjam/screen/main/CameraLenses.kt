package com.norbero.camjam.screen.main

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector

/**
 * Maps the device's cameras onto one continuous zoom axis, the way a stock
 * camera app does. A CameraSelector can be narrowed to a single physical
 * camera by filtering on its Camera2 cameraId, so each physical lens becomes
 * its own selector, positioned on the shared axis by its optical focal factor
 * relative to the first lens of the same facing.
 *
 * Built from [infos], the enumerated cameras; cameras that report no facing
 * are skipped.
 */
class CameraLenses(infos: List<CameraInfo>) {

    /**
     * Keyed by LENS_FACING value. Each list keeps enumeration order and is never empty; its first
     * lens is the 1x anchor.
     */
    private val byFacing: Map<Int, List<Lens>>

    init {
        val raw = infos.mapNotNull { info ->
            val c2 = Camera2CameraInfo.from(info)
            // A camera without a facing is dropped here, so it is in no lens list and has no
            // selector.
            val facing = c2.getCameraCharacteristic(CameraCharacteristics.LENS_FACING)
                ?: return@mapNotNull null
            // Focal lengths are in mm and depend on the module, so divide by
            // the sensor diagonal to get a width-independent 35mm-equivalent;
            // the ratio of two such factors is that lens's position on the
            // shared axis.
            val focal = c2.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
            val size = c2.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            // A zero or missing sensor size would make a zero diagonal and an infinite or NaN
            // factor, so the factor is left unknown instead. Example: 4.3 mm over a 6.4x4.8 mm
            // sensor (diagonal 8.0) gives 0.5375.
            val eqFocal = if (focal != null && size != null && size.width > 0f && size.height > 0f) {
                focal / Math.hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
            } else {
                null
            }
            // The zoom state can be null before the camera opens. Falling back to 1..1 makes the
            // lens cover only its own base zoom.
            val zoom = info.zoomState.value
            Raw(info, c2.cameraId, facing, eqFocal,
                zoom?.minZoomRatio ?: 1f,
                zoom?.maxZoomRatio ?: 1f)
        }

        // groupBy keeps enumeration order and never yields an empty group, so first() cannot
        // throw.
        byFacing = raw.groupBy { it.facing }.mapValues { (_, group) ->
            // Anchor on the first lens of the facing, which sits at 1x. Lenses
            // without a known focal factor (or with no known anchor) fall back
            // to 1x.
            val anchor = group.first().eqFocal
            // Example: anchor 0.54, telephoto 1.62 and ultra-wide 0.27 give base zooms 1x, 3x and
            // 0.5x. If the anchor is unknown, every lens of that facing is 1x.
            group.map { r ->
                Lens(
                    info = r.info,
                    id = r.id,
                    facing = r.facing,
                    baseZoom = if (anchor != null && r.eqFocal != null) r.eqFocal / anchor else 1f,
                    minRatio = r.min,
                    maxRatio = r.max,
                )
            }
        }
    }

    /**
     * One physical lens, reachable by a selector of its own and reporting
     * zoom ratios relative to that selector — positioned on the shared axis
     * by the optical [baseZoom].
     */
    class Lens(
        val info: CameraInfo,
        /** Camera2 id of this physical camera. */
        val id: String,
        private val facing: Int,
        /** Where this lens sits on the shared axis, as a ratio of the first
         *  lens of its facing, which is 1x. */
        val baseZoom: Float,
        private val minRatio: Float,
        private val maxRatio: Float,
    ) {
        /** Lowest shared-axis zoom this lens reaches. */
        val minZoom: Float get() = baseZoom * minRatio

        /** Highest shared-axis zoom this lens reaches. */
        val maxZoom: Float get() = baseZoom * maxRatio

        /** Whether the shared-axis [zoom] lies within this lens's span. */
        fun covers(zoom: Float): Boolean {
            // Both ends are inclusive, so a zoom exactly at a lens's limit counts as covered.
            return zoom <= maxZoom && zoom >= minZoom
        }

        /** Lens-relative ratio the selector needs for a shared-axis zoom. */
        fun ratioFor(zoom: Float): Float =
            (zoom / baseZoom).coerceIn(minRatio, maxRatio)

        /** The same lens with its ratios kept at 1 or above, so it never
         *  zooms out below its own base. */
        fun withoutWider(): Lens =
            Lens(info, id, facing, baseZoom, minRatio.coerceAtLeast(1f), maxRatio.coerceAtLeast(1f))

        /** A selector that matches only this physical camera. */
        val selector: CameraSelector
            get() = CameraSelector.Builder()
                .addCameraFilter { list -> list.filter { Camera2CameraInfo.from(it).cameraId == id } }
                .build()
    }

    /** Lenses for [facing], in enumeration order. */
    fun lenses(facing: Int): List<Lens> =
        byFacing[facing] ?: emptyList()

    /**
     * This is the anchor lens, at 1x whenever its focal factor is known. It is null when there is
     * no camera of this facing.
     */
    fun default(facing: Int): Lens? =
        lenses(facing).firstOrNull()

    /** Whether this device exposes any camera of [facing]. */
    fun hasFacing(facing: Int): Boolean =
        lenses(facing).isNotEmpty()

    /** Shared-axis zoom range for [facing]'s lenses together. */
    fun range(facing: Int): ClosedFloatingPointRange<Float> =
        Companion.range(lenses(facing))

    /** The best lens of [facing] for a shared-axis [zoom]. */
    fun bestFor(facing: Int, zoom: Float): Lens? =
        Companion.bestFor(lenses(facing), zoom)

    companion object {
        /** Shared-axis zoom range spanned by the lenses in [list] together;
         *  1x..1x when there are none. */
        fun range(list: List<Lens>): ClosedFloatingPointRange<Float> {
            // minOf and maxOf throw on an empty list, so an empty list returns early.
            if (list.isEmpty()) return 1f..1f
            val min = list.minOf { it.minZoom }
            // The range can have gaps. With a 1x lens reaching 2x and a 3x lens reaching down to
            // 3x, the range is 1..30, but bestFor returns null at 2.5x.
            val max = list.maxOf { it.maxZoom }
            return min..max
        }

        /**
         * The best lens for a shared-axis [zoom]: of the lenses covering it,
         * the one with the highest base zoom not above [zoom]; failing that,
         * the covering lens with the lowest base zoom. Null when no lens
         * covers [zoom].
         */
        fun bestFor(list: List<Lens>, zoom: Float): Lens? {
            val covering = list.filter { it.covers(zoom) }
            // Preferring the highest base not above the zoom gives the lens that needs the least
            // upscaling. The 0.001 slack lets a rounded 2.9999 still pick a 3x lens.
            return covering.filter { it.baseZoom <= zoom + 0.001f }.maxByOrNull { it.baseZoom }
                ?: covering.minByOrNull { it.baseZoom }
        }
    }

    /** The per-camera record before positioning on the shared axis. */
    private data class Raw(
        val info: CameraInfo,
        val id: String,
        val facing: Int,
        /** Focal length over sensor diagonal, or null when unknown. */
        val eqFocal: Float?,
        val min: Float,
        val max: Float,
    )
}
