/*
 * Moves a recorded match off the device over HTTP. collectFromManifest reads a session's JSON
 * manifest into an UpContext plus the segment files that still exist, and that pair feeds either
 * upload (to UPLOAD_URL) or uploadToPc (to a PC's /api/upload). upload returns Uploaded entries
 * carrying server paths, which notifySegments then registers with a backend form endpoint, while
 * notifyPhoneJson sends the manifest itself. syncAllToPc and syncFiles mirror a whole directory
 * tree to the PC, skipping and then recording files through SyncLedger. Every file transfer goes
 * through postOneTo, whose fixed-length multipart body must match multipartLength byte for byte,
 * and each call blocks on network I/O and retry sleeps.
 */
package com.zalsanix.liverec

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 分片 multipart 上传 + 上传后登记后台。
 */
object Uploader {
    /**
     * Milliseconds allowed to open any connection made in this object.
     */
    private const val CONNECT_TIMEOUT = 15000
    /**
     * Used only by postOneTo; form and JSON posts use 30000 ms and pcHave uses 20000 ms.
     */
    private const val READ_TIMEOUT = 180000
    /**
     * Total attempts, not extra retries: three tries with sleeps of 1 s and then 2 s between them,
     * and no sleep after the last one.
     */
    private const val MAX_RETRY = 3
    /**
     * The system property, when set, replaces the default; it is read once, when the object is
     * initialised.
     */
    val UPLOAD_URL: String = System.getProperty("liverec.uploadUrl") ?: "http://203.0.113.10:6090/upload"

    /**
     * seq comes from the manifest, or from the array index when absent; uploaded is the manifest
     * flag that onlyFailed filters on.
     */
    data class Item(val file: File, val seq: Int, val uploaded: Boolean = false)

    /**
     * manifest is the file passed to Store.markSegmentUploaded and sent as kind=json by
     * uploadToPc; when it is null, both steps are skipped.
     */
    data class UpContext(
        val tournamentId: String = "",
        val venueId: Int,
        val date: String,
        val matchupId: String,
        val matchNo: Int,        // round
        val court: Int,
        val accessCode: String = "",
        val gameNo: Int = 1,
        val session: String,
        val manifest: File? = null
    ) {
        /**
         * tournamentId, matchNo and court are not checked here; notifySegments and notifyPhoneJson
         * reject a blank tournamentId themselves.
         */
        fun valid(): Boolean = venueId > 0 && date.isNotBlank() && matchupId.isNotBlank()
    }

    /**
     * uploaded holds only successes whose server reply carried a non-blank path, so its size can
     * be below ok.
     */
    data class Result(
        val total: Int,
        val ok: Int,               // 成功片数
        val fails: List<Pair<String, String>>,
        val uploaded: List<Uploaded> = emptyList(),
        val skipped: Int = 0       // 台账已记同步而跳过的片数
    ) {
        /**
         * Each attempted item ends in exactly one of ok or fails in the upload paths here, so ok +
         * failed equals total.
         */
        val failed get() = fails.size
        /**
         * total == 0 is tested first, so an empty run never reports full success.
         */
        fun summary(): String = when {
            total == 0 -> "没有可上传的片"
            failed == 0 -> "$total 片 · 全部上传成功"
            else -> "$total$ok$failed（已重试 3 次，可到视频列表重传）"
        }
    }

    /**
     * doneFiles lists the successful files in send order; its size equals ok.
     */
    data class SyncResult(
        val total: Int,
        val ok: Int,
        val fails: List<Pair<String, String>>,   // (文件名, 错误)
        val doneFiles: List<File> = emptyList()  // 上传成功的文件（已写入本地台账）
    ) {
        val failed get() = fails.size
    }
    /**
     * path is the trimmed path from the server reply and is never blank.
     */
    data class Uploaded(val file: File, val seq: Int, val path: String)

