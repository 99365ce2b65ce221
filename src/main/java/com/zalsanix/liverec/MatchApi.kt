/*
 * Fetches tournament, matchup, score-event and server-time data from the backend with blocking
 * HttpURLConnection calls, and lends the other *Api objects the same GET and POST helpers. Both
 * helpers go through call, which applies the configured timeouts and sends a JSON body only on
 * POST. It turns a non-2xx reply into an exception that carries the server's error field.
 * fetchMatch maps the reply into MatchInfo and Matchup and fills each missing field with a
 * default, so a partial reply still parses; only a missing tournament object fails.
 */
package com.zalsanix.liverec

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** 后台接口：比赛 / 场次 / 比分事件 / 服务器时间；其余 *Api 也经这里发请求（同步，调用方放后台线程）。 */
object MatchApi {

    /**
     * One matchup as the backend lists it; any field absent from the JSON arrives as an empty
     * string or 0 (see fetchMatch).
     */
    data class Matchup(
        val id: String,
        val matchNo: Int,
        val court: Int,
        val status: String,     // pending | playing | finished
        val scoreA: Int,
        val scoreB: Int,
        val teamA: String,
        val teamB: String,
        val playersA: List<String>,
        val playersB: List<String>,
    ) {
        /**
         * An unknown status is shown as the raw string rather than being mapped, so a status the
         * app doesn't know still displays.
         */
        fun statusText(): String = when (status) {
            "pending" -> "未开始"
            "playing" -> "进行中"
            "finished" -> "已结束"
            else -> status
        }
    }

    // 顺序固定：LoadRoomMatchBoundCallback 按位置构造
    data class MatchInfo(
        val accessCode: String,
        val tournamentId: String,
        val name: String,
        val date: String,
        val venueId: Int,
        val venueName: String,
        val courts: List<Int>,
        val matchups: List<Matchup>,
    )

    /**
     * Form-encodes a query value, so spaces become '+'; every caller-supplied query parameter in
     * this file passes through it.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun httpGet(url: String): JSONObject = call(url, null)

    fun httpPostJson(url: String, body: JSONObject): JSONObject = call(url, body)

    /** 非 2xx 抛出回复里的 error（没有时 "HTTP nnn"）；网络错误原样抛；回复不是 JSON 也抛。 */
    private fun call(url: String, body: JSONObject?): JSONObject {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = Config.API_CONNECT_TIMEOUT
            c.readTimeout = Config.API_READ_TIMEOUT
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the reply, so connect and read
            // timeouts surface here as exceptions.
            val code = c.responseCode
            // For a non-2xx reply the body comes from errorStream, which may be null; either way a
            // missing body becomes "", which fails JSON parsing and leaves j null.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val j = runCatching { JSONObject(text) }.getOrNull()
            // Example: a 404 with {"error":"x"} throws "x", while a 500 with an HTML body, or with
            // a blank error, throws "HTTP 500".
            if (code !in 200..299) throw Exception(j?.optString("error", "")?.ifBlank { null } ?: "HTTP $code")
            return j ?: throw Exception("HTTP $code 回复不是 JSON")
        } finally {
            // Runs even after a throw, so every call releases its connection.
            c.disconnect()
        }
    }

    /** 按报名码取赛事与该场地的场次。 */
    fun fetchMatch(accessCode: String, court: Int): MatchInfo {
        val j = httpGet("${Config.API_BASE}/match?access_code=${enc(accessCode)}&court=$court")
        // A reply without a tournament object counts as failure; the server's error text is used
        // when it is present, and otherwise the message names the access code.
        val t = j.optJSONObject("tournament") ?: throw Exception(j.optString("error", "").ifBlank { "没有比赛 $accessCode" })
        val arr = j.optJSONArray("matchups") ?: JSONArray()
        // Entries that are not objects are dropped by mapNotNull, and a matchup without its own
        // court takes the court that was queried.
        val mus = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { m ->
            Matchup(
                m.optString("id", ""), m.optInt("match_no", 0), m.optInt("court", court),
                m.optString("status", ""), m.optInt("score_a", 0), m.optInt("score_b", 0),
                m.optString("team_a", ""), m.optString("team_b", ""),
                strs(m.optJSONArray("players_a")), strs(m.optJSONArray("players_b")),
            )
        }
        // A missing courts array gives an empty list; an entry that is not a number becomes 0
        // through optInt.
        val cs = t.optJSONArray("courts")
        return MatchInfo(
            t.optString("access_code", accessCode), t.optString("id", ""), t.optString("name", ""),
            t.optString("date", "").ifBlank { Store.dateFolder() },
            t.optInt("venue_id", 0), t.optString("venue_name", ""),
            if (cs == null) emptyList() else (0 until cs.length()).map { cs.optInt(it) }, mus,
        )
    }

    /** 该场次的比分事件（seq / score_a / score_b / recorded_at / is_deleted / is_revoked）。 */
    fun fetchScoreEvents(matchupId: String): JSONArray =
        httpGet("${Config.API_BASE}/score-events?matchup_id=${enc(matchupId)}").optJSONArray("events") ?: JSONArray()

    /** 后台当前时间（epoch ms）。 */
    fun serverTimeMs(): Long = httpGet("${Config.API_BASE}/time").getLong("now_ms")

    /**
     * A null array gives an empty list rather than failing.
     */
    private fun strs(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it, "") }
}
