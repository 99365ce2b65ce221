/*
 * Calls the cloud recorder endpoints through MatchApi's JSON GET and POST helpers, naming this
 * device by Device.code(ctx). request and status both pass the response's "link" object and
 * top-level auto_sec through parse to build a Link. status turns any failure into null, while
 * request lets exceptions from the POST reach its caller. directorOnline and thumb report failure
 * as false, and so does reportBattery, which also logs a warning.
 */
package com.zalsanix.liverec

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * 录像端 ↔ 导播台 连接接口：
 *   - LinkApi.directorOnline：查询导播台是否在线。
 *   - LinkApi.request：POST 给云端，提交连接申请。
 *   - LinkApi.status：GET 一次，拿 pending / approved / rejected + 倒计时秒数。
 *   - LinkApi.thumb / reportBattery：上报缩略图与电量。
 */
object LinkApi {

    /** 连接申请结果；approved/rejected 是终态。
     *  password 与 access_code 两个名字都收。 */
    data class Link(
        val linkId: Long,
        val status: String,     // pending | approved | rejected | left
        val leftSec: Int,       // pending 倒计时
        val autoSec: Int,
        val tournamentId: String,
        val tournamentName: String,
        val matchNo: Int,
        val court: Int,
        val cam: Int,
        val venueId: Int,
        val venueName: String,
        val accessCode: String,
        val matchupId: String
    ) {
        /**
         * Only exact strings match, so "left" or any unknown status makes all three checks false.
         */
        val isPending: Boolean get() = status == "pending"
        val isApproved: Boolean get() = status == "approved"
        val isRejected: Boolean get() = status == "rejected"

        /** 倒计时文本（仅 pending 时有意义） */
        fun countdownText(): String = if (isPending) "${leftSec}s" else ""

        /** 列表里显示的人话状态 */
        fun statusText(): String = when (status) {
            "pending" -> "已申请，等待导播台同意…"
            "approved" -> "已连导播台"
            "rejected" -> "导播台拒绝了本次申请"
            "left" -> "已与导播台断开"
            else -> status
        }
    }

    /**
     * 查询该赛事的导播台是否在线；失败按不在线处理。
     */
    fun directorOnline(tournamentId: String): Boolean = runCatching {
        // A missing "online" field counts as offline, and any exception does too.
        MatchApi.httpGet("https://liverec.example/referee/api/recorder/presence?tournament_id=" +
            MatchApi.enc(tournamentId)).optBoolean("online", false)
    }.getOrDefault(false)

    /**
     * 向云端发起连接申请。返回解析出的 Link；响应里没有有效 link 时为 null。
     */
    fun request(
        ctx: Context,
        tournamentId: String,
        court: Int,
        cam: Int,
        venueId: Int,
        venueName: String,
        matchupId: String = ""
    ): Link? {
        val body = JSONObject().apply {
            put("device_id", Device.code(ctx))
            put("device_name", deviceName())
            put("tournament_id", tournamentId)
            put("court", court)
            put("cam", cam)
            put("venue_id", venueId)
            put("venue_name", venueName)
            // With the default blank matchupId the key is left out of the request body.
            if (matchupId.isNotBlank()) put("matchup_id", matchupId)
        }
        val r = MatchApi.httpPostJson("https://liverec.example/referee/api/recorder/link/request", body)
        // auto_sec falls back to 60 when absent; a missing or invalid link gives null.
        return parse(r.optJSONObject("link"), r.optInt("auto_sec", 60))
    }

    /**
     * 查询一次 link 状态；失败返回 null。
     */
    fun status(ctx: Context): Link? = runCatching {
        val r = MatchApi.httpGet("https://liverec.example/referee/api/recorder/link/status?device_id=" +
            MatchApi.enc(Device.code(ctx)))
        // A failed request and a reply with no valid link both give null, so callers cannot tell
        // them apart.
        parse(r.optJSONObject("link"), r.optInt("auto_sec", 60))
    }.getOrNull()

    /**
     * 上传一张录播画面缩略图（base64 编码的 JPEG）。
     * 失败只吃异常不抛（缩略图非必需）。
     */
    fun thumb(ctx: Context, jpegBase64: String): Boolean = runCatching {
        val body = JSONObject().apply {
            put("device_id", Device.code(ctx))
            put("jpeg", jpegBase64)
        }
        val r = MatchApi.httpPostJson("https://liverec.example/referee/api/recorder/thumb", body)
        // True only when the server explicitly replies ok=true.
        r.optBoolean("ok", false)
    }.getOrDefault(false)

    private fun parse(l: JSONObject?, autoSec: Int): Link? {
        if (l == null) return null
        val id = l.optLong("id", 0L)
        // A link with a missing, zero or negative id counts as no link. For example,
        // {"id":0,"status":"approved"} gives null.
        if (id <= 0L) return null
        // password 为空时回退到 access_code。
        val pwd = l.optString("password", "").let { s ->
            if (s.isNotBlank()) s else l.optString("access_code", "")
        }
        // Missing fields fall back to defaults: status "pending", cam 2, other numbers 0 and
        // strings empty.
        return Link(
            linkId = id,
            status = l.optString("status", "pending"),
            leftSec = l.optInt("left_sec", 0),
            autoSec = autoSec,
            tournamentId = l.optString("tournament_id", ""),
            tournamentName = l.optString("tournament_name", ""),
            matchNo = l.optInt("match_no", 0),
            court = l.optInt("court", 0),
            cam = l.optInt("cam", 2),
            venueId = l.optInt("venue_id", 0),
            venueName = l.optString("venue_name", ""),
            accessCode = pwd,
            matchupId = l.optString("matchup_id", "")
        )
    }

    /**
     * 上报设备电量。
     * charging：当前是否在充电。
     */
    fun reportBattery(ctx: Context, tournamentId: String, pct: Int, charging: Boolean): Boolean = try {
        val body = JSONObject().apply {
            put("device_id", Device.code(ctx))
            put("tournament_id", tournamentId)
            put("percent", pct)
            put("charging", charging)
        }
        // The response body is ignored, so true only means the POST did not throw.
        MatchApi.httpPostJson("https://liverec.example/referee/api/recorder/battery", body)
        true
    } catch (e: Exception) {
        Log.w("liverec-link", "上报电量失败（忽略）：${e.message}"); false
    }

    private fun deviceName(): String {
        // Trimming means that if both build fields are blank the fixed fallback name is used.
        val m = runCatching { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }
            .getOrDefault("")
        return if (m.isNotBlank()) m else "录像端"
    }
}