    /** 读 manifest（优先 sessionId 对应的，否则取第一个），得出上传上下文和存在的分片（按 seq 排序）。 */
    fun collectFromManifest(dir: File, sessionId: String? = null): Pair<UpContext, List<Item>>? {
        /**
         * The session's own manifest is used only if it exists on disk; otherwise the first listed
         * manifest is taken, whichever session it belongs to, and no manifest at all yields null.
         */
        val mf = (if (!sessionId.isNullOrBlank()) {
            Store.manifestFile(dir, sessionId).takeIf { it.exists() } ?: Store.listManifests(dir).firstOrNull()
        } else {
            Store.listManifests(dir).firstOrNull()
        }) ?: return null
        /**
         * Unreadable JSON or a missing "match" object returns null instead of throwing.
         */
        val root = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: return null
        val m = root.optJSONObject("match") ?: return null
        val gameNo = m.optInt("game_no", 0)
        /**
         * A game_no of 0 or absent falls back to match_no, then to 1: with game_no absent and
         * match_no 3, gameNo becomes 3. A blank session_id falls back to the sessionId argument.
         */
        val ctx = UpContext(
            tournamentId = m.optString("tournament_id", ""),
            venueId = m.optInt("venue_id", 0),
            date = m.optString("date", ""),
            matchupId = m.optString("matchup_id", ""),
            matchNo = m.optInt("match_no", 0),
            court = m.optInt("court", 0),
            accessCode = m.optString("access_code", ""),
            gameNo = if (gameNo > 0) gameNo else m.optInt("match_no", 1),
            session = root.optString("session_id", sessionId ?: "").ifBlank { sessionId ?: "" },
            manifest = mf
        )
        /**
         * An incomplete match also returns null, so callers see the same result as for a missing
         * manifest.
         */
        if (!ctx.valid()) return null
        /**
         * A valid context with no segments array still returns, paired with an empty list.
         */
        val segments = root.optJSONArray("segments") ?: return ctx to emptyList()
        val list = ArrayList<Item>()
        for (i in 0 until segments.length()) {
            val seg = segments.optJSONObject(i) ?: continue
            val name = seg.optString("file", "")
            if (name.isBlank()) continue
            val f = File(dir, name)
            // Entries whose file is missing on disk are dropped silently, so the list can be
            // shorter than the manifest's array.
            if (f.exists()) list += Item(f, seg.optInt("seq", i), seg.optBoolean("uploaded", false))
        }
        /**
         * Sorted by seq, so entries listed as seq 2, 0, 1 come back as 0, 1, 2.
         */
        return ctx to list.sortedBy { it.seq }
    }

    /** 逐片上传到 UPLOAD_URL，每片重试 MAX_RETRY 次；成功的在 manifest 里标记已上传。 */
    fun upload(ctx: UpContext, items: List<Item>, onlyFailed: Boolean = false,
               onProgress: (Int, Int) -> Unit): Result {
        // This filtered list sets both Result.total and the progress denominator.
        val all = if (onlyFailed) items.filter { !it.uploaded } else items
        val fails = mutableListOf<Pair<String, String>>()
        val done = mutableListOf<Uploaded>()
        var ok = 0
        // seq is sent 1-based: manifest seq 0 goes out as "1".
        all.forEachIndexed { index, item ->
            val fields = mapOf("venue_id" to ctx.venueId.toString(), "date" to ctx.date,
                "matchup_id" to ctx.matchupId, "match_no" to ctx.matchNo.toString(),
                "court" to ctx.court.toString(), "session" to ctx.session,
                "seq" to (item.seq + 1).toString())
            var success = false
            var path = ""
            var lastErr = ""
            // With every try failing, the timeline is try, sleep 1 s, try, sleep 2 s, try; lastErr
            // keeps the last message.
            for (attempt in 0 until MAX_RETRY) {
                val (okResp, msg, rp) = postOne(item.file, fields)
                if (okResp) { success = true; path = rp; break }
                // An interrupt during the sleep is swallowed, and the next attempt still runs.
                if (attempt < MAX_RETRY - 1) { try { Thread.sleep(1000L * (attempt + 1)) } catch (e: InterruptedException) {} }
                lastErr = msg
            }
            if (success) {
                ok++
                ctx.manifest?.let { Store.markSegmentUploaded(it, item.seq) }
                // A success with a blank path counts in ok but never reaches notifySegments.
                if (path.isNotBlank()) done += Uploaded(item.file, item.seq, path)
            } else {
                fails += item.file.name to lastErr
            }
            // Called once per item, after all its attempts, with a 1-based count.
            onProgress(index + 1, all.size)
        }
        return Result(all.size, ok, fails, done)
    }

