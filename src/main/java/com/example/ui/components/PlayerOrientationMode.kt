/*
 * Defines the player orientation choices. Each one carries a stored id, display texts, the Android
 * requested-orientation constant, and whether it counts as landscape-locked.
 */
package com.example.ui.components

import android.content.pm.ActivityInfo

enum class PlayerOrientationMode(
    val id: String,
    val label: String,
    val shortBadgeLabel: String,
    val subtitle: String,
    val activityOrientationConstant: Int,
    val isLandscapeLocked: Boolean
) {
    /**
     * This is the only entry with isLandscapeLocked set, so it is the one that toggleLandscapeLock
     * switches away from.
     */
    LOCKED_LANDSCAPE(
        "locked_landscape",
        "Force Landscape (Locked)",
        "Landscape Locked",
        "Forces fixed landscape & prevents any accidental rotation",
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        true
    ),
    SENSOR_LANDSCAPE(
        "sensor_landscape",
        "Auto-Landscape (Sensor)",
        "Auto-Landscape",
        "Stays in landscape and flips between left & right sides",
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        false
    ),
    PORTRAIT(
        "portrait",
        "Portrait Mode",
        "Portrait",
        "Vertical handheld viewing orientation",
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        false
    ),
    /**
     * SCREEN_ORIENTATION_USER follows the sensor but respects the user's system rotation lock.
     */
    AUTO_ROTATE(
        "auto_rotate",
        "Unlocked (Auto-Rotate)",
        "Unlocked",
        "Follows device rotation sensor freely",
        ActivityInfo.SCREEN_ORIENTATION_USER,
        false
    );

    companion object {
        /**
         * Matching ignores case, and a null or unknown id falls back to LOCKED_LANDSCAPE.
         */
        fun fromId(id: String?): PlayerOrientationMode {
            return entries.find { it.id.equals(id, ignoreCase = true) } ?: LOCKED_LANDSCAPE
        }
    }
}
