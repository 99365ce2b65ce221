/*
 * Uploads recorded video segments to a server as multipart POSTs on one background thread, so the
 * caller never waits on the network. start validates a Cfg, resets the counters and spawns a
 * daemon worker. push queues a segment together with the Cfg current at that moment, and evicts
 * the oldest queued segment when the bounded queue is full. The worker polls the queue and hands
 * each item to pushOne, which calls post up to MAX_RETRY times. The counters and lastMsg are
 * written by both the caller and the worker, and read back through stat; test and normalize check
 * a server address before start.
 */
package com.zalsanix.liverec

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * 边录边推直播
 * ----------------------------------------------------------------
 * 把切好的录像分段通过 multipart POST 给服务端“分段直传”端点
 * /recorder/live/seg。
 *
 * 推流是独立链路：本类有自己的阻塞队列 + 单消费者线程。队列满时
 * **丢最老的待推片**（不阻塞调用方，也不无限堆内存）。
 */
object LivePusher {

    private const val TAG = "liverec-live"
    private const val PATH = "/recorder/live/seg"
    const val SOURCE_TYPE = "recorder"

    data class Cfg(
        val base: String,           // http://host:6005
        val groupNo: Int,
        val court: Int,
        val cam: Int,
        val matchupId: String = "",
        val round: String = "0",
        val deviceId: String = "",
    ) {
        /**
         * start refuses a Cfg unless base begins with "http", court is positive and cam is 1 to 9,
         * so cam = 0 or cam = 10 leaves the pusher stopped.
         */
        fun valid() = base.startsWith("http") && court > 0 && cam in 1..9
    }

    /**
     * durMs stays in milliseconds here and is turned into seconds only when post builds the form
     * fields.
     */
    private class Item(
        val file: File, val seq: Int, val durMs: Long,
        val cfg: Cfg,               // 入队时捕获：切场/换人不错位
    )

    /**
     * Holds the Cfg for future push calls only, because the worker reads each item's own captured
     * cfg and never this field.
     */
    @Volatile private var cfg: Cfg? = null
    @Volatile private var worker: Thread? = null
    /**
     * QUEUE_CAP is a const, inlined at compile time, so declaring it further down does not leave
     * the capacity uninitialised.
     */
    private val queue = ArrayBlockingQueue<Item>(QUEUE_CAP)
    private val running = AtomicBoolean(false)
    /**
     * sent and fail are bumped by the worker and dropped by push; start resets all three.
     */
    private val sent = AtomicInteger(0)
    private val fail = AtomicInteger(0)
    private val dropped = AtomicInteger(0)
    @Volatile private var lastMsg = ""

    private const val QUEUE_CAP = 8          // 队列上限，防积压堆内存
    private const val CONNECT_TIMEOUT = 4000
    private const val READ_TIMEOUT = 8000
    /**
     * Counts total attempts, not extra retries: 2 means one first try plus one retry.
     */
    private const val MAX_RETRY = 2          // 单片最多尝试次数

    fun start(c: Cfg) {
        // Stopping first clears leftovers and releases any previous worker, whose loop then exits
        // on the identity check even though running becomes true again.
        stop()
        cfg = c
        // Counters are reset even when the config turns out invalid, so stat shows zeros next to
        // the config error.
        sent.set(0); fail.set(0); dropped.set(0)
        if (!c.valid()) {
            lastMsg = "配置不完整（需要服务地址 + 场地 + 机位）"
            App.logDiag("LivePusher 配置不合法: base=${c.base} court=${c.court} cam=${c.cam}")
            return
        }
        lastMsg = "正在推流…"
        // running and worker are both set before the thread starts, so the loop's first check
        // passes for this thread.
        running.set(true)
        // Daemon, so a forgotten worker does not keep the process alive.
        val t = Thread({ loop() }, "liverec-live-push").apply { isDaemon = true }
        worker = t
        t.start()
        App.logDiag("LivePusher start → ${c.base} g${c.groupNo} c${c.court} cam${c.cam}")
    }

    fun stop() {
        // When already stopped, only the queue is cleared and lastMsg is left alone, so a config
        // error set by start stays visible.
        if (!running.getAndSet(false)) { queue.clear(); return }
        queue.clear()
        // Interrupt wakes the worker out of its poll or retry sleep; stop does not wait for it to
        // finish.
        try { worker?.interrupt() } catch (_: Exception) {}
        worker = null
        // A failure message is kept so the user still sees why pushing went wrong after stopping.
        lastMsg = if (lastMsg.startsWith("推送失败")) lastMsg else "已停止"
        App.logDiag("LivePusher stop (sent=${sent.get()} fail=${fail.get()} dropped=${dropped.get()})")
    }

