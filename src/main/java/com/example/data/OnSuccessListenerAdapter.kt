/*
 * Wraps a Kotlin lambda as a Play services success listener, forwarding each result unchanged.
 */
package com.example.data

import com.google.android.gms.tasks.OnSuccessListener

/** Small adapter to use a Kotlin lambda as an [OnSuccessListener]. */
class OnSuccessListenerAdapter(private val f: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = f(result)
}
