/*
 * Installs a process-wide crash handler that writes each uncaught exception's thread, message and
 * stack trace to a time-stamped file under the external files "crash" folder, then passes the
 * exception on to the handler that was set before. onCreate must run first, because it fills the
 * shared ctx that the companion's logError and logDiag use to reach the same folder. It also calls
 * CameraCaps.lenses once on a background thread and ignores any failure.
 */
package com.zalsanix.liverec

import android.app.Application
import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局异常捕获：未处理的崩溃写到 getExternalFilesDir/crash/。
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so companion logging has a context; until then, reading this
        // lateinit throws inside runCatching and the log call silently does nothing.
        ctx = this
        installCrashHandler()
        // 后台预热相机能力信息
        Thread { runCatching { CameraCaps.lenses(ctx) } }.start()
    }

    private fun installCrashHandler() {
        // The earlier handler is kept so the crash still reaches it after the file is written;
        // runCatching stops a failed write from hiding the original exception.
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { writeCrash(t, e) }
            old?.uncaughtException(t, e)
        }
    }

    private fun writeCrash(t: Thread, e: Throwable) {
        val dir = File(getExternalFilesDir(null), "crash").also { if (!it.exists()) it.mkdirs() }
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        File(dir, "crash_$ts.txt").writeText(buildString {
            appendLine("time=" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            appendLine("thread=${t.name}")
            appendLine("msg=${e.message}")
            appendLine()
            appendLine(e.stackTraceToString())
        })
    }

    /** 返回最近一次崩溃文件名（无则 null）。 */
    fun latestCrash(): String? {
        // Returns null when there is no external directory, no crash folder, or the listing fails;
        // diag.txt is skipped because only names starting with crash_ count.
        val dir = File(getExternalFilesDir(null) ?: return null, "crash")
        if (!dir.exists()) return null
        return dir.listFiles()?.filter { it.name.startsWith("crash_") }
            ?.maxByOrNull { it.lastModified() }?.name
    }

    // ---- 诊断日志：滚动写 crash/diag.txt ----
    companion object {
        lateinit var ctx: Context
            private set

        /**
         * Writes one file per call, named by tag plus a stamp to the second, and swallows every
         * failure.
         */
        fun logError(tag: String, e: Throwable) {
            runCatching {
                val dir = File(ctx.getExternalFilesDir(null), "crash")
                if (!dir.exists()) dir.mkdirs()
                val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                File(dir, "${tag}_$ts.txt").writeText(buildString {
                    appendLine("time=" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                    appendLine("msg=${e.message}")
                    appendLine()
                    append(e.stackTraceToString())
                })
            }
        }
        
        /**
         * Synchronized on the companion so the read, trim and rewrite of diag.txt by concurrent
         * callers cannot interleave and drop lines.
         */
        @Synchronized
        fun logDiag(msg: String) {
            runCatching {
                val dir = File(ctx.getExternalFilesDir(null), "crash")
                if (!dir.exists()) dir.mkdirs()
                val f = File(dir, "diag.txt")
                val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                val line = "[$ts] $msg\n"
                val old = if (f.exists()) f.readText() else ""
                // 只保留最近 200 行, 避免无限增长
                val lines = old.lines()
                // The whole file is reread on each call; past 200 lines, only the last 200 are
                // kept before the new line is appended.
                val trimmed = if (lines.size > 200) {
                    lines.takeLast(200).joinToString("\n")
                } else old
                f.writeText(trimmed + line)
            }
        }
    }
}
