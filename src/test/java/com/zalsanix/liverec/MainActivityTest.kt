/*
 * Launches MainActivity from the launcher intent with a real RecordService bound by hand, and
 * checks its screen against local servers run by Stands. The flows covered are login, recording
 * with live push, slow motion standby, preview modes, room registration, match following, director
 * join, clock sync, updates, idle locking and diagnostic logs. setUp resets those servers, the
 * activity's static director flags and config, and grants camera and audio permission. Tests steer
 * the servers by posting JSON to their control paths through ctl, and reach private service fields
 * by reflection. Results come from background threads that post to the main looper, so waitFor
 * both sleeps and advances that looper while it polls.
 */
package com.zalsanix.liverec

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import stubs.server.Backend
import stubs.server.Lan
import stubs.server.Stands

/** 首页：从桌面图标启动，后端、裁判、导播台、视频服务由 stand-in 扮演；相机是 Robolectric 的空相机。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ctx: Context

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        ctx = RuntimeEnvironment.getApplication()
        // These statics outlive a single test, so each is reset here. Only
        // autoJoinDirectorWithOneRetry sets directorAutoTried back to false, to let the automatic
        // director join run.
        MainActivity.directorAutoTried = true; MainActivity.directorRetried = false; MainActivity.lastJoinedKey = null
        // Logged in, with auto follow and clock sync off, unless a test switches one back.
        Config.setLoggedIn(ctx, true); Config.setAutoFollow(ctx, false); Config.setAutoSyncClock(ctx, false)
        // 用户在系统弹窗里点了「允许」
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    private val services = ArrayList<RecordService>()

    // 关掉本测试起的服务（放掉采集器线程），别让它们往后面测试的日志里写
    @After fun tearDown() { services.forEach { it.onDestroy() }; capsCache(null) }

    // 像桌面那样用启动 intent 打开；Robolectric 不会自己接通 bindService，先把服务的 binder 交给它
    private fun launch(): MainActivity {
        val s = Robolectric.setupService(RecordService::class.java).also { services.add(it) }
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindService(ComponentName(ctx, RecordService::class.java), s.onBind(null))
        val i = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // idle drains what setup posted to the main looper before any assertion reads the screen.
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun idleFor(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
    private fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Idles after the click so work the click handler posts to the main thread is done before the
     * next check.
     */
    private fun MainActivity.click(id: Int) { v<View>(id).performClick(); idle() }
    private fun toast(): String = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()
    private fun ctl(path: String, body: String) = MatchApi.httpPostJson("https://app.example/_stand/$path", JSONObject(body))
    /**
     * Reads a private field by reflection; the tests use it on the service and on its preview
     * recorder.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    /**
     * memCache is static, hence the null receiver. A list injects lenses into CameraCaps, and null
     * clears it.
     */
    private fun capsCache(v: Any?) = CameraCaps::class.java.getDeclaredField("memCache").apply { isAccessible = true }.set(null, v)
    private fun gameDir() = File(Store.videoRoot(ctx), "${Store.dateFolder()}/101/6/3/1")

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Each round sleeps 20 ms of real time for background threads, then advances the main
        // looper by 100 ms of fake time so posted callbacks and timers fire. 20 s of real time is
        // the limit.
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    // 预览出画面（TextureView 在 Robolectric 里没有硬件层，由测试交给它一个 SurfaceTexture）
    private fun surface(a: MainActivity) {
        val tv = a.v<TextureView>(R.id.preview)
        val st = SurfaceTexture(0); tv.setSurfaceTexture(st)
        // Nothing in Robolectric calls the listener, so it is called by hand. The !! fails the
        // test if the activity never set one.
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(st, tv.width, tv.height); idle()
    }

    // 跟拍：星海馆 3 号场，自动识别到比赛 6
    private fun following(): MainActivity {
        Config.setAutoFollow(ctx, true); Config.setVenueId(ctx, 101); Config.setCourt(ctx, 3)
        val a = launch()
        waitFor { a.matchInfo != null }
        assertEquals("已自动识别比赛 6 · 春季混双公开赛", a.text(R.id.tv_match_state))
        return a
    }

    /**
     * Bodies for the matchup control path. Posting one flips that matchup between playing and
     * finished, which the follow tests use to enter and leave a game.
     */
    private val playing = """{"id":"55100202","status":"playing"}"""
    private val finished = """{"id":"55100202","status":"finished"}"""

    @Test fun launchStartsAndBindsService() {
        val a = launch()
        assertEquals(RecordService::class.java.name, shadowOf(a).nextStartedService.component!!.className)
        val s = a.svc!!
        surface(a)
        assertNotNull(field(s, "previewSurface"))
        assertEquals("开始", a.text(R.id.tv_start_label)); assertEquals("00:00", a.text(R.id.tv_timer))
        assertTrue(a.text(R.id.tv_live_state).startsWith("直播待命"))
    }

    @Test fun loginGate() {
        Config.setLoggedIn(ctx, false)
        ctx.getSharedPreferences("liverec_device", 0).edit().putString("device_code", "REC001").commit()
        launch()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.isShowing); assertEquals("设备码 REC001", d.v<TextView>(R.id.tv_login_code).text.toString())
        d.v<EditText>(R.id.et_login_pwd).setText("0000"); d.v<View>(R.id.btn_login_ok).performClick()
        waitFor { toast() == "设备密码错误" }
        assertTrue(d.isShowing); assertFalse(Config.loggedIn(ctx))
        // The referee role is chosen before the right password. Role, the alias from the backend
        // and the password are then saved in Config.
        d.v<View>(R.id.rb_role_referee).performClick()
        d.v<EditText>(R.id.et_login_pwd).setText("1234"); d.v<View>(R.id.btn_login_ok).performClick()
        waitFor { !d.isShowing }
        assertTrue(Config.loggedIn(ctx)); assertEquals("referee", Config.deviceRole(ctx))
        assertEquals("3号场主机位", Config.deviceAlias(ctx)); assertEquals("1234", Config.devicePassword(ctx))
        assertEquals("登录成功 · 裁判端 · 3号场主机位", toast())
        // 后台还不认识的设备，密码留空：按默认密码登记，App 以后发的密码对得上
        Config.setLoggedIn(ctx, false)
        ctx.getSharedPreferences("liverec_device", 0).edit().putString("device_code", "NEW001").commit()
        launch()
        val n = ShadowAlertDialog.getLatestAlertDialog()
        n.v<View>(R.id.btn_login_ok).performClick()
        waitFor { !n.isShowing }
        // Compares the locally saved password with the one the backend registered for the new
        // device.
        assertEquals(Config.devicePassword(ctx), Backend.list("devices").single { it.getString("device_code") == "NEW001" }.getString("password"))
    }

    @Test fun recordSlicesPushAndStop() {
        Config.setLiveBase(ctx, "live.example")
        val a = launch(); val s = a.svc!!
        // Preview ON makes the service hold a preview-only recorder, captured here before
        // recording replaces it.
        surface(a); a.click(R.id.btn_pv_on); val pv = field(s, "recorder")!!   // 只预览的采集器
        a.click(R.id.btn_start)
        assertTrue(s.isRecording()); assertEquals("录制中", a.text(R.id.tv_start_label))
        waitFor { !(field(pv, "handlerThread") as Thread).isAlive }   // 开录前放掉
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // 空相机不出画面：由测试扮演编码器交出一片
        val st = s.state(); val f = File(st.dir, "${st.sessionId}_0000.mp4").apply { writeBytes(ByteArray(4096)) }
        (field(s, "recCallback") as CameraSliceRecorder.Callback).onSlice(f, 0, st.startedAtMs, st.startedAtMs + 2000, f.length())
        // The push runs off the main thread, so wait for the server on LIVE_PORT to record the
        // slice before idling the UI.
        waitFor { Lan.segs.any { it.port == Lan.LIVE_PORT && it.name == f.name } }
        idle()
        assertEquals("已切片 ${f.name}", a.text(R.id.tv_msg)); assertTrue(a.text(R.id.tv_stat).startsWith("1 片"))
        assertTrue(File(st.dir, "manifest_${st.sessionId}.json").readText().contains(f.name))
        a.click(R.id.btn_stop)
        // Stopping completes asynchronously, so wait for its message before checking state.
        waitFor { a.text(R.id.tv_msg).startsWith("已停止 · 本次共") }
        assertFalse(s.isRecording()); assertEquals("开始", a.text(R.id.tv_start_label))
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test fun slowMotionStandbyEntryAndExit() {
        // Asking for 240 fps at 720p, with an injected lens whose 720p entry lists only 30 fps and
        // which has a separate 240 list, makes Start enter slow motion standby rather than record.
        Config.setRes(ctx, Config.Res.R720); Config.setFps(ctx, 240)
        capsCache(listOf(CameraCaps.LensCap("0", "主摄", CameraCaps.LensKind.MAIN, 4f, 70, 1,
            listOf(CameraCaps.ResCap(Config.Res.R720, listOf(30))), listOf(240))))
        val a = following(); val s = a.svc!!
        a.click(R.id.btn_start)
        assertTrue(a.slomoStandby && s.isSlomoStandby && !s.isRecording())
        assertEquals("慢放值守", a.text(R.id.tv_start_label))
        ctl("matchup", playing)
        // Entering the game sets curCtx and attempts the slow motion segment, whose failure
        // message follows.
        waitFor { a.curCtx != null && a.text(R.id.tv_msg).startsWith("慢动作启动失败") }
        // 进比赛即在本局目录起慢放段（Robolectric 的相机没有 240fps 高速会话，起段在相机处失败）
        assertTrue(File(gameDir(), "6_1_slomo.json").exists())
        ctl("matchup", finished)
        waitFor { a.curCtx == null }
        // Standby survives the end of the game; only Stop leaves it, in both activity and service.
        assertTrue(a.slomoStandby)
        a.click(R.id.btn_stop); assertFalse(a.slomoStandby || s.isSlomoStandby)
    }

    @Test fun photoSavesPreviewFrame() {
        val a = launch()
        // With no surface yet, the photo button refuses with a toast.
        a.click(R.id.btn_photo); assertEquals("预览还没出画面，拍不了", toast())
        surface(a)
        a.click(R.id.btn_photo)
        // The photo is saved off the main thread; the toast names the album it went to.
        waitFor { toast().startsWith("已拍照") }
        assertTrue(toast().endsWith("相册 Pictures/天天羽球"))
    }

    @Test fun previewModesAndRotation() {
        val a = launch(); val s = a.svc!!
        surface(a)
        a.click(R.id.btn_pv_on); idle()
        assertEquals(Config.PreviewMode.ON, Config.previewMode(ctx)); assertNotNull(field(s, "recorder"))
        a.click(R.id.btn_pv_dim)
        // Dim lowers window brightness to Config.DIM_BRIGHTNESS. Turning preview off releases the
        // recorder and restores -1, the window's no-override value.
        assertEquals(Config.DIM_BRIGHTNESS, a.window.attributes.screenBrightness, 0.001f)
        a.click(R.id.btn_pv_off)
        assertEquals(Config.PreviewMode.OFF, Config.previewMode(ctx)); assertNull(field(s, "recorder"))
        assertEquals(-1f, a.window.attributes.screenBrightness, 0.001f)
        a.click(R.id.btn_start); a.click(R.id.btn_stop)          // 停录后服务重起预览，关闭模式随即放掉
        waitFor { a.text(R.id.tv_msg).startsWith("已停止") }
        assertNull(field(s, "recorder"))
        a.click(R.id.btn_pv_rot)
        // One tap stores 180. The preview transform then has an x scale of -1, since a 180 degree
        // rotation maps x to -x.
        assertEquals(180, Config.previewUserRot(ctx))
        val m = FloatArray(9); a.v<TextureView>(R.id.preview).getTransform(null).getValues(m)
        assertEquals(-1f, m[Matrix.MSCALE_X], 0.01f)
    }

    @Test fun roomRegisterAndLoadMatch() {
        ctx.getSharedPreferences("liverec_device", 0).edit().putString("device_code", "REC001").commit()
        Config.setRoomNo(ctx, "99999999")
        val a = launch()
        // An unknown room number shows the read failure both as a toast and as the match state.
        waitFor { toast() == "直播间读取失败：直播间 99999999 不存在" }
        assertEquals("直播间读取失败 · 直播间 99999999 不存在", a.text(R.id.tv_match_state))
        a.v<EditText>(R.id.et_room_no).setText("10000001"); a.click(R.id.btn_reg_room)
        waitFor { toast() == "设备密码错误" }                    // 本机存的是默认密码，后台是 1234
        // With the backend's password saved, registration loads the room's match and its two
        // matchups and keeps the room number in Config.
        Config.setDevicePassword(ctx, "1234"); a.click(R.id.btn_reg_room)
        waitFor { a.matchInfo != null }
        assertEquals("直播间 星海羽毛球馆 · 比赛 6 · 场地 3（等裁判进入比赛）", a.text(R.id.tv_match_state))
        assertEquals(listOf("55100201", "55100202"), a.matchups.map { it.id })
        assertEquals("10000001", Config.roomNo(ctx))
        a.v<EditText>(R.id.et_room_no).setText("10000002"); a.click(R.id.btn_reg_room)
        // This room exists but has no match bound, so the state falls back to free recording.
        waitFor { toast() == "直播间 10000002 未绑定比赛" }
        assertTrue(a.text(R.id.tv_match_state).endsWith("未绑定比赛，自由录制"))
    }

    @Test fun followEntersMatchScoresEventsAndLeaves() {
        val a = following()
        a.click(R.id.btn_start); assertTrue(a.svc!!.isRecording())
        ctl("matchup", playing)
        waitFor { a.curCtx != null }
        assertEquals(1, a.curCtx!!.gameNo); assertTrue(a.text(R.id.tv_msg).endsWith("场地 3 第 1 局"))
        assertEquals("飞羽队  vs  疾风队", a.text(R.id.tv_teams))
        ctl("event", """{"matchup_id":"55100202","score_a":1,"score_b":0}""")
        waitFor { a.text(R.id.tv_score) == "1 : 0" }
        ctl("matchup", finished)
        // Leaving the game writes events.json with the scored event as seq 1. The game JSON then
        // gains scores and team names.
        waitFor { a.curCtx == null && File(gameDir(), "events.json").readText().contains("\"seq\": 1") }
        waitFor { File(gameDir(), "6_1.json").readText().contains("\"scores\"") }
        assertTrue(File(gameDir(), "6_1.json").readText().contains("疾风队"))
        assertTrue(a.text(R.id.tv_match_state).startsWith("本局已结束"))
        // matchInfo is a public var, so the test swaps in a copy with a bad access code and the
        // next poll fails.
        a.matchInfo = a.matchInfo!!.copy(accessCode = "404")     // 轮询失败
        waitFor { a.text(R.id.tv_match_state) == "读取比赛状态失败 · 稍后自动重试" }
    }

    @Test fun followDirectorNotifiedMatch() {
        // Preset in the form base|court, for the local hub and court 3.
        MainActivity.lastJoinedKey = "http://127.0.0.1:${Lan.HUB_PORT}|3"
        Config.setAutoFollow(ctx, true)                          // 没设球馆：只靠导播台通知
        val a = launch()
        waitFor { a.text(R.id.tv_match_state).startsWith("本场地暂无比赛") }
        // The hub's notify control path announces a match for venue 101, court 3. The activity
        // picks it up with no venue configured.
        MatchApi.httpPostJson("http://127.0.0.1:${Lan.HUB_PORT}/_stand/notify", JSONObject("""{"venue_id":101,"court":3}"""))
        waitFor { a.matchInfo != null }
        assertEquals("6", a.matchInfo!!.accessCode); assertTrue(a.text(R.id.tv_msg).endsWith("场地 3"))
    }

    @Test fun autoJoinDirectorWithOneRetry() {
        MainActivity.directorAutoTried = false
        ctl("director", """{"device_id":"DIR001","online":false}""")
        val a = launch()
        // Waits until the first join attempt, made while the director is offline, sets
        // directorRetried. The live base meanwhile keeps its earlier value.
        waitFor { MainActivity.directorRetried }
        assertEquals("live.example", Config.liveBase(ctx))
        ctl("director", """{"device_id":"DIR001","online":true}""")
        // Eight seconds of fake time let the pending retry run now that the director is online.
        idleFor(8)
        waitFor { toast().startsWith("已加入 星海导播台") }
        // Joining stores the hub as live base and 3 as the court.
        assertEquals("http://127.0.0.1:${Lan.HUB_PORT}", Config.liveBase(ctx)); assertEquals(3, Config.court(ctx))
        assertTrue(a.text(R.id.tv_live_state).contains(":${Lan.HUB_PORT}"))
    }

    @Test fun clockSync() {
        // The offset is seeded with 99_999 so any sync result shows as a change. The result stays
        // under 5 s because the servers share this machine's clock.
        Config.setAutoSyncClock(ctx, true); Config.setClockOffsetMs(ctx, 99_999)
        launch()
        waitFor { Config.clockOffsetMs(ctx) != 99_999L }
        assertTrue(Math.abs(Config.clockOffsetMs(ctx)) < 5_000)
    }

    @Test fun updateDownloadsAndInstalls() {
        val a = launch()
        a.click(R.id.btn_update)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { !d.isShowing }
        // The dialog's content view is the progress text, left at 100% when the dialog closes.
        assertEquals("下载中 100%", (shadowOf(d).view as TextView).text.toString())
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.zalsanix.liverec.fileprovider/download/liverec.apk", i.data!!.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded APK is 256 KiB in the external Download folder, the file the install
        // intent points at through the FileProvider.
        assertEquals(256 * 1024L, File(ctx.getExternalFilesDir("Download"), "liverec.apk").length())
    }

    @Test fun settingsBatteryIdleLockAndExit() {
        Config.setAutoLockMin(ctx, 1)
        val a = launch()
        a.click(R.id.btn_open_set)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        ctx.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // 61 s of fake time pass the one-minute auto lock, so the cover shows and brightness
        // drops. The 15% level is shown in amber.
        idleFor(61)
        assertEquals("电量 15%", a.text(R.id.tv_bat))
        assertEquals(ctx.getColor(R.color.amber), a.v<TextView>(R.id.tv_bat).currentTextColor)
        assertEquals(View.VISIBLE, a.v<View>(R.id.screen_off).visibility)
        assertEquals(Config.DIM_BRIGHTNESS, a.window.attributes.screenBrightness, 0.001f)
        a.click(R.id.btn_off_resume); assertEquals(View.GONE, a.v<View>(R.id.screen_off).visibility)
        Config.setRealLock(ctx, true)                             // 真锁：已授权设备管理员
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(ctx, LockAdmin::class.java))
        idleFor(61)
        // With real lock on and device admin active, the next idle minute locks the keyguard.
        assertTrue(ctx.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked)
        a.click(R.id.btn_exit)
        assertTrue(a.isFinishing)
        assertEquals(RecordService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
    }

    @Test fun diagnosticsLogsUploaded() {
        // A crash file written before launch must be uploaded in an error log containing its text,
        // alongside a daily log.
        File(ctx.getExternalFilesDir(null), "crash").apply { mkdirs() }.resolve("crash_20260101_000000.txt").writeText("boom")
        val a = launch()
        surface(a)
        val cats = { Backend.list("logs").map { it.optString("category") } }
        waitFor { cats().containsAll(listOf("error", "daily")) }
        assertTrue(Backend.list("logs").first { it.optString("category") == "error" }.optString("text").contains("boom"))
        idleFor(10)
        // Ten more fake seconds later, a log carrying shot_bytes and probe_bytes must arrive.
        waitFor { Backend.list("logs").any { it.has("shot_bytes") && it.has("probe_bytes") } }
    }
}
