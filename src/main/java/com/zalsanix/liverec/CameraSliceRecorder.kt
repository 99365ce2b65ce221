/*
 * Runs one camera2 capture stream that feeds a preview surface and, while recording, a video
 * encoder (directly or through ScoreBurner), plus a microphone-to-AAC path, and writes the encoded
 * output as a chain of MP4 slices through successive MediaMuxer instances. prepare must run first:
 * it picks the camera, size, codec and level, configures the encoders and creates the encoder
 * input surface that the burner draws into. start or startPreview then opens the camera, and once
 * a recording session is configured, startEncodersIfNeeded starts the encoders, the first muxer
 * and the audio read thread. Encoder callbacks on the handler thread pass every sample to
 * handleOutput, which restamps it per slice, holds samples until the muxer has its tracks, and
 * closes a slice at a video key frame. stop tears everything down on the handler thread and
 * finishes the last slice.
 */
package com.zalsanix.liverec

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Display
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 采集一次性启动，长期运行。支持无缝切片：在同一个 MediaCodec 流上切换
 * Muxer 输出。预览 / 录制共用同一路相机流，录制只是把这路流另存为分片。
 */
class CameraSliceRecorder(private val callback: Callback) {

    /**
     * Receives results from the handler thread: onSlice gets each finished slice file with its
     * segment number, its wall-clock start and end in epoch milliseconds and its size in bytes;
     * onStopped gets seg + 1 once stop has closed the last slice; onError gets camera, codec,
     * muxer and setup failures.
     */
    interface Callback {
        fun onSlice(file: File, seq: Int, startEpochMs: Long, endEpochMs: Long, size: Long)
        fun onStopped(totalSegs: Int)
        fun onError(e: Exception)
    }

    /**
     * Log tag shared by every Log call in this class.
     */
    private val TAG = "liverec"

    /**
     * Application context saved by prepare; the config lookups fall back to defaults while it is
     * null, and openCamera and currentOrientationHint dereference it with !!, so they need prepare
     * to have run.
     */
    private var appContext: Context? = null

    // ---- 配置 ----
    private var cameraId = ""
    /**
     * Actual encoded size, set by chooseVideoSize in prepare; buildVideoFormat, the level pickers
     * and ScoreBurner all read it, so it must be final before the encoder is created.
     */
    private var videoW = Config.Res.R720.w
    private var videoH = Config.Res.R720.h
    /**
     * Requested size from the settings; chooseVideoSize matches camera output sizes against it.
     */
    private var targetW = Config.Res.R720.w
    private var targetH = Config.Res.R720.h
    /**
     * Frame rate used for the encoder format, the level choice and the AE target range lock.
     */
    private var targetFps = Config.DEFAULT_FPS
    // ---- 相机 ----
    private lateinit var handler: Handler
    /**
     * Open camera device, set in cameraStateCallback.onOpened; null means createSession has
     * nothing to work with and openCamera must run first.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Current capture session, kept so stop, closeCameraOnly and release can stop and close it,
     * and so setPreview can tell whether a session already exists.
     */
    private var captureSession: CameraCaptureSession? = null
    /** 上一次下发的 EV 补偿值（MIN_VALUE = 尚未下发）。 */
    private var lastEv = Int.MIN_VALUE
    /**
     * Created by tryCreateEncoder in prepare; its input surface is the camera's recording target
     * when the burner is not in use.
     */
    private var videoEncoder: MediaCodec? = null
    /**
     * Stays null when audio is disabled, so every audio call uses ?. and tryStartMuxer skips the
     * audio track.
     */
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Input surface of the video encoder, set as a side effect of tryCreateEncoder and handed to
     * ScoreBurner.init or straight to the camera.
     */
    private var videoInputSurface: Surface? = null
    /**
     * True only after ScoreBurner.init succeeded; createSession then sends camera frames to the
     * burner's own surface instead of the encoder surface.
     */
    private var useBurner = false
    private var scoreBurner: ScoreBurner? = null
    private var audioThread: Thread? = null
    /**
     * Held so stop can release the effect before the AudioRecord it is attached to.
     */
    private var noiseSuppressor: NoiseSuppressor? = null

    // 传感器安装角度
    private var sensorOri = 90

    // ---- 切片状态 ----
    private var outDir: File? = null
    /**
     * Names slices when match is null, both in newMuxer and in Store.sliceName.
     */
    private var sessionId = ""
    /** 当前对局上下文（决定分片命名）；null 时用 sessionId 命名。 */
    private var match: Store.MatchCtx? = null
    /**
     * Zero-based segment number: slice file names without a match use it as four digits (0 gives
     * _0000), with a match as two digits plus one (0 gives _01); rotateSegment adds one per slice.
     */
    private var seg = 0                   // 当前分配的分片号（切片后递增）
    /**
     * The .part file the current muxer writes; finishCurrentSlice renames it and shouldRotate
     * checks its length.
     */
    private var segFile: File? = null
    /**
     * Wall-clock start of the current slice, reset by newMuxer and reported to onSlice with the
     * end time taken when the slice is finished.
     */
    private var segStartEpochMs = 0L
    /**
     * Muxer for the current slice; finishCurrentSlice stops and clears it and newMuxer replaces
     * it.
     */
    private var muxer: MediaMuxer? = null
    /**
     * Size limit that closes a slice at the next video key frame even before MAX_SLICE_MS has
     * passed.
     */
    private var sliceMaxBytes: Long = Config.SLICE_MAX_BYTES
    /**
     * 按时长切片：每满 2 秒在下一个视频关键帧处切段，分片开头恒为关键帧。
     */
    private val MAX_SLICE_MS = 2_000L
    /**
     * Counts AAC frames written to this slice; handleOutput derives the audio timestamp from it,
     * so audio time restarts at 0 in each slice.
     */
    private var segAudioFrameIndex: Long = 0  // 本段内 AAC 帧计数（pts 在段内起于 0）
    /**
     * Zero means the slice has no video frame yet: handleOutput then drops non-key video frames
     * and records the next frame's encoder timestamp as the slice origin.
     */
    private var segVideoFrameIndex: Long = 0  // 本段内编码输出的视频帧计数
    /**
     * Subtracted from every video timestamp in the slice so that its first video frame sits at 0
     * us.
     */
    private var segVideoStartUs: Long = 0     // 本段首个视频帧的编码器时间戳
    /**
     * Track indices in the current muxer; -1 means not added yet, which lets tryStartMuxer be
     * called repeatedly without adding a track twice.
     */
    private var videoTrackIdx = -1
    private var audioTrackIdx = -1

