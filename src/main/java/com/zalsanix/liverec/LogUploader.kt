/*
 * Collects the app's crash evidence files, a diagnostic snapshot and a logcat dump according to a
 * category, and writes them with device and version details into one temporary text file. It then
 * sends that file, with optional JPEG images, as a multipart POST. upload starts a background
 * thread that runs buildReport, converts the bitmaps with toJpeg, calls postFile, deletes the
 * temporary file and reports a Result through onDone. onDone is called on that worker thread.
 */
package com.zalsanix.liverec

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 日志上传（Android）：读取 App 私有目录下对应分类的日志，连同机型/版本信息
 * 打成单个文本包，multipart POST 到后台 /api/logs/upload。
 *
 * 日志分类：
 * - CAT_ERROR 仅报错：crash/ 下各类报错证据（*.txt，不含 diag.txt）
 * - CAT_DAILY 仅日常：diag.txt 诊断快照 + logcat
 * - CAT_ALL   全部
 */
object LogUploader {
    private const val UPLOAD_URL = "https://upload.example/referee/api/logs/upload"
    const val CAT_ERROR = "error"   // 仅报错
    const val CAT_DAILY = "daily"   // 仅日常
    const val CAT_ALL = "all"       // 全部

    /**
     * Result passed to onDone; msg is a user-facing message on success and the failure reason
     * otherwise.
     */
    data class Result(val ok: Boolean, val msg: String)

    /**
     * Shorthand with no images; both shorter overloads end up in the five-argument version.
     */
    fun upload(ctx: Context, category: String, onDone: (Result) -> Unit) {
        upload(ctx, category, null, null, onDone)
    }

    fun upload(
        ctx: Context,
        category: String,
        shot: Bitmap?,
        onDone: (Result) -> Unit,
    ) = upload(ctx, category, shot, null, onDone)

    fun upload(
        ctx: Context,
        category: String,
        shot: Bitmap?,
        probe: Bitmap?,
        onDone: (Result) -> Unit,
    ) {
        // All work, including network I/O, runs on a new thread, so callers that touch UI inside
        // onDone must switch threads themselves.
        Thread {
            try {
                // buildReport returns null only when category matches none of the three constants,
                // so an unknown category ends here with a failure Result.
                val file = buildReport(ctx, category) ?: run {
                    onDone(Result(false, "没有可上传的日志")); return@Thread
                }
                // A null or failed conversion gives null, and postFile then leaves that part out
                // instead of failing the upload.
                val shotJpeg = toJpeg(shot, "截图")
                val probeJpeg = toJpeg(probe, "角度候选图")
                val (ok, msg) = postFile(file, category, deviceId(), shotJpeg, probeJpeg)
                // Runs after postFile returns, whether ok is true or false.
                runCatching { file.delete() }   // 上传后删除临时文本包
                // The success text carries the category label, e.g. CAT_DAILY gives "仅日常"; on
                // failure the text comes from postFile.
                onDone(if (ok) Result(true, "日志已上传（${label(category)}）") else Result(false, msg))
            } catch (e: Exception) {
                // Catches errors raised outside postFile's own handling, such as report write
                // failures, so onDone is still called.
                onDone(Result(false, e.message ?: "上传异常"))
            }
        }.start()
    }

