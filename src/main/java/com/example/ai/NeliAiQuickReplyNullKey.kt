/*
 * Key function that gives every quick reply the same null key.
 */
package com.example.ai

internal object NeliAiQuickReplyNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
