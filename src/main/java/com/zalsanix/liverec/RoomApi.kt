/*
 * Looks up a live room's profile by room number with one blocking GET and turns the JSON reply
 * into a Profile. lookup trims the input, rejects a blank one before any network call, then maps
 * the reply's "room" object field by field, with intList filtering the court numbers. A thrown
 * exception or a missing "room" object becomes a Profile with ok=false, built by fail, whose error
 * holds the reason. Profile's text helpers only format fields for display and swap in placeholder
 * wording for blank values.
 */
package com.zalsanix.liverec

import org.json.JSONArray

/**
 * 直播间"本场档案"——按直播间号向管理端反查：这路直播间对应的球馆、场地、绑定比赛。
 *
 * 数据源 = 点查 GET /api/live/rooms/public/{room_no}。本类只做查询 + 解析，失败原因原样返回。
 */
object RoomApi {

    data class Profile(
        val ok: Boolean,
        val room: String,            // 会员号
        val title: String,
        val venueName: String,       // 球馆
        val groupName: String,       // 组别
        val courts: List<Int>,       // 场地（可多个）
        val boundMatchCode: String,  // 绑定的比赛号（空 = 未绑）
        val status: String,          // live 等
        val error: String,           // 失败原因
        val venueId: Int = 0,        // 球馆 id
        val tournamentId: String = ""// 赛事 id（字符串）
    ) {
        /** 展示用的一行："球馆 · 组别 · 3/4 号场" */
        fun placeText(): String {
            // Example: venueName "", groupName "A", courts [3, 4] gives "未定球馆 · A · 3/4 号场".
            val v = venueName.ifBlank { "未定球馆" }
            val g = groupName.ifBlank { "未定组" }
            val c = if (courts.isEmpty()) "未定场地" else "${courts.joinToString("/")} 号场"
            return "$v · $g · $c"
        }
        /** 展示用："比赛号 6"；未绑定时给提示文字。 */
        fun matchText(): String = if (boundMatchCode.isBlank()) "未绑定比赛" else "比赛号 $boundMatchCode"
        /**
         * Only "live" is translated; an empty status shows the unknown placeholder and any other
         * value is shown as sent.
         */
        fun statusText(): String = when (status) {
            "live" -> "直播中"
            "" -> "未知"
            else -> status
        }
    }

    /** 同步调用（调用方放后台线程）。任何网络/解析异常都被拍平成 ok=false（优雅降级）。 */
    fun lookup(room: String): Profile {
        // Trimming makes " 12345678 " query the same room, and a whitespace-only input fails here
        // without a request.
        val r = room.trim()
        if (r.isBlank()) return fail(r, "请先填直播间号（8 位会员号）")
        return runCatching {
            val root = MatchApi.httpGet("https://liverec.example/api/live/rooms/public/${MatchApi.enc(r)}")
            // runCatching is inline, so this return leaves lookup directly with the fail profile
            // instead of passing through getOrElse.
            val o = root.optJSONObject("room") ?: return fail(r, "服务端没给直播间档案")
            Profile(
                ok = true,
                room = o.optString("member_no", r),
                title = o.optString("title", ""),
                venueName = o.optString("venue_name", ""),
                groupName = o.optString("group_name", ""),
                courts = intList(o.optJSONArray("courts")),
                boundMatchCode = o.optString("bound_match_code", ""),
                status = o.optString("status", ""),
                error = "",
                venueId = o.optInt("venue_id", 0),
                tournamentId = o.optString("tournament_id", "")
            )
        }.getOrElse { fail(r, it.message ?: "网络不通") }
    }

    /**
     * venueId and tournamentId keep their defaults, 0 and "".
     */
    private fun fail(room: String, msg: String) =
        Profile(false, room, "", "", "", emptyList(), "", "", msg)

    /** JSONArray → List<Int>（缺省空表，只收正数）。 */
    private fun intList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        val out = ArrayList<Int>(arr.length())
        for (i in 0 until arr.length()) {
            // optInt yields 0 for entries it cannot convert, and 0 or negatives are dropped, so
            // [3, "x", -1, 4] becomes [3, 4].
            val v = arr.optInt(i, 0); if (v > 0) out.add(v)
        }
        return out
    }
}
