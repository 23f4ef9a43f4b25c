/*
 * Stands in for the video provider's catalogue API (the hongniuzy hosts,
 * /api.php/provide/vod[/from/{source}]/at/{json|josn|xml}/): pages, filters (type, hours since
 * update, source) and searches the small catalogue in stubs/servers/data/catalogue.json and answers
 * in the JSON or XML form the path asks for; ac=list gives the short records and the classes,
 * ac=videolist and ac=detail (ids=) the full ones.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HongniuStandIn : HttpHandler {
    private val catalogue = JSONObject(File(StandInServers.dataDir, "catalogue.json").readText())
    private val classes = catalogue.getJSONArray("classes")
    private val videos = catalogue.getJSONArray("videos").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
    private val path = Regex("/api\\.php/provide/vod/(?:from/([^/]+)/)?at/(json|josn|xml)/?")
    private const val HOUR_MS = 3_600_000L

    override fun handle(exchange: HttpExchange) {
        val match = path.matchEntire(exchange.requestURI.path) ?: return exchange.respond(404, "not found")
        val source = match.groupValues[1]
        val xml = match.groupValues[2] == "xml"
        val q = exchange.query()
        val action = q["ac"] ?: "list"
        val now = System.currentTimeMillis()

        var found = videos.filter { video ->
            (source.isEmpty() || video.getString("vod_play_from").split("$$$").contains(source)) &&
                (q["t"].isNullOrEmpty() || q["t"] == video.getInt("type_id").toString() || q["t"] == video.getInt("type_id_1").toString()) &&
                (q["h"].isNullOrEmpty() || video.getInt("hours_ago") <= q["h"]!!.toInt()) &&
                (q["wd"].isNullOrEmpty() || video.getString("vod_name").contains(q["wd"]!!, ignoreCase = true))
        }.sortedBy { it.getInt("hours_ago") }
        if (action == "detail" && !q["ids"].isNullOrEmpty()) {
            val ids = q["ids"]!!.split(',').map { it.trim() }
            found = found.filter { it.getInt("vod_id").toString() in ids }
        }
        val pageSize = (q["pagesize"] ?: q["limit"])?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val pageCount = maxOf(1, (found.size + pageSize - 1) / pageSize)
        val page = (q["pg"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val onPage = found.drop((page - 1) * pageSize).take(pageSize)
        val full = action == "videolist" || action == "detail"
        val records = onPage.map { record(it, full, now) }

        if (xml) {
            exchange.respond(200, toXml(records, page, pageCount, pageSize, found.size, full), "text/xml; charset=utf-8")
        } else {
            exchange.json(JSONObject().put("code", 1).put("msg", "数据列表").put("page", page).put("pagecount", pageCount)
                .put("limit", pageSize.toString()).put("total", found.size).put("list", JSONArray(records))
                .apply { if (!full) put("class", classes) })
        }
    }

    private fun typeName(typeId: Int): String =
        (0 until classes.length()).map { classes.getJSONObject(it) }.firstOrNull { it.getInt("type_id") == typeId }?.getString("type_name").orEmpty()

    private fun record(video: JSONObject, full: Boolean, now: Long): JSONObject {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(now - video.getInt("hours_ago") * HOUR_MS))
        val out = JSONObject().put("vod_id", video.getInt("vod_id")).put("vod_name", video.getString("vod_name"))
            .put("type_id", video.getInt("type_id")).put("type_name", typeName(video.getInt("type_id")))
            .put("vod_time", time).put("vod_remarks", video.getString("vod_remarks"))
            .put("vod_play_from", video.getString("vod_play_from"))
        if (!full) return out
        for (key in video.keys()) if (key != "hours_ago") out.put(key, video.get(key))
        return out.put("vod_time", time).put("vod_play_note", "$$$")
    }

    private fun toXml(records: List<JSONObject>, page: Int, pageCount: Int, pageSize: Int, total: Int, full: Boolean): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"5.1\">")
        append("<list page=\"$page\" pagecount=\"$pageCount\" pagesize=\"$pageSize\" recordcount=\"$total\">")
        for (r in records) {
            append("<video><last>${r.getString("vod_time")}</last><id>${r.get("vod_id")}</id><tid>${r.get("type_id")}</tid>")
            append("<name><![CDATA[${r.getString("vod_name")}]]></name><type>${r.getString("type_name")}</type>")
            append("<note><![CDATA[${r.getString("vod_remarks")}]]></note>")
            if (full) {
                append("<pic>${r.optString("vod_pic")}</pic><lang>${r.optString("vod_lang")}</lang><area>${r.optString("vod_area")}</area>")
                append("<year>${r.optString("vod_year")}</year><actor><![CDATA[${r.optString("vod_actor")}]]></actor>")
                append("<director><![CDATA[${r.optString("vod_director")}]]></director><des><![CDATA[${r.optString("vod_content")}]]></des><dl>")
                val sources = r.getString("vod_play_from").split("$$$")
                r.getString("vod_play_url").split("$$$").forEachIndexed { i, urls ->
                    append("<dd flag=\"${sources.getOrElse(i) { "source$i" }}\"><![CDATA[$urls]]></dd>")
                }
                append("</dl>")
            }
            append("</video>")
        }
        append("</list>")
        if (!full) {
            append("<class>")
            for (i in 0 until classes.length()) classes.getJSONObject(i).let { append("<ty id=\"${it.getInt("type_id")}\">${it.getString("type_name")}</ty>") }
            append("</class>")
        }
        append("</rss>")
    }
}
