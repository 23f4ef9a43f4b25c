/*
 * Key function returning null for any argument it receives.
 */
package com.example.ui.screens

object NullColumnKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
