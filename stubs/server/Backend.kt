// Stand-in for the app's https backend (app/liverec/scores/api.match-service/platform/upload/apk.site/site .example),
// state seeded from stubs/server/seed.json; every reply is computed from that state and the request.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    const val APK_PATH = "/app/liverec.apk"
    private var st = JSONObject()
    private val FULL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val DAY = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val KIND = mapOf("recorder" to "录像端", "referee" to "裁判端", "director" to "导播台")
    /**
     * APK is 256 KiB of generated repeating bytes, served at APK_PATH with the package-archive
     * Content-Type; unlike a real Android package, which is a ZIP archive, these bytes are not a
     * real package.
     */
    private val APK = ByteArray(256 * 1024) { (it % 251).toByte() }

    private class Fail(val code: Int, msg: String) : Exception(msg)

    fun start() {
        reset()
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stand.keystore")).use { ks.load(it, pw) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-backend").apply { isDaemon = true } }
        s.start()
    }

    /** Seed state again. */
    fun reset() {
        val s = JSONObject(File("stubs/server/seed.json").readText())
        val now = System.currentTimeMillis()
        for (t in s.getJSONArray("tournaments").objs()) t.put("date", DAY.format(Date(now - t.optLong("days_ago") * 86_400_000)))
        for (e in s.getJSONArray("events").objs()) e.put("recorded_at", FULL.format(Date(now - e.optLong("ago_s") * 1000)))
        synchronized(this) { st = s }
    }

    /** Kept records for tests: devices, rooms, links, batteries, logs, segments. */
    @Synchronized fun list(name: String): List<JSONObject> = st.getJSONArray(name).objs()

    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun arr(name: String) = st.getJSONArray(name)
    private fun find(name: String, key: String, v: Any?) =
        if (v == null) null else arr(name).objs().firstOrNull { it.opt(key)?.toString() == v.toString() }

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val q = Lan.query(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes()
            val k = "${ex.requestMethod} $host${ex.requestURI.path}"
            if (k == "GET site.example$APK_PATH") {
                type = "application/vnd.android.package-archive"; APK
            } else synchronized(this) { route(k, q, body, ex.requestHeaders.getFirst("Content-Type") ?: "")
                .let { if (it.has("ok")) it else it.put("ok", true) }.toString() }.toByteArray()
        } catch (e: Fail) {
            code = e.code; JSONObject().put("ok", false).put("error", e.message).toString().toByteArray()
        } catch (e: Exception) {
            code = 400; JSONObject().put("ok", false).put("error", e.toString()).toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(k: String, q: Map<String, String>, raw: ByteArray, ctype: String): JSONObject {
        val json by lazy { JSONObject(String(raw, Charsets.UTF_8).ifBlank { "{}" }) }
        val p = k.substringAfter(' ')
        return when {
            k == "POST api.match-service.example/api/devices/login" -> login(json)
            k == "POST api.match-service.example/api/devices/set-password" -> setPassword(json)
            k.startsWith("POST api.match-service.example/api/live/rooms/") && p.endsWith("/devices") ->
                registerRoom(p.removePrefix("api.match-service.example/api/live/rooms/").removeSuffix("/devices"), json)
            k.startsWith("GET liverec.example/api/live/rooms/public/") -> room(p.substringAfterLast('/'))
            k == "GET scores.example/referee/api/venues" -> venues(q)
            k == "GET scores.example/referee/api/venue-court-match" -> venueCourtMatch(q)
            k == "GET liverec.example/referee/api/recorder/presence" -> JSONObject().put("online",
                arr("directors").objs().any { it.optString("tournament_id") == q["tournament_id"] && it.optBoolean("online") })
            k == "POST liverec.example/referee/api/recorder/link/request" -> linkRequest(json)
            k == "GET liverec.example/referee/api/recorder/link/status" -> linkReply(
                arr("links").objs().lastOrNull { it.optString("device_id") == q["device_id"] })
            k == "POST liverec.example/referee/api/recorder/thumb" -> keep("thumbs", json, "device_id", "jpeg")
            k == "POST liverec.example/referee/api/recorder/battery" -> keep("batteries", json, "device_id", "percent")
            k == "POST platform.example/referee/api/video/segment" ->
                keep("segments", JSONObject(Lan.query(String(raw, Charsets.UTF_8))), "match_id", "matchup_id", "file_url")
            k == "POST upload.example/referee/api/logs/upload" -> logs(raw, ctype)
            k == "GET apk.site.example/api/director/list" ->
                JSONObject().put("directors", JSONArray(arr("directors").objs().filter { it.optBoolean("online") }))
            k == "GET app.example/referee/api/match" -> match(q)
            k == "GET app.example/referee/api/score-events" -> {
                val mu = matchup(q["matchup_id"]) ?: throw Fail(404, "比分场次不存在")
                JSONObject().put("events", JSONArray(arr("events").objs().filter { it.optString("matchup_id") == mu.optString("id") }
                    .sortedBy { it.optInt("seq") }.map { e -> JSONObject().apply {
                        for (f in listOf("seq", "score_a", "score_b", "recorded_at", "is_deleted", "is_revoked")) put(f, e.get(f)) } }))
            }
            k == "GET app.example/referee/api/time" -> JSONObject().put("now_ms", System.currentTimeMillis())
            // ── control calls (see Stands.kt) ──
            k == "POST app.example/_stand/matchup" -> {
                val mu = matchup(json.optString("id")) ?: throw Fail(404, "场次不存在")
                for (f in listOf("status", "score_a", "score_b")) if (json.has(f)) mu.put(f, json.get(f))
                JSONObject()
            }
            k == "POST app.example/_stand/event" -> {
                val mu = matchup(json.optString("matchup_id")) ?: throw Fail(404, "场次不存在")
                val seq = arr("events").objs().filter { it.optString("matchup_id") == mu.optString("id") }.maxOfOrNull { it.optInt("seq") } ?: 0
                arr("events").put(JSONObject().put("matchup_id", mu.optString("id")).put("seq", seq + 1)
                    .put("score_a", json.optInt("score_a")).put("score_b", json.optInt("score_b"))
                    .put("recorded_at", FULL.format(Date())).put("is_deleted", 0).put("is_revoked", 0))
                mu.put("score_a", json.optInt("score_a")).put("score_b", json.optInt("score_b"))
                JSONObject()
            }
            k == "POST app.example/_stand/link" -> {
                val l = arr("links").objs().lastOrNull { it.optString("device_id") == json.optString("device_id") }
                    ?: throw Fail(404, "没有该设备的连接申请")
                for (f in listOf("status", "court", "cam")) if (json.has(f)) l.put(f, json.get(f))
                JSONObject()
            }
            k == "POST app.example/_stand/director" -> {
                (find("directors", "device_id", json.optString("device_id")) ?: throw Fail(404, "没有这个导播台"))
                    .put("online", json.getBoolean("online"))
                JSONObject()
            }
            else -> throw Fail(404, "没有这个接口：$k")
        }
    }

    private fun auth(code: String, pwd: String): JSONObject {
        val d = find("devices", "device_code", code) ?: throw Fail(404, "设备 $code 未登录过")
        if (d.optString("password") != pwd) throw Fail(401, "设备密码错误")
        return d
    }

    private fun devReply(d: JSONObject) = JSONObject().put("device_code", d.optString("device_code"))
        .put("kind", d.optString("kind")).put("alias", d.optString("alias"))

    private fun login(b: JSONObject): JSONObject {
        val code = b.optString("device_code").ifBlank { throw Fail(400, "缺少设备码") }
        val known = find("devices", "device_code", code)
        val d = if (known == null) JSONObject().put("device_code", code).put("password", b.optString("password"))
            .also { arr("devices").put(it) } else auth(code, b.optString("password"))
        if (b.optString("kind").isNotBlank()) d.put("kind", b.optString("kind"))
        if (b.optString("alias").isNotBlank()) d.put("alias", b.optString("alias"))
        return devReply(d).put("kind_label", KIND[d.optString("kind")] ?: d.optString("kind")).put("created", known == null)
    }

    private fun setPassword(b: JSONObject): JSONObject {
        val d = auth(b.optString("device_code"), b.optString("old_password"))
        d.put("password", b.optString("new_password").ifBlank { throw Fail(400, "新密码不能为空") })
        return JSONObject()
    }

    private fun registerRoom(no: String, b: JSONObject): JSONObject {
        val r = find("rooms", "member_no", no) ?: throw Fail(404, "直播间 $no 不存在")
        val d = auth(b.optString("device_code"), b.optString("password"))
        val ds = r.getJSONArray("devices")
        ds.objs().indexOfFirst { it.optString("device_code") == d.optString("device_code") }.let { if (it >= 0) ds.remove(it) }
        ds.put(JSONObject().put("device_code", d.optString("device_code")).put("kind", b.optString("kind"))
            .put("alias", b.optString("alias")).put("match_code", b.optString("match_code")))
        return JSONObject().put("device_code", d.optString("device_code")).put("kind", b.optString("kind"))
            .put("alias", b.optString("alias")).put("room_no", no)
    }

    private fun room(no: String): JSONObject {
        val r = find("rooms", "member_no", no) ?: throw Fail(404, "直播间 $no 不存在")
        val t = find("tournaments", "access_code", r.optString("bound_match_code").ifBlank { null })
        return JSONObject().put("room", JSONObject().put("member_no", no).put("title", r.optString("title"))
            .put("venue_id", r.optInt("venue_id")).put("venue_name", find("venues", "id", r.optInt("venue_id"))?.optString("name") ?: "")
            .put("group_name", t?.optString("group_name") ?: "").put("courts", r.getJSONArray("courts"))
            .put("bound_match_code", r.optString("bound_match_code")).put("status", r.optString("status"))
            .put("tournament_id", t?.optString("id") ?: ""))
    }

    private fun venues(q: Map<String, String>): JSONObject {
        val text = q["q"].orEmpty().trim()
        val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
        val list = arr("venues").objs().filter { text.isEmpty() || it.optString("name").contains(text, true) || it.optString("address").contains(text, true) }
            .map { v ->
                JSONObject(v.toString()).put("live_count", arr("rooms").objs().count { it.optInt("venue_id") == v.optInt("id") && it.optString("status") == "live" })
                    .apply { if (lat != null && lng != null) put("distance", meters(lat, lng, v.optDouble("lat"), v.optDouble("lng"))) }
            }.sortedBy { it.optInt("distance", 0) }.take(q["limit"]?.toIntOrNull() ?: 50)
        return JSONObject().put("venues", JSONArray(list))
    }

    private fun meters(a1: Double, o1: Double, a2: Double, o2: Double): Int {
        val dy = (a2 - a1) * 111_195.0; val dx = (o2 - o1) * 111_195.0 * cos(Math.toRadians((a1 + a2) / 2))
        return sqrt(dx * dx + dy * dy).toInt()
    }

    private fun tJson(t: JSONObject) = JSONObject().put("id", t.optString("id")).put("access_code", t.optString("access_code"))
        .put("name", t.optString("name")).put("group_name", t.optString("group_name")).put("date", t.optString("date"))
        .put("venue_id", t.optInt("venue_id")).put("venue_name", find("venues", "id", t.optInt("venue_id"))?.optString("name") ?: "")
        .put("courts", t.getJSONArray("courts"))

    private fun onCourt(t: JSONObject, court: Int) =
        t.getJSONArray("matchups").objs().filter { court <= 0 || it.optInt("court") == court }.sortedBy { it.optInt("match_no") }

    private fun matchup(id: String?) = arr("tournaments").objs().flatMap { it.getJSONArray("matchups").objs() }.firstOrNull { it.optString("id") == id }

    /** The tournament on that venue's court within `days` days and its current matchup (playing, else next pending). */
    private fun venueCourtMatch(q: Map<String, String>): JSONObject {
        val v = q["venue_id"]?.toIntOrNull() ?: 0; val court = q["court"]?.toIntOrNull() ?: 0
        val days = q["days"]?.toIntOrNull() ?: 2
        val ts = arr("tournaments").objs().filter { t -> t.optInt("venue_id") == v && t.optInt("days_ago") in 0 until days &&
            (0 until t.getJSONArray("courts").length()).any { t.getJSONArray("courts").optInt(it) == court } }
        val cur = { t: JSONObject -> onCourt(t, court).let { l -> l.firstOrNull { it.optString("status") == "playing" } ?: l.firstOrNull { it.optString("status") == "pending" } } }
        val t = ts.firstOrNull { cur(it) != null } ?: ts.firstOrNull() ?: return JSONObject().put("ok", false).put("error", "本场地暂无比赛")
        return JSONObject().put("court", court).put("tournament", tJson(t)).apply { cur(t)?.let { put("matchup", it) } }
    }

    private fun match(q: Map<String, String>): JSONObject {
        val t = find("tournaments", "access_code", q["access_code"]) ?: throw Fail(404, "比赛 ${q["access_code"]} 不存在")
        return JSONObject().put("tournament", tJson(t)).put("matchups", JSONArray(onCourt(t, q["court"]?.toIntOrNull() ?: 0)))
    }

    private fun linkRequest(b: JSONObject): JSONObject {
        if (b.optString("device_id").isBlank() || b.optString("tournament_id").isBlank()) throw Fail(400, "缺少设备或赛事")
        val id = (arr("links").objs().maxOfOrNull { it.optLong("id") } ?: 0L) + 1
        val l = JSONObject(b.toString()).put("id", id).put("status", "pending").put("created_ms", System.currentTimeMillis())
        arr("links").put(l)
        return linkReply(l)
    }

    /** left_sec counts down from auto_sec; the link stays pending until the director answers (control call). */
    private fun linkReply(l: JSONObject?): JSONObject {
        val auto = st.optInt("auto_sec", 60)
        if (l == null) return JSONObject().put("auto_sec", auto)
        val t = find("tournaments", "id", l.optString("tournament_id"))
        val out = JSONObject(l.toString()).put("tournament_name", t?.optString("name") ?: "")
            .put("match_no", matchup(l.optString("matchup_id"))?.optInt("match_no") ?: 0)
            .put("left_sec", if (l.optString("status") == "pending")
                (auto - (System.currentTimeMillis() - l.optLong("created_ms")) / 1000).coerceAtLeast(0) else 0)
        if (l.optString("status") == "approved") out.put("access_code", t?.optString("access_code") ?: "")
        return JSONObject().put("auto_sec", auto).put("link", out)
    }

    private fun keep(name: String, o: JSONObject, vararg need: String): JSONObject {
        for (f in need) if (o.optString(f).isBlank()) throw Fail(400, "缺少 $f")
        arr(name).put(o)
        return JSONObject()
    }

    /** Multipart log bundle: category, device, file (text), shot/probe (JPEG sizes kept). */
    private fun logs(raw: ByteArray, ctype: String): JSONObject {
        val (fields, files) = Lan.form(raw, ctype)
        val o = JSONObject(fields).put("text", String(files["file"]?.data ?: throw Fail(400, "缺少日志文件"), Charsets.UTF_8))
        for (n in listOf("shot", "probe")) files[n]?.let { o.put("${n}_bytes", it.data.size) }
        return keep("logs", o, "category")
    }
}
