/*
 * Finds a Director on the LAN in three steps: discover fetches the online list from the central
 * hub address in Config and keeps usable entries, handshake probes one entry's local HTTP, and
 * findFor ranks the list by court and returns the first entry that answers. notifiedMatch is
 * separate and polls a known base URL for a pending match. Every call is a blocking
 * HttpURLConnection GET with the shared connect and read timeouts. Failures are logged through
 * App.logDiag and turned into an empty list, null or false rather than thrown.
 */
package com.zalsanix.liverec

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 录像机自动发现 Director：查到在线 Director 列表，
 * 取 LAN IP+端口探活，定位 Director 本地 HTTP。
 */
object DirectorDiscover {

    /**
     * One Director entry from the list response; missing JSON fields become empty strings, port
     * 6007 and court 0.
     */
    data class Hub(
        val deviceId: String,
        val name: String,
        val lanIp: String,
        val port: Int,
        /** Director 绑定的场地号。 */
        val court: Int,
    ) {
        val base get() = "http://$lanIp:$port"
        /**
         * Entries with a blank IP or a port outside 1..65535, such as 0 or 70000, are dropped by
         * discover.
         */
        val usable get() = lanIp.isNotBlank() && port in 1..65535
    }

    /**
     * 查在线 Director 列表。网络/解析失败返回空。
     */
    fun discover(): List<Hub> {
        val base = Config.DIRECTOR_HUB_BASE.trimEnd(*charArrayOf()) + "/api/director/list"
        // runCatching is inline, so the bare returns inside it exit discover directly with an
        // empty list, while the finally block still disconnects.
        return runCatching {
            val url = URL(base)
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) {
                    App.logDiag("director/list HTTP $code"); return emptyList()
                }
                val body = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
                // A body that is not a JSON object, or that lacks ok=true or a directors array,
                // yields an empty list instead of an exception.
                val j = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
                if (!j.optBoolean("ok", false)) return emptyList()
                val arr = j.optJSONArray("directors") ?: return emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        // Array items that are not objects are skipped rather than failing the
                        // whole list.
                        val d = arr.optJSONObject(i) ?: continue
                        val hub = Hub(
                            deviceId = d.optString("device_id", ""),
                            name = d.optString("device_name", ""),
                            lanIp = d.optString("", "").trim(),
                            port = d.optInt("port", 6007),
                            court = d.optInt("court", 0),
                        )
                        if (hub.usable) add(hub)
                    }
                }.also { App.logDiag("director/list 在线 ${it.size}") }
            } finally { c.disconnect() }
        }.getOrElse { e ->
            App.logDiag("director/list 失败：${e.message ?: e.javaClass.simpleName}")
            emptyList()
        }
    }

    /**
     * 拉取 `base + /recorder/match` 的通知。
     *
     * 网络/解析失败返回 null（不抛）；两个标志位都为 true 且带 `match` 时才返回 match。
     */
    fun notifiedMatch(base: String): JSONObject? {
        // A blank base gives null without opening a connection.
        if (base.isBlank()) return null
        return runCatching {
            val url = URL("${base.trimEnd(*charArrayOf())}/recorder/match")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) {
                    App.logDiag("recorder/match HTTP $code"); return null
                }
                val body = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
                val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
                // Both ok and notified must be true; a response with notified false means no match
                // is waiting, so null is returned.
                if (!j.optBoolean("ok", false) || !j.optBoolean("notified", false)) return null
                val match = j.optJSONObject("match") ?: return null
                val court = match.optInt("court", 0)
                val accessCode = match.optJSONObject("tournament")?.optString("access_code")
                // Only the court and the tournament access code are logged; the whole match object
                // is returned unchanged to the caller.
                App.logDiag("$court code=$accessCode")
                match
            } finally { c.disconnect() }
        }.getOrElse { e ->
            App.logDiag("recorder/match 失败：${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /** GET /api/handshake 探活。 */
    fun handshake(hub: Hub): Boolean {
        return runCatching {
            val url = URL("${hub.base}/api/handshake")
            val c = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
            }
            try {
                val code = c.responseCode
                // return@runCatching leaves only the lambda, so a non-2xx status becomes false
                // without being logged, whereas connection errors reach getOrElse and are logged.
                if (code !in 200..299) return@runCatching false
                val body = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
                // The hub counts as alive only if the body parses and contains ok=true; an
                // unparsable body gives false.
                runCatching { JSONObject(body).optBoolean("ok", false) }.getOrDefault(false)
            } finally { c.disconnect() }
        }.getOrElse { e ->
            App.logDiag("${hub.lanIp}:${hub.port}${e.message ?: e.javaClass.simpleName}")
            false
        }
    }

    /**
     * 自动发现并定位 Director：在线列表 → 同 court 优先排序 → 逐台探活。
     * 返回首个握手成功的一台，失败返回 null。
     */
    fun findFor(court: Int): Hub? {
        // discover has already filtered out unusable entries, so every ranked hub has a non-blank
        // IP and a valid port.
        val hubs = discover()
        if (hubs.isEmpty()) return null
        // 优先匹配同 court；court<=0 时保持原顺序。
        val ranked = hubs.sortedBy { if (court > 0 && it.court == court) 0 else 1 }
        // Handshakes run one at a time and stop at the first success; with N unreachable hubs, the
        // call can block for up to N times the timeouts.
        val hit = ranked.firstOrNull { handshake(it) }
        if (hit != null) App.logDiag("${hit.name} ${hit.lanIp}:${hit.port} court=${hit.court}")
        return hit
    }

    /**
     * Timeouts in milliseconds, shared by all three requests.
     */
    private const val CONNECT_TIMEOUT = 4000
    private const val READ_TIMEOUT = 6000
}