    /** 把已上传的片逐个登记到后台；最后一片带 is_last=1。 */
    fun notifySegments(tournamentId: String, matchupId: String, matchNo: Int,
                       segs: List<Uploaded>): Pair<Boolean, String> {
        // Blank ids give false with an empty message, unlike the empty-list case.
        if (segs.isEmpty()) return false to "没有可登记的片"
        if (tournamentId.isBlank() || matchupId.isBlank()) return false to ""
        // The seq sent is the position in segs starting at 0, not seg.seq; is_last is 1 only for
        // the final element, so three segments send 0, 0, 1.
        segs.forEachIndexed { i, seg ->
            val isLast = if (i == segs.size - 1) 1 else 0
            val (ok, msg) = postForm("https://platform.example/referee/api/video/segment",
                mapOf("match_id" to tournamentId, "matchup_id" to matchupId, "file_url" to seg.path,
                    "seq" to i.toString(), "" to "1", "round" to matchNo.toString(),
                    "is_last" to isLast.toString()))
            // Stops at the first failure; earlier segments stay registered, and the message leads
            // with the 1-based position.
            if (!ok) return false to "${i + 1}$msg"
        }
        return true to "已通知后台处理（共 ${segs.size}"
    }

    /** 把 manifest json 作为 kind=json 上传到 UPLOAD_URL。 */
    fun notifyPhoneJson(ctx: UpContext, manifest: File): Pair<Boolean, String> {
        // A missing manifest returns false with an empty message.
        if (!manifest.exists()) return false to ""
        val tournamentId = ctx.tournamentId
        val matchupId = ctx.matchupId
        if (tournamentId.isBlank() || matchupId.isBlank()) return false to "缺少 tournamentId/matchupId"
        // takeLast returns the whole string when it is shorter than 7 characters; both parts form
        // the uploaded file name.
        val tid7 = tournamentId.takeLast(7)
        val mid7 = matchupId.takeLast(7)
        val boundary = "----liverec" + System.currentTimeMillis()
        val conn = (URL(UPLOAD_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = 30000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            // use closes the body stream before responseCode is read, which completes the request.
            conn.outputStream.use { out ->
                fun field(name: String, value: String) {
                    writeUtf8(out, "--$boundary\r\n")
                    writeUtf8(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                    writeUtf8(out, value)
                    writeUtf8(out, "\r\n")
                }
                field("kind", "json")
                field("venue_id", ctx.venueId.toString())
                field("date", ctx.date)
                field("matchup_id", matchupId)
                field("match_no", ctx.matchNo.toString())
                field("court", ctx.court.toString())
                field("tournament_id", tournamentId)
                writeUtf8(out, "--$boundary\r\n")
                writeUtf8(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + tid7 + "_" + mid7 + ".json\"\r\n")
                writeUtf8(out, "Content-Type: application/json\r\n\r\n")
                FileInputStream(manifest).use { it.copyTo(out) }
                writeUtf8(out, "\r\n")
                writeUtf8(out, "--$boundary--\r\n")
            }
            val code = conn.responseCode
            // The body comes from inputStream, or from errorStream when that throws, and falls
            // back to "".
            val text = runCatching { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
                .getOrElse {
                    runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "" }
                        .getOrDefault("")
                }
            if (code in 200..299) {
                val j = runCatching { JSONObject(text) }.getOrNull()
                // optString("error") returns "" for a missing key, so text.take(120) is reached
                // only when the body is not JSON.
                if (j?.optBoolean("ok", false) == true) true to ""
                else false to (j?.optString("error") ?: text.take(120))
            } else false to "json 上传 HTTP $code: $text"
        } catch (e: Exception) {
            // Any I/O failure becomes false with the exception message, or the class name when
            // there is none.
            false to (e.message ?: e.javaClass.simpleName)
        } finally { conn.disconnect() }
    }

    /** 取电脑 /api/have 的已有文件清单 name→size；任何失败都按空清单返回。 */
    fun pcHave(pcUrl: String, prefix: String = ""): Map<String, Long> {
        // Surrounding spaces and trailing slashes are removed, so " host/ " becomes "host".
        val base = pcUrl.trim().trimEnd('/')
        if (base.isBlank()) return emptyMap()
        // The prefix is URL-encoded so spaces and non-ASCII characters survive the query string.
        val query = if (prefix.isBlank()) "" else "?prefix=" + URLEncoder.encode(prefix, "UTF-8")
        var conn: HttpURLConnection? = null
        return try {
            val c = URL("$base/api/have$query").openConnection() as HttpURLConnection
            conn = c
            c.requestMethod = "GET"
            c.connectTimeout = 6000
            c.readTimeout = 20000
            val code = c.responseCode
            // This return inside try still runs the finally block, which disconnects.
            if (code !in 200..299) {
                App.logDiag("pcHave HTTP $code（按无对账继续）")
                return emptyMap()
            }
            val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not JSON, lacks ok=true or lacks "files" gives the same empty map as
            // a PC holding no files.
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return emptyMap()
            if (!j.optBoolean("ok", false)) return emptyMap()
            val arr = j.optJSONArray("files") ?: return emptyMap()
            val files = HashMap<String, Long>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("", "")
                // A duplicate name keeps the last size seen, and a missing size becomes 0.
                if (name.isNotBlank()) files[name] = o.optLong("size", 0L)
            }
            App.logDiag("${files.size}")
            files
        } catch (e: Exception) {
            // Every exception is logged and swallowed, so callers carry on as if nothing were on
            // the PC.
            App.logDiag("pcHave 失败（按无对账继续）：" + (e.message ?: e.javaClass.simpleName))
            emptyMap()
        } finally { runCatching { conn?.disconnect() } }
    }

    private fun postForm(url: String, fields: Map<String, String>): Pair<Boolean, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = 30000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        return try {
            // Keys and values are encoded as UTF-8 and joined in map order, which mapOf keeps as
            // insertion order.
            val body = fields.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = readBody(conn)
            // A non-2xx reply reports only the status code; the body read just before it is
            // dropped.
            if (code !in 200..299) false to "HTTP $code" else {
                val j = runCatching { JSONObject(text) }.getOrNull()
                // Success requires "ok": true; otherwise the message is the non-blank "error"
                // value or "".
                if (j?.optBoolean("ok", false) == true) true to ""
                else false to (j?.optString("error")?.takeIf { it.isNotBlank() } ?: "")
            }
        } catch (e: Exception) { false to (e.message ?: "") } finally { conn.disconnect() }
    }