    // ---- 运行状态 ----
    private val running = AtomicBoolean(false)
    /** 仅预览、不落盘、不启动编码器 */
    private val previewOnly = AtomicBoolean(false)
    /** 预览 Surface（TextureView），null = 不预览 */
    private var previewSurface: Surface? = null
    /**
     * Builder of the repeating request, kept so aeMonitor can change the EV compensation and
     * resend the whole request with the other settings intact.
     */
    private var repeatReq: CaptureRequest.Builder? = null
    /**
     * Every camera, codec and muxer callback is delivered on this thread, and switchContext,
     * setPreview and stop post their work here, so slice state changes from those paths run one at
     * a time.
     */
    private val handlerThread = HandlerThread("liverec-recorder")

    // ---- 角度 ----
    private var rotationDeg = 0

    // ---- 延迟启动队列 ----
    private val pendingVideo = ArrayList<PendingSample>()
    /**
     * Encoded samples produced before the current muxer was started; tryStartMuxer writes them
     * out, video first, then audio.
     */
    private val pendingAudio = ArrayList<PendingSample>()
    /**
     * False from newMuxer until tryStartMuxer has added the tracks and started the muxer; while
     * false, handleOutput queues samples instead of writing them.
     */
    private var muxerStarted = false
    /**
     * Output formats from the encoders' onOutputFormatChanged; they survive slice rotation so each
     * new muxer can add its tracks at once.
     */
    private var pendingVideoFmt: MediaFormat? = null
    private var pendingAudioFmt: MediaFormat? = null

    // ---- 音频采集线程只负责 read 录音 ----
    private var audioStartNs = 0L     // 音频起始时间，用于编码器输入 PTS
    /**
     * Hands PCM blocks from the audio read thread to the audio encoder callback on the handler
     * thread, hence a concurrent queue.
     */
    private val audioQueue = ConcurrentLinkedQueue<ByteArray>()
    private val AUDIO_QUEUE_MAX = 32              // 队列最多缓存的 PCM 块数
    /**
     * Read from the settings in start and passed to AudioFx.process for each PCM block.
     */
    private var micGainFactor = 1.0f

    /**
     * Reports the size chosen in prepare, which can differ from the requested resolution when the
     * camera lacks it.
     */
    fun actualWidth(): Int = videoW
    fun actualHeight(): Int = videoH
    fun actualBitrate(): Int = videoBitrate
    fun actualFps(): Int = targetFps

    /** 一行编码摘要：分辨率名 + 尺寸 + 码率 + 帧率，供状态栏显示。 */
    fun encodeSummary(): String {
        // Zero or less means nothing has been chosen, so the status line stays empty.
        if (videoW <= 0) return ""
        // Uses the Res label only when the size matches an entry exactly; otherwise the name falls
        // back to "WxH", e.g. a camera fallback of 1440x1080 is shown as 1440x1080 twice.
        val r = Config.Res.values().firstOrNull { it.w == videoW && it.h == videoH }
        val name = r?.label ?: "${videoW}x$videoH"
        return "$name ${videoW}x$videoH · ${fmtMbps(videoBitrate)} · ${targetFps}fps"
    }
    /**
     * Locale.US keeps a dot as the decimal separator; 8_000_000 becomes "8.0Mbps".
     */
    private fun fmtMbps(b: Int): String = String.format(Locale.US, "%.1fMbps", b / 1e6)

    /** 预先创建相机参数、编码器和烧录器。 */
    fun prepare(context: Context) {
        // The application context is kept instead of the caller's to avoid holding an Activity.
        appContext = context.applicationContext
        // Set before start because a thread's uncaught exception handler has to be in place before
        // it runs; the crash is logged and reported through onError.
        handlerThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
            Log.e(TAG, "recorder thread crashed", e)
            App.logError("recorder-thread", e)
            runCatching { callback.onError(RuntimeException("录制线程异常：${e.message}")) }
        }
        // The handler thread must run before the handler is built, since every later callback and
        // post depends on its looper.
        handlerThread.start()
        handler = Handler(handlerThread.looper)

        val mgr = appContext!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // 首选设置里的镜头 id；本机不存在时回落到首个后置摄像头，再回落到第一个摄像头
        val wantId = appContext?.let { Config.lensId(it) } ?: ""
        // The fallback is the first back-facing camera, else the first camera listed, else an
        // empty id that the check below turns into an error.
        val fallbackId = mgr.cameraIdList.firstOrNull {
            mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
        } ?: mgr.cameraIdList.firstOrNull() ?: ""
        // The configured lens is used only when it is non-blank and present on this device.
        cameraId = wantId.takeIf { it.isNotBlank() && mgr.cameraIdList.contains(it) } ?: fallbackId

        if (cameraId.isBlank()) throw RuntimeException("没有可用的摄像头")
        if (wantId.isNotBlank() && cameraId != wantId)
            App.logDiag("lens $wantId 在本机不存在，已回落 $cameraId")
        val chars = mgr.getCameraCharacteristics(cameraId)

        // 画质参数（设置里可调）
        val res = appContext?.let { Config.res(it) } ?: Config.Res.R1080
        targetW = res.w; targetH = res.h
        // The bitrate is set here, before buildVideoFormat, because the encoder format reads
        // videoBitrate.
        videoBitrate = appContext?.let { Config.effectiveBitrate(it, res) } ?: res.bitrate
        // 帧率超过 60 时回落到 30
        val wanted = appContext?.let { Config.fps(it) } ?: Config.DEFAULT_FPS
        // Rates above 60 fall back to the default, e.g. a stored 120 becomes Config.DEFAULT_FPS;
        // 60 or below is used as stored.
        targetFps = if (wanted <= 60) wanted else Config.DEFAULT_FPS

        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Sizes are asked for MediaCodec as the consumer, since the camera will render into an
        // encoder or burner surface; a null map keeps the previous size.
        val videoSz = chooseVideoSize(map?.getOutputSizes(MediaCodec::class.java))
        videoW = videoSz.width; videoH = videoSz.height

