/*
 * Stands in for HarakaPay, the mobile-money billing service (harakapay.example): POST
 * /api/v1/collect ({phone, amount, description}) accepts a USSD push and opens an order;
 * GET /api/v1/orders/{orderId} tells its status, which stays PENDING: nobody pays here. Only test
 * code may mark an order paid (markPaid) or failed (markFailed). GET /api/v1/balance sums the paid
 * orders. Calls without an X-API-Key header are refused.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import org.json.JSONObject

object HarakaPayStandIn : HttpHandler {
    private val orders = linkedMapOf<String, JSONObject>()

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("X-API-Key").isNullOrBlank()) {
            return exchange.json(JSONObject().put("success", false).put("message", "Missing API key"), 401)
        }
        val path = exchange.requestURI.path
        when {
            path == "/api/v1/collect" && exchange.requestMethod == "POST" -> {
                val body = JSONObject(exchange.bodyText())
                val phone = body.optString("phone").filter { it.isDigit() }
                val amount = body.optInt("amount")
                if (phone.length < 9 || amount <= 0) {
                    return exchange.json(JSONObject().put("success", false).put("message", "Invalid phone or amount"), 400)
                }
                val order = JSONObject().put("orderId", "HP" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase())
                    .put("phone", phone).put("amount", amount).put("description", body.optString("description"))
                    .put("status", "PENDING").put("createdAt", System.currentTimeMillis())
                orders[order.getString("orderId")] = order
                exchange.json(JSONObject(order.toString()).put("success", true).put("message", "USSD push sent"))
            }
            path.startsWith("/api/v1/orders/") -> {
                val order = orders[path.removePrefix("/api/v1/orders/")]
                    ?: return exchange.json(JSONObject().put("success", false).put("message", "Order not found"), 404)
                exchange.json(JSONObject(order.toString()).put("success", true))
            }
            path == "/api/v1/balance" -> exchange.json(JSONObject().put("success", true).put("currency", "TZS")
                .put("balance", orders.values.filter { it.getString("status") == "COMPLETED" }.sumOf { it.getInt("amount") }))
            else -> exchange.respond(404, "not found")
        }
    }

    /** Test code only: the customer paid [orderId]. */
    @JvmStatic
    @Synchronized
    fun markPaid(orderId: String) {
        orders.getValue(orderId).put("status", "COMPLETED").put("paidAt", System.currentTimeMillis())
    }

    /** Test code only: the customer declined or the push timed out. */
    @JvmStatic
    @Synchronized
    fun markFailed(orderId: String) {
        orders.getValue(orderId).put("status", "FAILED")
    }
}
