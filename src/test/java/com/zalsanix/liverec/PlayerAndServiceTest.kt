/*
 * Tests the playlist player, RecordService on its own, the diagnostics log and the camera
 * capability report. Service tests build RecordService through a ServiceController kept in
 * service, so tearDown can destroy it. tearDown also clears CameraCaps' static lens cache, so a
 * lens added by addBackCamera does not reach later tests. Battery levels arrive as sticky
 * broadcasts, and the main looper is idled or moved forward in fake time so receivers and timed
 * polls run. Work on other threads is awaited by real-time loops.
 */
package com.zalsanix.liverec

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.os.BatteryManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.SizeF
import android.view.ViewGroup
import com.zalsanix.liverec.databinding.ActivityPlaylistPlayerBinding
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import stubs.server.Backend
import stubs.server.Stands

/** 串播播放器；录制服务的定时开录、电量告警/停录/上报、通知；诊断日志；相机能力报告。 */
@RunWith(RobolectricTestRunner::class)
class PlayerAndServiceTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    private var service: ServiceController<RecordService>? = null

    @Before fun setUp() { Stands.start(); Stands.reset() }

    // 关掉起过的服务；CameraCaps 的镜头清单留在内存里，清掉
    @After fun tearDown() {
        service?.destroy()
        CameraCaps::class.java.getDeclaredField("memCache").apply { isAccessible = true }.set(null, null)
    }

    private fun startService() = Robolectric.buildService(RecordService::class.java).also { service = it }.create().get()

    @Test fun playlistInOrderPrevNextSkipsUnplayableAndExits() {
        val dir = File(Store.videoRoot(ctx), "20250101/101/3").apply { mkdirs() }
        // Three 10-byte files under the video root; the player is given only their paths.
        val paths = listOf("a.mp4", "b.mp4", "c.mp4").map { File(dir, it).apply { writeBytes(ByteArray(10)) }.absolutePath }
        fun launch(): Pair<PlaylistPlayerActivity, ActivityPlaylistPlayerBinding> {
            val i = Intent(ctx, PlaylistPlayerActivity::class.java).putStringArrayListExtra("paths", ArrayList(paths))
            val a = Robolectric.buildActivity(PlaylistPlayerActivity::class.java, i).setup().get()
            // Binding the content view's first child gives typed access to the player's views.
            return a to ActivityPlaylistPlayerBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        }
        val (a, b) = launch()
        val vv = shadowOf(b.vv)
        fun at(n: Int) {
            val name = File(paths[n - 1]).name
            assertEquals("第 $n / 3 个", b.tvPos.text.toString()); assertEquals(name, b.tvName.text.toString())
            // The expected URI is the file's path under the video root, served through the
            // FileProvider movies path.
            assertEquals("content://com.zalsanix.liverec.fileprovider/movies/rec.example/video/20250101/101/3/$name", vv.videoURIString)
            assertEquals(ShadowVideoView.START, vv.currentVideoState)
        }
        // At the first file Prev is disabled. Next and Prev each move one step, and completion
        // moves on.
        at(1); assertFalse(b.btnPrev.isEnabled)
        b.btnNext.performClick(); at(2); assertTrue(b.btnPrev.isEnabled)
        b.btnPrev.performClick(); at(1)
        vv.onCompletionListener.onCompletion(null); at(2) // 播完接下一个
        // b 解不开：播放器报错 → 跳到下一个
        assertTrue(vv.onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED))
        assertEquals("这个文件无法播放，跳到下一个", ShadowToast.getTextOfLatestToast()); at(3)
        vv.onCompletionListener.onCompletion(null)
        // Completion of the last file finishes the activity with a count of three.
        assertEquals("播放结束，共 3 个", ShadowToast.getTextOfLatestToast()); assertTrue(a.isFinishing)
        val (a2, b2) = launch()
        b2.btnExit.performClick(); assertTrue(a2.isFinishing)
    }

    /** 手机报告的一颗后置镜头：4mm，6.4×4.8mm 传感器。 */
    private fun addBackCamera() {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(ch).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
        // A 6.4×4.8 mm sensor has an 8 mm diagonal, and 2·atan(8 / (2·4)) is exactly 90°, the
        // field of view the summary test expects.
        shadowOf(ch).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", ch)
    }

    private fun battery(pct: Int, charging: Boolean = false) {
        val st = if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
        // Sticky, so a receiver registered later still gets the latest level; idling delivers it
        // to the service now.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, st))
        main.idle()
    }

    private fun diag() = File(ctx.getExternalFilesDir(null), "crash/diag.txt")
    private fun title(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TITLE)

    @Test fun timedRecordingStartsLowBatteryStopsAndNotifies() {
        addBackCamera()
        // The timed start is set one second in the past and enabled, so the first poll is already
        // due.
        Config.setTimedRecAt(ctx, System.currentTimeMillis() - 1_000); Config.setTimedRecEnabled(ctx, true)
        val svc = startService()
        assertEquals("待命中", title(shadowOf(svc).lastForegroundNotification))
        val events = CopyOnWriteArrayList<String>()
        svc.listener = object : RecordService.StateListener {
            override fun onSliceDone(seq: Int, file: File) {}
            override fun onStopped(totalSegs: Int) { events += "stopped" }
            override fun onError(reason: String) { events += reason }
            override fun onState(s: RecordService.RecState) {}
        }
        main.idleFor(Duration.ofSeconds(15)) // 15 s 轮询到点
        // events is the failure message, so an error reason reported by the service shows if
        // recording did not start.
        assertTrue(events.toString(), svc.isRecording())
        assertFalse(Config.timedRecEnabled(ctx)); assertEquals(0L, Config.timedRecAt(ctx)) // 一次性
        assertTrue(diag().readText().contains("定时录制：到点自动开始"))
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The same notification id is updated in place, so its title follows the recording state.
        assertEquals("录制中", title(nm.getNotification(1001)))
        battery(50); assertTrue(svc.isRecording())
        // At 9% recording stops per the settings; at 50% it kept running.
        battery(9)
        val end = System.currentTimeMillis() + 10_000
        // Stopping finishes on another thread, so poll in real time, idling the looper, for up to
        // 10 s.
        while ("stopped" !in events && System.currentTimeMillis() < end) { Thread.sleep(20); main.idle() }
        assertFalse(svc.isRecording()); assertTrue(events.contains("stopped"))
        assertTrue(diag().readText().contains("低电 9%，按设置自动停录"))
        assertEquals("已停止", title(nm.getNotification(1001)))
    }

    @Test fun batteryAlertsAndReportToBackend() {
        ctx.getSharedPreferences("liverec_device", 0).edit().putString("device_code", "REC001").commit()
        // 语音引擎就绪（首次播报建引擎，初始化回调到了才开口）
        Voice.release(); Voice.say(ctx, "")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val svc = startService()
        // A match context gives every battery report its tournament id.
        svc.setMatch(Store.MatchCtx("55100202", 2, 3, "20250101", 101, "2406001", accessCode = "6"))
        // 上报不占主线程：后台替身被锁住时，电量广播照样马上处理完
        val t0 = System.currentTimeMillis(); synchronized(Backend) { battery(50) }
        // Holding Backend's lock while battery(50) runs would stall a report sent on the main
        // thread. Returning within a second shows it is sent elsewhere.
        assertTrue(System.currentTimeMillis() - t0 < 1000)
        battery(48); battery(19); battery(30, charging = true)
        assertEquals(30, svc.batteryPct()); assertTrue(svc.isCharging)
        // Only the drop to 19% speaks a warning; 30% while charging does not.
        assertEquals(listOf("电量低，还剩百分之19"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        // 变化 ≥5% 才报：50、19、30（48 不报），后台线程送到后台替身
        val end = System.currentTimeMillis() + 10_000
        while (Backend.list("batteries").size < 3 && System.currentTimeMillis() < end) Thread.sleep(20)
        val got = Backend.list("batteries")
        // Checking both the set and the size rules out a duplicate report.
        assertEquals(setOf(50, 19, 30), got.map { it.getInt("percent") }.toSet()); assertEquals(3, got.size)
        assertTrue(got.all { it.getString("device_id") == "REC001" && it.getString("tournament_id") == "2406001" })
        assertTrue(got.single { it.getInt("percent") == 30 }.getBoolean("charging"))
    }

    @Test fun diagLogKeepsLast200Lines() {
        diag().delete()
        repeat(250) { App.logDiag("line $it") }
        val lines = diag().readText().removeSuffix("\n").split("\n")
        assertEquals(200, lines.size); assertTrue(lines.none { it.isBlank() })
        // Of 250 entries the file keeps the last 200, entries 50 to 249, each written after a
        // bracketed prefix.
        assertTrue(lines.last().endsWith("] line 249"))
    }

    @Test fun cameraCapsSummaryOfPhoneCamera() {
        addBackCamera()
        // refresh re-reads the cameras and classes the single back lens as main.
        val lens = CameraCaps.refresh(ctx).single()
        assertEquals("0", lens.id); assertEquals(CameraCaps.LensKind.MAIN, lens.kind); assertEquals("主摄", lens.name)
        val s = CameraCaps.summary(ctx)
        assertTrue(s, s.contains("· 主摄\n    4.0mm · 视场 90°\n    可用档位：无（本端不启用这颗镜头）"))
        // The summary text is matched exactly in part, including the full-width space and the 4K
        // 60 fps row where both codecs fail.
        assertTrue(s, s.contains("\n编码器（逐档实测）：\n· 4K 3840x2160　60fps: H.264✗ H.265✗"))
    }
}