        // 需要旋转的角度 = 传感器安装角度 - 屏幕当前旋转角度
        sensorOri = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        // Display rotation is read once here; each new muxer recomputes it in
        // currentOrientationHint.
        val displayIdx = (appContext!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
        val displayDeg = when (displayIdx) {
            Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270; else -> 0
        }
        // Adding 360 keeps the result non-negative: sensor 90 with display ROTATION_270 gives (90
        // - 270 + 360) % 360 = 180, and sensor 90 with ROTATION_90 gives 0.
        rotationDeg = ((sensorOri - displayDeg) + 360) % 360
        App.logDiag("rotation sensor=$sensorOri display=$displayDeg -> apply=$rotationDeg")

        Log.i(TAG, "prepare camera=$cameraId size=${videoW}x$videoH rot=$rotationDeg")

        // ------- 视频编码器：设置可选 H.265，不可用时回落 H.264 -------
        val preferHevc = appContext?.let { Config.codec(it) } == Config.Codec.H265
        val primaryMime = if (preferHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        // tryCreateEncoder returns null on any failure, so a device without a usable HEVC encoder
        // goes on to AVC below.
        var created = tryCreateEncoder(primaryMime, buildVideoFormat(primaryMime))
        if (created == null && primaryMime != MediaFormat.MIMETYPE_VIDEO_AVC) {
            App.logDiag("hevc encoder unavailable, fallback to avc")
            created = tryCreateEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, buildVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC))
        }
        // Without any video encoder prepare throws, so callers must be ready for prepare to fail.
        videoEncoder = created
            ?: throw RuntimeException("没有可用的视频编码器（连 H.264 都建不起来）")

