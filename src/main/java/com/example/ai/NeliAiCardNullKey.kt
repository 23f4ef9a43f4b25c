/*
 * Key function that gives every card item the same null key.
 */
package com.example.ai

internal object NeliAiCardNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
