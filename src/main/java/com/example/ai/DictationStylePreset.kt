/*
 * Dictation output styles, each carrying a short display label.
 */
package com.example.ai

enum class DictationStylePreset(val label: String) {
    CLEAN_FLOW("Clean Flow"),
    MESSAGE("Message"),
    EMAIL("Email"),
    BULLET_NOTES("Bullets"),
}
