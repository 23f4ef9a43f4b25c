/*
 * Holds a compile-time constant assistant switch, set to false here.
 */
package com.example.ai

object NeliAiFeatureFlags {
    const val IS_AI_ENABLED = false
}
