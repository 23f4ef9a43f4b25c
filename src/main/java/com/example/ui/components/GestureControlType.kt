/*
 * Names the two settings a gesture adjustment can target.
 */
package com.example.ui.components

enum class GestureControlType {
    BRIGHTNESS,
    VOLUME
}
