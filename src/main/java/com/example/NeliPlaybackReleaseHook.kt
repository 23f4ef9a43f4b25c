/*
 * A single process-wide slot where assigning replaces any earlier callback and null means none.
 */
package com.example

/**
 * Global slot for a callback that releases the active playback.
 */
object NeliPlaybackReleaseHook {
    var onReleaseActivePlayback: (() -> Unit)? = null
}
