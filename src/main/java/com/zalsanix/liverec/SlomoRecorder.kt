/*
 * Records a slow-motion clip straight from a Camera2 constrained high-speed session into
 * MediaRecorder, with every camera callback on its own handler thread. The calls must come in
 * order. prepare picks a camera that offers a fixed Config.SLOWMO_FPS range at 1280x720 and opens
 * it, blocking. start configures the recorder and asks for the session, and stop ends the clip.
 * Recording itself begins in the session's onConfigured. Whichever comes first of stop, a camera
 * error or a session failure runs finish, which the ended flag limits to one run and one callback.
 * Setup failures instead go through release, which frees everything without a callback before the
 * exception is rethrown.
 */
package com.zalsanix.liverec

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.Surface
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 240fps 慢动作录制：Camera2 受限高速会话（720p@240）直出 MediaRecorder。
 * 采集 240、输出 30 帧/秒，文件按 8 倍慢放；onStopped 的 durationMs 是回放时长。
 * prepare/start 同步，失败时先放掉相机再抛；之后的错误和 stop 各以一次回调收尾。
 */
class SlomoRecorder(private val callback: Callback) {

    /** 在慢动作线程上回调，二者只来一个、只来一次。 */
    interface Callback {
        fun onStopped(file: File, durationMs: Long)
        fun onError(e: Exception)
    }

    companion object {
        val SIZE = Size(1280, 720)
        const val PLAY_FPS = 30
        const val BITRATE = 12_000_000
        private const val TAG = "liverec-slomo"
    }

    /**
     * Started in prepare; free quits it, after which nothing more runs on handler.
     */
    private val thread = HandlerThread("liverec-slomo")
    private lateinit var handler: Handler
    private lateinit var appContext: Context
    private var cameraId = ""
    /**
     * Used when the camera reports no sensor orientation.
     */
    private var sensorOri = 90
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /** MediaRecorder.start 的时刻（elapsedRealtime）；0 = 还没开录。 */
    private var recStartMs = 0L
    /**
     * Set by finish or release; once it is true, stop, onOpened and onConfigured all back off.
     */
    private val ended = AtomicBoolean(false)

    /** 一行编码摘要，供状态栏显示。 */
    fun encodeSummary(): String =
        String.format(Locale.US, "慢动作 %dx%d · %.1fMbps · %d→%dfps（%dx）", SIZE.width, SIZE.height,
            BITRATE / 1e6, Config.SLOWMO_FPS, PLAY_FPS, Store.slowMoFactor(Config.SLOWMO_FPS, PLAY_FPS))

    /** 选一颗 720p 能给固定 [240,240] 的镜头并打开它（等到打开或失败）。 */
    fun prepare(ctx: Context) {
        appContext = ctx.applicationContext
        thread.start()
        handler = Handler(thread.looper)
        try {
            val mgr = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = mgr.cameraIdList.toList()
            // 设置里的镜头优先，其次后置，再其次任意一颗
            val order = (listOf(Config.lensId(appContext)) + ids.sortedBy {
                // sortedBy on a Boolean puts false first, so back-facing lenses come first and the
                // stable sort keeps the original order within each group; the filter then drops a
                // configured lens id this device doesn't have.
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK
            }).filter { it in ids }.distinct()
            // The first candidate whose high-speed ranges include the fixed one is chosen.
            cameraId = order.firstOrNull { has240(mgr.getCameraCharacteristics(it)) }
                ?: throw RuntimeException("本机没有 720p@${Config.SLOWMO_FPS} 高速录像")
            sensorOri = mgr.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            openCamera(mgr)
            App.logDiag("slomo: prepare camera=$cameraId sensor=$sensorOri")
        } catch (e: Exception) {
            // release sets ended, so a late camera callback or a later stop does nothing.
            release(); throw e
        }
    }

    /** 建 MediaRecorder（240 采、30 出）并向相机要高速会话；会话结果异步到回调。 */
    fun start(dir: File, sessionId: String, fileName: String) {
        try {
            dir.mkdirs()
            val f = File(dir, fileName)
            file = f
            @Suppress("DEPRECATION")
            val r = MediaRecorder()
            recorder = r
            r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setOutputFile(f.absolutePath)
            r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            r.setVideoSize(SIZE.width, SIZE.height)
            r.setVideoEncodingBitRate(BITRATE)
            // 采集率 240、输出帧率 30：帧时间戳按 8 倍拉开，文件播放即慢放
            r.setCaptureRate(Config.SLOWMO_FPS.toDouble())
            r.setVideoFrameRate(PLAY_FPS)
            // Like the other settings, it must be applied before prepare.
            r.setOrientationHint(orientationHint())
            r.prepare()
            // The recorder's input surface exists only after prepare, and it is the session's only
            // output.
            val surface = r.surface
            // camera is non-null only if openCamera succeeded in prepare.
            @Suppress("DEPRECATION")
            camera!!.createConstrainedHighSpeedCaptureSession(listOf(surface), sessionCallback(surface), handler)
            App.logDiag("slomo: start session=$sessionId file=${f.name}")
        } catch (e: Exception) {
            release(); throw e
        }
    }

    /** 结束本段：可重复调用，只收尾一次（onStopped 或 onError）。 */
    fun stop() {
        if (ended.get()) return
        // Posted so that finish runs on the thread that delivers the camera callbacks; a stop
        // before onConfigured still finishes, and onConfigured then sees ended and closes the
        // session.
        handler.post { finish(null) }
    }