    /** 分段切好后调：入队即返，不阻塞调用线程。 */
    fun push(file: File, seq: Int, durMs: Long) {
        if (!running.get()) return
        val c = cfg ?: return
        val item = Item(file, seq, durMs, c)
        // Example: the queue holds seq 1 to 8 and seq 9 arrives; poll removes seq 1 and counts it
        // as dropped, then seq 9 is queued.
        if (!queue.offer(item)) {                // 满：丢最老一片给最新
            // poll returns null if the worker emptied the queue in the meantime, and then nothing
            // is counted as dropped.
            queue.poll()?.let { dropped.incrementAndGet() }
            // The second offer fails only if other pushes refilled the queue after the poll; the
            // new segment is then the one counted as dropped.
            if (!queue.offer(item)) dropped.incrementAndGet()
        }
    }

    /** 运行中改 cam/court 等配置。 */
    fun reconfigure(c: Cfg) {
        if (!running.get()) return
        // Already queued items keep their captured Cfg; the new config is not validated and only
        // applies to later push calls, including a changed base.
        cfg = c
        App.logDiag("LivePusher reconfigure → g${c.groupNo} c${c.court} cam${c.cam} " +
                "matchup=${c.matchupId.ifBlank { "-" }} round=${c.round}")
    }

    data class Stat(
        val running: Boolean = false,
        val sent: Int = 0,
        val fail: Int = 0,
        val dropped: Int = 0,
        val queued: Int = 0,
        val lastMsg: String = "",
    )

    /**
     * Each field is read separately, so the snapshot is not atomic across counters.
     */
    fun stat() = Stat(
        running = running.get(),
        sent = sent.get(),
        fail = fail.get(),
        dropped = dropped.get(),
        queued = queue.size,
        lastMsg = lastMsg,
    )

    /**
     * 连通测试：先打 /health，非 2xx 时再打 /api/handshake 兜底。
     */
    fun test(base: String): Pair<Boolean, String> {
        /**
         * Normalizing first means blank input becomes "" and a bare host gains a scheme and port
         * before the checks.
         */
        val b = normalize(base)
        if (b.isBlank()) return false to "先填服务地址"
        if (!b.startsWith("http")) return false to "地址要以 http:// 开头"

        // 1) /health
        try {
            val c = (URL("$b/health").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
            }
            val code = c.responseCode
            // A non-2xx reply makes inputStream throw, so the body falls back to "".
            val body = runCatching {
                c.inputStream.bufferedReader().readText()
            }.getOrDefault("")
            c.disconnect()
            if (code in 200..299) {
                // A 2xx body that is not JSON still counts as connected, just without the version
                // and local-mode suffixes.
                val o = runCatching { JSONObject(body) }.getOrNull()
                val ver = o?.optString("svc_ver", "") ?: ""
                val localLive = o?.optBoolean("live_local", false) ?: false
                val extra = buildString {
                    if (ver.isNotBlank()) append(" · $ver")
                    if (localLive) append(" · 本地模式")
                }
                return true to "已连上视频服务$extra"
            }
            // /health 非 2xx：再兜底探 /api/handshake
            val hs = handshakeOk(b)
            if (hs) return true to "已连上导播台（分段直传）"
            return false to "服务端返回 HTTP $code（地址对吗？）"
        } catch (e: Exception) {
            return false to describe(e)
        }
    }

    /**
     * Succeeds only on a 2xx reply whose JSON has ok = true; any exception, bad JSON or missing
     * field yields false.
     */
    private fun handshakeOk(base: String): Boolean = runCatching {
        val c = (URL("$base/api/handshake").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4000
            readTimeout = 4000
        }
        val code = c.responseCode
        val body = runCatching {
            c.inputStream.bufferedReader().readText()
        }.getOrDefault("")
        c.disconnect()
        if (code !in 200..299) false
        else runCatching { JSONObject(body).optBoolean("ok", false) }.getOrDefault(false)
    }.getOrDefault(false)

    fun normalize(base: String): String {
        var s = base.trim()
        if (s.isEmpty()) return ""
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
        // scheme 之后既没有 ':' 也没有 '/' 时补默认端口 6005
        val afterScheme = s.substringAfter("://")
        // A path counts like a port, so "host/x" gets no default port appended.
        val hasPort = afterScheme.contains(":") || afterScheme.contains("/")
        if (!hasPort) s = "$s:${Config.LIVE_PORT}"
        return s.trimEnd('/')
    }

