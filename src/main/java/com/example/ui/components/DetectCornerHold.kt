/*
 * Calls the same enlarge callback on either a double tap or a long press, suspending while it
 * listens.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectCornerHold(enlargePipOnCornerHold: () -> Unit) {
    detectTapGestures(onDoubleTap = { enlargePipOnCornerHold() }, onLongPress = { enlargePipOnCornerHold() })
}
