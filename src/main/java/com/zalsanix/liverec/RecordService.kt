/*
 * Runs recording as a foreground service that owns the camera. At normal frame rates it drives a
 * sliced CameraSliceRecorder; when the fps setting equals the slow-motion rate it drives a
 * single-file SlomoRecorder instead. Clients bind through LocalBinder, preset match, court and
 * resolution while idle, and receive results through StateListener, mostly posted to the main
 * looper. Each finished slice is appended to the manifest of the directory it was written in,
 * pushed live, and reflected in the notification. While idle, a preview-only recorder holds the
 * camera whenever a preview surface exists: startRecording releases it first, and restartPreview
 * rebuilds it after a stop or failure.
 */
package com.zalsanix.liverec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Surface

import androidx.core.app.NotificationCompat

import java.io.File

// 后台录制服务：相机切片录制 / 240fps 慢动作录制、前台通知、电量监控、定时录制与直播推流。
class RecordService : Service() {

    /**
     * Returned from onBind so that in-process clients can reach this instance directly.
     */
    private val binder = LocalBinder()

    /**
     * Listener callbacks and recorder rebuilds are posted here, so they run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set by the bound client; while it is null, every callback is silently dropped.
     */
    var listener: StateListener? = null
    @Volatile var isSlomoStandby = false
    fun isRecording(): Boolean = recording
    /**
     * Set before the recorder starts and cleared by the recorder's stop or error callbacks; most
     * setters are ignored while it is true.
     */
    private var recording = false
    private var startedAtMs = 0L
    /**
     * segCount and bytes are reset on each start and accumulated in onSlice.
     */
    private var segCount = 0
    private var bytes = 0L
    private var court: Int? = null
    private var match: Store.MatchCtx? = null
    private var matchStartMs: Long = 0L
    private var sessionId = ""
    private var outDir: File? = null
    /**
     * Manifest of the current output directory; a slice whose directory has no entry in
     * manifestByDir falls back to it.
     */
    internal var manifest: File? = null
    /**
     * Maps every directory opened in the session to its manifest. A slice that finishes in the old
     * directory after switchMatch therefore still lands in that directory's manifest. The map is
     * cleared on each start.
     */
    private val manifestByDir = HashMap<File, File>()

    private var sliceMaxBytes = Config.SLICE_MAX_BYTES
    private var res: Config.Res = Config.Res.R720

    private var recorder: CameraSliceRecorder? = null
    /**
     * Kept so that recorders created later attach to the same surface.
     */
    private var previewSurface: Surface? = null

    private var slomo: SlomoRecorder? = null
    private var slomoDir: File? = null
    private var slomoStartMs = 0L
    /**
     * Chosen before the segment starts and reused by marks, finalisation and event refinement.
     */
    private var slomoFileName = ""

    // ====== 采集回调：每切完一段写 manifest、推直播、回 UI、刷新通知 ======
    private val recCallback = object : CameraSliceRecorder.Callback {
        // Counters are bumped first, so the live push and the UI see the same count. The duration
        // is endMs - startMs, e.g. 5000..65000 gives 60000 ms. When no manifest is found, the
        // return also skips the UI update and the notification refresh.
        override fun onSlice(file: File, seq: Int, startMs: Long, endMs: Long, sizeBytes: Long) {
            segCount++; bytes += sizeBytes
            LivePusher.push(file, segCount, endMs - startMs)
            val mf = manifestFor(file.parentFile) ?: manifest ?: return
            Store.appendSegment(mf, file, seq, startMs, endMs, sizeBytes)
            main.post {
                listener?.onSliceDone(segCount, file)
                pushState()
            }
            refreshNotify()
        }
        override fun onError(e: Exception) {
            Log.e("liverec-svc", "rec error", e)
            main.post { listener?.onError(e.message ?: "录制错误") }
        }
        // restartPreview runs after the listener, so a preview-only recorder replaces the one that
        // just stopped.
        override fun onStopped(totalSegs: Int) {
            recording = false
            say("已停止")
            LivePusher.stop()
            main.post {
                listener?.onStopped(totalSegs)
                pushState()
                restartPreview()
            }
            refreshNotify()
        }
    }

