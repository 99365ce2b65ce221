package com.zalsanix.liverec

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraDeviceImpl
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSystemClock

/** 240fps 慢动作段（高速会话成功 / 被拒）与比分烧录器初始化失败后的回落，经 RecordService 驱动。 */
@RunWith(RobolectricTestRunner::class)
class SlowMoRecordingTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())
    private val heard = CopyOnWriteArrayList<String>()
    private val service = Robolectric.buildService(RecordService::class.java)

    /** 关服务（放掉预览采集器），拿掉镜头再探测一次，别把 240fps 的镜头能力留给同沙箱的其它测试。 */
    @After fun tearDown() {
        service.destroy()
        shadowOf(ctx.getSystemService(CameraManager::class.java)).removeCamera("0")
        CameraCaps.refresh(ctx)
    }

    /** 一颗后置镜头，高速配置里 720p 有 [240,240]；按 fps 设好后起服务、挂预览。 */
    private fun phone(fps: Int): RecordService {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(
            arrayOf(StreamConfiguration(0x22, 1280, 720, false)), arrayOf(), arrayOf(),
            null, null, null, null, null, null, null, null, null, null, null, null,
            arrayOf(HighSpeedVideoConfiguration(1280, 720, 240, 240, 8)), null, false))
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", ch)
        CameraCaps.refresh(ctx)
        Config.setRes(ctx, Config.Res.R720); Config.setFps(ctx, fps)
        val svc = service.create().get()
        svc.listener = object : RecordService.StateListener {
            override fun onSliceDone(seq: Int, file: File) { heard.add("slice ${file.name}") }
            override fun onStopped(totalSegs: Int) { heard.add("stopped") }
            override fun onError(reason: String) { heard.add(reason) }
            override fun onState(s: RecordService.RecState) {}
        }
        svc.setPreview(Surface(SurfaceTexture(0)))
        main.idle()
        return svc
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!what()) { assertTrue("timed out", System.nanoTime() < end); Thread.sleep(10) }
        main.idle()
    }

    /** 等某条线程收工（回调都在线程退出前跑完）。 */
    private fun gone(thread: String) = waitFor { Thread.getAllStackTraces().keys.none { it.name == thread } }

    // 与 App.logDiag 同锁读：它整文件截断重写，别的线程（含同沙箱前面测试留下的）在写时读到的是空文件
    private fun diag() = synchronized(App) { File(ctx.getExternalFilesDir(null), "crash/diag.txt").readText() }
    private fun json(f: File) = JSONObject(f.readText())

    @Test @RConfig(shadows = [HighSpeedCamera::class])
    fun slowMotionSegmentIsRecordedMarkedAndFinalised() {
        HighSpeedCamera.accept = true
        val svc = phone(240)
        assertTrue(svc.isSlomoMode())
        svc.setCourt(3)
        svc.setMatch(Store.MatchCtx("m1234567", 5, 3, "2025-01-02", gameNo = 2, accessCode = "AB12"))
        svc.startRecording()
        assertTrue(svc.isRecording() && svc.isSlomoRecording)
        val st = svc.state()
        assertEquals("慢动作 1280x720 · 12.0Mbps · 240→30fps（8x）", st.encodeLine)
        val dir = File(st.dir)
        assertEquals(File(dir, "AB12_2_slomo.json"), svc.manifest)
        assertEquals("SLOWMO", json(svc.manifest!!).getString("role"))
        waitFor { "高速会话已开" in diag() }

        svc.slowMoMarkNow(3, 2)
        val marks = File(dir, "AB12_2_slomo.marks.json")
        json(marks).getJSONArray("marks").getJSONObject(0).let {
            assertEquals("3:2", it.getString("score_text")); assertEquals(it.getLong("cap_ms") * 8, it.getLong("play_ms"))
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        svc.stopRecording(); svc.stopRecording()
        gone("liverec-slomo")
        assertFalse(svc.isRecording())
        // 收尾后后台拉比分事件细化 marks（拉不到也会写 event_marks），等它写完再读
        waitFor { runCatching { json(marks).has("refined_at_local") }.getOrDefault(false) }
        json(marks).let { assertEquals("finished", it.getString("status")); assertEquals(40000, it.getLong("duration_ms")); assertEquals(5000, it.getLong("capture_duration_ms")) }
        val seg = json(svc.manifest!!).getJSONArray("segments").getJSONObject(0)
        assertEquals("AB12_2_slomo.mp4", seg.getString("file")); assertEquals(40000, seg.getLong("duration_ms"))
        assertEquals(listOf("slice AB12_2_slomo.mp4"), heard.toList())
    }

    @Test @RConfig(shadows = [HighSpeedCamera::class])
    fun refusedHighSpeedSessionResetsAndRestartsPreview() {
        val svc = phone(240)
        // Robolectric 的相机建不了高速会话（直接抛）；假相机在回调里拒绝（onConfigureFailed）
        for (accept in listOf(null, false)) {
            HighSpeedCamera.accept = accept
            heard.clear()
            svc.startRecording()
            gone("liverec-slomo")
            assertFalse(svc.isRecording())
            assertTrue(heard.toString(), heard.single().startsWith("慢动作启动失败："))
            assertTrue(svc.state().encodeLine.matches(Regex("720p 1280x720 · .* · 30fps"))) // 预览采集器已重建
        }
        assertEquals("慢动作启动失败：相机拒绝高速会话（720p@240）", heard.single())
    }

    @Test @RConfig(shadows = [EncoderSurface::class])
    fun burnerThatCannotInitialiseIsReleasedAndRecordingGoesOn() {
        val svc = phone(30)
        svc.startRecording()
        main.idle()
        assertTrue(svc.isRecording())
        svc.setScore(ScoreBurner.ScoreData("甲队", "乙队", 11, 9, 2))
        assertTrue("score-burner init FAILED -> fallback to direct encoder surface" in diag())
        // Robolectric 的 EGL14 常量是 null，EglCore 在烧录线程上就建不起来
        assertTrue(File(ctx.getExternalFilesDir(null), "crash").listFiles()!!.any { it.name.startsWith("score-burner-init_") })
        gone("liverec-burner")
        svc.stopRecording()
        waitFor { !svc.isRecording() }
    }

    /** 编码器给出输入 Surface（Robolectric 的 MediaCodec 给 null），烧录器才会真的去建 EGL。 */
    @Implements(MediaCodec::class)
    class EncoderSurface : ShadowMediaCodec() {
        @Implementation fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    /** 相机对高速会话的答复：true 配好、false 拒绝、null 交给 Robolectric 自己的 CameraDeviceImpl。 */
    @Implements(CameraDeviceImpl::class)
    class HighSpeedCamera : ShadowCameraDeviceImpl() {
        companion object { var accept: Boolean? = true }
        @RealObject lateinit var real: CameraDeviceImpl

        @ForType(CameraDeviceImpl::class)
        interface Real { @Direct fun createConstrainedHighSpeedCaptureSession(o: List<Surface>, cb: CameraCaptureSession.StateCallback, h: Handler) }

        @Implementation
        fun createConstrainedHighSpeedCaptureSession(outputs: List<Surface>, cb: CameraCaptureSession.StateCallback, handler: Handler) {
            val ok = accept ?: return reflector(Real::class.java, real).createConstrainedHighSpeedCaptureSession(outputs, cb, handler)
            handler.post { if (ok) cb.onConfigured(Session()) else cb.onConfigureFailed(Session()) }
        }

        private class Session : CameraConstrainedHighSpeedCaptureSession() {
            override fun createHighSpeedRequestList(r: CaptureRequest) = List(8) { r }
            override fun setRepeatingBurst(l: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = 1
            override fun stopRepeating() {}
            override fun close() {}
            override fun getDevice() = throw UnsupportedOperationException()
            override fun prepare(s: Surface) {}
            override fun prepare(n: Int, s: Surface) {}
            override fun tearDown(s: Surface) {}
            override fun finalizeOutputConfigurations(c: List<OutputConfiguration>) {}
            override fun capture(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = 0
            override fun captureBurst(l: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = 0
            override fun setRepeatingRequest(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = 0
            override fun abortCaptures() {}
            override fun isReprocessable() = false
            override fun getInputSurface(): Surface? = null
        }
    }
}
