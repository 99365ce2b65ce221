/*
 * Hosts every recording setting on one screen: each wire function attaches click listeners that
 * write straight into Config and then re-render that group from Config, so a button's highlight
 * reflects the stored value rather than the tap itself. While the screen is visible it binds to
 * RecordService, and camera-related changes are forwarded through svc; when svc is null a change
 * is only persisted. In onCreate, the cards found in the two layout columns are sorted into four
 * tabs, made collapsible, and re-parented into one column or two depending on orientation.
 * Directory scans, LAN scans, live tests and password changes run on plain threads and post their
 * results back through the main Handler.
 */
package com.zalsanix.liverec

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalsanix.liverec.databinding.ActivitySettingsBinding
import java.util.Calendar
import java.util.Locale

/**
 * 首页「⚙ 参数调节」：画面、音质、叠加、预设、存储、上传、直播、屏幕、设备几组设置，
 * 改了立即写进 Config。
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Binding is lateinit, so render functions that can be reached from a worker thread's posted
     * callback check isInitialized before touching views.
     */
    private lateinit var b: ActivitySettingsBinding
    /**
     * Every worker thread in this screen returns to the UI through this main-looper Handler,
     * because views and toasts must be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null only between onServiceConnected and disconnect or onStop; every use is svc?., so
     * with no connection a change is saved to Config but nothing is pushed to a running recording.
     */
    private var svc: RecordService? = null
    private var bound = false
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(n: ComponentName?, s: IBinder?) {
            // The cast assumes the bound service hands back a RecordService.LocalBinder; any other
            // binder would throw here.
            svc = (s as RecordService.LocalBinder).service(); bound = true
        }

        override fun onServiceDisconnected(n: ComponentName?) {
            svc = null; bound = false
        }
    }

    /**
     * Order matters: buildTabs must run before setupCollapsibleCards because the latter walks
     * tabCards, and switchTab must come last because it detaches and re-adds those cards plus the
     * column tails that buildTabs recorded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater); setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.btnConnOpen.setOnClickListener { startActivity(Intent(this, ConnActivity::class.java)) }

        // The wire functions only attach listeners; the highlighted state first appears when
        // onStart calls renderAll.
        wirePicture(); wireAudio(); wireOverlay(); wirePreset(); wireStorage(); wireUpload()
        wireLive()
        wireScreen()
        wireDeviceAccount()

        // buildTabs reads the cards while they still sit in their layout columns, before any
        // switchTab has rearranged them.
        buildTabs()
        setupCollapsibleCards()
        // 竖屏单列、横屏双列
        applyOrientation()
        // 上次停在哪个 tab 就回哪个
        switchTab(Config.settingsTab(this), save = false)
    }

    /**
     * Runs on every return to the foreground, including coming back from the device-admin page,
     * the file list and the connection screen, so the state is re-read each time.
     */
    override fun onStart() {
        super.onStart()
        bindService(Intent(this, RecordService::class.java), conn, BIND_AUTO_CREATE)
        // Completes the real-lock flow started in toggleRealLock: only if the user actually
        // granted admin while away does the flag turn into a stored setting.
        if (pendingRealLock && isLockAdminActive()) {
            pendingRealLock = false
            Config.setRealLock(this, true)
            toast("授权成功，「真·锁屏」已开启")
        }
        // renderAll comes after the real-lock step so the button shows the freshly enabled state.
        renderAll()
        // Storage numbers are refreshed separately because they are computed on a worker thread.
        renderStorageStats()
    }

    override fun onStop() {
        super.onStop()
        // Unbinds only when a connection was made; svc is cleared either way so that no call
        // reaches the service after the screen stops.
        if (bound) {
            unbindService(conn); bound = false
        }; svc = null
    }

    private fun cameraChanged() {
        // 只要动过参数，预设胶囊就脱离当前那档（手调了算「自定义」）
        Config.markCustom(this)
        renderPreset(); renderPicture()
        svc?.onCameraSettingsChanged()
    }

    /**
     * Redraws every group from Config except storage usage, which renderStorageStats computes
     * separately on its own thread.
     */
    private fun renderAll() {
        renderPicture(); renderAudio(); renderOverlay()
        renderPreset(); renderStorage(); renderUpload(); renderLive(); renderScreen()
    }

    // ---- 音质 ----
    private fun wireAudio() {
        b.btnMicBuiltin.setOnClickListener { setMic(Config.MicSource.BUILTIN) }
        b.btnMicExt.setOnClickListener { setMic(Config.MicSource.EXTERNAL) }
        b.btnMicBt.setOnClickListener { setMic(Config.MicSource.BT) }
        b.btnGainAuto.setOnClickListener { setGain(0) }
        b.btnGain6.setOnClickListener { setGain(6) }
        b.btnGain12.setOnClickListener { setGain(12) }
        b.btnNsOn.setOnClickListener { setNoiseSuppress(true) }
        b.btnNsOff.setOnClickListener { setNoiseSuppress(false) }
        b.btnMuteOn.setOnClickListener { setMute(true) }
        b.btnMuteOff.setOnClickListener { setMute(false) }
        b.btnVpOn.setOnClickListener { setVoicePrompt(true) }
        b.btnVpOff.setOnClickListener { setVoicePrompt(false) }
    }

    /**
     * The microphone choice is only persisted and svc is not notified, which is why the toast says
     * it applies from the next recording.
     */
    private fun setMic(s: Config.MicSource) {
        Config.setMicSource(this, s); renderAudio(); toast("${s.label}麦克风 · 下次开始录制时生效")
    }

    /**
     * 0 is the Auto button; only positive gains produce a toast, whose multiplier comes from
     * Config.micGainFactor and is shown with one decimal by oneDec.
     */
    private fun setGain(db: Int) {
        Config.setMicGainDb(this, db); renderAudio(); if (db > 0) toast(
            "增益 ${db}dB（约 ${oneDec(Config.micGainFactor(this).toDouble())} 倍）"
        )
    }

    private fun setNoiseSuppress(on: Boolean) {
        Config.setNoiseSuppress(this, on); renderAudio(); if (on) toast("降噪开 · 球馆回声大的场次建议保持开")
    }

    // ---- 状态提示音 ----
    private fun setMute(on: Boolean) {
        Config.setMuteDuringRec(this, on); renderAudio()
        if (on) toast("录制中静音已开 —— 音轨还在，只是内容是静音，事后可整段替换")
    }

    private fun setVoicePrompt(on: Boolean) {
        // The spoken confirmation goes through Voice only when turning prompts on, so the user
        // hears it right away.
        Config.setVoicePrompt(this, on); renderAudio(); if (on) Voice.say(this, "语音播报已开启")
    }

    /**
     * Each row highlights the button whose value equals the stored one; a stored gain other than
     * 0, 6 or 12 would leave no gain button highlighted.
     */
    private fun renderAudio() {
        val s = Config.micSource(this)
        mark(
            b.btnMicBuiltin to (s == Config.MicSource.BUILTIN), b.btnMicExt to (s == Config.MicSource.EXTERNAL),
            b.btnMicBt to (s == Config.MicSource.BT)
        )
        val g = Config.micGainDb(this)
        mark(b.btnGainAuto to (g == 0), b.btnGain6 to (g == 6), b.btnGain12 to (g == 12))
        val ns = Config.noiseSuppress(this)
        mark(b.btnNsOn to ns, b.btnNsOff to !ns)
        // 静音录制
        val m = Config.muteDuringRec(this)
        mark(b.btnMuteOn to m, b.btnMuteOff to !m)
        // 语音播报
        val vp = Config.voicePrompt(this)
        mark(b.btnVpOn to vp, b.btnVpOff to !vp)
    }

    // ---- 画面 ----
    private fun wirePicture() {
    }

    // ---- 水印 ----
    private fun wireOverlay() {
        // The overlay setters only persist and re-render; unlike picture changes, they do not call
        // svc.
        b.btnTcOn.setOnClickListener { setTimecode(true) }
        b.btnTcOff.setOnClickListener { setTimecode(false) }
        b.btnScOn.setOnClickListener { setScore(true) }
        b.btnScOff.setOnClickListener { setScore(false) }
        b.btnPosLeft.setOnClickListener { setPos(Config.OverlayPos.LEFT) }
        b.btnPosRight.setOnClickListener { setPos(Config.OverlayPos.RIGHT) }
    }

    private fun setTimecode(on: Boolean) {
        Config.setBurnTimecode(this, on); renderOverlay()
    }

    private fun setScore(on: Boolean) {
        Config.setBurnScore(this, on); renderOverlay()
    }

    private fun setPos(p: Config.OverlayPos) {
        Config.setOverlayPos(this, p); renderOverlay()
    }

    private fun renderOverlay() {
        val tc = Config.burnTimecode(this); mark(b.btnTcOn to tc, b.btnTcOff to !tc)
        val sc = Config.burnScore(this); mark(b.btnScOn to sc, b.btnScOff to !sc)
        val pos = Config.overlayPos(this)
        mark(
            b.btnPosLeft to (pos == Config.OverlayPos.LEFT), b.btnPosRight to (pos == Config.OverlayPos.RIGHT)
        )
    }

    // ---- 预设 ----
    private fun wirePreset() {
        b.btnPresetDay.setOnClickListener { applyPreset(Config.Preset.DAY) }
        b.btnPresetNight.setOnClickListener { applyPreset(Config.Preset.NIGHT) }
        b.btnPresetCustom.setOnClickListener { applyPreset(Config.Preset.CUSTOM) }
        b.btnResetCam.setOnClickListener { confirmResetCam() }
    }

    // 恢复推荐默认值前先弹二次确认
    private fun confirmResetCam() {
        // The confirm button resets camera defaults, then calls renderAll rather than a single
        // render, so every group shows the reset values before the running service is told to
        // re-read them. Cancel passes a null listener and simply closes the dialog.
        AlertDialog.Builder(this).setTitle("恢复推荐默认值").setMessage(
            "会把这几项恢复成推荐值：\n\n" + "· 分辨率 1080p（本机不支持就自动落到最接近的一档）\n" + "· 每秒文件大小 6 Mbps\n" +
                    "· 编码格式 H.264\n" + "· 帧率 30 fps\n" + "· 镜头 默认后摄\n" + "· 曝光 自动\n" + "· ISO 上限 不限\n" +
                    "· 白平衡 自动\n" + "· 对焦 连续 AF\n" + "· 防抖 开\n\n" + "电脑地址、上传去向、场馆场地、设备码都不动。"
        ).setNegativeButton("取消", null).setPositiveButton("恢复") { _, _ ->
            Config.resetCameraDefaults(this); renderAll(); svc?.onCameraSettingsChanged()
            toast("已恢复推荐默认值")
        }.show()
    }

    /**
     * DAY and NIGHT write four camera values and differ only in ISO limit, 0 versus 3200, and
     * white balance, AUTO versus LOCK. CUSTOM writes nothing except the preset choice itself. Only
     * the preset row is re-rendered afterwards, and the service is notified in every case.
     */
    private fun applyPreset(p: Config.Preset) {
        when (p) {
            Config.Preset.DAY -> {
                Config.setExposure(this, Config.Exposure.AUTO); Config.setIsoLimit(this, 0)
                Config.setWhiteBalance(this, Config.WhiteBalance.AUTO); Config.setStabilize(this, true)
            }

            Config.Preset.NIGHT -> {
                // 低照：ISO 上限放到 3200，白平衡锁定
                Config.setExposure(this, Config.Exposure.AUTO); Config.setIsoLimit(this, 3200)
                Config.setWhiteBalance(this, Config.WhiteBalance.LOCK); Config.setStabilize(this, true)
            }

            else -> Unit // 其余档只记下选择，不动参数
        }
        Config.setPreset(this, p); renderPreset()
        svc?.onCameraSettingsChanged(); toast("${p.label} 参数已应用")
    }

    /**
     * Exactly one preset button is lit when the stored preset is one of the three; markCustom,
     * called elsewhere, is what moves the highlight to Custom after a manual change.
     */
    private fun renderPreset() {
        val p = Config.preset(this)
        mark(
            b.btnPresetDay to (p == Config.Preset.DAY), b.btnPresetNight to (p == Config.Preset.NIGHT),
            b.btnPresetCustom to (p == Config.Preset.CUSTOM)
        )
    }

    // ---- 存储 ----
    private fun wireStorage() {
        // Only the internal-storage button writes Config; the SD button shows an explanation and
        // leaves the stored choice untouched.
        b.btnStoreInternal.setOnClickListener {
            Config.setStorage(this, Config.Storage.INTERNAL); renderStorage()
        }
        b.btnStoreSd.setOnClickListener {
            // 外置 SD 卡暂不支持，只弹说明
            AlertDialog.Builder(this).setTitle("SD 卡暂未启用").setMessage(
                "录像根目录目前固定在内置存储：\n…/Movies/clubvideo.example/video\n\n" +
                        "放在这里的好处是电脑插上数据线就能直接拷走，不需要额外授权。\n" +
                        "写外置 SD 卡要走系统的 SAF 授权流程，留到后面做。"
            ).setPositiveButton("知道了", null).show()
        }
        // No result is expected back; onStart recomputes storage stats when this screen returns.
        b.btnManageFiles.setOnClickListener {
            startActivity(
                Intent(
                    this, VideoListActivity::class.java
                )
            )
        }
        b.btnWipeAll.setOnClickListener { confirmWipe() }
    }

    /**
     * 一键清空本地录像：先统计录像根目录里的内容，空的直接提示，否则二次确认后再删。
     */
    private fun confirmWipe() {
        // The root is inspected on a worker thread because counting means walking the directory
        // tree. An inspection with zero files and zero dirs ends in a toast, and only a non-empty
        // root leads to the confirmation, whose counts and size are taken from that same
        // inspection.
        Thread {
            val st = Store.inspectVideoRoot(this)
            main.post {
                if (st.files == 0 && st.dirs == 0) {
                    toast("录像目录本来就是空的"); return@post
                }
                AlertDialog.Builder(this).setTitle("一键清空本地录像").setMessage(
                    "将删除：\n\n" +
                            "· ${st.dirs} 个目录\n· ${st.files} 个文件\n· 约 ${gb(st.bytes)}\n\n" +
                            "位置：\n…/Movies/clubvideo.example/video\n\n" +
                            "只删这个目录里面的东西，手机其它文件一概不动。\n" +
                            "已经上传成功的片子也一起删，删完就找不回来了。"
                ).setNegativeButton("取消", null).setPositiveButton("确认清空") { _, _ -> doWipe() }
                    .show()
            }
        }.start()
    }

    /**
     * The deletion runs on its own thread; afterwards the stats are refreshed whether Store
     * reported refused or a successful wipe.
     */
    private fun doWipe() {
        Thread {
            val r = Store.wipeVideoRoot(this)
            main.post {
                renderStorageStats()
                // 被拒时单独提示，和「删干净了」区别开
                toast(if (r.refused) "已拦下：目标不在录像目录白名单内" else "已清空 ${r.files} 个文件 · 释放 ${gb(r.bytes)}")
            }
        }.start()
    }

    /**
     * The path label is always the fixed display string from Store, whichever storage button is
     * highlighted.
     */
    private fun renderStorage() {
        val s = Config.storage(this)
        mark(b.btnStoreInternal to (s == Config.Storage.INTERNAL), b.btnStoreSd to (s == Config.Storage.SD))
        b.tvSavePath.text = Store.videoRootDisplay()
    }

    // 容量统计走子线程
    private fun renderStorageStats() {
        // Both readings fall back to 0 on failure. The remaining time is free bytes divided by the
        // estimated byte rate, with the divisor clamped to at least 1 to avoid dividing by zero.
        // For example, 10737418240 free bytes at 750000 B/s gives 14316 seconds, shown as 3 hours
        // 58 minutes.
        Thread {
            val root = Store.videoRoot(this)
            val used = runCatching { Store.inspectVideoRoot(this).bytes }.getOrDefault(0L)
            val free = runCatching { StatFs(root.absolutePath).availableBytes }.getOrDefault(0L)
            val leftSec = free / Config.estBytesPerSec(this).coerceAtLeast(1)
            main.post {
                b.tvStorage.text = "${gb(used)} / ${gb(free)} 可写"
                b.tvRecable.text = "约 ${dh(leftSec)}"
            }
        }.start()
    }

    // ---- 上传 ----
    private fun wireUpload() {
        // The diff toggle only flips a Config flag; nothing else on this screen reads it.
        b.btnDiffOn.setOnClickListener { Config.setShowUploadDiff(this, true); renderUpload() }
        b.btnDiffOff.setOnClickListener { Config.setShowUploadDiff(this, false); renderUpload() }
        b.btnScanPc.setOnClickListener { scanPc() }
        b.btnEditPc.setOnClickListener { editPc() }
    }

    private fun renderUpload() {
        val d = Config.showUploadDiff(this)
        mark(b.btnDiffOn to d, b.btnDiffOff to !d)
        b.tvPcAddr.text = Config.pcEndpoint(this).ifBlank { "还没配" }
    }

    /**
     * Any exception from LanDiscovery.scan becomes an empty list, so an error looks the same to
     * the user as finding no computers. Picking an item stores that entry's url by its index in
     * pcs, which matches the order of the labels.
     */
    private fun scanPc() {
        toast("正在扫描局域网里的电脑…")
        Thread {
            val pcs = runCatching { LanDiscovery.scan(4500) }.getOrDefault(emptyList())
            main.post {
                if (pcs.isEmpty()) {
                    toast("没扫到电脑 —— 确认电脑端接收程序开着、且跟手机同一 WiFi"); return@post
                }
                val items = pcs.map { "${it.name}\n${it.url}" }.toTypedArray()
                AlertDialog.Builder(this).setTitle("扫到 ${pcs.size} 台").setItems(items) { _, i ->
                    Config.setPcEndpoint(this, pcs[i].url); renderUpload(); toast("已选 ${pcs[i].url}")
                }.setNegativeButton("取消", null).show()
            }
        }.start()
    }

    /**
     * The text is saved exactly as typed, with no trimming or checks; a blank value is allowed and
     * renderUpload shows the placeholder for it.
     */
    private fun editPc() {
        val et = EditText(this).apply {
            setText(Config.pcEndpoint(this@SettingsActivity)); hint = "http://192.168.1.20:6090"; setSingleLine()
        }
        // The wrapper only supplies side and top padding so the field is not flush with the dialog
        // edges.
        val wrap = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        AlertDialog.Builder(this).setTitle("电脑地址").setView(wrap).setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                Config.setPcEndpoint(this, et.text.toString()); renderUpload()
            }.show()
    }

    // ---- 直播推流 ----
    private fun wireLive() {
        b.btnEditLive.setOnClickListener { editLive() }
        b.btnLiveTest.setOnClickListener { testLive() }
        b.btnCam1.setOnClickListener { setLiveCam(1) }
        b.btnCam2.setOnClickListener { setLiveCam(2) }
        b.btnCam3.setOnClickListener { setLiveCam(3) }
        b.btnCam4.setOnClickListener { setLiveCam(4) }
    }

    /**
     * Can be reached from a posted callback, hence the binding guard. The hint is left alone while
     * it starts with the in-progress prefix set by testLive, so a re-render during a test does not
     * erase it; once the test writes its result, the next render replaces that result with the
     * status text.
     */
    private fun renderLive() {
        // binding 未就绪时直接返回
        if (!::b.isInitialized) return
        val base = Config.liveBase(this)
        b.tvLiveAddr.text = base.ifBlank { "还没配" }
        val c = Config.liveCam(this)
        mark(b.btnCam1 to (c == 1), b.btnCam2 to (c == 2), b.btnCam3 to (c == 3), b.btnCam4 to (c == 4))
        // 是否会推看主页那颗开关，这里只做提示
        if (b.tvLiveHint.text.toString().startsWith("正在测试")) return // 测试结论别被覆盖
        b.tvLiveHint.text = when {
            // liveEnabled takes no Context here, unlike the other Config reads, and decides the
            // first branch before the address is checked.
            !Config.liveEnabled() -> "主页「直播推流」开关关着 —— 开录不会推，想推要先回主页打开"
            base.isBlank() -> "已开启，但还没填视频服务地址（如 http://192.168.1.9:6005）"
            else -> "已开启 · 开录即推"
        }
    }

    private fun setLiveCam(n: Int) {
        // The camera position is limited to 1 to 4 by the four buttons; renderLive lights the
        // matching one.
        Config.setLiveCam(this, n); renderLive(); toast("本机机位 → $n")
    }

    /**
     * Like editPc, the raw text is stored; normalizing it only happens in testLive.
     */
    private fun editLive() {
        val et = EditText(this).apply {
            setText(Config.liveBase(this@SettingsActivity)); hint = "http://192.168.1.9:6005"; setSingleLine()
        }
        val wrap = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        AlertDialog.Builder(this).setTitle("视频服务地址").setView(wrap).setNegativeButton("取消", null).setPositiveButton("保存") { _, _ ->
            Config.setLiveBase(this, et.text.toString()); renderLive()
        }.show()
    }

    // 测一下本机到视频服务通不通
    private fun testLive() {
        // Normalizes before the blank check, so input that normalizes to blank is rejected here.
        // The hint is set to the in-progress prefix that renderLive respects until the result
        // arrives.
        val base = LivePusher.normalize(Config.liveBase(this))
        if (base.isBlank()) {
            toast("先填视频服务地址"); return
        }
        b.tvLiveHint.text = "正在测试 $base …"
        Thread {
            // LivePusher.test returns a pair of success flag and message; it runs off the main
            // thread because it reaches out over the network.
            val (ok, msg) = LivePusher.test(base)
            main.post {
                // 测试是子线程回来的，护栏防 binding 未绑
                if (!::b.isInitialized) return@post
                // 测通就记住规范化后的地址；只在确实变了才写
                if (ok) {
                    // Compares against the currently stored value so an already normalized address
                    // is not written again.
                    val typed = Config.liveBase(this)
                    if (base != typed) Config.setLiveBase(this, base)
                }
                // The final hint no longer starts with the in-progress prefix, so it stays until
                // the next renderLive call.
                b.tvLiveHint.text = (if (ok) "✓ " else "✗ ") + msg + "\n" + base
                toast(if (ok) "视频服务可用" else "连不上：$msg")
            }
        }.start()
    }

    // ---- 屏幕 ----
    private fun wireScreen() {
        b.btnPvOn.setOnClickListener { setPreviewMode(Config.PreviewMode.ON) }
        b.btnPvDim.setOnClickListener { setPreviewMode(Config.PreviewMode.DIM) }
        b.btnPvOff.setOnClickListener { setPreviewMode(Config.PreviewMode.OFF) }
        b.btnKeepOn.setOnClickListener { setKeepOn(true) }
        b.btnKeepOff.setOnClickListener { setKeepOn(false) }
        b.btnTimedOn.setOnClickListener { setTimedRec(true) }
        b.btnTimedOff.setOnClickListener { setTimedRec(false) }
        b.btnTimedPick.setOnClickListener { pickTimedTime() }
        b.btnLockNever.setOnClickListener { setLock(0) }
        b.btnLock1.setOnClickListener { setLock(1) }
        b.btnLock5.setOnClickListener { setLock(5) }
        b.btnRealLock.setOnClickListener { toggleRealLock() }
        b.btnLowStopOn.setOnClickListener { setLowStop(true) }
        b.btnLowStopOff.setOnClickListener { setLowStop(false) }
        b.btnRepBatOn.setOnClickListener { setRepBat(true) }
        b.btnRepBatOff.setOnClickListener { setRepBat(false) }
        b.btnAutoPushOn.setOnClickListener { setAutoPush(true) }
        b.btnAutoPushOff.setOnClickListener { setAutoPush(false) }
        b.btnAutoSyncOn.setOnClickListener { setAutoSync(true) }
        b.btnAutoSyncOff.setOnClickListener { setAutoSync(false) }
    }

    /**
     * ON is the only mode that gives no toast.
     */
    private fun setPreviewMode(m: Config.PreviewMode) {
        // 预览三选一
        Config.setPreviewMode(this, m); renderScreen()
        if (m == Config.PreviewMode.DIM) toast("主页预览压暗（不刺眼，画面右上角那排档位按钮仍看得清）")
        if (m == Config.PreviewMode.OFF) toast("主页预览关闭 —— 最省电，但看不到构图了")
    }

    private fun setKeepOn(on: Boolean) {
        Config.setKeepOnWhileRec(this, on); renderScreen()
    }

    /**
     * Turning on is refused while no time has been set, meaning a stored timestamp of 0 or less;
     * turning off is always allowed.
     */
    private fun setTimedRec(on: Boolean) {
        // 没定时间就不给开
        if (on && Config.timedRecAt(this) <= 0L) {
            toast("先点右边的「设定时间」选一个时刻"); return
        }
        Config.setTimedRecEnabled(this, on); renderScreen()
    }

    /**
     * The picker opens at the stored time if there is one, otherwise at the current time, in
     * 24-hour mode. Picking a time stores the timestamp from Config.nextAtFor and also enables
     * timed recording, so choosing a time is enough to arm it.
     */
    private fun pickTimedTime() {
        val cur = Calendar.getInstance().apply {
            val t = Config.timedRecAt(this@SettingsActivity)
            if (t > 0) timeInMillis = t
        }
        TimePickerDialog(this, { _, hh, mm ->
            Config.setTimedRecAt(this, Config.nextAtFor(hh, mm))
            Config.setTimedRecEnabled(this, true)
            renderScreen(); toast("已设定 ${Config.friendlyAt(Config.timedRecAt(this))} 自动开始录像")
        }, cur.get(Calendar.HOUR_OF_DAY), cur.get(Calendar.MINUTE), true).show()
    }

    /**
     * 0 means never lock. The system timeout is read in milliseconds only to phrase the toast;
     * reading errors leave -1 and drop the hint. Whole minutes are truncated, so 120000 shows as 2
     * and 30000 shows as 0.
     */
    private fun setLock(min: Int) {
        Config.setAutoLockMin(this, min); renderScreen()
        // 读系统自身的灭屏超时，只用于提示
        var sysSec = -1
        try {
            sysSec = Settings.System.getInt(
                contentResolver, Settings.System.SCREEN_OFF_TIMEOUT
            )
        } catch (_: Throwable) {}
        val sysTip = if (sysSec > 0) "（本机系统当前是 ${sysSec / 1000 / 60} 分钟）" else ""
        toast(if (min == 0) "不再自动锁屏 $sysTip" else "无操作 $min 分钟后锁屏 $sysTip")
    }

    // 去授权后回到本页时据此自动开启真·锁屏
    private var pendingRealLock = false

    /**
     * Any exception while asking DevicePolicyManager is treated as not active.
     */
    private fun isLockAdminActive(): Boolean = runCatching {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.isAdminActive(ComponentName(this, LockAdmin::class.java))
    }.getOrDefault(false)

    /**
     * Three paths: an enabled lock is switched off at once; if admin rights already exist it is
     * switched on at once; otherwise a dialog explains and leads to the system admin page, and
     * enabling is deferred to onStart.
     */
    private fun toggleRealLock() {
        if (Config.realLock(this)) {
            Config.setRealLock(this, false); renderScreen()
            toast("已关闭「真·锁屏」，空闲到点只把屏幕压暗"); return
        }
        if (isLockAdminActive()) {
            // 已经授过权：直接开
            Config.setRealLock(this, true); renderScreen()
            toast("已开启「真·锁屏」：空闲到点直接调系统锁屏"); return
        }
        AlertDialog.Builder(this)
            .setTitle("需要一次「设备管理器」授权")
            .setMessage(
                "开启后，空闲到点会直接调系统锁屏 —— 屏幕真正熄灭，比只压暗更省电。\n\n" +
                    "系统要求这份授权才能锁屏。本 App 只用它做这一件事：\n" +
                    "· 不进任何系统设置\n· 不改密码\n· 不清数据\n\n" +
                    "点「去授权」后在系统页勾选激活即可，随时可在「设置 → 安全 → 设备管理器」里撤销。"
            )
            .setPositiveButton("去授权") { _, _ ->
                pendingRealLock = true
                val me = ComponentName(this, LockAdmin::class.java)
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, me)
                    .putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "允许「天天羽球-直播录制」在空闲时按设置锁屏"
                    )
                // A failure to open the admin page becomes a toast with the exception message
                // instead of a crash; pendingRealLock stays set in that case.
                runCatching { startActivity(intent) }
                    .onFailure { e ->
                        // 打不开授权页就提示，别闪退
                        toast("打不开授权页：" + e.message)
                    }
            }
            .setNegativeButton("算了，只压暗就行", null)
            .show()
    }

    private fun setLowStop(on: Boolean) {
        Config.setStopOnLowBattery(this, on); renderScreen()
    }

    private fun setRepBat(on: Boolean) {
        Config.setReportBattery(this, on); renderScreen()
    }

    /**
     * Saved regardless of the master live switch; the toast only warns when that switch is off.
     */
    private fun setAutoPush(on: Boolean) {
        // 开录后自动推流；直播总开关关着时这条不起作用
        Config.setAutoPushOnStart(this, on); renderScreen()
        // 总开关关着就提醒一句
        if (on && !Config.liveEnabled()) toast("提醒：直播推流总开关现在是关的 —— 这条只控制「开始录制时要不要自动推」")
    }

    private fun setAutoSync(on: Boolean) {
        Config.setAutoSyncClock(this, on); renderScreen()
    }

    /**
     * Besides marking buttons, this render repairs state: if real lock is stored as on but admin
     * rights were revoked, it writes false before the button is drawn. The timed-recording line
     * gives a different suffix depending on whether the switch is on, and shows the unset text
     * whenever no time is stored.
     */
    private fun renderScreen() {
        val pm = Config.previewMode(this)
        mark(
            b.btnPvOn to (pm == Config.PreviewMode.ON), b.btnPvDim to (pm == Config.PreviewMode.DIM),
            b.btnPvOff to (pm == Config.PreviewMode.OFF)
        )
        val k = Config.keepOnWhileRec(this)
        mark(b.btnKeepOn to k, b.btnKeepOff to !k)
        // 定时录制：副标题按开关真实态显示
        val en = Config.timedRecEnabled(this)
        mark(b.btnTimedOn to en, b.btnTimedOff to !en)
        val at = Config.timedRecAt(this)
        val tail = if (en) " 自动开始" else "（开关是关的，点「开」才生效）"
        b.tvTimedState.text = if (at <= 0L) "未设定 · 点「设定时间」选一个时刻，到点自动开始录像"
        else "已设定 ${Config.friendlyAt(at)}$tail · 触发后自动关闭"
        val t = Config.autoLockMin(this); mark(
            b.btnLockNever to (t == 0), b.btnLock1 to (t == 1), b.btnLock5 to (t == 5)
        )
        // 兜底：授权被从系统页撤了，开关也要跟着回到真实状态
        if (Config.realLock(this) && !isLockAdminActive()) {
            Config.setRealLock(this, false)
        }
        b.btnRealLock.text = if (Config.realLock(this)) "真锁屏：开" else "真锁屏"
        mark(b.btnRealLock to Config.realLock(this)) // 开着时高亮
        // The low-battery label is fixed text here and does not depend on any setting.
        b.tvLowBat.text = "20% 黄 · 10% 红"; val lb = Config.stopOnLowBattery(this)
        mark(b.btnLowStopOn to lb, b.btnLowStopOff to !lb)
        val rb = Config.reportBattery(this); mark(b.btnRepBatOn to rb, b.btnRepBatOff to !rb)
        val ap = Config.autoPushOnStart(this)
        mark(b.btnAutoPushOn to ap, b.btnAutoPushOff to !ap)
        val av = Config.autoSyncClock(this); mark(b.btnAutoSyncOn to av, b.btnAutoSyncOff to !av)
    }

    /** 所有参数卡统一可折叠，折叠状态存进 Config，下次进来沿用。 */
    private fun setupCollapsibleCards() {
        // Relies on tabCards being filled by buildTabs first; the mount function marks each head
        // so repeated calls are harmless.
        for (tc in tabCards) {
            mountCollapsibleCard(tc.second)
        }
    }

    /**
     * The first child is taken as the header and the rest as the body. The first text found under
     * the header names the card and forms the stored key, so renaming a card title loses its saved
     * collapse state. Cards titled with the picture prefix default to expanded, all others to
     * collapsed, until the user toggles them.
     */
    private fun mountCollapsibleCard(card: LinearLayout) {
        val head = card.getChildAt(0)
        if (head.tag != null) return
        val title = firstText(head) ?: return
        if (title.startsWith("场地连接")) return // 场地连接卡不折叠
        // The tag is the guard checked above, so a second call adds no duplicate arrow or
        // listener.
        head.tag = "collapsible" // 打过标记的卡不再重复挂箭头
        val key = "set_card_" + title
        val isText = head is TextView // 标题是 TextView 时把箭头拼进文字，否则在标题行末尾加箭头
        val arrow = if (isText) null else TextView(this).apply {
            text = "▾"; setTextColor(0xFF808080.toInt()); textSize = 12f; setPadding(dp(8), 0, 0, 0)
        }
        // A non-text header gets a weighted Space and then the arrow, which pushes the arrow to
        // the right end of the row.
        if (!isText && head is LinearLayout && arrow != null) {
            head.addView(Space(this).apply { layoutParams = LinearLayout.LayoutParams(0, 0, 1f) }); head.addView(arrow)
        }
        // 画面组默认展开，其余组默认收起；都记住上次折叠态
        val isPicture = title.startsWith("画面")
        val collapsed0 = Config.cardCollapsed(this, key, !isPicture)
        renderCollapsibleCard(card, isText, head, title, arrow, !collapsed0)
        head.setOnClickListener {
            // The next state is read from the first body child's visibility, which works because
            // buildTabs only accepts cards with at least two children.
            val nextExpanded = card.getChildAt(1).visibility != View.VISIBLE
            renderCollapsibleCard(card, isText, head, title, arrow, nextExpanded)
            Config.setCardCollapsed(this, key, !nextExpanded)
        }
    }

    /**
     * The original title is passed in, so a text header's arrow suffix is replaced each time
     * rather than piling up.
     */
    private fun renderCollapsibleCard(
        card: LinearLayout, isText: Boolean, head: View, title: String, arrow: TextView?, expanded: Boolean
    ) {
        for (i in 1 until card.childCount) card.getChildAt(i).visibility = if (expanded) View.VISIBLE else View.GONE
        if (isText) (head as TextView).text = title + (if (expanded) "  ▾" else "  ▸")
        else arrow?.text = if (expanded) "▾" else "▸"
    }

    /**
     * Depth-first search for the first TextView, which includes Buttons; an empty TextView returns
     * an empty string and stops the search there.
     */
    private fun firstText(v: View): String? = when (v) {
        is TextView -> v.text?.toString(); is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull {
            firstText(
                v.getChildAt(
                    it
                )
            )
        }

        else -> null
    }

    // ---- 设备 ----
    private fun wireDeviceAccount() {
        // The device code is set once at creation and is not refreshed by renderAll.
        b.tvDevCode.text = Device.code(this)
        b.btnDevPwd.setOnClickListener { changeDevPassword() }
        b.btnDevLogout.setOnClickListener {
            Config.setLoggedIn(this, false)
            toast("已退出登录，下次进 App 会重新弹登录门禁")
            finish()
        }
    }

    /**
     * A blank old password falls back to a fixed default. New passwords shorter than 4 characters
     * are rejected before any network call. The button is disabled for the duration to prevent
     * double submission. The password is stored locally only after DeviceApi.setPassword returns
     * without throwing, and the fields are cleared only on success.
     */
    private fun changeDevPassword() {
        val code = Device.code(this)
        val old = b.etDevPwdOld.text?.toString().orEmpty().ifBlank { "123456" }
        val next = b.etDevPwdNew.text?.toString().orEmpty()
        if (next.length < 4) { toast("新密码至少 4 位"); return }
        b.btnDevPwd.isEnabled = false
        Thread {
            val err: String? = try { DeviceApi.setPassword(code, old, next); Config.setDevicePassword(this, next); null }
                           catch (e: Exception) { e.message ?: "修改失败" }
            main.post {
                b.btnDevPwd.isEnabled = true
                if (err == null) { b.etDevPwdOld.setText(""); b.etDevPwdNew.setText(""); toast("密码已更新") } else toast(err)
            }
        }.start()
    }

    // =============================================================
    //  四选项卡（不改 xml）：按原节头把每张卡自己的根 View 归组
    // =============================================================
    private fun groupOf(t: String) = when {
        // Matched by title prefix in this order; any other title, including an empty one, falls
        // into TAB_OTHER.
        t.startsWith("画面") || t.startsWith("曝光") || t.startsWith("预设档") || t.startsWith("叠加") -> TAB_PIC; t.startsWith("存储") || t.startsWith("上传") -> TAB_FILE
        t.startsWith("场地连接") -> TAB_CONN; else -> TAB_OTHER
    }

    /**
     * These values are both the keys in tabCards and the value saved through
     * Config.setSettingsTab.
     */
    private val TAB_PIC = 0
    private val TAB_FILE = 1
    private val TAB_OTHER = 2
    private val TAB_CONN = 3

    /** 卡片根 View（带卡片底色的那层 LinearLayout）及其所属选项卡 */
    private val tabCards = mutableListOf<Pair<Int, LinearLayout>>()

    /**
     * The non-card view at the end of each column, if any, which switchTab appends after that
     * column's cards.
     */
    private var leftTail: View? = null
    private var rightTail: View? = null

    /**
     * A card is a LinearLayout with a background and at least two children. If a column's last
     * child is not such a card, it becomes that column's tail; for an empty column getChildAt
     * returns null and the tail stays null.
     */
    private fun buildTabs() {
        for (col in listOf(b.llSetLeft, b.llSetRight)) {
            for (i in 0 until col.childCount) {
                val v = col.getChildAt(i)
                // 只收带底色、至少两个子 View 的卡片
                if (v is LinearLayout && v.background != null && v.childCount >= 2) {
                    tabCards += (groupOf(firstText(v) ?: "")) to v
                }
            }
            // 每列最后一个子 View 若不是卡片，就留作该列尾巴
            val last = col.getChildAt(col.childCount - 1)
            if (last is LinearLayout && last.background != null && last.childCount >= 2) continue
            if (col === b.llSetLeft) leftTail = last else rightTail = last
        }
        b.tabPic.setOnClickListener { switchTab(TAB_PIC) }
        b.tabFile.setOnClickListener { switchTab(TAB_FILE) }
        b.tabOther.setOnClickListener { switchTab(TAB_OTHER) }
        b.tabConn.setOnClickListener { switchTab(TAB_CONN) }
    }

    /** 竖屏 = 单列（当前组全排在左列）；横屏 = 双列（前半放左列、后半放右列）。 */
    private fun switchTab(g: Int, save: Boolean = true) {
        if (save) Config.setSettingsTab(this, g)
        markTab(b.tabPic, g == TAB_PIC)
        markTab(b.tabFile, g == TAB_FILE)
        markTab(b.tabOther, g == TAB_OTHER)
        markTab(b.tabConn, g == TAB_CONN)
        val cur = tabCards.filter { it.first == g }.map { it.second }
        b.llSetLeft.removeAllViews()
        b.llSetRight.removeAllViews()
        if (isPortrait()) {
            // 竖屏单列：右列隐藏，全部卡片排进左列
            b.llSetRight.visibility = View.GONE
            fillColumn(b.llSetLeft, cur, leftTail)
        } else {
            // 横屏双列：左列放前半、右列放后半
            b.llSetRight.visibility = View.VISIBLE
            val half = (cur.size + 1) / 2
            fillColumn(b.llSetLeft, cur.take(half), leftTail)
            fillColumn(b.llSetRight, cur.drop(half), rightTail)
        }
    }

    private fun isPortrait() =
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** 按屏幕方向调整两列容器的排布和尺寸 */
    private fun applyOrientation() {
        val landscape = !isPortrait()
        // 竖屏上下排、横屏左右并排
        b.llColumns.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val left = (b.llSetLeft.parent as View)
        val right = (b.llSetRight.parent as View)
        val lp = left.layoutParams as LinearLayout.LayoutParams
        val rp = right.layoutParams as LinearLayout.LayoutParams
        if (landscape) {
            // 横屏：双列 weight=1 平分宽度
            lp.width = 0; lp.height = ViewGroup.LayoutParams.MATCH_PARENT; lp.weight = 1f
            rp.width = 0; rp.height = ViewGroup.LayoutParams.MATCH_PARENT; rp.weight = 1f
        } else {
            // 竖屏：两列满宽，高度按 weight=1 平分
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = 0; lp.weight = 1f
            rp.width = ViewGroup.LayoutParams.MATCH_PARENT; rp.height = 0; rp.weight = 1f
        }
        left.layoutParams = lp; right.layoutParams = rp
    }

    /** 把一组卡片排进一列，末尾补尾巴（非卡片项）——卡片间统一 10dp 间距 */
    private fun fillColumn(
        col: LinearLayout,
        cards: List<View>,
        tail: View?,
    ) {
        cards.forEachIndexed { i, v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.topMargin = if (i == 0) 0 else dp(10)
                v.layoutParams = lp
            }
            col.addView(v)
        }
        tail?.let { col.addView(it) }
    }

    /**
     * Uses the same selected and unselected styling as mark and segButton, so tabs and segment
     * buttons look alike.
     */
    private fun markTab(t: TextView, on: Boolean) {
        t.setBackgroundResource(if (on) R.drawable.bg_btn_sel else R.drawable.bg_btn_ghost)
        t.setTextColor(
            if (on) 0xFF9FE1CB.toInt() else ContextCompat.getColor(
                this, R.color.text2
            )
        )
    }

    /**
     * Truncates toward zero, so with a density of 2.75, dp(10) gives 27 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---- 小工具 ----
    private fun oneDec(v: Double) = String.format(Locale.US, "%.1f", v)
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Thresholds are binary: 1572864 bytes shows as 1.5 M, and anything under 1 MiB is shown in
     * whole K, truncated.
     */
    private fun gb(b: Long) = when {
        b >= 1L shl 30 -> oneDec(b / 1024.0 / 1024 / 1024) + " G"; b >= 1L shl 20 -> oneDec(b / 1024.0 / 1024) + " M"; else -> "${b / 1024} K"
    }

    /**
     * Leftover seconds are dropped: 3700 seconds gives 1 hour 1 minute, and 59 seconds gives 0
     * minutes.
     */
    private fun dh(sec: Long): String {
        val h = sec / 3600; val m = sec % 3600 / 60; return if (h > 0) "$h 小时 $m 分" else "$m 分钟"
    }

    // 生成一颗分段按钮，选中态样式与 mark 一致
    private fun segButton(r: LinearLayout, text: String, sel: Boolean, onClick: () -> Unit): Button {
        return (layoutInflater.inflate(R.layout.item_seg_btn, r, false) as Button).apply {
            this.text = text; setBackgroundResource(if (sel) R.drawable.bg_btn_sel else R.drawable.bg_btn_ghost)
            setTextColor(
                if (sel) 0xFF9FE1CB.toInt() else ContextCompat.getColor(
                    this@SettingsActivity, R.color.text2
                )
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * Inside the lambda, b is the button, which shadows the binding field of the same name.
     */
    private fun mark(vararg p: Pair<Button, Boolean>) {
        p.forEach { (b, on) ->
            b.setBackgroundResource(if (on) R.drawable.bg_btn_sel else R.drawable.bg_btn_ghost)
            b.setTextColor(
                if (on) 0xFF9FE1CB.toInt() else ContextCompat.getColor(
                    this, R.color.text2
                )
            )
        }
    }

    // ---- 画面：分辨率 / 帧率按钮 ----
    private fun renderResButtons() {
        // 代码动态建分辨率按钮
        if (!::b.isInitialized) return
        val wrap = b.llResRow; wrap.removeAllViews()
        val cur = Config.res(this)
        Config.resChoices(this).forEach { r ->
            wrap.addView(segButton(wrap, r.short, r == cur) { selectRes(r) })
        }
    }

    private fun renderFpsButtons() {
        // 同上：页面未就绪直接返回
        if (!::b.isInitialized) return
        val wrap = b.llFpsRow; wrap.removeAllViews()
        val cur = Config.fps(this)
        // The slow-motion rate gets its own label; every other rate shows as a plain fps value.
        for (f in Config.fpsChoices(this)) wrap.addView(segButton(wrap, if (f == Config.SLOWMO_FPS) "240 慢动作" else "$f fps", f == cur) { selectFps(f) })
    }

    private fun selectFps(f: Int) {
        // Re-tapping the current rate returns early, so it does not mark the preset as custom.
        if (Config.fps(this) == f) return
        Config.setFps(this, f); Config.setBitrateMbps(this, Config.bitrateMbps(this))
        Config.markCustom(this)
        renderPicture(); renderPreset(); svc?.onCameraSettingsChanged()
        val slowNote = if (f == Config.SLOWMO_FPS) "慢动作 240fps 已选定 · 回放 8× 慢放" else "$f fps 已选定"
        // The next-recording note is added only when the bound service reports it is recording;
        // with no service the note is left out.
        toast(slowNote + if (svc?.isRecording() == true) " · 下一场开始录制时生效" else "")
    }

    /**
     * Unlike selectFps there is no early return, so re-tapping the current resolution still marks
     * the preset custom and calls svc.setRes.
     */
    private fun selectRes(r: Config.Res) {
        // 分辨率直接持久化，并通知录制服务
        Config.setRes(this, r); Config.setBitrateMbps(this, Config.bitrateMbps(this)); Config.markCustom(this)
        svc?.setRes(r); renderPicture(); renderPreset()
    }

    /**
     * The fps note switches to the locked wording whenever the current resolution offers one frame
     * rate or none.
     */
    private fun renderPicture() {
        if (!::b.isInitialized) return // binding 未就绪时直接返回
        renderResButtons(); renderFpsButtons()
        val cur = Config.res(this)
        b.tvFpsNote.text =
            if (Config.fpsChoices(this).size <= 1) "本机在 ${cur.short} 档位只支持 ${Config.fps(this)} fps · 已锁定 · 防速度忽快忽慢"
            else "已锁定所选帧率 · 防速度忽快忽慢（换分辨率会重算可选帧率）"
        val bps = Config.estBytesPerSec(this)
        // For example, an estimate of 750000 B/s shows 0.7 MB/秒 and 1.4 MB per two-second segment.
        val twoSec = 2 * bps
        b.tvEst.text = "约 ${oneDec(bps.toDouble() / 1024 / 1024)} MB/秒 · 2 秒一片 ≈ ${oneDec(twoSec.toDouble() / 1024 / 1024)} MB"
    }
}
