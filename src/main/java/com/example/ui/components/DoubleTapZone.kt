/*
 * Names the three player regions a double tap can hit, as stored in DoubleTapSeekFeedback.zone.
 */
package com.example.ui.components

/**
 * Defines which distinct trigger region of the player container was hit.
 */
enum class DoubleTapZone {
    LEFT_REWIND,
    CENTER_TOGGLE,
    RIGHT_FORWARD
}