    // ----------------------------------------------------------------
    // worker：串行消费，单片 multipart POST（阻塞，独立线程）
    // ----------------------------------------------------------------
    private fun loop() {
        // A worker that stop() has let go of ends even when a new start() has set running again.
        while (running.get() && worker === Thread.currentThread()) {
            // The timed poll lets the loop recheck running and its own identity every 500 ms; an
            // interrupt yields null and loops back to that check.
            val item = try {
                queue.poll(500, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { null } ?: continue
            pushOne(item)
        }
    }

    private fun pushOne(item: Item) {
        val c = item.cfg
        // A segment whose file is gone is skipped and counts as neither sent nor failed.
        if (!item.file.exists()) return
        var lastErr = ""
        // Attempts 0 and 1 run; after a failed attempt 0 it sleeps 300 ms, and there is no sleep
        // after the final attempt.
        repeat(MAX_RETRY) { attempt ->
            if (!running.get()) return
            val (ok, msg) = post(c, item)
            // return leaves pushOne itself, because repeat is inline, so the fail counting below
            // is skipped.
            if (ok) { sent.incrementAndGet(); lastMsg = "推流中 · 已推 ${sent.get()} 片"; return }
            lastErr = msg
            if (attempt < MAX_RETRY - 1) {
                // An interrupt during the sleep is swallowed; the next attempt's running check
                // then ends the retries.
                try { Thread.sleep(300L * (attempt + 1)) } catch (_: InterruptedException) {}
            }
        }
        fail.incrementAndGet()
        lastMsg = "推送失败：$lastErr"
        App.logDiag("live push fail seq=${item.seq}: $lastErr")
    }

    private fun post(c: Cfg, item: Item): Pair<Boolean, String> {
        val url = "${c.base.trimEnd('/')}$PATH"
        // The boundary comes from the current time, and the body is written assuming it does not
        // occur inside the field values or the file.
        val boundary = "----liverec${System.currentTimeMillis()}"
        // Example: 2500 ms becomes "2.50"; Locale.US keeps a dot as the decimal separator.
        val dur = String.format(Locale.US, "%.2f", item.durMs / 1000.0)

        // An ordered map, and the same one is passed to multipartLength, so the predicted length
        // and the written bytes follow one sequence.
        val fields = linkedMapOf(
            "device_id" to c.deviceId,
            "group_no" to c.groupNo.toString(),
            "court" to c.court.toString(),
            "cam" to c.cam.toString(),
            "seq" to item.seq.toString(),
            "url" to "",
            "matchup_id" to c.matchupId,
            "round" to c.round,
            "duration" to dur,
            "source_type" to SOURCE_TYPE,
        )

        val file = item.file
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            // With fixed-length streaming the bytes written must match multipartLength exactly, so
            // any part added below must also be counted there.
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // 固定长度流式写：预先算出 body 大小
                setFixedLengthStreamingMode(multipartLength(file, fields, boundary))
            }
            conn.outputStream.use { os ->
                // 文本字段
                fields.forEach { (k, v) ->
                    os.writeUtf8("--$boundary\r\n")
                    os.writeUtf8("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                    os.writeUtf8(v)
                    os.write("\r\n".toByteArray(Charsets.UTF_8))
                }
                // 文件部分
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8("Content-Disposition: form-data; name=\"file\"; " +
                        "filename=\"${file.name}\"\r\n")
                os.writeUtf8("Content-Type: video/mp4\r\n\r\n")
                // The video is streamed from disk rather than read whole into memory.
                FileInputStream(file).use { it.copyTo(os) }
                os.write("\r\n".toByteArray(Charsets.UTF_8))
                os.writeUtf8("--$boundary--\r\n")
                os.flush()
            }
            val code = conn.responseCode
            // 先读正文，读不到再读错误流
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (_: Exception) {
                conn.errorStream?.let { st -> st.bufferedReader().use { it.readText() } }
            } ?: ""
            // Any non-2xx status fails with just the code; the body is not inspected.
            if (code !in 200..299) return false to "HTTP $code"
            val o = runCatching { JSONObject(body) }.getOrNull()
            // Even a 2xx reply must carry JSON ok = true; otherwise the server's error text is
            // used, or a generic rejection if that is blank.
            if (o?.optBoolean("ok", false) == true) true to ""
            else false to (o?.optString("error")?.ifBlank { null } ?: "服务端拒收")
        } catch (e: Exception) {
            false to describe(e)
        } finally {
            // Runs on success, failure and exception alike.
            conn.disconnect()
        }
    }

    private fun OutputStream.writeUtf8(s: String) = write(s.toByteArray(Charsets.UTF_8))

    /**
     * Mirrors post's write sequence byte for byte, using UTF-8 sizes so non-ASCII field values and
     * file names are counted correctly.
     */
    private fun multipartLength(file: File, fields: Map<String, String>, boundary: String): Long {
        var n = 0L
        fun add(s: String) { n += s.toByteArray(Charsets.UTF_8).size }
        fields.forEach { (k, v) ->
            add("--$boundary\r\n")
            add("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
            n += v.toByteArray(Charsets.UTF_8).size
            add("\r\n")
        }
        add("--$boundary\r\n")
        add("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        add("Content-Type: video/mp4\r\n\r\n")
        // The file's size at this moment is what gets declared as its share of the body.
        n += file.length()
        add("\r\n")
        add("--$boundary--\r\n")
        return n
    }

    private fun describe(e: Exception): String = when {
        e is SocketTimeoutException -> "超时（服务端没响应，检查是否同网段）"
        e is ConnectException -> "连不上（地址/端口不对，或服务端没起）"
        e is UnknownHostException -> "地址无效"
        e.message?.contains("Cleartext") == true -> "明文 HTTP 被系统拦截"
        else -> "${e.javaClass.simpleName}: ${e.message?.take(80) ?: ""}"
    }
}
