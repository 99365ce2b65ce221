/*
 * Builds JSON request bodies for device login, password change and room registration, and posts
 * each one through MatchApi.httpPostJson. Where a result is needed, it is built from the reply's
 * fields. A field missing from the reply falls back to the value the caller sent, so the result
 * echoes the request when the server omits it.
 */
package com.zalsanix.liverec

import org.json.JSONObject

/** 设备身份 / 机位分配 / 房间入库 */
object DeviceApi {

    /**
     * kindLabel and created come only from the server; when absent they become an empty label and
     * false.
     */
    data class LoginResult(
        val deviceCode: String,
        val kind: String,
        val alias: String,
        val kindLabel: String,
        val created: Boolean,
    )

    /** 登录设备 */
    fun login(code: String, password: String, kind: String, alias: String): LoginResult {
        val body = JSONObject().apply {
            put("device_code", code)
            put("password", password)
            put("kind", kind)
            put("alias", alias)
        }
        val o = MatchApi.httpPostJson("https://api.match-service.example/api/devices/login", body)
        return LoginResult(
            deviceCode = o.optString("device_code", code),
            kind = o.optString("kind", kind),
            alias = o.optString("alias", alias),
            kindLabel = o.optString("kind_label", ""),
            created = o.optBoolean("created", false),
        )
    }

    /** 设置/更换密码 */
    fun setPassword(code: String, oldPassword: String, newPassword: String) {
        val body = JSONObject().apply {
            put("device_code", code)
            put("old_password", oldPassword)
            put("new_password", newPassword)
        }
        // The reply is not read.
        MatchApi.httpPostJson("https://api.match-service.example/api/devices/set-password", body)
    }

    /** 设备自带机位, 带登录密码, 登记到房间。 */
    fun registerRoom(roomNo: String, code: String, password: String, kind: String, alias: String, matchCode: String): RoomRegResult {
        val body = JSONObject().apply {
            put("device_code", code)
            put("password", password)
            put("kind", kind)
            put("alias", alias)
            // match_code is sent only when non-blank; otherwise the key is left out of the body
            // entirely.
            if (matchCode.isNotBlank()) put("match_code", matchCode)
        }
        // The room number goes through MatchApi.enc before it is placed in the path.
        val o = MatchApi.httpPostJson("https://api.match-service.example/api/live/rooms/${MatchApi.enc(roomNo)}/devices", body)
        return RoomRegResult(
            o.optString("device_code", code),
            o.optString("kind", kind),
            o.optString("alias", alias),
            o.optString("room_no", roomNo)
        )
    }

    /**
     * registerRoom fills these fields by position in this order: code, kind, alias, room number.
     */
    data class RoomRegResult(
        val deviceCode: String,
        val kind: String,
        val alias: String,
        val roomNo: String
    )
}
