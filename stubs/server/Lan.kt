// Stand-in for the LAN side the app talks to: the PC receiver (http :6090 — /api/have, /api/upload,
// /upload — plus its UDP beacon to :6091), the live video service (http :6005) and the director hub
// (http :6007). Answers are computed from in-memory state, the PC folder and the request.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object Lan {
    const val PC_PORT = 6090
    const val BEACON_PORT = 6091
    const val LIVE_PORT = 6005
    const val HUB_PORT = 6007
    const val PC_URL = "http://127.0.0.1:$PC_PORT"

    /** 收到的直播分片：port 为 6005（视频服务）或 6007（导播台）。 */
    data class Seg(val port: Int, val fields: Map<String, String>, val name: String, val bytes: Int)

    /** 电脑接收端的存盘目录（临时目录）。 */
    val pcDir: File by lazy {
        Files.createTempDirectory("stand-pc").toFile()
    }
    val segs = CopyOnWriteArrayList<Seg>()
    /** 电脑端 /api/upload 收到的表单字段，外加文件的 Content-Type（"type"）。 */
    val ups = CopyOnWriteArrayList<Map<String, String>>()
    /** 导播台当前通知的比赛（venue-court-match 的整段回复）；null = 未通知。 */
    @Volatile private var notified: JSONObject? = null

    fun start() {
        pcDir.mkdirs()
        serve(PC_PORT) { ex, path ->
            when (path) {
                "/api/have" -> have()
                "/api/upload" -> pcUpload(ex)
                "/upload" -> upload(ex)
                else -> null
            }
        }
        serve(LIVE_PORT) { ex, path ->
            when (path) {
                "/health" -> 200 to JSONObject().put("ok", true).put("svc_ver", "stand-in")
                "/recorder/live/seg" -> liveSeg(ex, LIVE_PORT)
                else -> null
            }
        }
        serve(HUB_PORT) { ex, path ->
            when (path) {
                "/api/handshake" -> 200 to JSONObject().put("ok", true)
                "/recorder/match" -> 200 to JSONObject().put("ok", true).put("notified", notified != null).putOpt("match", notified)
                "/recorder/live/seg" -> liveSeg(ex, HUB_PORT)
                "/_stand/notify" -> notify(ex)
                else -> null
            }
        }
        Thread({ beacon() }, "stand-lan-beacon").apply { isDaemon = true }.start()
    }

    fun reset() {
        segs.clear(); ups.clear()
        notified = null
        pcDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun serve(port: Int, route: (HttpExchange, String) -> Pair<Int, JSONObject>?) {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        srv.createContext("/") { ex ->
            val r = runCatching { route(ex, ex.requestURI.path) }
                .getOrElse { 500 to JSONObject().put("ok", false).put("error", it.message ?: it.javaClass.simpleName) }
                ?: (404 to JSONObject().put("ok", false).put("error", "not found: ${ex.requestURI.path}"))
            val bytes = r.second.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(r.first, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        srv.start()
    }

    // 每 500 ms 往本机 6091 发一包 {url,name,port}
    private fun beacon() {
        val msg = JSONObject().put("url", PC_URL).put("name", "电脑接收端").put("port", PC_PORT)
            .toString().toByteArray(Charsets.UTF_8)
        DatagramSocket().use { s ->
            while (true) {
                runCatching { s.send(DatagramPacket(msg, msg.size, InetAddress.getByName("127.0.0.1"), BEACON_PORT)) }
                Thread.sleep(500)
            }
        }
    }

    // ---- 电脑接收端 ----

    private fun rel(f: File) = f.relativeTo(pcDir).invariantSeparatorsPath

    /** 已有文件清单：文件名（相对存盘目录）放在空白键 "" 下。 */
    private fun have(): Pair<Int, JSONObject> {
        val arr = JSONArray()
        pcDir.walkTopDown().filter { it.isFile }.forEach { arr.put(JSONObject().put("", rel(it)).put("size", it.length())) }
        return 200 to JSONObject().put("ok", true).put("files", arr)
    }

    /** 文件存到 {目录字段 ""}/{filename}。 */
    private fun pcUpload(ex: HttpExchange): Pair<Int, JSONObject> {
        val (fields, file) = file(ex) ?: return noFile
        ups += fields + ("type" to file.type)
        return save(listOf(fields[""].orEmpty().trim('/'), fields["filename"]?.ifBlank { null } ?: file.filename), file.data)
    }

    /** UPLOAD_URL：比赛分片与 manifest json，存到 upload/{date}/{venue_id}/{matchup_id}/。 */
    private fun upload(ex: HttpExchange): Pair<Int, JSONObject> {
        val (fields, file) = file(ex) ?: return noFile
        return save(listOf("upload", fields["date"].orEmpty(), fields["venue_id"].orEmpty(), fields["matchup_id"].orEmpty(), file.filename), file.data)
    }

    private fun save(parts: List<String>, data: ByteArray): Pair<Int, JSONObject> {
        val f = File(pcDir, parts.filter { it.isNotBlank() }.joinToString("/"))
        f.parentFile.mkdirs()
        f.writeBytes(data)
        return 200 to JSONObject().put("ok", true).put("path", rel(f))
    }

    // ---- 视频服务 / 导播台 ----

    private fun liveSeg(ex: HttpExchange, port: Int): Pair<Int, JSONObject> {
        val (fields, file) = file(ex) ?: return noFile
        segs += Seg(port, fields, file.filename, file.data.size)
        return 200 to JSONObject().put("ok", true)
    }

    /** 控制调用：{"venue_id":N,"court":N} 向后台查该场地当前比赛并通知。 */
    private fun notify(ex: HttpExchange): Pair<Int, JSONObject> {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val url = "https://scores.example/referee/api/venue-court-match?venue_id=${body.optInt("venue_id")}&court=${body.optInt("court")}&days=1"
        val c = URL(url).openConnection() as HttpURLConnection
        val text = try {
            (if (c.responseCode in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        } finally { c.disconnect() }
        val m = runCatching { JSONObject(text) }.getOrNull()
        if (m?.optBoolean("ok", false) != true)
            return 409 to JSONObject().put("ok", false).put("error", m?.optString("error")?.ifBlank { null } ?: "后台无当前比赛")
        notified = m
        return 200 to JSONObject().put("ok", true)
    }

    // ---- 请求解析（Backend 也用） ----

    fun query(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    class Part(val filename: String, val data: ByteArray, val type: String)

    private val noFile get() = 400 to JSONObject().put("ok", false).put("error", "没有文件")

    /** 文本字段与文件域 file；没有文件时 null。 */
    private fun file(ex: HttpExchange) = form(ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type").orEmpty())
        .let { (fields, files) -> files["file"]?.let { fields to it } }

    /** multipart/form-data → (文本字段, 按字段名的文件)。 */
    fun form(body: ByteArray, ctype: String): Pair<Map<String, String>, Map<String, Part>> {
        val boundary = ctype.substringAfter("boundary=", "")
        val fields = LinkedHashMap<String, String>()
        val files = HashMap<String, Part>()
        if (boundary.isBlank()) return fields to files
        val s = String(body, Charsets.ISO_8859_1)   // 一字节一字符，下标即字节位置
        val delim = "--$boundary"
        var i = s.indexOf(delim)
        while (i >= 0 && !s.startsWith("--", i + delim.length)) {
            val hEnd = s.indexOf("\r\n\r\n", i)
            val next = s.indexOf("\r\n$delim", hEnd + 4)
            if (hEnd < 0 || next < 0) break
            val head = String(body, i, hEnd - i, Charsets.UTF_8)
            val name = Regex(" name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val data = body.copyOfRange(hEnd + 4, next)
            val type = Regex("Content-Type: *([^\r\n]*)").find(head)?.groupValues?.get(1).orEmpty()
            if (fn != null) files[name] = Part(fn, data, type) else fields[name] = String(data, Charsets.UTF_8)
            i = next + 2
        }
        return fields to files
    }
}
