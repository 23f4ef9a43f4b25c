/*
 * Small request and response helpers the stand-ins share (com.sun.net.httpserver exchanges).
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** The query parameters, decoded; the last value wins. */
fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

fun HttpExchange.bodyText(): String = requestBody.readBytes().toString(Charsets.UTF_8)

fun HttpExchange.respond(status: Int, body: String, type: String = "text/plain; charset=utf-8") =
    respond(status, body.toByteArray(), type)

fun HttpExchange.respond(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", body.size.toString())
        sendResponseHeaders(status, -1)
        return
    }
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

fun HttpExchange.json(body: Any, status: Int = 200) = respond(status, body.toString(), "application/json; charset=utf-8")
