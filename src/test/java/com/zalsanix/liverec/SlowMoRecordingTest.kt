/*
 * Exercises RecordService's recording paths under Robolectric with a fake back camera. The paths
 * are a 240 fps slow-motion segment that succeeds, is refused, or is cut off by destroying the
 * service; a score burner whose EGL setup fails; and slices whose timestamps and key frames are
 * checked. phone() registers the camera, sets resolution and fps in Config, creates the service,
 * hooks a listener that adds each callback to heard, and attaches a preview surface. Custom
 * shadows stand in for camera and codec pieces: HighSpeedCamera answers high-speed session
 * requests according to its static accept, EncoderSurface and HandFedEncoder give the encoder an
 * input surface and empty buffers, and Muxer logs every sample written. Several checks read
 * private fields by reflection and wait for named worker threads to exit.
 */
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
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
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
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowSystemClock

/** 240fps 慢动作段（高速会话成功 / 被拒 / 服务被关）、比分烧录器初始化失败后的回落与分片的时间戳和关键帧开头，经 RecordService 驱动。 */
@RunWith(RobolectricTestRunner::class)
class SlowMoRecordingTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * A CopyOnWriteArrayList, so callbacks added from worker threads and reads on the test thread
     * don't race.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val service = Robolectric.buildService(RecordService::class.java)

    /** 关服务（放掉预览采集器），拿掉镜头再探测一次，别把 240fps 的镜头能力留给同沙箱的其它测试。 */
    @After fun tearDown() {
        service.destroy()
        // Removes camera "0" and then probes again, so CameraCaps no longer lists the 240 fps
        // lens.
        shadowOf(ctx.getSystemService(CameraManager::class.java)).removeCamera("0")
        CameraCaps.refresh(ctx)
    }

    /** 一颗后置镜头，高速配置里 720p 有 [240,240]；按 fps 设好后起服务、挂预览。 */
    private fun phone(fps: Int): RecordService {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // The map has one regular output at 1280x720 and one high-speed configuration at 1280x720
        // with fps range [240, 240]; every other array is empty or null.
        shadowOf(ch).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(
            arrayOf(StreamConfiguration(0x22, 1280, 720, false)), arrayOf(), arrayOf(),
            null, null, null, null, null, null, null, null, null, null, null, null,
            arrayOf(HighSpeedVideoConfiguration(1280, 720, 240, 240, 8)), null, false))
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("0", ch)
        CameraCaps.refresh(ctx)
        // Resolution and fps are set before the service is created and the preview is attached.
        Config.setRes(ctx, Config.Res.R720); Config.setFps(ctx, fps)
        val svc = service.create().get()
        svc.listener = object : RecordService.StateListener {
            override fun onSliceDone(seq: Int, file: File) { heard.add("slice ${file.name}") }
            override fun onStopped(totalSegs: Int) { heard.add("stopped") }
            override fun onError(reason: String) { heard.add(reason) }
            override fun onState(s: RecordService.RecState) {}
        }
        // The preview surface comes from a SurfaceTexture, as a real view would provide one.
        svc.setPreview(Surface(SurfaceTexture(0)))
        main.idle()
        return svc
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 5 s by nanoTime, then idles the main looper once so that callbacks
        // posted by the awaited work also run.
        val end = System.nanoTime() + 5_000_000_000L
        while (!what()) { assertTrue("timed out", System.nanoTime() < end); Thread.sleep(10) }
        main.idle()
    }

    /** 等某条线程收工（回调都在线程退出前跑完）。 */
    private fun gone(thread: String) = waitFor { Thread.getAllStackTraces().keys.none { it.name == thread } }

    // 与 App.logDiag 同锁读：它整文件截断重写，别的线程（含同沙箱前面测试留下的）在写时读到的是空文件
    private fun diag() = synchronized(App) { File(ctx.getExternalFilesDir(null), "crash/diag.txt").readText() }
    private fun json(f: File) = JSONObject(f.readText())
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.get(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test @RConfig(shadows = [HighSpeedCamera::class])
    fun slowMotionSegmentIsRecordedMarkedAndFinalised() {
        // With true, HighSpeedCamera posts onConfigured with its fake session.
        HighSpeedCamera.accept = true
        val svc = phone(240)
        // At 240 fps, with a matching high-speed configuration, the service is in slow-motion
        // mode.
        assertTrue(svc.isSlomoMode())
        svc.setCourt(3)
        svc.setMatch(Store.MatchCtx("m1234567", 5, 3, "2025-01-02", gameNo = 2, accessCode = "AB12"))
        svc.startRecording()
        assertTrue(svc.isRecording() && svc.isSlomoRecording)
        val st = svc.state()
        // 240 fps capture played at 30 fps gives the 8x factor: 240 / 30 = 8.
        assertEquals("慢动作 1280x720 · 12.0Mbps · 240→30fps（8x）", st.encodeLine)
        val dir = File(st.dir)
        // The manifest is named from the access code and game number plus "_slomo".
        assertEquals(File(dir, "AB12_2_slomo.json"), svc.manifest)
        assertEquals("SLOWMO", json(svc.manifest!!).getString("role"))
        // Waits for the diag line showing that the high-speed session opened, before any mark is
        // taken.
        waitFor { "高速会话已开" in diag() }

        // A mark at score 3:2 stores play_ms as cap_ms × 8, its position in the slowed playback.
        svc.slowMoMarkNow(3, 2)
        val marks = File(dir, "AB12_2_slomo.marks.json")
        json(marks).getJSONArray("marks").getJSONObject(0).let {
            assertEquals("3:2", it.getString("score_text")); assertEquals(it.getLong("cap_ms") * 8, it.getLong("play_ms"))
        }
        // Advances Robolectric's clock by 5 s, so 5,000 ms of capture becomes 5,000 × 8 = 40,000
        // ms of playback in the checks below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // The second stop comes while the segment is already stopping; heard later holds one slice
        // callback only.
        svc.stopRecording(); svc.stopRecording()
        gone("liverec-slomo")
        assertFalse(svc.isRecording())
        // 收尾后后台拉比分事件细化 marks（拉不到也会写 event_marks），等它写完再读
        waitFor { runCatching { json(marks).has("refined_at_local") }.getOrDefault(false) }
        json(marks).let { assertEquals("finished", it.getString("status")); assertEquals(40000, it.getLong("duration_ms")); assertEquals(5000, it.getLong("capture_duration_ms")) }
        val seg = json(svc.manifest!!).getJSONArray("segments").getJSONObject(0)
        assertEquals("AB12_2_slomo.mp4", seg.getString("file")); assertEquals(40000, seg.getLong("duration_ms"))
        // Only the slice callback arrived: no onStopped and no error reason was added.
        assertEquals(listOf("slice AB12_2_slomo.mp4"), heard.toList())

        // 录慢放段时服务被关：这段照样收尾记进 manifest，相机放掉，预览不再起
        svc.startRecording()
        // Waits until SlomoRecorder's private recStartMs is set before moving the clock, so the
        // segment has a start time.
        waitFor { svc.get<SlomoRecorder>("slomo").get<Long>("recStartMs") > 0 }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // Destroying the service in the middle of a segment still lets both worker threads exit
        // and records a second segment.
        service.destroy()
        gone("liverec-slomo"); gone("liverec-recorder")
        assertEquals(2, json(svc.manifest!!).getJSONArray("segments").length())
    }

    @Test @RConfig(shadows = [HighSpeedCamera::class])
    fun refusedHighSpeedSessionResetsAndRestartsPreview() {
        val svc = phone(240)
        // Robolectric 的相机建不了高速会话（直接抛）；假相机在回调里拒绝（onConfigureFailed）
        for (accept in listOf(null, false)) {
            HighSpeedCamera.accept = accept
            // Cleared each round so that single() only sees this round's error.
            heard.clear()
            svc.startRecording()
            gone("liverec-slomo")
            assertFalse(svc.isRecording())
            assertTrue(heard.toString(), heard.single().startsWith("慢动作启动失败："))
            // After a failed start the preview capture is rebuilt as plain 720p at 30 fps.
            assertTrue(svc.state().encodeLine.matches(Regex("720p 1280x720 · .* · 30fps"))) // 预览采集器已重建
        }
        // The last round (false) leaves the refusal message naming 720p@240.
        assertEquals("慢动作启动失败：相机拒绝高速会话（720p@240）", heard.single())
    }

    @Test @RConfig(shadows = [EncoderSurface::class])
    fun burnerThatCannotInitialiseIsReleasedAndRecordingGoesOn() {
        // 30 fps means a normal recording with no high-speed session.
        val svc = phone(30)
        svc.startRecording()
        main.idle()
        assertTrue(svc.isRecording())
        // Setting a score is what starts the burner, whose EGL setup then fails on its thread.
        svc.setScore(ScoreBurner.ScoreData("甲队", "乙队", 11, 9, 2))
        // The diag log records the fallback to the encoder's own surface, and recording continues.
        assertTrue("score-burner init FAILED -> fallback to direct encoder surface" in diag())
        // Robolectric 的 EGL14 常量是 null，EglCore 在烧录线程上就建不起来
        assertTrue(File(ctx.getExternalFilesDir(null), "crash").listFiles()!!.any { it.name.startsWith("score-burner-init_") })
        // The burner thread exits after the failure.
        gone("liverec-burner")
        svc.stopRecording()
        waitFor { !svc.isRecording() }
    }

    @Test @RConfig(shadows = [HandFedEncoder::class, Muxer::class])
    fun slicesFollowFrameTimesAndOpenOnKeyFrames() {
        val svc = phone(30)
        svc.startRecording()
        val rec = svc.get<CameraSliceRecorder>("recorder")
        // A non-null muxer shows that the recorder has opened its first slice file.
        waitFor { rec.get<Any?>("muxer") != null }
        // Everything fake is posted on the recorder's own handler, so it runs on that thread in
        // posting order.
        val handler = rec.get<Handler>("handler")
        // 测试扮演两个编码器：先报输出格式，视频帧按相机实际只给出的 15 帧/秒（每帧 66667µs）带时间戳交出
        handler.post {
            // Both format callbacks are posted before any frame.
            rec.get<MediaCodec.Callback>("videoCodecCallback").onOutputFormatChanged(rec.get("videoEncoder"), MediaFormat.createVideoFormat("video/avc", 1280, 720))
            rec.get<MediaCodec.Callback>("audioCodecCallback").onOutputFormatChanged(rec.get("audioEncoder"), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1))
        }
        // Each frame is a 16-byte buffer at offset 0 with the given pts, flagged as a key frame
        // when asked.
        fun frame(us: Long, key: Boolean) = handler.post {
            rec.get<MediaCodec.Callback>("videoCodecCallback").onOutputBufferAvailable(rec.get("videoEncoder"), 0,
                MediaCodec.BufferInfo().apply { set(0, 16, us, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) })
        }
        // Frames are 66,667 µs apart starting at 9,000,000 µs; the first slice rebases them to 0,
        // 66,667 and 133,334.
        frame(9_000_000, true); frame(9_066_667, false); frame(9_133_334, false)
        // The match switch comes between frames three and four: 9,200,001 is not a key frame and
        // is left out, and the new slice opens at 9,266,668 → 0, then 9,333,335 → 66,667.
        svc.switchMatch(Store.MatchCtx("m7654321", 2, 3, "2025-01-02", gameNo = 1, accessCode = "CD34"))
        frame(9_200_001, false); frame(9_266_668, true); frame(9_333_335, false)
        // A last posted task sets done, so when it has run every frame posted before it has run
        // too.
        var done = false; handler.post { done = true }; waitFor { done }
        // 每个分片文件的视频样本（pts, 关键帧）：时间戳跟着帧走，切比赛后的新片从关键帧开头
        val video = Muxer.samples.filter { it[1] == 0L }.groupBy { it[0] }.values.map { l -> l.map { it[2] to (it[3] != 0L) } }
        assertEquals(listOf(listOf(0L to true, 66_667L to false, 133_334L to false), listOf(0L to true, 66_667L to false)), video)
        svc.stopRecording()
    }

    /** 编码器给出输入 Surface（Robolectric 的 MediaCodec 给 null），烧录器才会真的去建 EGL。 */
    @Implements(MediaCodec::class)
    open class EncoderSurface : ShadowMediaCodec() {
        /**
         * Returns a real Surface where Robolectric gives null, so the burner goes on to set up
         * EGL.
         */
        @Implementation fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    /** 视频帧由测试直接交给采集器的编码回调：输出缓冲给一块空数据，释放不做事。 */
    @Implements(MediaCodec::class)
    class HandFedEncoder : EncoderSurface() {
        /**
         * Input buffers keep the shadow's own behaviour, while output buffers are 16 empty bytes.
         */
        @Implementation override fun getBuffer(input: Boolean, index: Int): ByteBuffer = if (input) super.getBuffer(input, index) else ByteBuffer.allocate(16)
        @Implementation override fun releaseOutputBuffer(index: Int, render: Boolean) {}
    }

    /** 记下每个分片文件写入的样本：[哪个 Muxer, 轨道, pts, 是否关键帧]。 */
    @Implements(MediaMuxer::class)
    class Muxer : ShadowMediaMuxer() {
        /**
         * A companion list, so every Muxer shadow instance appends to the same log.
         */
        companion object { val samples = CopyOnWriteArrayList<LongArray>() }
        @Implementation fun writeSampleData(track: Int, b: ByteBuffer, info: MediaCodec.BufferInfo) {
            // identityHashCode tells the muxer instances apart, one per slice file.
            samples.add(longArrayOf(System.identityHashCode(this).toLong(), track.toLong(), info.presentationTimeUs, (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME).toLong()))
        }
    }

    /** 相机对高速会话的答复：true 配好、false 拒绝、null 交给 Robolectric 自己的 CameraDeviceImpl。 */
    @Implements(CameraDeviceImpl::class)
    class HighSpeedCamera : ShadowCameraDeviceImpl() {
        /**
         * Static, so a test sets the answer before recording starts; the default is true.
         */
        companion object { var accept: Boolean? = true }
        @RealObject lateinit var real: CameraDeviceImpl

        @ForType(CameraDeviceImpl::class)
        interface Real { @Direct fun createConstrainedHighSpeedCaptureSession(o: List<Surface>, cb: CameraCaptureSession.StateCallback, h: Handler) }

        @Implementation
        fun createConstrainedHighSpeedCaptureSession(outputs: List<Surface>, cb: CameraCaptureSession.StateCallback, handler: Handler) {
            // A null accept returns at once through the direct call to the real CameraDeviceImpl
            // method.
            val ok = accept ?: return reflector(Real::class.java, real).createConstrainedHighSpeedCaptureSession(outputs, cb, handler)
            // The answer is posted on the caller's handler with a new fake session, as a camera
            // would reply.
            handler.post { if (ok) cb.onConfigured(Session()) else cb.onConfigureFailed(Session()) }
        }

        private class Session : CameraConstrainedHighSpeedCaptureSession() {
            /**
             * Returns the given request eight times as the burst.
             */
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