    // 视频片上传到 UPLOAD_URL。
    private fun postOne(file: File, fields: Map<String, String>): Triple<Boolean, String, String> =
        postOneTo(UPLOAD_URL, file, fields, "video/mp4")

    /** 写 multipart 体：文本字段 + 文件域 file + 结尾边界。 */
    private fun writeMultipart(out: OutputStream, boundary: String, file: File,
                               fields: Map<String, String>, mime: String) {
        // Every byte written here must be counted the same way in multipartLength.
        for ((name, value) in fields) {
            writeUtf8(out, "--$boundary\r\n")
            writeUtf8(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
            writeUtf8(out, value); writeUtf8(out, "\r\n")
        }
        writeUtf8(out, "--$boundary\r\n")
        writeUtf8(out, "Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        writeUtf8(out, "Content-Type: $mime\r\n\r\n")
        // The file is streamed rather than loaded into memory; flush pushes the closing boundary
        // out.
        FileInputStream(file).use { it.copyTo(out) }
        writeUtf8(out, "\r\n"); writeUtf8(out, "--$boundary--\r\n"); out.flush()
    }

    private fun writeUtf8(out: OutputStream, s: String) {
        out.write(s.toByteArray(Charsets.UTF_8))
    }

    /**
     * Counts UTF-8 bytes, not characters, so one Chinese character adds 3.
     */
    private fun byteLen(s: String): Long = s.toByteArray(Charsets.UTF_8).size.toLong()

    /** multipart 总字节数（与 writeMultipart 同构计算），供定长流式上传。 */
    private fun multipartLength(file: File, fields: Map<String, String>, boundary: String, mime: String): Long {
        // Mirrors writeMultipart step for step, since fixed-length mode makes HttpURLConnection
        // throw when the bytes written differ from this total. For example, a field value "12"
        // adds 2 bytes plus 2 for its CRLF.
        var total = 0L
        for ((name, value) in fields) {
            total += byteLen("--$boundary\r\n")
            total += byteLen("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
            total += byteLen(value); total += 2
        }
        total += byteLen("--$boundary\r\n")
        total += byteLen("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.name + "\"\r\n")
        total += byteLen("Content-Type: $mime\r\n\r\n")
        // The file's length is taken here, so the file must not change size before writeMultipart
        // streams it.
        total += file.length(); total += 2
        total += byteLen("--$boundary--\r\n")
        return total
    }

    // 通用 multipart 上传：文本字段 + 文件；返回 (成功, 错误, 服务端 path)。
    private fun postOneTo(urlStr: String, file: File, fields: Map<String, String>,
                          mime: String): Triple<Boolean, String, String> {
        // The boundary is built from the current time in milliseconds.
        val boundary = "----liverec" + System.currentTimeMillis()
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // This must be set before outputStream is opened; it lets a large video stream out
            // without the connection buffering the whole body.
            setFixedLengthStreamingMode(multipartLength(file, fields, boundary, mime))
        }
        return try {
            conn.outputStream.use { out -> writeMultipart(out, boundary, file, fields, mime) }
            val code = conn.responseCode
            val text = readBody(conn)
            // The triple is (success, error message, server path); non-2xx replies carry just the
            // status code.
            if (code !in 200..299) Triple(false, "HTTP $code", "")
            else {
                val j = runCatching { JSONObject(text) }.getOrNull()
                // The path is trimmed, and it may be blank on success.
                if (j?.optBoolean("ok", false) == true) Triple(true, "", j.optString("path", "").trim())
                else Triple(false, j?.optString("error")?.takeIf { it.isNotBlank() } ?: "", "")
            }
        } catch (e: Exception) { Triple(false, e.message ?: "", "") } finally { conn.disconnect() }
    }

    // 读取响应体（非 2xx 时 inputStream 会抛，改读 errorStream）
    private fun readBody(conn: HttpURLConnection): String = try {
        // inputStream throws on error statuses, so errorStream is read instead; a null errorStream
        // gives "".
        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: Exception) {
        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    /**
     * 把本局视频片、音频和 manifest json 依次上传到电脑 {pcBaseUrl}/api/upload。
     * relDir 为空时按 日期/场地/游客码/球台/局 拼子目录。
     */
    fun uploadToPc(ctx: UpContext, items: List<Item>, relDir: String,
                   pcBaseUrl: String, onlyFailed: Boolean = false,
                   onProgress: (Int, Int) -> Unit): Result {
        // Trailing slashes are trimmed before "/api/upload" is appended.
        val endpoint = pcBaseUrl.trim().trimEnd('/')+"/api/upload"
        val mid7 = ctx.matchupId.takeLast(7)
        // With relDir blank, a blank access code becomes "0" and gameNo 0 becomes 1: venue 5,
        // court 2 and game 3 give "<date>/5/0/2/3".
        val subDir = if (relDir.isNotBlank()) relDir
            else "${ctx.date}/${ctx.venueId}/${ctx.accessCode.ifBlank{"0"}}/${ctx.court}/${if(ctx.gameNo>0) ctx.gameNo else 1}"
        val all = if (onlyFailed) items.filter { !it.uploaded } else items
        val fails = mutableListOf<Pair<String, String>>()
        val done = mutableListOf<Uploaded>()
        // total 含音频+json，进度才不超
        val audio = ctx.manifest?.parentFile?.listFiles()?.firstOrNull { it.isFile && it.extension.equals("m4a", true) }
        // Progress counts the audio and JSON uploads too: 4 segments plus audio plus manifest run
        // up to 6.
        val total = all.size + (if (audio != null) 1 else 0) + (if (ctx.manifest?.exists() == true) 1 else 0)
        var ok = 0; var p = 0
        for (item in all) {
            val fields = mapOf("" to subDir, "date" to ctx.date, "mid7" to mid7,
                "game_no" to ctx.gameNo.toString(), "filename" to item.file.name, "kind" to "file")
            var success = false
            var relPath = ""
            var lastErr = ""
            // Same retry pattern as upload, except lastErr is set before the sleep.
            for (attempt in 0 until MAX_RETRY) {
                val (okResp, msg, rp) = postOneTo(endpoint, item.file, fields, "video/mp4")
                if (okResp) { success = true; relPath = rp; break }
                lastErr = msg
                if (attempt < MAX_RETRY - 1) { try { Thread.sleep(1000L * (attempt + 1)) } catch (e: InterruptedException) {} }
            }
            if (success) { ok++; if (relPath.isNotBlank()) done += Uploaded(item.file, item.seq, relPath) }
            else { fails += item.file.name to lastErr }
            p++; onProgress(p, total)
        }
        // 音频
        if (audio != null && audio.exists()) {
            val fields = mapOf("" to subDir, "date" to ctx.date, "mid7" to mid7,
                "game_no" to ctx.gameNo.toString(), "filename" to audio.name, "kind" to "audio")
            val (audioOk, msg, _) = postOneTo(endpoint, audio, fields, "audio/mp4")
            App.logDiag(if (audioOk) "uploadToPc 音频 ok: ${audio.name}" else msg)
            p++; onProgress(p, total)
        }
        // manifest json
        ctx.manifest?.takeIf { it.exists() }?.let { manifest ->
            val fields = mapOf("" to subDir, "date" to ctx.date, "mid7" to mid7,
                "game_no" to ctx.gameNo.toString(), "filename" to manifest.name, "kind" to "json")
            // The manifest is likewise sent once and only logged.
            val (okResp, msg, _) = postOneTo(endpoint, manifest, fields, "application/json")
            if (okResp) App.logDiag("uploadToPc json ok: ${manifest.name}") else App.logDiag("uploadToPc json 失败: $msg")
            p++; onProgress(p, total)
        }
        // total counts video segments only, so it can be lower than the last progress total.
        return Result(all.size, ok, fails, done)
    }

    /**
     * 把 vroot 下所有可上传的文件按所在子目录（relDir）原样同步到电脑；
     * 本机台账已记同步的跳过，计入 skipped。
     */
    fun syncAllToPc(vroot: File, pcUrl: String, onProgress: (Int, Int) -> Unit): Result {
        val base = pcUrl.trim().trimEnd('/')
        // 收所有待同步片（(文件, relDir)）
        val items = mutableListOf<Pair<File, String>>()
        vroot.walkTopDown().forEach { f ->
            if (!SyncPlan.isUploadable(f)) return@forEach
            // relDir is the parent path relative to vroot with '/' separators: vroot /a/v and file
            // /a/v/d1/c2/x.mp4 give "d1/c2", and a file directly in vroot gives "".
            val dir = f.parentFile?.absolutePath?.removePrefix(vroot.absolutePath)
                ?.trimStart(File.separatorChar)?.replace(File.separatorChar, '/') ?: ""
            items += f to dir
        }
        // Nothing uploadable returns an all-zero Result.
        if (items.isEmpty()) return Result(0, 0, emptyList())

        // 手机台账：发前先过滤掉【本机记过已同步】的
        val pending = items.filter { (f, _) ->
            !SyncLedger.isSynced(f.parentFile ?: vroot, f)
        }
        // skipped counts files SyncLedger already reports as synced for their parent directory.
        val skipped = items.size - pending.size
        // When every file is already synced, total is 0 and only skipped is set.
        if (pending.isEmpty()) return Result(0, 0, emptyList(), emptyList(), skipped = skipped)

        val r = syncFiles(pending, base, onProgress)
        // total is the pending count; syncFiles' doneFiles are discarded, so uploaded stays empty.
        return Result(pending.size, r.ok, r.fails, skipped = skipped)
    }

    /**
     * 按指定 (文件, relDir) 清单，逐个送电脑 {base}/api/upload，单文件失败重试 MAX_RETRY 次。
     * 成功的文件按所在目录记入本机台账。
     */
    fun syncFiles(items: List<Pair<File, String>>, pcUrl: String,
                  onProgress: (Int, Int) -> Unit): SyncResult {
        val base = pcUrl.trim().trimEnd('/')
        // A blank address returns total 0 with one failure entry, so failed is 1 while total is 0.
        if (base.isBlank()) return SyncResult(0, 0, listOf("-" to "没填电脑地址"))
        if (items.isEmpty()) return SyncResult(0, 0, emptyList())
        val endpoint = "$base/api/upload"
        val fails = mutableListOf<Pair<String, String>>()
        // 按 parentFile 分组攒待写台账，满 30 个写一次盘
        val doneFiles = mutableListOf<File>()
        // Groups successful files by parent directory, keeping first-seen order, until flushLedger
        // writes them.
        val pendingLedger = LinkedHashMap<File, MutableList<File>>()
        var ledgerCount = 0
        // Writes each group through SyncLedger.markSynced and clears the map; the caller resets
        // ledgerCount.
        fun flushLedger() {
            if (pendingLedger.isEmpty()) return
            for ((parent, files) in pendingLedger) SyncLedger.markSynced(parent, files)
            pendingLedger.clear()
        }
        var ok = 0; var i = 0
        for ((f, relDir) in items) {
            // The type is chosen from the lowercased extension: "A.M4A" goes as audio/mp4 with
            // kind "audio", and any other extension goes as video/mp4 with kind "file".
            val ext = f.extension.lowercase()
            val mime = when (ext) {
                "m4a" -> "audio/mp4"; "json" -> "application/json"; else -> "video/mp4"
            }
            val kind = when (ext) { "m4a" -> "audio"; "json" -> "json"; else -> "file" }
            val fields = mapOf("" to relDir, "filename" to f.name, "kind" to kind)
            var landed = false
            var lastErr = ""
            // lastErr is overwritten on every attempt, so after three failures it holds the third
            // error.
            for (attempt in 0 until MAX_RETRY) {
                val (okResp, msg, _) = postOneTo(endpoint, f, fields, mime)
                lastErr = msg
                if (!okResp) {
                    if (attempt < MAX_RETRY - 1) { try { Thread.sleep(1000L * (attempt + 1)) } catch (e: InterruptedException) {} }
                    continue
                }
                ok++; landed = true; doneFiles += f
                val parent = f.parentFile
                // A file with no parent still counts in ok and doneFiles but is never written to
                // the ledger.
                if (parent != null) {
                    // Ledger writes are batched: 65 successes flush at the 30th and 60th, and the
                    // final flushLedger writes the last 5.
                    pendingLedger.getOrPut(parent) { mutableListOf() }.add(f)
                    // 批量记台账：每 30 个成功片写一次台账
                    if (++ledgerCount >= 30) { flushLedger(); ledgerCount = 0 }
                }
                break
            }
            // Only the file name is recorded, so equal names in different directories look alike
            // in fails.
            if (!landed) fails += f.name to lastErr
            i++; onProgress(i, items.size)
        }
        // 手机台账：写入剩余未落盘的台账
        flushLedger()
        App.logDiag("$ok/${items.size} 成功，跳过台账已记 ${doneFiles.size}")
        // total is every item passed in, and doneFiles holds exactly the ok files.
        return SyncResult(items.size, ok, fails, doneFiles)
    }
}
