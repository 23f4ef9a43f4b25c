/*
 * Stands in for the StreamZone channel backend and its CDN token service (api.streamzone.fun):
 * /api/channel-source names the source, /api/channels lists the channels of
 * stubs/servers/data/channels.json, /api/cdn-token issues a signed token (JWT form, HS256) that
 * expires after an hour, the same one until then unless force=true, from a provider other than
 * exclude=; /api/viewer-session (POST) keeps the viewer id and session cookie it is sent. The stream
 * host stand-in (StreamHostStandIn) accepts only the tokens issued here and not yet expired.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object StreamZoneStandIn : HttpHandler {
    val channels = JSONArray(File(StandInServers.dataDir, "channels.json").readText())
    private const val LIFETIME_MS = 60 * 60 * 1000L
    private val providers = listOf("streamzone", "backup")
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val current = mutableMapOf<String, JSONObject>()
    private val sessions = mutableMapOf<String, String>()

    override fun handle(exchange: HttpExchange) {
        val q = exchange.query()
        when (exchange.requestURI.path) {
            "/api/channel-source" -> exchange.json(JSONObject().put("source", "streamzone").put("channelsUrl", "https://api.streamzone.fun/api/channels"))
            "/api/channels" -> exchange.json(JSONObject().put("source", "streamzone").put("channels", channels))
            "/api/cdn-token" -> {
                val provider = providers.firstOrNull { it != q["exclude"] } ?: return exchange.respond(404, "no provider")
                exchange.json(token(provider, q["force"] == "true"))
            }
            "/api/viewer-session" -> {
                val body = JSONObject(exchange.bodyText())
                synchronized(sessions) { sessions[body.getString("viewerId")] = body.optString("sessionCookie") }
                exchange.respond(204, "")
            }
            else -> exchange.respond(404, "not found")
        }
    }

    @Synchronized
    private fun token(provider: String, force: Boolean): JSONObject {
        val now = System.currentTimeMillis()
        current[provider]?.let { if (!force && it.getLong("expiresAt") > now) return it }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("sub", provider).put("jti", UUID.randomUUID().toString())
            .put("iat", now / 1000).put("exp", (now + LIFETIME_MS) / 1000)
        val payload = encoder.encodeToString(claims.toString().toByteArray())
        val token = "$header.$payload.${encoder.encodeToString(sign("$header.$payload"))}"
        return JSONObject().put("token", token).put("cdnHost", "https://cdn-edge.example").put("source", provider)
            .put("expiresAt", now + LIFETIME_MS).also { current[provider] = it }
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    /** Whether [token] was issued here and has not expired. */
    fun isValid(token: String): Boolean {
        val parts = token.split('.')
        if (parts.size != 3) return false
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return false
        if (!sign("${parts[0]}.${parts[1]}").contentEquals(signature)) return false
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return claims.getLong("exp") * 1000 > System.currentTimeMillis()
    }
}
