/*
 * Supplies a content type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/** Content type provider that reports no content type for any item. */
object NullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
