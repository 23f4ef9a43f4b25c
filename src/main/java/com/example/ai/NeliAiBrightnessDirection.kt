/*
 * Lists the ways to change brightness: relative steps, extremes or automatic.
 */
package com.example.ai

enum class NeliAiBrightnessDirection {
    UP,
    DOWN,
    MAX,
    LOW,
    AUTO
}
