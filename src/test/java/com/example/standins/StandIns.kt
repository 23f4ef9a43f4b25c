/*
 * Starts the stand-in servers (stubs/servers) once per JVM for the tests and the launcher. They are
 * loaded by the system class loader, outside Robolectric's sandboxes, so every sandbox of the JVM
 * talks to the same servers and the same data; the members below reach them there.
 */
package com.example.standins

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.shadows.ShadowServiceManager

object StandIns {
    private fun standIn(name: String): Class<*> =
        Class.forName("com.example.stubs.servers.$name", true, ClassLoader.getSystemClassLoader())

    /**
     * Starts the servers (once) and returns the loopback address the outside host names resolve to.
     * Under Robolectric (a sandbox's class loader) the test's phone gets no credential service
     * (Robolectric's own never answers), so Credential Manager answers Google Sign-In with its own failure.
     */
    fun start(): String {
        if (javaClass.classLoader !== ClassLoader.getSystemClassLoader()) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }
        return standIn("StandInServers").getMethod("start").invoke(null) as String
    }

    /** The customer paid HarakaPay order [orderId] (the billing stand-in answers unpaid otherwise). */
    fun markHarakaPayOrderPaid(orderId: String) {
        standIn("HarakaPayStandIn").getMethod("markPaid", String::class.java).invoke(null, orderId)
    }

    /** The customer declined HarakaPay order [orderId]. */
    fun markHarakaPayOrderFailed(orderId: String) {
        standIn("HarakaPayStandIn").getMethod("markFailed", String::class.java).invoke(null, orderId)
    }

    /** The password-reset codes the sign-in stand-in sent to [email]. */
    @Suppress("UNCHECKED_CAST")
    fun passwordResetCodes(email: String): List<String> =
        standIn("IdentityToolkitStandIn").getMethod("resetCodesFor", String::class.java).invoke(null, email) as List<String>

    /** The headers (lower-case names) of the stream host's last request for [path], or null. */
    @Suppress("UNCHECKED_CAST")
    fun streamHostRequestHeaders(path: String): Map<String, String>? =
        (standIn("StreamHostStandIn").getField("INSTANCE").get(null).let { host ->
            host.javaClass.getMethod("getLastRequestHeaders").invoke(host) as Map<String, Map<String, String>>
        })[path]

    /** What the cast receiver stand-in's TV [deviceId] plays now (its nowPlaying), or null. */
    fun castReceiverNowPlaying(deviceId: String): JSONObject? =
        OkHttpClient().newCall(Request.Builder().url("https://cast-receiver.example/api/devices/$deviceId").build())
            .execute().use { JSONObject(it.body!!.string()).optJSONObject("nowPlaying") }

    /** The cast receiver stand-in's TV [deviceId] opens the session its QR code shows; its id. */
    fun openCastReceiverSession(deviceId: String): String = OkHttpClient().newCall(
        Request.Builder().url("https://cast-receiver.example/api/sessions")
            .post("{\"deviceId\":\"$deviceId\"}".toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JSONObject(it.body!!.string()).getString("sessionId") }
}
