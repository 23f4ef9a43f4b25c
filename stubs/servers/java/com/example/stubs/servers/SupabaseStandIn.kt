/*
 * Stands in for Supabase's REST API (supabase.example, PostgREST at /rest/v1/{table}): keeps the
 * rows it is sent per table and answers GET with the rows that match the filters (col=eq.v, neq,
 * gt, gte, lt, lte, in.(a,b), is.null), order=col[.desc] and limit; POST inserts one row or an
 * array (with Prefer: resolution=merge-duplicates and on_conflict=col it replaces the row with the
 * same value), PATCH updates and DELETE removes the matching rows. Return=representation gives the
 * rows back. Calls without an apikey header are refused.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

object SupabaseStandIn : HttpHandler {
    private val tables = mutableMapOf<String, MutableList<JSONObject>>()
    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict")

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("apikey").isNullOrBlank()) {
            return exchange.json(JSONObject().put("message", "No API key found in request"), 401)
        }
        val table = exchange.requestURI.path.removePrefix("/rest/v1/").takeIf { it.isNotEmpty() && '/' !in it }
            ?: return exchange.respond(404, "not found")
        val rows = tables.getOrPut(table) { mutableListOf() }
        val q = exchange.query()
        val filters = q.filterKeys { it !in reserved }
        val matching = rows.filter { row -> filters.all { (column, condition) -> matches(row.opt(column), condition) } }
        val represent = exchange.requestHeaders.getFirst("Prefer").orEmpty().contains("return=representation")
        when (exchange.requestMethod) {
            "GET" -> {
                var result = matching
                q["order"]?.let { order ->
                    val column = order.substringBefore('.')
                    result = result.sortedWith(compareBy { it.opt(column)?.toString()?.let { v -> v.toDoubleOrNull() ?: v } as Comparable<Any>? })
                    if (order.endsWith(".desc")) result = result.reversed()
                }
                q["offset"]?.toIntOrNull()?.let { result = result.drop(it) }
                q["limit"]?.toIntOrNull()?.let { result = result.take(it) }
                exchange.json(JSONArray(result))
            }
            "POST" -> {
                val body = exchange.bodyText().trim()
                val added = if (body.startsWith("[")) JSONArray(body).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } else listOf(JSONObject(body))
                val conflict = q["on_conflict"]
                val merge = exchange.requestHeaders.getFirst("Prefer").orEmpty().contains("resolution=merge-duplicates")
                for (row in added) {
                    if (merge && conflict != null) rows.removeAll { it.opt(conflict)?.toString() == row.opt(conflict)?.toString() }
                    rows.add(row)
                }
                if (represent) exchange.json(JSONArray(added), 201) else exchange.respond(201, "")
            }
            "PATCH" -> {
                val changes = JSONObject(exchange.bodyText())
                for (row in matching) for (key in changes.keys()) row.put(key, changes.get(key))
                if (represent) exchange.json(JSONArray(matching)) else exchange.respond(204, "")
            }
            "DELETE" -> {
                rows.removeAll(matching.toSet())
                if (represent) exchange.json(JSONArray(matching)) else exchange.respond(204, "")
            }
            else -> exchange.respond(405, "method not allowed")
        }
    }

    private fun matches(value: Any?, condition: String): Boolean {
        val operator = condition.substringBefore('.')
        val operand = condition.substringAfter('.')
        val text = if (value == null || value == JSONObject.NULL) null else value.toString()
        val number = text?.toDoubleOrNull()
        fun compare(): Int? = operand.toDoubleOrNull()?.let { o -> number?.compareTo(o) } ?: text?.compareTo(operand)
        return when (operator) {
            "eq" -> text == operand
            "neq" -> text != operand
            "gt" -> (compare() ?: return false) > 0
            "gte" -> (compare() ?: return false) >= 0
            "lt" -> (compare() ?: return false) < 0
            "lte" -> (compare() ?: return false) <= 0
            "in" -> text in operand.removePrefix("(").removeSuffix(")").split(',').map { it.trim('"', ' ') }
            "is" -> if (operand == "null") text == null else text == operand
            else -> false
        }
    }
}