    /**
     * A null directory, or one not opened in this session, yields null.
     */
    private fun manifestFor(dir: File?): File? = dir?.let { manifestByDir[it] }

    /**
     * Gated by the voice-prompt setting; any failure inside Voice is swallowed.
     */
    private fun say(text: String) {
        if (!Config.voicePrompt(this)) return
        runCatching { Voice.say(this, text) }
    }

    // 电池监控：电量跌破 20%/10% 语音提醒 + 上报后台（变化 5% 节流）。
    private val batteryRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            // Integer percentage, e.g. level 45 with scale 50 gives 90; missing or invalid extras
            // give -1.
            val pct = runCatching {
                val lvl = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                if (lvl >= 0 && scale > 0) lvl * 100 / scale else -1
            }.getOrDefault(-1)
            // A full battery counts as charging, which also resets the low-battery alert level.
            val charging = runCatching {
                val st = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                st == BatteryManager.BATTERY_STATUS_CHARGING ||
                    st == BatteryManager.BATTERY_STATUS_FULL
            }.getOrDefault(false)
            onBattery(pct, charging)
        }
    }
    @Volatile private var batteryPct = -1
    @Volatile var isCharging = false
        private set
    @Volatile private var destroyed = false
    private var lastLowLevel = 0          // 0=未告警 1=20% 2=10%
    /**
     * Starting at -100 makes the first valid reading differ by at least 5, so it is always
     * reported, e.g. 0 - (-100) = 100.
     */
    private var lastReportedPct = -100

    fun batteryPct(): Int = batteryPct

    /**
     * The raw values are stored even when invalid; a negative percentage stops the alert and
     * report logic.
     */
    private fun onBattery(pct: Int, chg: Boolean) {
        batteryPct = pct; isCharging = chg
        if (pct < 0) return
        if (chg) {
            // Resetting here lets the warnings fire again after the charger is unplugged.
            lastLowLevel = 0
        } else {
            // 只在跌穿阈值时提醒一次；回升到阈值以上后才可能再告警
            val level = when {
                pct <= Config.LOW_BAT_STOP -> 2
                pct <= Config.LOW_BAT_WARN -> 1
                else -> 0
            }
            // Only a rise in level speaks: 0→1 warns, 1→2 warns again. Because lastLowLevel then
            // follows the level down, recovering above a threshold re-arms it.
            if (level > lastLowLevel) {
                when (level) {
                    1 -> say("电量低，还剩百分之$pct")
                    // Auto-stop happens only at level 2, only when the setting allows it, and only
                    // while recording; exceptions from stopRecording are swallowed.
                    2 -> { say("电量严重不足"); if (Config.stopOnLowBattery(this) && recording) {
                        App.logDiag("低电 ${pct}%，按设置自动停录"); runCatching { stopRecording() } } }
                }
            }
            lastLowLevel = level
        }
        // 上报后台：与上次上报相差 ≥5% 才报；关了开关则不报
        val delta = pct - lastReportedPct
        if (Config.reportBattery(this) && (delta >= 5 || delta <= -5)) {
            lastReportedPct = pct
            val tid = match?.tournamentId.orEmpty()
            // The network call runs on a throwaway thread with failures swallowed, and is skipped
            // when there is no match or the tournament id is blank.
            if (tid.isNotBlank()) Thread { runCatching { LinkApi.reportBattery(this, tid, pct, chg) } }.start()
        }
    }

    /**
     * Immutable snapshot built by state() and delivered through onState.
     */
    data class RecState(
        val recording: Boolean = false,
        val sessionId: String = "",
        val court: Int? = null,
        val startedAtMs: Long = 0L,
        val segCount: Int = 0,
        val bytes: Long = 0L,
        val dir: String = "",
        val res: Config.Res = Config.Res.R720,
        val match: Store.MatchCtx? = null,
        val encodeLine: String = "",   // 当前编码摘要
    )

    /** 设置页改了相机参数：未录制时在主线程重建预览采集器，使新参数立刻生效。录制中忽略。 */
    fun onCameraSettingsChanged() {
        /**
         * While idle, the recorder is released and rebuilt on the main thread, so the new camera
         * settings are read by prepare.
         */
        if (recording) return
        main.post {
            runCatching { recorder?.release() }
            recorder = null
            resumePreview()
        }
    }

    /** 当前采集器实测 ISO，没有采集器时返回 0。 */
    fun measuredIso(): Int = recorder?.measuredIso ?: 0

    /**
     * Going foreground immediately keeps the service alive even before recording starts.
     * Battery-changed is a sticky broadcast, so the receiver gets the current level right after
     * registering.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel()
        sliceMaxBytes = Config.SLICE_MAX_BYTES
        res = Config.res(this)
        startForegroundCompat(buildNotification("待命中"))
        runCatching {
            registerReceiver(batteryRx, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
        // 定时录制：每 15s 轮询是否到点
        main.postDelayed(timedTick, TIMED_TICK_MS)
    }
    private val TIMED_TICK_MS = 15_000L

    // 定时录制轮询：到点且未在录 → 自动开始（一次性，开始后自动关定时）。
    private val timedTick = object : Runnable {
        // Reschedules itself every time; only removeCallbacks in onDestroy ends the loop.
        override fun run() {
            checkTimedRec()
            main.postDelayed(this, TIMED_TICK_MS)
        }
    }

    /**
     * E.g. target T checked at T+5 min starts recording; checked at T+11 min only clears the
     * schedule. Both settings are cleared before the lateness test, so a missed target is dropped,
     * not retried.
     */
    private fun checkTimedRec() {
        if (recording) return
        if (!Config.timedRecEnabled(this)) return
        val at = Config.timedRecAt(this)
        if (at <= 0L) return
        val now = System.currentTimeMillis()
        if (now < at) return
        // 到点：自动开始录制；开始后关掉定时（一次性）
        Config.setTimedRecEnabled(this, false); Config.setTimedRecAt(this, 0L)
        // 到点晚 >10 分钟不补录
        if (now > at + 10 * 60_000L) {
            App.logDiag("定时录制：目标时刻已过太久（可能是关机/次日才开），本次不补录")
            return
        }
        App.logDiag("定时录制：到点自动开始")
        startRecording()
        say("定时录制已开始")
    }

    // Q+ 以 camera|microphone 类型启动前台服务；更早版本用无类型调用。
    private fun startForegroundCompat(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The id is shared with refreshNotify, so updates replace the foreground
            // notification instead of adding one.
            startForeground(
                Config.NOTIFY_ID,
                n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(Config.NOTIFY_ID, n)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Re-enters the foreground with a title matching the current state; START_STICKY asks the
     * system to recreate the service after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat(buildNotification(if (recording) "录制中" else "待命中"))
        return START_STICKY
    }

    inner class LocalBinder : Binder() {
        fun service(): RecordService = this@RecordService
    }

    // ====== 公开控制 ======
    fun state(): RecState {
        val line = encodeLine()
        // The match is only exposed while recording, so an idle UI never shows a stale match.
        return RecState(
            recording, sessionId, court, startedAtMs,
            segCount, bytes,
            outDir?.absolutePath ?: "",
            res,
            if (recording) match else null,
            line,
        )
    }

    /** 当前编码一行摘要：优先取 CameraSliceRecorder，慢动作模式再取 SlomoRecorder；都没有返回空串。 */
    private fun encodeLine(): String {
        val cam = recorder?.encodeSummary()
        if (!cam.isNullOrBlank()) return cam
        if (isSlomoMode()) {
            val s = slomo?.encodeSummary()
            if (!s.isNullOrBlank()) return s
        }
        return ""
    }

    /**
     * Allowed while recording, but it only affects manifests created later and the live config.
     */
    fun setCourt(c: Int?) { court = c }

    /** 录制前预置开赛时刻；录制中忽略。 */
    fun setMatchStartMs(ts: Long) { if (!recording) matchStartMs = ts }

    /** 录制前预置当前比赛信息；录制中忽略。 */
    fun setMatch(m: Store.MatchCtx?) { if (!recording) match = m }

    /** 切换比赛：录制中为新比赛建目录与 manifest，并让采集器切到新目录继续写片；
     *  未录制时只更新上下文；慢动作模式交给 switchMatchSlomo。 */
    fun switchMatch(m: Store.MatchCtx?, matchStartMs: Long = 0L) {
        // Slow motion is handled entirely by switchMatchSlomo, because it writes one file per
        // segment instead of slices.
        if (isSlomoMode()) { switchMatchSlomo(m, matchStartMs); return }
        if (!recording) {
            // 未录制：只更新上下文与开赛时刻
            match = m
            if (matchStartMs > 0) this.matchStartMs = matchStartMs
            return
        }
        val rec = recorder ?: return
        val now = System.currentTimeMillis()
        // 先建好新目录 + manifest
        val newDir = Store.outDir(this, startedAtMs, m)
        val newManifest = Store.ensureManifest(
            newDir, sessionId, court ?: m?.court, now,
            res.w, res.h, Config.fps(this), res.bitrate, m,
            if (m != null && matchStartMs > 0) matchStartMs else 0L, "BOTH", Config.clockOffsetMs(this),
        )
        // The old directory's entry is kept, so slices still finishing there find their own
        // manifest.
        manifestByDir[newDir] = newManifest
        manifest = newManifest
        outDir = newDir
        match = m
        if (m != null && matchStartMs > 0) this.matchStartMs = matchStartMs
        // 新目录里已有片段时续接起始序号
        val seqStart = Store.existingSliceCount(newDir, m)
        rec.switchContext(newDir, sessionId, m, seqStart)
        // Only a running pusher is reconfigured; a stopped one is not started by a match switch.
        if (LivePusher.stat().running) LivePusher.reconfigure(liveCfg(m))
        App.logDiag("switchMatch -> ${newDir.absolutePath} match=${m?.accessCode ?: "-"} game=${m?.gameNo ?: 0}")
        main.post { pushState() }
    }

    /** 慢动作模式切换比赛：出比赛则收尾本段；进比赛时没有在录就起一段，在录则只更新上下文。 */
    private fun switchMatchSlomo(m: Store.MatchCtx?, matchStartMs: Long) {
        // Leaving a match while slow motion runs calls stop(); its onStopped callback then clears
        // slomo and recording.
        if (m == null) {
            if (slomo == null) {
                // 没有在录的段：只清上下文
                match = null; this.matchStartMs = 0L; main.post { pushState() }
            } else {
                App.logDiag("slomo: 出比赛 -> 收尾本段")
                slomo?.stop()
            }
            return
        }
        // Entering a match while idle in slow-motion mode starts a new segment by itself.
        if (slomo == null) {
            startSlomoRecording(m, matchStartMs)
        } else {
            match = m
            if (matchStartMs > 0) this.matchStartMs = matchStartMs
        }
    }

    // 240fps 即慢动作模式
    fun isSlomoMode(): Boolean = Config.fps(this) == Config.SLOWMO_FPS
    val isSlomoRecording: Boolean get() = slomo != null

    /** 慢动作录制中记一条标记（比分 + 时刻）。 */
    fun slowMoMarkNow(scoreA: Int, scoreB: Int, atMs: Long = System.currentTimeMillis()) {
        // Marks need a running segment and its directory; they are stored relative to slomoStartMs
        // with the clock offset.
        if (slomo == null) return
        val d = slomoDir ?: return
        Store.appendSlowMoMark(
            d, match, slomoFileName, sessionId, slomoStartMs,
            Config.clockOffsetMs(this), Config.SLOWMO_FPS, SlomoRecorder.PLAY_FPS, scoreA, scoreB, atMs,
        )
    }

    fun currentMatch(): Store.MatchCtx? = match

    fun setRes(r: Config.Res) {
        // Ignored while recording; slow motion uses SlomoRecorder.SIZE regardless of res.
        if (recording) return
        res = r
    }

    fun currentRes(): Config.Res = res

    // 比分角标交给采集器叠加。
    fun setScore(d: ScoreBurner.ScoreData) {
        // Dropped when no camera recorder exists, including during slow motion.
        recorder?.setScore(d)
    }

    /**
     * Called only from the normal recording path, never for slow motion.
     */
    private fun startLiveIfNeeded() {
        if (!Config.liveEnabled()) {
            App.logDiag("直播推流：设置里未开启，跳过")
            return
        }
        if (!Config.autoPushOnStart(this)) {
            App.logDiag("直播推流：设置里关了「开始录制时自动推流」，跳过")
            return
        }
        LivePusher.start(liveCfg(match))
    }

    /**
     * Court priority: the match court if positive, then the service court, then 1. E.g. a match
     * court of 0 with a null court gives 1.
     */
    private fun liveCfg(ctx: Store.MatchCtx?): LivePusher.Cfg = LivePusher.Cfg(
        LivePusher.normalize(Config.liveBase(this)),
        Config.liveGroup(this),
        ctx?.court?.takeIf { it > 0 } ?: court ?: 1,
        Config.liveCam(this),
        ctx?.matchupId ?: "",
        (ctx?.matchNo ?: 0).toString(),
        deviceId(),
    )

    /**
     * A missing, blank or failing ANDROID_ID lookup falls back to a fixed name.
     */
    private fun deviceId(): String = runCatching {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() } ?: "liverec"
    }.getOrDefault("liverec")

    /** 推流实时状态。 */
    fun liveStat(): LivePusher.Stat = LivePusher.stat()

    // ====== 录制启停 ======
    fun startRecording() {
        // Session id, start time and directory are set before the branch; the slow-motion path
        // replaces them with its own values.
        if (recording) return
        sessionId = Store.newSessionId()
        startedAtMs = System.currentTimeMillis()
        segCount = 0; bytes = 0L
        outDir = Store.outDir(this, startedAtMs, match)

        if (isSlomoMode()) {
            startSlomoRecording(match, matchStartMs)
            return
        }

        manifest = Store.ensureManifest(
            outDir!!, sessionId, court, startedAtMs, res.w, res.h,
            Config.fps(this), res.bitrate, match, matchStartMs, "BOTH", Config.clockOffsetMs(this),
        )
        // Clearing the map drops directories from earlier sessions before the first one is
        // registered.
        manifestByDir.clear(); manifestByDir[outDir!!] = manifest!!

        // The preview-only recorder holds the camera, so it is released first, as in slow motion.
        runCatching { recorder?.release() }
        // recording is set before start, so callbacks fired during startup already see the
        // recording state.
        val r = CameraSliceRecorder(recCallback)
        recorder = r
        recording = true
        try {
            r.setAudioEnabled(true)   // 录制时开录音
            r.prepare(this)
            previewSurface?.let { r.setPreview(it) }
            r.start(outDir!!, sessionId, sliceMaxBytes, res, match)
            startLiveIfNeeded()
            say("开始录制")
            main.post { pushState() }
            refreshNotify()
        } catch (e: Exception) {
            // The failed recorder is not released here; restartPreview, posted next, releases it
            // and rebuilds the preview.
            recording = false
            main.post { listener?.onError("启动失败：${e.message}"); restartPreview() }
        }
    }

    private fun startSlomoRecording(ctx: Store.MatchCtx?, start: Long) {
        // The camera recorder, preview or not, must be released first because the slow-motion
        // recorder opens the camera itself.
        runCatching { recorder?.release() }; recorder = null
        val now = System.currentTimeMillis()
        sessionId = Store.newSessionId(); startedAtMs = now; slomoStartMs = now
        val dir = Store.outDir(this, now, ctx)
        outDir = dir; slomoDir = dir
        match = ctx; matchStartMs = start
        slomoFileName = slowMoFileName(dir, ctx, sessionId)
        slomo = SlomoRecorder(object : SlomoRecorder.Callback {
            // Captures the segment fields before any later session can overwrite them; the file is
            // then appended to the manifest as seq 0 spanning sms to sms+durationMs.
            override fun onStopped(file: File, durationMs: Long) {
                recording = false; slomo = null
                val d = slomoDir; val sms = slomoStartMs; val mc = match
                val sfn = slomoFileName
                // 按实际时长定稿 marks；有比赛时后台拉比分事件细化 marks
                Store.finalizeSlowMoMarks(d, durationMs, sfn)
                if (d != null && mc != null) {
                    val offset = Config.clockOffsetMs(this@RecordService)
                    // Fetching score events is network work, so it runs off the callback thread; a
                    // failed fetch passes null to the refinement.
                    Thread {
                        val evs = runCatching { MatchApi.fetchScoreEvents(mc.matchupId) }.getOrNull()
                        Store.refineSlowMoMarksWithEvents(d, evs, sms, offset, sfn)
                        App.logDiag("slomo: marks refined (${evs?.length() ?: 0} events)")
                    }.start()
                }
                say("慢放本段已收尾")
                // 本段写入 manifest
                manifest?.let { Store.appendSegment(it, file, 0, sms, sms + durationMs, file.length()) }
                main.post {
                    listener?.onSliceDone(0, file)
                    pushState()
                    restartPreview()
                }
                refreshNotify()
                App.logDiag("slomo: segment done ${file.name} durMs=$durationMs")
            }
            override fun onError(e: Exception) {
                Log.e("liverec-svc", "slomo error", e)
                recording = false; slomo = null
                main.post { listener?.onError("慢动作启动失败：${e.message}"); restartPreview() }
                refreshNotify()
            }
        })
        // Recorded in the manifest at playback fps with the SLOWMO label, not at the 240 fps
        // capture rate.
        manifest = Store.ensureManifest(
            dir, sessionId, court ?: ctx?.court, now,
            SlomoRecorder.SIZE.width, SlomoRecorder.SIZE.height, SlomoRecorder.PLAY_FPS, SlomoRecorder.BITRATE,
            ctx, start, "SLOWMO", Config.clockOffsetMs(this),
        )
        manifestByDir.clear()
        manifestByDir[dir] = manifest!!
        // Set before prepare; the catch below resets it together with slomo.
        recording = true
        try {
            slomo?.prepare(this)
            slomo?.start(dir, sessionId, slomoFileName)
            say("开始录制（慢动作 240fps）")
            main.post { pushState() }
            refreshNotify()
        } catch (e: Exception) {
            Log.e("liverec-svc", "slomo prepare/start failed", e)
            App.logError("slomo-prepare", e)
            recording = false; slomo = null
            runCatching { restartPreview() }
            main.post { listener?.onError("慢动作启动失败：${e.message}") }
        }
    }

    /**
     * With a match, names avoid collisions: if base_slomo.mp4 exists, base_slomo_2.mp4 is tried,
     * then _3, and so on. Without a match, the session id alone names the file.
     */
    private fun slowMoFileName(dir: File, m: Store.MatchCtx?, sessionId: String): String {
        val ext = ".mp4"
        if (m == null) return "slomo_${sessionId}$ext"
        val base = Store.matchFileBase(m)
        var f = File(dir, "${base}_slomo$ext")
        var i = 2
        while (f.exists()) { f = File(dir, "${base}_slomo_$i$ext"); i++ }
        return f.name
    }

    /**
     * Slow motion returns right after stop(), because the state is cleared in its onStopped
     * callback. Without any recorder, the stopped state is applied locally at once.
     */
    fun stopRecording() {
        if (!recording) return
        slomo?.let { it.stop(); return }
        recorder?.stop() ?: run {
            recording = false
            say("已停止")
            main.post { listener?.onStopped(0); pushState() }
            refreshNotify()
        }
    }

    // 预览与录制共用一个 Surface；未录制且给了 Surface 时启动预览。
    fun setPreview(surface: Surface?) {
        // The surface is forwarded even when null, so an existing recorder can detach from it.
        previewSurface = surface
        recorder?.setPreview(surface)
        if (surface != null && !recording) main.post { ensurePreviewRecorder() }
    }

    // 没有采集器且未录制时，建一个只预览的采集器。
    private fun ensurePreviewRecorder() {
        // The guard prevents a second recorder when several posts queue up.
        if (recorder != null || recording) return
        val r = CameraSliceRecorder(previewCallback)
        recorder = r
        try {
            r.prepare(this)
            // State is pushed after prepare so that the encode summary is available to the UI.
            main.post { pushState() }
            previewSurface?.let { r.setPreview(it) }
            r.startPreview()
        } catch (e: Exception) {
            Log.w("liverec-svc", "preview start failed", e)
            runCatching { r.release() }; recorder = null
        }
    }

    /**
     * Used only by the preview-only recorder, which records no slices, so only errors are logged.
     */
    private val previewCallback = object : CameraSliceRecorder.Callback {
        override fun onSlice(file: File, seq: Int, startMs: Long, endMs: Long, sizeBytes: Long) {}
        override fun onError(e: Exception) { Log.w("liverec-svc", "preview error", e) }
        override fun onStopped(totalSegs: Int) {}
    }

    /**
     * Releases whatever recorder exists, then rebuilds a preview one only if a surface is still
     * set.
     */
    internal fun restartPreview() {
        runCatching { recorder?.release() }; recorder = null
        if (previewSurface != null) ensurePreviewRecorder()
    }

    /** 未录制时释放闲置的采集器；录制中不动。 */
    fun releasePreviewIdle() {
        if (recording) return
        runCatching { recorder?.release() }; recorder = null
    }

    /** 未录制且有预览 Surface 时重新启动预览。 */
    fun resumePreview() {
        if (recording || previewSurface == null) return
        main.post { ensurePreviewRecorder() }
    }

    // ====== 通知 ======
    private fun createChannel() {
        // An existing channel is left untouched; a new one is low importance with no sound or
        // vibration.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(Config.CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            Config.CHANNEL_ID, "录制状态", NotificationManager.IMPORTANCE_LOW,
        )
        ch.setSound(null, null)
        ch.enableVibration(false)
        nm.createNotificationChannel(ch)
    }

    private fun buildNotification(title: String): Notification {
        val line = encodeLine()
        val text = if (recording) {
            // E.g. 754 s shows 12:34; minutes do not wrap, so 3700 s shows 61:40. The MB figure is
            // truncated.
            val el = ((System.currentTimeMillis() - startedAtMs) / 1000)
            val t = "%02d:%02d".format(el / 60, el % 60)
            "场次 $sessionId · 已录 $t · 第 $segCount 片 · ${bytes / 1024 / 1024}MB" +
                if (line.isNotBlank()) " · $line" else ""
        } else {
            // 待命时显示当前编码摘要
            if (line.isNotBlank()) "待命 · $line" else "点开始即录，整场单文件（约 10 分钟）"
        }
        return NotificationCompat.Builder(this, Config.CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    internal fun refreshNotify() {
        // After onDestroy (a slow-motion segment finishing late) no notification is posted again.
        if (destroyed) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id as the foreground notification, so it replaces it; idle states show the stopped
        // title.
        nm.notify(Config.NOTIFY_ID, buildNotification(if (recording) "录制中" else "已停止"))
    }

    internal fun pushState() {
        // Runs on the caller's thread; callers post it to main.
        listener?.onState(state())
    }

    /**
     * Implemented by the bound client; every call is made on the main looper, except when
     * pushState is invoked directly from off the main thread.
     */
    interface StateListener {
        fun onSliceDone(seq: Int, file: File)
        fun onStopped(totalSegs: Int)
        fun onError(reason: String)
        fun onState(s: RecState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timed-recording loop before the recorders are torn down.
        main.removeCallbacks(timedTick)
        runCatching { recorder?.release() }; recorder = null
        // A slow-motion segment is finished so its file is closed and the camera freed; with no
        // preview surface left its callback does not bring the preview back.
        destroyed = true; previewSurface = null
        runCatching { slomo?.stop() }
        recording = false
        LivePusher.stop()
        runCatching { unregisterReceiver(batteryRx) }
        Voice.release()
    }
}