    // bitmap → JPEG 字节；失败时记日志并返回 null（表示该张没进包）
    private fun toJpeg(bmp: Bitmap?, name: String): ByteArray? {
        bmp ?: return null
        val r = runCatching {
            val os = ByteArrayOutputStream()
            // Quality 70 out of 100, written into the in-memory stream.
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, os)
            os.toByteArray()
        }
        // The failure is logged under the given name, so a missing image can be traced.
        r.exceptionOrNull()?.let { App.logDiag("$name 转 JPEG 失败：${it.message}") }
        return r.getOrNull()
    }

    // ── 日志拼装：读 crash/（报错证据 + diag）+ logcat，写入临时文本，返回文件 ──
    @Synchronized
    private fun buildReport(ctx: Context, category: String): File? {
        // Both the error and daily sections read from this crash subdirectory of the app's
        // external files dir.
        val crashDir = File(ctx.getExternalFilesDir(null), "crash")

        // CAT_ALL sets both flags; any other string sets neither.
        val wantError = category == CAT_ERROR || category == CAT_ALL
        val wantDaily = category == CAT_DAILY || category == CAT_ALL

        val body = StringBuilder()
        body.appendLine("==== 设备信息 ====")
        // Locale.US keeps the timestamp format independent of the device locale.
        body.appendLine("time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        body.appendLine("model=${Build.MANUFACTURER} ${Build.MODEL}")
        body.appendLine("android=${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        body.appendLine("app=${appVer(ctx)}")
        body.appendLine("category=$category")
        body.appendLine()

        if (wantError) {
            // 报错证据：crash/ 下各类 .txt（不含 diag.txt），按名排序拼接
            body.appendLine("========== 报错日志 ==========")
            // listFiles returns null when the directory is missing or unreadable, and that gives
            // an empty list. Sorting by name keeps the order stable, e.g. a.txt before b.txt.
            val files = crashDir.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".txt") && it.name != "diag.txt" }
                ?.sortedBy { it.name } ?: emptyList()
            if (files.isEmpty()) body.appendLine("(无报错日志)")
            files.forEach { f ->
                body.appendLine("---- ${f.name} ----")
                // An unreadable file is replaced by a marker instead of aborting the whole report.
                body.appendLine(runCatching { f.readText() }.getOrElse { "(读取失败)" })
                body.appendLine()
            }
        }

        if (wantDaily) {
            // 日常：diag 诊断 + logcat（系统日志）
            body.appendLine("========== 日常日志 ==========")
            val diag = File(crashDir, "diag.txt")
            body.appendLine("---- diag.txt ----")
            if (diag.exists()) body.appendLine(diag.readText()) else body.appendLine("(无 diag.txt)")
            body.appendLine()
            body.appendLine("---- logcat(com.zalsanix.liverec) ----")
            body.appendLine(captureLogcat())
        }

        // This check comes after building, so for an unknown category the header-only body is
        // discarded and null is returned.
        if (!wantError && !wantDaily) return null

        // The millisecond-timestamped name in cacheDir keeps successive reports apart.
        val out = File(ctx.cacheDir, "log_upload_${System.currentTimeMillis()}.txt")
        FileWriter(out).use { it.write(body.toString()) }
        return out
    }

    /** 抓 logcat 快照（最多 3000 行；无 READ_LOGS 只能读自身，后台线程执行）。 */
    private fun captureLogcat(): String {
        return try {
            // -d dumps the current buffer and exits instead of streaming; threadtime adds time,
            // pid and tid to each line.
            val p = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "threadtime"))
            val sb = StringBuilder()
            p.inputStream.bufferedReader().use { r ->
                var line: String?
                var n = 0
                // The line is read before the count is checked, so appending stops once 3000 lines
                // are in the buffer.
                while (r.readLine().also { line = it } != null && n < 3000) { sb.appendLine(line); n++ }
            }
            // Waits for the process only after its output has been drained; any failure is
            // ignored.
            runCatching { p.waitFor() }
            if (sb.isEmpty()) "(logcat 为空：可能无权限，请用上方 diag.txt 内容)" else sb.toString()
        } catch (e: Exception) {
            "(logcat 抓取失败：${e.message})"
        }
    }

    /**
     * Formats the version as versionName(longVersionCode), e.g. "1.2(34)"; any lookup failure
     * gives "?".
     */
    private fun appVer(ctx: Context): String = runCatching {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${p.versionName}(${PackageInfoCompat.getLongVersionCode(p)})"
    }.getOrDefault("?")

    /**
     * Every non-alphanumeric character becomes an underscore and the result is capped at 32 chars,
     * e.g. "Google Pixel 7" becomes "Google_Pixel_7".
     */
    private fun deviceId(): String =
        "${Build.MANUFACTURER}-${Build.MODEL}".replace(Regex("[^A-Za-z0-9]"), "_").take(32)

    private fun label(c: String) = when (c) {
        CAT_ERROR -> "仅报错"
        CAT_DAILY -> "仅日常"
        else -> "全部"
    }

    // ── multipart 上传 ──────────────────────────────────────────────────────────────────
    private fun postFile(file: File, category: String, device: String, shotJpeg: ByteArray? = null, probeJpeg: ByteArray? = null): Pair<Boolean, String> {
        // The boundary declared in Content-Type must match the marker that starts every part
        // below.
        val boundary = "----liverec${System.currentTimeMillis()}"
        val conn = (URL(UPLOAD_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Timeouts are in milliseconds: 15 s to connect and 60 s to read.
            connectTimeout = 15000
            readTimeout = 60000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        return try {
            // The body must be fully written and the stream closed before responseCode is read.
            conn.outputStream.use { os ->
                fun w(s: String) = os.write(s.toByteArray(Charsets.UTF_8))
                val crlf = "\r\n".toByteArray(Charsets.UTF_8)
                // 字段 category
                w("--$boundary\r\n"); w("Content-Disposition: form-data; name=\"category\"\r\n\r\n"); w(category); os.write(crlf)
                // 字段 device
                w("--$boundary\r\n"); w("Content-Disposition: form-data; name=\"device\"\r\n\r\n"); w(device); os.write(crlf)
                // 文件 file
                w("--$boundary\r\n")
                w("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                w("Content-Type: text/plain\r\n\r\n")
                // Streams the report file straight into the request instead of loading it into
                // memory.
                file.inputStream().use { it.copyTo(os) }
                os.write(crlf)
                // 文件 shot（JPEG 截图）
                if (shotJpeg != null && shotJpeg.isNotEmpty()) {
                    w("--$boundary\r\n")
                    w("Content-Disposition: form-data; name=\"shot\"; filename=\"shot.jpg\"\r\n")
                    w("Content-Type: image/jpeg\r\n\r\n")
                    os.write(shotJpeg)
                    os.write(crlf)
                }
                // 文件 probe（角度候选图 JPEG）
                if (probeJpeg != null && probeJpeg.isNotEmpty()) {
                    w("--$boundary\r\n")
                    w("Content-Disposition: form-data; name=\"probe\"; filename=\"probe.jpg\"\r\n")
                    w("Content-Type: image/jpeg\r\n\r\n")
                    os.write(probeJpeg)
                    os.write(crlf)
                }
                // The closing delimiter with a trailing double dash ends the multipart body.
                w("--$boundary--\r\n")
                os.flush()
            }
            // Reading responseCode completes the request and blocks until the status arrives.
            val code = conn.responseCode
            // inputStream throws on error statuses, so the body falls back to errorStream and then
            // to an empty string.
            val resp = try { conn.inputStream.bufferedReader().use { it.readText() } } catch (e: Exception) { null }
                ?: conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            // A non-2xx code fails with the status alone, ignoring any body.
            if (code !in 200..299) return Pair(false, "HTTP $code")
            val j = runCatching { JSONObject(resp) }.getOrNull()
            // Success needs a parsable JSON body with ok true. Otherwise a non-blank error field
            // is used, or else "后端拒收"; e.g. {"ok":false,"error":""} yields "后端拒收".
            if (j != null && j.optBoolean("ok", false)) Pair(true, "") else Pair(false, j?.optString("error")?.takeIf { it.isNotBlank() } ?: "后端拒收")
        } catch (e: Exception) {
            Pair(false, e.message ?: "上传异常")
        } finally {
            // Runs on every path, including the early return for a bad status.
            conn.disconnect()
        }
    }
}
