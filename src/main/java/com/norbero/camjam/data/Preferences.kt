package com.norbero.camjam.data

import android.content.Context
import androidx.annotation.Keep
import hu.autsoft.krate.SimpleKrate
import hu.autsoft.krate.booleanPref
import hu.autsoft.krate.default.withDefault
import hu.autsoft.krate.intPref
import hu.autsoft.krate.longPref
import hu.autsoft.krate.stringPref

/**
 * Keeps the shrinker from removing or renaming this class.
 */
@Keep
class Preferences(context: Context) :
    SimpleKrate(context) {

    var recipeId by stringPref(KEY_RECIPE_ID).withDefault("")

    // The active series' session directory. Empty = no active series;
    // cleared when a new series starts (see startSeries).
    var sessionDirname by stringPref(KEY_SESSION).withDefault("")

    // Maximum slots, stored as a string.
    var maxSlots by stringPref(KEY_MAX_SLOTS).withDefault("2")

    // Onion overlay opacity, stored as an Int.
    var onionAlpha by intPref(KEY_ONION_ALPHA).withDefault(45)

    // The genre picked last time.
    var lastGenre by stringPref(KEY_LAST_GENRE).withDefault("")

    // Slow-motion factor.
    var slowMotionFactor by intPref(KEY_SLOW_MOTION_FACTOR).withDefault(1)

    // Per-device high-speed capture block. Empty = nothing blocked.
    var highSpeedBlocked by stringPref(KEY_HIGH_SPEED_BLOCKED).withDefault("")

    // Debug reports toggle, off by default.
    var debugReports by booleanPref(KEY_DEBUG_REPORTS).withDefault(false)

    // Full HD capture; false by default.
    var fullHd by booleanPref(KEY_FULL_HD).withDefault(false)

    // Use the hardware encoder; true by default.
    var hwEncoder by booleanPref(KEY_HW_ENCODER).withDefault(true)

    // Recorded hardware encoder failure. Empty = nothing reported.
    var hwEncoderFailure by stringPref(KEY_HW_ENCODER_FAILURE).withDefault("")

    // Smooth slow-motion shots (RIFE); true by default, turned off by a failure.
    var smoothSlowMo by booleanPref(KEY_SMOOTH_SLOW_MO).withDefault(true)

    // Recorded smoothing failure. Empty = nothing reported.
    var smoothFailure by stringPref(KEY_SMOOTH_FAILURE).withDefault("")

    // Fill frame holes of takes by smoothing; false by default.
    var fillHoles by booleanPref(KEY_FILL_HOLES).withDefault(false)

    // Lost and filled frame counts per mode (FrameHoles.Stats). Empty = none recorded.
    var holeStats by stringPref(KEY_HOLE_STATS).withDefault("")

    // Camera guides: the grid and the level indicator.
    var showGrid by booleanPref(KEY_GUIDE_GRID).withDefault(false)
    var showLevel by booleanPref(KEY_GUIDE_LEVEL).withDefault(false)

    // The update offer declined ("later"): its version code and when. 0 = none declined.
    var updateDeclinedCode by intPref(KEY_UPDATE_DECLINED_CODE).withDefault(0)
    var updateDeclinedAt by longPref(KEY_UPDATE_DECLINED_AT).withDefault(0L)

    // The order of the rich lists (a ListSort name), shared by every list.
    var listSort by stringPref(KEY_LIST_SORT).withDefault("DATE")

    // Set once the first-launch welcome has been answered.
    var welcomeDone by booleanPref(KEY_WELCOME_DONE).withDefault(false)

    /**
     * Clearing the directory first means a new recipe is never stored next to the previous series'
     * session directory.
     */
    fun startSeries(recipeId: String) {
        this.sessionDirname = ""
        this.recipeId = recipeId
    }

    /**
     * Each key string names the stored value. Renaming one silently drops what users already saved
     * under the old name.
     */
    companion object {
        /**
         * Keys here without a property in this class are only declared. This class neither reads
         * nor writes them.
         */
        const val KEY_VERSION = "version"

        const val KEY_SESSION = "session_dirname"

        /**
         * maxSlots is stored as a string, so readers must parse it. The default parses to 2.
         */
        const val KEY_MAX_SLOTS = "max_slots"
        const val KEY_ONION_ALPHA = "onion_alpha"
        const val KEY_LAST_GENRE = "last_genre"
        const val KEY_SLOW_MOTION_FACTOR = "slow_motion_factor"
        const val KEY_HIGH_SPEED_BLOCKED = "high_speed_blocked"
        const val KEY_DEBUG_REPORTS = "debug_reports"
        const val KEY_FULL_HD = "full_hd"
        const val KEY_HW_ENCODER = "hw_encoder"
        const val KEY_HW_ENCODER_FAILURE = "hw_encoder_failure"
        const val KEY_SMOOTH_SLOW_MO = "smooth_slow_mo"
        const val KEY_SMOOTH_FAILURE = "smooth_failure"
        const val KEY_FILL_HOLES = "fill_holes"
        const val KEY_HOLE_STATS = "hole_stats"
        const val KEY_GUIDE_GRID = "guide_grid"
        const val KEY_GUIDE_LEVEL = "guide_level"
        const val KEY_UPDATE_DECLINED_CODE = "update_declined_code"
        const val KEY_UPDATE_DECLINED_AT = "update_declined_at"
        const val KEY_LIST_SORT = "list_sort"
        const val KEY_WELCOME_DONE = "welcome_done"

        const val KEY_CATALOG = "catalog"

        const val KEY_IMPORT_TRACK = "import_track"

        const val KEY_NEW_SESSION = "new_session"

        const val KEY_LANGUAGE = "language"

        const val KEY_DRAFT_SESSION = "draft_session"

        const val KEY_CAMERA_REPORT = "camera_report"

        const val KEY_ENCODER_BENCH = "encoder_bench"

        const val KEY_PROJECTS = "projects"

        const val KEY_DELETE_RECIPE = "delete_recipe"

        const val KEY_RECIPE_ID: String = "recipe_id"

        const val KEY_STORYBOARD = "storyboard"
    }
}
