/*
 * Lists the volume changes a voice command can request.
 */
package com.example.ai

enum class NeliAiVolumeDirection {
    UP,
    DOWN,
    MUTE,
    UNMUTE
}