    private fun sessionCallback(surface: Surface) = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(s: CameraCaptureSession) {
            // 会话还在配置时已 stop：直接关掉
            if (ended.get()) { s.close(); return }
            session = s
            try {
                val req = camera!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                    addTarget(surface)
                    set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(Config.SLOWMO_FPS, Config.SLOWMO_FPS))
                }
                // 高速会话只收整批请求（每批 240/30 = 8 帧）
                val hs = s as CameraConstrainedHighSpeedCaptureSession
                // createHighSpeedRequestList expands req into the batch the session requires; the
                // null listener means no per-capture callbacks.
                hs.setRepeatingBurst(hs.createHighSpeedRequestList(req.build()), null, handler)
                // The recorder starts only after frames are requested, and recStartMs marks that
                // moment for finish's duration and stop decisions.
                recorder!!.start()
                recStartMs = SystemClock.elapsedRealtime()
                App.logDiag("slomo: 高速会话已开，开始录制 ${file?.name}")
            } catch (e: Exception) {
                // Any failure while starting ends the clip through finish, which reports onError.
                finish(e)
            }
        }
        override fun onConfigureFailed(s: CameraCaptureSession) {
            finish(RuntimeException("相机拒绝高速会话（720p@${Config.SLOWMO_FPS}）"))
        }
    }

    /** 同步打开相机：prepare 失败要能直接抛给调用方。 */
    private fun openCamera(mgr: CameraManager) {
        // Counted down once, by onOpened or by the first failure; the 5-second await bounds how
        // long prepare can block.
        val latch = CountDownLatch(1)
        var err: Exception? = null
        // 打开前的失败交给 prepare 抛；打开后的断开 / 出错走 finish
        fun fail(c: CameraDevice, e: Exception) {
            c.close()
            if (latch.count > 0) { err = e; latch.countDown() } else finish(e)
        }
        mgr.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(c: CameraDevice) {
                // If a timeout already made prepare release everything, the device that opens late
                // is closed instead of kept.
                if (ended.get()) { c.close(); return }
                camera = c; latch.countDown()
            }
            override fun onDisconnected(c: CameraDevice) = fail(c, RuntimeException("相机已断开"))
            override fun onError(c: CameraDevice, error: Int) = fail(c, RuntimeException("相机错误 $error"))
        }, handler)
        // Timing out throws into prepare, whose catch sets ended through release.
        if (!latch.await(5, TimeUnit.SECONDS)) throw RuntimeException("相机打开超时")
        err?.let { throw it }
    }

    /** 在慢动作线程上收尾：停录、放相机，回调一次。 */
    private fun finish(err: Exception?) {
        if (ended.getAndSet(true)) return
        var e = err
        val f = file
        // Repeating capture is stopped before the recorder, and a failure there is ignored.
        runCatching { session?.stopRepeating() }
        // 没收到过帧时 MediaRecorder.stop 会抛，这一段就算失败
        if (recStartMs > 0) {
            // A stop failure becomes the error only when there was none before, so the first cause
            // is the one reported.
            try { recorder?.stop() } catch (x: Exception) { if (e == null) e = x }
        }
        // Elapsed capture time times the slow-motion factor; for example, 5,000 ms captured with a
        // factor of 8 reports 40,000 ms.
        val durMs = if (recStartMs > 0)
            (SystemClock.elapsedRealtime() - recStartMs) * Store.slowMoFactor(Config.SLOWMO_FPS, PLAY_FPS) else 0L
        // Camera, session and recorder are released before either callback runs.
        free()
        // Success needs no error, a started recorder and a file; anything else takes the error
        // branch.
        if (e == null && recStartMs > 0 && f != null) {
            App.logDiag("slomo: stopped ${f.name} playMs=$durMs")
            callback.onStopped(f, durMs)
        } else {
            // With no error but a recorder that never started, for example a stop before the
            // session was configured, a generic failure is reported.
            val x = e ?: RuntimeException("慢动作还没开始出画面就停止了")
            Log.w(TAG, "slomo failed", x)
            App.logDiag("slomo: 失败 ${x.message}")
            // 空文件不留在列表里
            if (f != null && f.length() == 0L) runCatching { f.delete() }
            callback.onError(x)
        }
    }

    /** prepare/start 失败：不回调，放掉一切。 */
    private fun release() {
        // Setting ended first makes later stop calls and camera callbacks return without calling
        // back.
        ended.set(true)
        free()
    }

    /**
     * Each close is guarded so one failure doesn't skip the rest; the order is session, camera,
     * recorder, then the thread.
     */
    private fun free() {
        runCatching { session?.close() }; session = null
        runCatching { camera?.close() }; camera = null
        runCatching { recorder?.release() }; recorder = null
        thread.quitSafely()
    }

    /**
     * Any exception, including a null high-speed map hitting !!, counts as unsupported.
     */
    private fun has240(ch: CameraCharacteristics): Boolean = runCatching {
        CameraCaps.highSpeedConfigMap(ch)!!.getHighSpeedVideoFpsRangesFor(SIZE)
            .any { it.lower == Config.SLOWMO_FPS && it.upper == Config.SLOWMO_FPS }
    }.getOrDefault(false)

    // 与 CameraSliceRecorder 相同：传感器角度 − 屏幕旋转角度
    private fun orientationHint(): Int {
        val rot = (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
        // Example: sensor 90 with the display at ROTATION_90 (value 1) gives (90 − 90 + 360) % 360
        // = 0, and at ROTATION_0 it gives 90.
        return (sensorOri - rot * 90 + 360) % 360
    }
}