        // ------- 音频编码器：AAC LC 单声道 -------
        val afmt = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, Config.AUDIO_SAMPLE_RATE, 1
        ).apply {
            // AAC LC mono at Config.AUDIO_SAMPLE_RATE; handleOutput's 1024-samples-per-frame
            // timestamp math relies on this rate.
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, Config.AUDIO_BITRATE)
        }
        // withAudio must be set through setAudioEnabled before prepare, since this is where the
        // audio encoder is created or skipped.
        if (withAudio) {
            audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                .apply {
                    configure(afmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    // Callbacks arrive on the recorder handler, the same thread as the video
                    // callbacks and muxer work.
                    setCallback(audioCodecCallback, handler)
                }
        } else {
            audioEncoder = null
        }

        // 比分烧录器：相机画面经 GL 合成后渲染到编码器 Surface。
        // 初始化失败时相机直接输出到编码器 Surface，不中断采集。
        var burner: ScoreBurner? = null
        // Runs after the video encoder exists because the burner draws into its input surface.
        try {
            burner = ScoreBurner(videoW, videoH)
            burner.init(videoInputSurface!!)   // 编码器已 configure，Surface 已就绪
            scoreBurner = burner
            useBurner = true
            App.logDiag("score-burner init OK")
        } catch (e: Exception) {
            useBurner = false
            App.logError("score-burner-init", e)
            App.logDiag("score-burner init FAILED -> fallback to direct encoder surface")
            runCatching { burner?.release() }
        }
    }

    /** 把 AE 目标帧率范围锁到 targetFps（优先固定帧率范围）。 */
    private fun applyFpsLock(req: CaptureRequest.Builder) {
        // Without a context there is no camera manager, so the request keeps its template frame
        // rate.
        val ctx = appContext ?: return
        try {
            val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ranges = mgr.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            if (ranges.isNullOrEmpty()) {
                App.logDiag("fpsLock: device reports no fps ranges, skipped")
                return
            }
            // An exact [fps, fps] range wins; otherwise the range capped at targetFps with the
            // highest lower bound, e.g. for 30 with [15,30] and [24,30] available, [24,30] is
            // picked.
            val exact = ranges.firstOrNull { it.upper == targetFps && it.lower == targetFps }
                ?: ranges.filter { it.upper == targetFps }.maxByOrNull { it.lower }
            if (exact == null) {
                App.logDiag("fpsLock: no range capped at $targetFps, skipped")
                return
            }
            // 目标帧率范围需要 AE 开启
            req.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            req.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, exact)
            App.logDiag("fpsLock applied: ${exact.lower}-${exact.upper}")
        } catch (e: Exception) { App.logError("fps-lock", e) }
    }

    /** 应用相机画面设置：曝光锁 / 白平衡锁 / 对焦 / 防抖 / ISO 上限。 */
    private fun applyPictureSettings(req: CaptureRequest.Builder) {
        // Same as applyFpsLock: no context, no settings applied, and the template defaults remain.
        val ctx = appContext ?: return
        try {
            // 曝光：MANUAL = 锁定 AE；其它 = 持续自动曝光
            req.set(CaptureRequest.CONTROL_AE_LOCK,
                Config.exposure(ctx) == Config.Exposure.MANUAL)
            // 白平衡：LOCK = 锁定当前色温；其它 = 自动白平衡
            req.set(CaptureRequest.CONTROL_AWB_LOCK,
                Config.whiteBalance(ctx) == Config.WhiteBalance.LOCK)
            // 对焦：锁定 -> OFF；自动 -> CONTINUOUS_VIDEO
            req.set(CaptureRequest.CONTROL_AF_MODE,
                if (Config.focusLock(ctx)) CameraMetadata.CONTROL_AF_MODE_OFF
                else CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            // 防抖：仅机型报告支持防抖模式时才设置
            val stabModes = (ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
                .getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            // Stabilization is only set when the camera lists available modes, so the request is
            // not given a mode for a camera that reports none.
            if (stabModes != null && stabModes.isNotEmpty())
                req.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    if (Config.stabilize(ctx)) CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON
                    else CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF)

            // ISO 上限，由 aeMonitor 通过 EV 补偿执行
            isoLimit = Config.isoLimit(ctx)
            // Resetting lastEv makes the next capture result resend the EV for the new limit, even
            // when it equals the previous value.
            lastEv = Int.MIN_VALUE

            App.logDiag("picture: exp=${Config.exposure(ctx).label} wb=${Config.whiteBalance(ctx).label} afLock=${Config.focusLock(ctx)} stab=${Config.stabilize(ctx)} isoLimit=$isoLimit")
        } catch (e: Exception) { App.logError("picture-settings", e) }
    }

    /** ISO 上限（0=不限制），超出时用负 EV 补偿压低。 */
    private var isoLimit = 0

    /** 读取每帧 ISO 并按上限调整 EV 补偿的采集回调。 */
    private val aeMonitor = object : CameraCaptureSession.CaptureCallback() {
        // Runs on the handler for every frame of the repeating request; the new request is only
        // sent when the computed EV changes, not on every frame.
        override fun onCaptureCompleted(
            session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult
        ) {
            // A result without sensitivity ends the callback, leaving both measuredIso and the EV
            // as they were.
            val iso = runCatching { result.get(CaptureResult.SENSOR_SENSITIVITY) }
                .getOrNull() ?: return
            measuredIso = iso
            // A limit of 0 or less only records the measured ISO and never touches exposure
            // compensation.
            if (isoLimit <= 0) return
            // ev is -6 per doubling over the limit: limit 400 with ISO 800 gives one stop and -6,
            // ISO 1600 gives two stops and -12, and ISO 12800 gives five stops and -30, clamped to
            // -18; at or under the limit ev is 0.
            val ev = if (iso > isoLimit) {
                // 超出上限的每一档 ISO 对应 -6 个补偿单位，限制在 [-18, 0]
                val stops = Math.log(iso.toDouble() / isoLimit) / Math.log(2.0)
                (stops * -6.0).toInt().coerceIn(-18, 0)
            } else 0
            // Skipping equal values means the request is resent only when ev changes, not on every
            // frame.
            if (ev == lastEv) return
            lastEv = ev
            // 改 builder 后重新下发整个重复请求
            val b = repeatReq ?: return
            try {
                b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev)
                // The same callback is passed again so the ISO check keeps running on the new
                // repeating request.
                session.setRepeatingRequest(b.build(), this, handler)
                App.logDiag("iso-limit: iso=$iso limit=$isoLimit ev=$ev")
            } catch (e: Exception) {
                App.logError("iso-limit", e)
            }
        }
    }

    /** 实测 ISO，从 AE 回调读取。 */
    @Volatile var measuredIso: Int = 0
        /**
         * Volatile because it is written on the handler thread and read by callers on other
         * threads.
         */
        private set

    /** 应用用户指定的麦克风源（发到已 init 未 start 的 AudioRecord）。 */
    private fun applyMicSource(rec: AudioRecord) {
        val ctx = appContext ?: return
        // BUILTIN returns early; for other sources, setPreferredDevice only takes effect when it
        // is called before startRecording, which is why this runs between construction and start.
        val want = Config.micSource(ctx)
        if (want == Config.MicSource.BUILTIN) return  // 内置麦克默认就是它
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // Looks for the source's device type first and its alternative type second; if neither
            // is connected the recorder keeps its default input.
            val dev = inputs.firstOrNull { it.type == want.deviceType }
                ?: inputs.firstOrNull { it.type == want.altType }
            if (dev == null) {
                App.logDiag("mic ${want.label} 没找到对应设备，回落内置")
                return
            }
            // setPreferredDevice reports success as a boolean; a false result is only logged.
            val ok = rec.setPreferredDevice(dev)
            App.logDiag("mic preferred=${want.label} type=${dev.type} ok=$ok")
        } catch (e: Exception) { App.logError("mic-source", e) }
    }

    /**
     * COLOR_FormatSurface tells the encoder that frames come through its input surface, which is
     * what createInputSurface in tryCreateEncoder requires.
     */
    private fun buildVideoFormat(mime: String) = MediaFormat.createVideoFormat(
        mime, videoW, videoH
    ).apply {
        setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
        // I 帧间隔：1 秒一个关键帧，切片可在关键帧处进行
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Config.I_FRAME_INTERVAL)
        // HEVC 主档，AVC 基线档 — 按分辨率与帧率选择层级
        if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) {
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain)
            setInteger(MediaFormat.KEY_LEVEL, pickHevcLevel())
        } else {
            setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            setInteger(MediaFormat.KEY_LEVEL, pickAvcLevel())
        }
    }

    /**
     * Counts 16x16 macroblocks per frame and per second: 1280x720 at 30 fps gives 3600 and 108000,
     * Level 3.1; 1920x1080 gives 8100 per frame, 243000 per second at 30 fps for Level 4 and
     * 486000 at 60 fps for Level 4.2.
     */
    private fun pickAvcLevel(): Int {
        val mbs = ((videoW.toLong() * videoH) / 256L).coerceAtLeast(1L)   // 每帧宏块数
        val mbRate = targetFps * mbs                                     // 每秒宏块数
        return when {
            mbRate <= 108000L && mbs <= 3600L -> MediaCodecInfo.CodecProfileLevel.AVCLevel31
            mbRate <= 245760L && mbs <= 8192L -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
            mbRate <= 522240L && mbs <= 8704L -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
            mbRate <= 983040L && mbs <= 36864L -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
            else -> MediaCodecInfo.CodecProfileLevel.AVCLevel52
        }
    }

    /**
     * Uses luma samples per frame and per second: 1920x1080 is 2073600, which is Level 4 at 30 fps
     * (62208000/s) and Level 4.1 at 60 fps; 3840x2160 is 8294400, Level 5 at 30 fps (248832000/s).
     */
    private fun pickHevcLevel(): Int {
        val maxLuma = (videoW.toLong() * videoH)
        val lumaRate = targetFps * maxLuma
        return when {
            maxLuma <= 2228224L && lumaRate <= 66846720L ->
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4
            maxLuma <= 2228224L && lumaRate <= 133693440L ->
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41
            maxLuma <= 8912896L && lumaRate <= 267386880L ->
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5
            maxLuma <= 8912896L && lumaRate <= 534773760L ->
                MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51
            else -> MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52
        }
    }

    /**
     * Creating the input surface right after configure and before start is the order MediaCodec
     * requires; setting videoInputSurface here is how prepare and createSession obtain the encoder
     * surface.
     */
    private fun tryCreateEncoder(mime: String, fmt: MediaFormat): MediaCodec? {
        var enc: MediaCodec? = null
        return try {
            enc = MediaCodec.createEncoderByType(mime)
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            videoInputSurface = enc.createInputSurface()
            enc.setCallback(videoCodecCallback, handler)
            enc
        } catch (e: Exception) {
            App.logDiag("encoder $mime unavailable: ${e.message}")
            // On failure the surface field is cleared too, so a failed HEVC attempt leaves nothing
            // for the AVC attempt or the burner to pick up.
            runCatching { videoInputSurface?.release() }; videoInputSurface = null
            runCatching { enc?.release() }
            null
        }
    }

    /**
     * A null size list keeps the current videoW/videoH, which is the R720 default unless a
     * previous prepare changed it.
     */
    private fun chooseVideoSize(sizes: Array<Size>?): Size {
        if (sizes == null) return Size(videoW, videoH)
        sizes.firstOrNull { it.width == targetW && it.height == targetH }?.let { return it }
        if (sizes.isEmpty()) return Size(videoW, videoH)
        // 没有精确匹配：选宽高比最接近 16:9、像素数最接近目标的尺寸
        val tarPix = targetW * targetH
        var best = sizes.first()
        // The score adds the aspect error times 1e6 and the pixel-count error: for a 1920x1080
        // target, 1440x1080 scores about 444444 + 518400 = 962844 and beats 1280x720 at 0 +
        // 1152000.
        var bestD = (Math.abs(best.width.toFloat() / best.height - 16f / 9) * 1e6f).toLong() + Math.abs(best.width * best.height - tarPix)
        for (s in sizes) {
            val d = (Math.abs(s.width.toFloat() / s.height - 16f / 9) * 1e6f).toLong() + Math.abs(s.width * s.height - tarPix)
            if (d < bestD) { bestD = d; best = s }
        }
        return best
    }

    // ---- 预览 / 录制 ----

    /**
     * 仅预览：只让相机出预览，不启动编码器，不写文件。
     */
    fun startPreview() {
        // With previewOnly set, createSession adds only the preview surface and skips
        // startEncodersIfNeeded.
        previewOnly.set(true)
        // If the camera is already open, the session is rebuilt with only the preview target;
        // otherwise onOpened calls createSession.
        if (cameraDevice != null) createSession() else openCamera()
    }

    /**
     * Read by prepare, startEncodersIfNeeded and tryStartMuxer, so it should be set before prepare
     * and left alone while recording.
     */
    fun setAudioEnabled(enabled: Boolean) { withAudio = enabled }

    private var withAudio = true
    private var videoBitrate = Config.Res.R720.bitrate

    private var muteAudio = false

    /** 开始录制（已 prepare 过）。
     *  @param match 当前对局上下文（决定分片命名）；null = 用 sessionId 命名。 */
    fun start(outDir: File, sessionId: String, sliceMaxBytes: Long, res: Config.Res = Config.Res.R720, match: Store.MatchCtx? = null) {
        // The muxer is created later in startEncodersIfNeeded, after the capture session is
        // configured, so these fields only need to be set before createSession runs.
        this.outDir = outDir
        this.sessionId = sessionId
        this.match = match
        this.sliceMaxBytes = sliceMaxBytes
        targetW = res.w; targetH = res.h
        videoBitrate = appContext?.let { Config.effectiveBitrate(it, res) } ?: res.bitrate
        outDir.mkdirs()
        micGainFactor = appContext?.let { Config.micGainFactor(it) } ?: 1.0f
        muteAudio = appContext?.let { Config.muteDuringRec(it) } ?: false
        // Numbering starts at 0 each time recording starts.
        seg = 0
        running.set(true); pendingVideoFmt = null; pendingAudioFmt = null
        // Leftover samples and PCM from an earlier run are dropped so they do not go into the
        // first new slice.
        pendingVideo.clear(); pendingAudio.clear(); audioQueue.clear()
        videoTrackIdx = -1; audioTrackIdx = -1; muxerStarted = false
        // Cleared before createSession, so the session gets the encoder target and its
        // onConfigured starts the encoders.
        previewOnly.set(false)
        if (cameraDevice != null) createSession() else openCamera()
    }

    /** 更新烧录到画面上的比分；烧录器未初始化时忽略。 */
    fun setScore(d: ScoreBurner.ScoreData) {
        // Forwarded to the burner when there is one; without a burner the score is not drawn.
        scoreBurner?.setScore(d)
    }

    /**
     * 编码器与相机不停：收尾当前分片，按新的输出目录 / 会话 / 对局上下文开始下一段。
     */
    fun switchContext(outDir: File, sessionId: String, match: Store.MatchCtx?, startSeg: Int = 0) {
        // Posted so the slice change runs between codec callbacks on the handler thread and never
        // splits a write in handleOutput.
        handler.post {
            if (!running.get()) return@post
            if (previewOnly.get()) return@post
            // Only used in the log line below; the slice is always closed and a new one opened.
            val same = this.outDir?.absolutePath == outDir.absolutePath && this.match == match
            finishCurrentSlice()                // 收尾当前段
            this.outDir = outDir
            this.sessionId = sessionId
            this.match = match
            outDir.mkdirs()
            // A negative start number is clamped to 0.
            seg = startSeg.coerceAtLeast(0)     // 新段的起始分片号
            // The encoder formats are already known, so newMuxer starts the new muxer at once
            // through tryStartMuxer.
            newMuxer()                          // 新建下一段 Muxer
            // The new slice must open on a key frame: one is asked for here, and handleOutput drops
            // the video frames that come out before it.
            runCatching { videoEncoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
            App.logDiag("slice switchContext -> ${outDir.absolutePath} same=$same seg=$seg match=${match?.accessCode ?: "-"} game=${match?.gameNo ?: 0}")
        }
    }

    // ---- 内部相机 ----

    private fun openCamera() {
        // Requires prepare to have set appContext and cameraId.
        val ctx = appContext!!
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Opening is asynchronous; the rest of the work continues in cameraStateCallback on
            // the handler.
            mgr.openCamera(cameraId, cameraStateCallback, handler)
        } catch (e: SecurityException) {
            callback.onError(RuntimeException("无相机权限：${e.message}"))
        } catch (e: Exception) {
            callback.onError(e)
        }
    }

    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // Creating the session from onOpened is what continues start, startPreview and
            // setPreview once the device is available.
            cameraDevice = camera; createSession()
        }
        override fun onDisconnected(camera: CameraDevice) {
            camera.close(); cameraDevice = null
        }
        override fun onError(camera: CameraDevice, error: Int) {
            // The device is closed and cleared before reporting, so a later start or setPreview
            // reopens it.
            camera.close(); cameraDevice = null
            callback.onError(RuntimeException("相机错误 $error"))
        }
    }

    private fun createSession() {
        val cam = cameraDevice ?: return
        // Read once so the StateCallback below uses the mode that was active when the session was
        // requested.
        val preview = previewOnly.get()
        // 主流 surface：烧录模式下给相机的是烧录器的输入面；没有时给编码器本体
        val video = (if (useBurner) scoreBurner?.cameraSurface() else null) ?: videoInputSurface
        // 录制时必须有编码器；仅预览时录制目标为空，只给预览。
        if (!preview && video == null) return
        App.logDiag("createSession previewOnly=$preview preview=${previewSurface != null}")
        try {
            val targets = ArrayList<Surface>()
            if (!preview) {
                val s = video ?: return
                targets.add(s)
            }
            previewSurface?.let { targets.add(it) }     // 仅预览模式下只有这一路
            if (targets.isEmpty()) return
            // TEMPLATE_RECORD is used in both modes, so preview shows the same exposure behaviour
            // as recording.
            val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                for (t in targets) addTarget(t)
            }
            // Both helpers write into the builder before it is saved as repeatReq, so aeMonitor's
            // later rebuilds keep the fps lock and picture settings.
            applyFpsLock(req)        // 设到 repeatReq，由 setRepeatingRequest 一次定型
            applyPictureSettings(req)
            repeatReq = req
            cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    App.logDiag("session onConfigured previewOnly=$preview previewAttached=${previewSurface != null}")
                    // aeMonitor is attached to the repeating request here so ISO tracking and EV
                    // control start with the first frame.
                    try { session.setRepeatingRequest(req.build(), aeMonitor, handler) }
                    catch (e: Exception) { callback.onError(e); return }
                    // Recording sessions start the encoders; encodersStarted keeps them from being
                    // started again when the session is recreated, e.g. after a preview surface
                    // change.
                    if (!preview) startEncodersIfNeeded()
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    App.logDiag("session onConfigureFailed")
                    callback.onError(RuntimeException("相机采集会话配置失败"))
                }
            }, handler)
        } catch (e: Exception) {
            App.logDiag("createSession exception ${e.message}"); callback.onError(e)
        }
    }

    /** 预览 Surface 切换。Surface 就绪/销毁时调用，必须串行在 handler。 */
    fun setPreview(surface: Surface?) {
        // Before prepare there is no handler yet, so the surface is only stored and the first
        // createSession picks it up.
        if (!::handler.isInitialized) { previewSurface = surface; return }
        handler.post {
            // A repeat of the same non-null surface with a live session is ignored so the session
            // is not rebuilt for nothing.
            if (surface != null && surface == previewSurface && captureSession != null) return@post // 幂等
            previewSurface = surface
            if (previewOnly.get()) {
                // In preview-only mode a null surface closes the camera, and a new surface reopens
                // it when the device is gone; onOpened then creates the session.
                if (surface == null) closeCameraOnly()      // 仅预览页销毁 -> 关相机
                else if (cameraDevice == null) openCamera()
            }
            // The session is rebuilt with the new set of targets whenever recording or previewing
            // with an open device.
            if ((running.get() || previewOnly.get()) && cameraDevice != null) createSession()
        }
    }

    /** 仅关相机，不动编码器。 */
    private fun closeCameraOnly() {
        // Only the camera side is closed; encoders, muxer and audio are left running for a later
        // session.
        try { captureSession?.stopRepeating() } catch (_: Exception) {}
        try { captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { cameraDevice?.close() } catch (_: Exception) {}
        cameraDevice = null
    }

    // ---- 内部编码 ----

    private var encodersStarted = false

    private fun startEncodersIfNeeded() {
        // The flag is set before any work, so a failure below is not retried on the next session
        // configure.
        if (encodersStarted) return
        encodersStarted = true
        try {
            if (withAudio) {
                // The minimum size is checked before constructing AudioRecord, and the recorder
                // gets twice that size as its buffer.
                val bufSize = AudioRecord.getMinBufferSize(
                    Config.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                )
                // 最小缓冲区 <= 0 表示设备不支持该录音参数
                if (bufSize <= 0) {
                    throw RuntimeException("设备不支持 44.1kHz 单声道录音(minBuf=$bufSize)")
                }
                // Taken before recording starts; audio encoder input timestamps are measured from
                // this point.
                audioStartNs = System.nanoTime()
                val rec = AudioRecord(
                    MediaRecorder.AudioSource.MIC, Config.AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2
                )
                // An uninitialized recorder is released before throwing, so the failure does not
                // hold the microphone.
                if (rec.state != AudioRecord.STATE_INITIALIZED) {
                    runCatching { rec.release() }
                    throw RuntimeException("录音未初始化，请检查是否授予录音权限")
                }
                applyMicSource(rec)              // 麦克风源：内置 / 外接
                rec.startRecording()
                // startRecording can return without recording, so the state is checked explicitly.
                if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    runCatching { rec.release() }
                    throw RuntimeException("录音启动失败，可能被其它应用占用麦克风")
                }
                // 降噪：系统级 NoiseSuppressor
                noiseSuppressor = if (appContext?.let { Config.noiseSuppress(it) } == true) {
                    runCatching { NoiseSuppressor.create(rec.audioSessionId) }.getOrNull()
                        ?.also { ns -> runCatching { ns.enabled = true } }
                } else null
                audioRecord = rec
            }
            // Encoders start only after the capture session is running, so camera frames do not
            // reach an encoder that is not yet ready.
            audioEncoder?.start()
            videoEncoder?.start()
            // 开启烧录渲染（与 stop 中的关闭成对）
            scoreBurner?.setCanRender(true)
            segStartEpochMs = System.currentTimeMillis()
            // The first slice opens here; its muxer waits in tryStartMuxer until the encoders
            // report their output formats.
            newMuxer()
            // The read thread starts last because it loops on running and on audioRecord, which
            // are set by now.
            if (withAudio) startAudioPump()
        } catch (e: Exception) {
            Log.e(TAG, "startEncoders failed", e)
            App.logError("start-encoders", e)
            // Any failure here goes to onError; encodersStarted stays true.
            callback.onError(e)
        }
    }

    /** 纯 read 线程，只从麦克风取 PCM 入队；编码节奏交给音频编码器回调。 */
    private fun startAudioPump() {
        // Recomputed with the same parameters as in startEncodersIfNeeded, so each PCM block is at
        // most one minimum buffer.
        val bufSize = AudioRecord.getMinBufferSize(
            Config.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        audioThread = Thread({
            val buf = ByteArray(bufSize)          // 复用，每块拷贝进队列
            while (running.get()) {
                val r = audioRecord?.read(buf, 0, buf.size) ?: -1
                // Blocks are dropped while the queue holds AUDIO_QUEUE_MAX (32) blocks, which
                // bounds memory when the encoder falls behind.
                if (r > 0 && audioQueue.size < AUDIO_QUEUE_MAX) {
                    AudioFx.process(buf, r, micGainFactor, muteAudio)
                    // A copy of exactly r bytes is queued because buf is reused on the next read.
                    audioQueue.add(buf.copyOf(r))
                }
            }
        }, "liverec-audio").apply {
            // A crash in the read thread is only logged; nothing is reported through callback.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e ->
                Log.e(TAG, "audio pump crashed", e); App.logError("audio-pump", e)
            }
            start()
        }
    }

    private val audioCodecCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            // After stop clears running, input buffers are no longer queued, so the encoder
            // receives no more input.
            if (!running.get()) return
            val buf = runCatching { codec.getInputBuffer(index) }.getOrNull() ?: return
            // The input timestamp is wall-clock time since audioStartNs; handleOutput replaces it
            // with a per-slice frame-count timestamp.
            val presUs = (System.nanoTime() - audioStartNs) / 1000
            buf.clear()
            val pcm = audioQueue.poll() ?: run {
                // 队列为空时送空 buffer，让编码器输入缓冲继续循环
                runCatching { codec.queueInputBuffer(index, 0, 0, presUs, 0) }
                return
            }
            val sampleLen = pcm.size
            // A block larger than the input buffer is written only up to the buffer's remaining
            // capacity, and that byte count is queued.
            if (sampleLen > buf.remaining()) {
                buf.put(pcm, 0, buf.remaining())
                runCatching { codec.queueInputBuffer(index, 0, buf.position(), presUs, 0) }
                return
            }
            buf.put(pcm)
            runCatching { codec.queueInputBuffer(index, 0, sampleLen, presUs, 0) }
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            // The audio format is stored for every later muxer; tryStartMuxer still waits for the
            // video format.
            pendingAudioFmt = format; tryStartMuxer()
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
        ) = handleOutput(codec, index, info, isAudio = true)

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) { callback.onError(e) }
    }

    private val videoCodecCallback = object : MediaCodec.Callback() {
        // Video input comes through the input surface, so no input buffers are filled here.
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            // Both format callbacks store their format and try to start the muxer; the first call
            // that finds every needed format starts it.
            pendingVideoFmt = format; tryStartMuxer()
        }
        override fun onOutputBufferAvailable(
            codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo
        ) = handleOutput(codec, index, info, isAudio = false)
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) { callback.onError(e) }
    }

    /**
     * Both encoder callbacks route through here on the handler thread, so slice rotation,
     * timestamping and writes happen in one sequence.
     */
    private fun handleOutput(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo, isAudio: Boolean) {
        val out = codec.getOutputBuffer(index)
        if (out == null) { codec.releaseOutputBuffer(index, false); return }
        // Codec config buffers are skipped because the muxer gets codec data from the output
        // format passed to addTrack; end-of-stream buffers carry no sample.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 ||
            info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            codec.releaseOutputBuffer(index, false); return
        }

        // 写入前检查是否需要切片（只在视频关键帧处切）
        val isKey = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        // Rotation happens before this frame is written, so the key frame that triggers it opens
        // the new slice.
        if (!isAudio && isKey && shouldRotate()) rotateSegment()
        // Video frames before the first key frame of a slice are dropped so every slice starts
        // decodable; audio frames are not dropped.
        if (!isAudio && !isKey && segVideoFrameIndex == 0L) { codec.releaseOutputBuffer(index, false); return }

        // PTS 每段从 0 起递增。
        // 音频 AAC 1 帧 = 1024 PCM 采样（@44.1k）；视频按编码器时间戳减本段首帧计。pts 单位 us。
        val presUs: Long
        if (isAudio) {
            // Each AAC frame is 1024 samples: frame 1 is at 1024000000 / 44100 = 23219 us and
            // frame 2 at 46439 us, with integer division.
            presUs = (1024_000_000L * segAudioFrameIndex) / Config.AUDIO_SAMPLE_RATE
            segAudioFrameIndex++
        } else {
            // The video pts follows the encoder's own timestamps (the frames' capture times),
            // counted from the segment's first frame, so a camera that delivers fewer frames than
            // targetFps still plays at real speed.
            if (segVideoFrameIndex == 0L) segVideoStartUs = info.presentationTimeUs
            // E.g. first frame at 5000000 us gives 0, and a frame 66666 us later gives 66666
            // whatever targetFps says.
            presUs = info.presentationTimeUs - segVideoStartUs
            segVideoFrameIndex++
        }

        // Muxer 未启动时拷贝样本暂存，启动后直接写编码器缓冲
        if (!muxerStarted) {
            // With a video format present this gets another chance to start, in case the audio
            // format arrived after newMuxer.
            if (pendingVideoFmt != null) tryStartMuxer()
            if (!muxerStarted) {
                (if (isAudio) pendingAudio else pendingVideo).add(PendingSample(out, info, presUs))
                codec.releaseOutputBuffer(index, false)
                return
            }
        }
        // A new BufferInfo carries the per-slice timestamp, leaving the encoder's own info
        // untouched.
        val patched = MediaCodec.BufferInfo().apply {
            set(info.offset, info.size, presUs, info.flags)
        }
        val idx = if (isAudio) audioTrackIdx else videoTrackIdx
        // Position and limit are set to the sample range; a write failure is only logged and the
        // buffer is still released below.
        try { out.position(info.offset); out.limit(info.offset + info.size); muxer?.writeSampleData(idx, out, patched) }
        catch (e: Exception) { Log.w(TAG, "writeSample: ${e.message}") }
        codec.releaseOutputBuffer(index, false)
    }

    /**
     * Muxer 启动前暂存的已编码样本副本（数据已拷出，不引用编码器缓冲）。
     */
    private data class PendingSample(
        val data: ByteArray,
        val info: MediaCodec.BufferInfo,
        val ptsUs: Long            // 本地算出的 PTS（us）
    ) {
        /**
         * Copies info.size bytes from the buffer's current position; the stored info starts at
         * offset 0 because the copy holds only the sample bytes.
         */
        constructor(src: ByteBuffer, info: MediaCodec.BufferInfo, ptsUs: Long) : this(
            ByteArray(info.size).also { src.get(it) },
            MediaCodec.BufferInfo().also {
                it.set(0, info.size, info.presentationTimeUs, info.flags)
            },
            ptsUs
        )
    }

    private fun tryStartMuxer() {
        // Needs the video format, a muxer and, when audio is on, the audio format; any one missing
        // returns and a later callback tries again.
        if (muxerStarted) return
        val vf = pendingVideoFmt ?: return
        val m = muxer ?: return
        try {
            // The index guard matters because an earlier call may have added the video track and
            // then returned while the audio format was missing.
            if (videoTrackIdx < 0) videoTrackIdx = m.addTrack(vf)
            if (withAudio) {
                val af = pendingAudioFmt ?: return
                if (audioTrackIdx < 0) audioTrackIdx = m.addTrack(af)
            }
            // MediaMuxer accepts no new tracks after start, so start comes only after every needed
            // track is added.
            m.start()
            muxerStarted = true

            // 把启动前滞留的样本写入新段
            for (p in pendingVideo) {
                val bi = MediaCodec.BufferInfo().apply { set(0, p.info.size, p.ptsUs, p.info.flags) }
                m.writeSampleData(videoTrackIdx, ByteBuffer.wrap(p.data), bi)
            }
            if (withAudio) {
                for (p in pendingAudio) {
                    val bi = MediaCodec.BufferInfo().apply { set(0, p.info.size, p.ptsUs, p.info.flags) }
                    m.writeSampleData(audioTrackIdx, ByteBuffer.wrap(p.data), bi)
                }
            }
            pendingVideo.clear(); if (withAudio) pendingAudio.clear()
            Log.i(TAG, "muxer started seg=$seg withAudio=$withAudio")
        } catch (e: Exception) {
            // A failure is reported; muxerStarted stays false, so later samples keep being queued.
            callback.onError(e)
        }
    }

    private fun newMuxer() {
        // Without an output directory no muxer is created and samples stay queued.
        val dir = outDir ?: return
        if (!dir.exists() && !dir.mkdirs()) {
            callback.onError(RuntimeException("无法创建输出目录：${dir.absolutePath}"))
            return
        }
        // 对局录像：matchFileBase + 两位段号（从 01 起）
        // 无对局：sessionId + 四位段号；先写 .part，收尾时改名
        val ctx = match
        // With a match the name is matchFileBase plus seg + 1 in two digits (seg 0 gives _01);
        // without one it is sessionId plus seg in four digits (seg 0 gives _0000).
        val base = if (ctx != null) {
            "${Store.matchFileBase(ctx)}_${"%02d".format(seg + 1)}"
        } else "${sessionId}_${"%04d".format(seg)}"
        // The .part suffix marks a slice still being written; finishCurrentSlice renames it when
        // it is closed.
        val file = File(dir, "$base.part")
        segFile = file
        segStartEpochMs = System.currentTimeMillis()
        // Per-slice counters and track indices are reset so the next samples start at time 0 in
        // the new file.
        segAudioFrameIndex = 0L
        segVideoFrameIndex = 0L
        videoTrackIdx = -1; audioTrackIdx = -1; muxerStarted = false
        try {
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val hint = currentOrientationHint()
            // The hint must be set before the muxer starts; it is recomputed per slice so each
            // file follows the display rotation at that moment.
            muxer?.setOrientationHint(hint)
            App.logDiag("muxer orientationHint=$hint (sensor=$sensorOri)")
        } catch (e: Exception) {
            App.logError("new-muxer", e)
            callback.onError(RuntimeException("无法创建分片文件：${e.message}"))
            return
        }
        // With known formats the new muxer starts immediately, so a rotating slice writes its key
        // frame without queuing.
        if (pendingVideoFmt != null) tryStartMuxer()
    }

    /** 当前应使用的旋转角度（按屏幕当前方向重新计算）。 */
    private fun currentOrientationHint(): Int {
        return try {
            val dm = (appContext!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY)
            val idx = dm?.rotation ?: Surface.ROTATION_0
            val displayDeg = when (idx) {
                Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270; else -> 0
            }
            (sensorOri - displayDeg + 360) % 360
        } catch (e: Exception) { App.logDiag("orientationHint 计算失败，回落 0：${e.message}"); 0 }
    }

    private fun shouldRotate(): Boolean {
        // No rotation without a file or before the muxer has started, so a slice always gets its
        // tracks before it can be closed.
        val f = segFile ?: return false
        if (!muxerStarted) return false
        // 先查时长，命中立即返回，省一次 File.length()
        if (System.currentTimeMillis() - segStartEpochMs >= MAX_SLICE_MS) return true
        // The size check applies the byte limit when the time limit has not yet been reached.
        return f.length() >= sliceMaxBytes
    }

    private fun rotateSegment() {
        // The old slice is closed and reported before seg moves on, so onSlice gets the number
        // that matches the file.
        finishCurrentSlice()
        seg++
        newMuxer()
        App.logDiag("rotate seg=$seg size=${segFile?.length()}")
    }

    /** 收掉当前 Muxer 并把 .part 改成正式分片名。返回落盘文件，空文件返回 null。 */
    private fun finishCurrentSlice(): File? {
        // Nothing to do when no muxer or file exists, e.g. when stop runs before recording
        // produced a slice.
        val m = muxer ?: return null
        val f = segFile ?: return null
        // Stop may throw when no sample was written; the muxer is still released and cleared so
        // the next slice starts fresh.
        try { m.stop() } catch (e: Exception) { Log.w(TAG, "muxer stop: ${e.message}") }
        runCatching { m.release() }
        muxer = null; muxerStarted = false

        // A missing or zero-length file is deleted and not reported, so onSlice only sees files
        // with content.
        if (!f.exists() || f.length() == 0L) { runCatching { f.delete() }; return null }
        val endEpochMs = System.currentTimeMillis()
        val startEpochMs = segStartEpochMs

        // .part -> 正式分片名
        val dest = File(f.parentFile, Store.sliceName(sessionId, startEpochMs, endEpochMs, seg, match))
        val renamed = runCatching { f.renameTo(dest) }.getOrNull()
        if (renamed == true && dest.exists()) {
            callback.onSlice(dest, seg, startEpochMs, endEpochMs, dest.length())
            return dest
        }
        Log.w(TAG, "rename failed, keep $f")
        // If the rename fails, the .part file is reported as it is, so the slice is still passed
        // on.
        callback.onSlice(f, seg, startEpochMs, endEpochMs, f.length())
        return f
    }

    fun stop() {
        // getAndSet lets only the first call run the teardown; running turns false at once, which
        // stops the audio read loop and audio input.
        if (!running.getAndSet(false)) return
        // Teardown is posted so it runs after codec callbacks already queued on the handler
        // thread.
        handler.post {
            try { captureSession?.stopRepeating() } catch (_: Exception) {}
            try { captureSession?.close() } catch (_: Exception) {}
            try { cameraDevice?.close() } catch (_: Exception) {}
            captureSession = null; cameraDevice = null
            runCatching { noiseSuppressor?.release() }; noiseSuppressor = null
            // The noise suppressor is released first, then the recorder it is attached to.
            try { audioRecord?.stop() } catch (_: Exception) {}
            try { audioRecord?.release() } catch (_: Exception) {}
            audioRecord = null
            try {
                audioEncoder?.stop(); audioEncoder?.release()
            } catch (_: Exception) {}
            // The encoders are stopped before the slice is closed, so no output callback writes
            // into the muxer while it is being stopped.
            try { videoEncoder?.stop(); videoEncoder?.release() } catch (_: Exception) {}
            audioEncoder = null; videoEncoder = null
            // 关闭烧录渲染并释放烧录器
            scoreBurner?.setCanRender(false)
            scoreBurner?.release()
            // The last slice is finished after everything that feeds it has stopped.
            finishCurrentSlice()
            // seg is zero-based, so seg + 1 is the number of the last slice reported.
            callback.onStopped(seg + 1)
        }
    }

    fun release() {
        // Runs on the caller's thread; quitSafely lets messages already queued, such as a posted
        // stop, run before the looper ends.
        running.set(false)
        try { captureSession?.close() } catch (_: Exception) {}
        try { cameraDevice?.close() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        try { videoEncoder?.release() } catch (_: Exception) {}
        try { audioEncoder?.release() } catch (_: Exception) {}
        try { scoreBurner?.release() } catch (_: Exception) {}
        handlerThread.quitSafely()
    }
}
