/*
 * Lists the system setting categories and help topics, including screenshot, restart and hang-up
 * help.
 */
package com.example.ai

enum class NeliSystemSettingType {
    LOW_POWER,
    WIFI,
    BLUETOOTH,
    DO_NOT_DISTURB,
    AIRPLANE_MODE,
    DISPLAY,
    SOUND,
    GENERAL,
    SCREENSHOT_HELP,
    RESTART_HELP,
    HANG_UP_HELP
}
