/*
 * Keeps the recorder's settings in one private SharedPreferences file, together with fixed
 * constants, option tables and small enums that the rest of the app reads. Each getter reads the
 * file through sp() and falls back to a default when a key is missing or holds a value that is not
 * allowed, so stored data is never trusted as-is. Resolution, frame rate and bitrate depend on
 * each other: res() checks the saved resolution against CameraCaps, fps() uses the frame rates
 * offered for that resolution, and the bitrate steps depend on both. Setters write through
 * apply(), so a later getter sees the new value in memory even though the disk write finishes
 * later.
 */
package com.zalsanix.liverec

import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraAccessException
import android.media.AudioDeviceInfo
import android.media.MediaFormat
import java.util.Calendar

object Config {
    const val NOTIFY_ID = 1001
    const val CHANNEL_ID = "liverec_rec"

    // 录像输出目录名
    const val OUT_DIR_NAME = "app.example/video"

    /**
     * 50 × 1024 × 1024 = 52_428_800 bytes per slice.
     */
    const val SLICE_MAX_BYTES = 50L * 1024 * 1024   // 50MB 自动分片

    const val AUDIO_BITRATE = 128_000
    const val AUDIO_SAMPLE_RATE = 44_100
    const val DEFAULT_BITRATE_MBPS = 6
    const val DEFAULT_FPS = 30
    const val DIM_BRIGHTNESS = 0.12f
    const val I_FRAME_INTERVAL = 1
    const val LOW_BAT_STOP = 10
    const val LOW_BAT_WARN = 20
    const val PREVIEW_W = 1280
    const val PREVIEW_H = 720
    const val PREVIEW_ROTATION_LANDSCAPE = 270
    const val PREVIEW_ROTATION_PORTRAIT = 270
    const val SLOWMO_FPS = 240

    // 录制分辨率候选
    enum class Res(val label: String, val w: Int, val h: Int, val bitrate: Int) {
        R2160("4K", 3840, 2160, 40_000_000),
        R1440("2K", 2560, 1440, 20_000_000),
        R1080("1080p", 1920, 1080, 12_000_000),
        R720("720p", 1280, 720, 4_000_000);

        /**
         * Builds text such as "1080p 1920x1080" for R1080.
         */
        val text: String get() = "$label ${w}x$h"
        val short: String get() = label
        /**
         * The largest value, R2160, is 3840 × 2160 = 8_294_400, which fits easily in an Int; res()
         * compares resolutions by this value.
         */
        val pixels: Int get() = w * h
    }

    enum class Codec(val label: String, val mime: String) {
        H264("H.264", MediaFormat.MIMETYPE_VIDEO_AVC),
        H265("H.265", MediaFormat.MIMETYPE_VIDEO_HEVC)
    }

    enum class MicSource(val label: String, val deviceType: Int) {
        BUILTIN("内置", AudioDeviceInfo.TYPE_UNKNOWN),
        EXTERNAL("外接", AudioDeviceInfo.TYPE_WIRED_HEADSET),
        BT("蓝牙", AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        /**
         * Gives a second device type to match: EXTERNAL accepts either a wired headset or a USB
         * device, and the other sources return their own deviceType.
         */
        val altType: Int get() = if (this == EXTERNAL) AudioDeviceInfo.TYPE_USB_DEVICE else deviceType
    }
    enum class Exposure(val label: String) { AUTO("自动"), MANUAL("手动") }
    enum class WhiteBalance(val label: String) { AUTO("自动"), LOCK("锁定") }
    enum class Preset(val label: String) { DAY("白天"), NIGHT("夜场"), CUSTOM("自定义") }

    val BITRATE_CHOICES = intArrayOf(4, 6, 8)   // Mbps；4K/2K 档见 bitrateChoices
    val ISO_LIMITS = intArrayOf(0, 1600, 3200)   // 0=不限
    val MIC_GAINS = intArrayOf(0, 6, 12)         // dB
    val AUTO_LOCK_CHOICES = intArrayOf(0, 1, 5)  // 循环息屏间隔（分钟），0=关

    private const val SP_NAME = "liverec_prefs"
    private const val KEY_AUTO_LOCK = "auto_lock_min"
    private const val KEY_RES = "res"
    private const val KEY_CODEC = "codec"
    private const val KEY_BITRATE_MBPS = "bitrate_mbps"
    private const val KEY_FPS = "fps"
    private const val KEY_LENS = "lens_id"
    private const val KEY_EXPOSURE = "exposure"
    private const val KEY_ISO_LIMIT = "iso_limit"
    private const val KEY_WB = "wb"
    private const val KEY_FOCUS_LOCK = "focus_lock"
    private const val KEY_STABILIZE = "stabilize"
    private const val KEY_MIC_SOURCE = "mic_source"
    private const val KEY_MIC_GAIN = "mic_gain"
    private const val KEY_NOISE_SUPPRESS = "noise_suppress"
    private const val KEY_MUTE_IN_REC = "mute_in_rec"
    private const val KEY_VOICE_PROMPT = "voice_prompt"
    private const val KEY_BURN_TIMECODE = "burn_timecode"
    private const val KEY_BURN_SCORE = "burn_score"
    private const val KEY_OVERLAY_POS = "overlay_pos"
    private const val KEY_PRESET = "preset"
    private const val KEY_STORAGE = "storage"
    private const val KEY_PREVIEW_MODE = "preview_mode"
    private const val KEY_TIMED_REC_ON = "timed_rec_on"
    private const val KEY_TIMED_REC_AT = "timed_rec_at"
    private const val KEY_CLOCK_OFFSET = "clock_offset_ms"
    private const val KEY_PC_ENDPOINT = "pc_endpoint"
    private const val KEY_LIVE_BASE = "live_base"
    private const val KEY_LIVE_GROUP = "live_group"
    private const val KEY_LIVE_CAM = "live_cam"
    private const val KEY_COURT = "court"
    private const val KEY_ROOM_NO = "live_room_no"
    private const val KEY_VENUE_ID = "venue_id"
    private const val KEY_VENUE_NAME = "venue_name"
    private const val KEY_DEV_PWD = "dev_pwd"
    private const val KEY_DEV_LOGGED = "dev_logged"
    private const val KEY_DEV_ALIAS = "dev_alias"
    private const val KEY_DEV_ROLE = "dev_role"
    private const val KEY_AUTO_FOLLOW = "auto_follow"
    private const val KEY_PREVIEW_USER_ROT = "preview_user_rot"
    private const val KEY_KEEP_ON_WHILE_REC = "keep_on_while_rec"
    private const val KEY_REAL_LOCK = "real_lock"
    private const val KEY_STOP_ON_LOW_BAT = "stop_on_low_bat"
    private const val KEY_REPORT_BAT = "report_bat"
    private const val KEY_AUTO_PUSH = "auto_push_on_start"
    private const val KEY_AUTO_SYNC = "auto_sync_clock"
    private const val KEY_SETTINGS_TAB = "settings_tab"
    private const val KEY_SHOW_UPLOAD_DIFF = "show_upload_diff"

    // Director Hub 基址
    const val DIRECTOR_HUB_BASE = "https://apk.site.example"

    // API 基址
    const val API_BASE = "https://app.example/referee/api"
    // 业务域名
    const val BIZ_BASE = "https://site.example"
    // 连接/读取超时（毫秒）
    const val API_CONNECT_TIMEOUT = 8_000
    const val API_READ_TIMEOUT = 12_000

    // 直播公网域名与端口
    const val LIVE_PUBLIC_BASE = "apk.site.example"
    const val LIVE_PORT = 6005

    const val TABLET_DISCOVERY_PORT = 6091   // 平板发现端口

    // 预览模式
    enum class PreviewMode(val label: String) { ON("预览"), DIM("暗屏"), OFF("关闭") }
    // 存储位置：INTERNAL=内置存储；SD=SD 卡
    enum class Storage(val label: String) { INTERNAL("内置存储"), SD("SD 卡") }
    // 叠字位置（左下/右下）
    enum class OverlayPos(val label: String) { LEFT("左下"), RIGHT("右下") }

    // 对时偏移（毫秒），未对时为 0
    fun clockOffsetMs(ctx: Context): Long = sp(ctx).getLong(KEY_CLOCK_OFFSET, 0L)
    /**
     * The offset is stored exactly as given, with no range check; 0 is both the default and the
     * "not synced" value.
     */
    fun setClockOffsetMs(ctx: Context, v: Long) = sp(ctx).edit().putLong(KEY_CLOCK_OFFSET, v).apply()
    // PC 端地址；空=没设
    fun pcEndpoint(ctx: Context): String = sp(ctx).getString(KEY_PC_ENDPOINT, "") ?: ""
    fun setPcEndpoint(ctx: Context, url: String) = sp(ctx).edit().putString(KEY_PC_ENDPOINT, url.trim()).apply()
    // 直播基址；空=没设
    fun liveBase(ctx: Context): String = sp(ctx).getString(KEY_LIVE_BASE, "") ?: ""
    fun setLiveBase(ctx: Context, url: String) = sp(ctx).edit().putString(KEY_LIVE_BASE, url.trim()).apply()
    // 直播用的组号/机位号（默认 1/1）
    fun liveGroup(ctx: Context): Int = sp(ctx).getInt(KEY_LIVE_GROUP, 1)
    /**
     * Values outside 0..9999 are clamped before saving, so the stored group is always in range;
     * the camera number below is clamped to 1..9 in the same way.
     */
    fun setLiveGroup(ctx: Context, g: Int) = sp(ctx).edit().putInt(KEY_LIVE_GROUP, g.coerceIn(0, 9999)).apply()
    fun liveCam(ctx: Context): Int = sp(ctx).getInt(KEY_LIVE_CAM, 1)
    fun setLiveCam(ctx: Context, cam: Int) = sp(ctx).edit().putInt(KEY_LIVE_CAM, cam.coerceIn(1, 9)).apply()
    // 固定开启
    fun liveEnabled(): Boolean = true

    /**
     * Loads the saved resolution, falling back to R1080 if the name is unknown, then fits it to
     * what CameraCaps reports. If the camera list is empty, the stored value is returned without
     * checking it.
     */
    fun res(ctx: Context): Res {
        val saved = sp(ctx).getString(KEY_RES, Res.R1080.name) ?: Res.R1080.name
        val stored = runCatching { Res.valueOf(saved) }.getOrDefault(Res.R1080)
        val choices = resChoices(ctx)
        if (choices.isEmpty()) return stored
        // If the stored value is not offered, picks the largest offered resolution that is not
        // bigger than it; if every offered one is bigger, picks the largest. For example, stored
        // R2160 with choices [R1080, R720] gives R1080, and stored R720 with choices [R1080] gives
        // R1080.
        return if (choices.contains(stored)) stored
        else choices.filter { it.pixels <= stored.pixels }.maxByOrNull { it.pixels } ?: choices.maxBy { it.pixels }
    }
    fun setRes(ctx: Context, r: Res) = sp(ctx).edit().putString(KEY_RES, r.name).apply()

    // 球场/球馆：venue=球馆ID，court=球场号(0=未设)，venueName=球馆名
    fun venueId(ctx: Context): Int = sp(ctx).getInt(KEY_VENUE_ID, 0)
    /**
     * Negative ids are raised to 0, the "not set" value, and the court number below is clamped to
     * 0..20.
     */
    fun setVenueId(ctx: Context, id: Int) = sp(ctx).edit().putInt(KEY_VENUE_ID, id.coerceAtLeast(0)).apply()
    fun venueName(ctx: Context): String = sp(ctx).getString(KEY_VENUE_NAME, "") ?: ""
    fun setVenueName(ctx: Context, name: String) = sp(ctx).edit().putString(KEY_VENUE_NAME, name.trim()).apply()
    fun court(ctx: Context): Int = sp(ctx).getInt(KEY_COURT, 0)
    fun setCourt(ctx: Context, n: Int) = sp(ctx).edit().putInt(KEY_COURT, n.coerceIn(0, 20)).apply()
    // 直播房间号；空字符串 = 没绑
    fun roomNo(ctx: Context): String = sp(ctx).getString(KEY_ROOM_NO, "") ?: ""
    fun setRoomNo(ctx: Context, no: String) = sp(ctx).edit().putString(KEY_ROOM_NO, no.trim()).apply()
    // 设备密码；未设或为空时默认 123456
    fun devicePassword(ctx: Context): String = sp(ctx).getString(KEY_DEV_PWD, null)?.takeIf { it.isNotBlank() } ?: "123456"
    fun setDevicePassword(ctx: Context, pwd: String) = sp(ctx).edit().putString(KEY_DEV_PWD, pwd).apply()
    // 登录状态
    fun loggedIn(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_DEV_LOGGED, false)
    fun setLoggedIn(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean(KEY_DEV_LOGGED, v).apply()
    // 设备别名
    fun deviceAlias(ctx: Context): String = sp(ctx).getString(KEY_DEV_ALIAS, "") ?: ""
    fun setDeviceAlias(ctx: Context, alias: String) = sp(ctx).edit().putString(KEY_DEV_ALIAS, alias.trim()).apply()
    // 手机角色，默认 recorder
    fun deviceRole(ctx: Context): String = sp(ctx).getString(KEY_DEV_ROLE, "recorder") ?: "recorder"
    fun setDeviceRole(ctx: Context, role: String) = sp(ctx).edit().putString(KEY_DEV_ROLE, role).apply()
    // 自动跟拍；默认开
    fun autoFollow(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTO_FOLLOW, true)
    fun setAutoFollow(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_AUTO_FOLLOW, on).apply()
    // 用户手动预览旋转（归一到 0..359），默认 90
    fun previewUserRot(ctx: Context): Int = sp(ctx).getInt(KEY_PREVIEW_USER_ROT, 90)
    /**
     * Normalises any angle, including negative ones, into 0..359 before saving: -90 becomes ((-90
     * % 360) + 360) % 360 = 270, and 450 becomes 90.
     */
    fun setPreviewUserRot(ctx: Context, v: Int) = sp(ctx).edit().putInt(KEY_PREVIEW_USER_ROT, ((v % 360) + 360) % 360).apply()

    /**
     * Every getter and setter calls this, so all settings, including the card keys written by
     * setCardCollapsed, share one private file.
     */
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun codec(ctx: Context): Codec {
        val s = sp(ctx).getString(KEY_CODEC, Codec.H264.name) ?: Codec.H264.name
        // valueOf throws on an unknown name, for example one left over from a renamed constant;
        // runCatching turns that into H.264. The other enum getters below use the same pattern.
        return runCatching { Codec.valueOf(s) }.getOrDefault(Codec.H264)
    }
    fun setCodec(ctx: Context, c: Codec) = sp(ctx).edit().putString(KEY_CODEC, c.name).apply()

    // 码率档位（Mbps）按分辨率定：4K/2K 用大码率。
    // 60fps 及以上再 ×2，且不低于该分辨率标称码率的 0.6 倍。
    fun bitrateChoices(ctx: Context): IntArray {
        val r = res(ctx)
        val base = when (r) {
            Res.R2160 -> intArrayOf(30, 40, 50)
            Res.R1440 -> intArrayOf(15, 20, 25)
            else -> BITRATE_CHOICES // R1080/R720
        }
        // Converts 60 % of the resolution's rated bitrate to whole Mbps, rounding down: R1080
        // gives 12_000_000 × 0.6 = 7_200_000, so 7, and R720 gives 2.
        val floorMbps = (r.bitrate * 0.6f).toInt() / 1_000_000
        // Below 60 fps the base table is returned as it is. At 60 fps or more each step is doubled
        // and raised to the floor if needed: for 1080p, 4/6/8 becomes 8/12/16, all above 7.
        return if (fps(ctx) < 60) base else IntArray(base.size) { i -> (base[i] * 2).coerceAtLeast(floorMbps) }
    }
    fun bitrateMbps(ctx: Context): Int {
        val choices = bitrateChoices(ctx)
        val v = sp(ctx).getInt(KEY_BITRATE_MBPS, DEFAULT_BITRATE_MBPS)
        // A stored value that is not one of the current steps, for example the default 6 after
        // switching to 4K at 30 fps (30/40/50), falls back to the middle step, here 40.
        // setBitrateMbps stores any value, so this is the only check.
        return if (v in choices) v else choices[choices.size / 2]
    }
    fun setBitrateMbps(ctx: Context, mbps: Int) = sp(ctx).edit().putInt(KEY_BITRATE_MBPS, mbps).apply()

    fun fps(ctx: Context): Int {
        val v = sp(ctx).getInt(KEY_FPS, DEFAULT_FPS)
        val fpsChoices = fpsChoices(ctx)
        if (fpsChoices.isEmpty()) return DEFAULT_FPS
        // A saved rate that the current resolution does not offer becomes the highest one offered.
        // Since the list depends on res(), changing the resolution can change the frame rate that
        // this returns.
        return if (v in fpsChoices) v else fpsChoices.max()
    }
    fun setFps(ctx: Context, f: Int) = sp(ctx).edit().putInt(KEY_FPS, f).apply()
    /**
     * Gives text such as "30 / 60 fps"; an empty list gives just " fps".
     */
    fun fpsChoiceLabels(ctx: Context): String = fpsChoices(ctx).joinToString(" / ") + " fps"
    fun fpsChoices(ctx: Context): List<Int> = CameraCaps.fpsChoices(ctx, res(ctx))
    fun resChoices(ctx: Context): List<Res> = CameraCaps.resChoices(ctx)
    fun resChoiceLabels(ctx: Context): String = resChoices(ctx).joinToString(" / ") { it.short }

    fun lensId(ctx: Context): String = sp(ctx).getString(KEY_LENS, "") ?: ""
    fun setLensId(ctx: Context, id: String) = sp(ctx).edit().putString(KEY_LENS, id).apply()
    /**
     * Declared for Java callers because CameraCaps.lenses queries the camera; a blank id returns
     * the default-lens label without querying at all.
     */
    @Throws(CameraAccessException::class)
    fun lensName(ctx: Context): String {
        val id = lensId(ctx)
        if (id.isBlank()) return "默认后摄"
        // An id that no longer matches any lens also gets the default label rather than an error.
        return CameraCaps.lenses(ctx).firstOrNull { it.id == id }?.name ?: "默认后摄"
    }

    // 实际码率 = 设定值，但下限为该分辨率标称码率的 0.6 倍
    fun effectiveBitrate(ctx: Context, r: Res): Int {
        val slider = bitrateMbps(ctx) * 1_000_000
        val floor = (r.bitrate * 0.6f).toInt()
        // Uses whichever is larger, the chosen Mbps or 60 % of the rated bitrate: 1080p at 6 Mbps
        // gives 7_200_000, and 4K at 30 Mbps keeps 30_000_000 because the floor there is
        // 24_000_000.
        return if (slider < floor) floor else slider
    }

    // 估算每秒写入字节数（视频 + 音频）
    fun estBytesPerSec(ctx: Context): Long = (bitrateMbps(ctx) * 1_000_000L + AUDIO_BITRATE) / 8L

    fun exposure(ctx: Context): Exposure {
        val s = sp(ctx).getString(KEY_EXPOSURE, Exposure.AUTO.name) ?: Exposure.AUTO.name
        return runCatching { Exposure.valueOf(s) }.getOrDefault(Exposure.AUTO)
    }
    fun setExposure(ctx: Context, e: Exposure) = sp(ctx).edit().putString(KEY_EXPOSURE, e.name).apply()

    fun isoLimit(ctx: Context): Int {
        val v = sp(ctx).getInt(KEY_ISO_LIMIT, 0)
        // Only 0, 1600 and 3200 are accepted; the setter stores any number, so anything else reads
        // back as 0, meaning no limit. micGainDb and autoLockMin below check their values the same
        // way.
        return if (v in ISO_LIMITS) v else 0
    }
    fun setIsoLimit(ctx: Context, iso: Int) = sp(ctx).edit().putInt(KEY_ISO_LIMIT, iso).apply()

    fun whiteBalance(ctx: Context): WhiteBalance {
        val s = sp(ctx).getString(KEY_WB, WhiteBalance.AUTO.name) ?: WhiteBalance.AUTO.name
        return runCatching { WhiteBalance.valueOf(s) }.getOrDefault(WhiteBalance.AUTO)
    }
    fun setWhiteBalance(ctx: Context, w: WhiteBalance) = sp(ctx).edit().putString(KEY_WB, w.name).apply()

    fun focusLock(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_FOCUS_LOCK, false)
    fun setFocusLock(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_FOCUS_LOCK, on).apply()

    fun stabilize(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_STABILIZE, false)
    fun setStabilize(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_STABILIZE, on).apply()

    fun micSource(ctx: Context): MicSource {
        val s = sp(ctx).getString(KEY_MIC_SOURCE, MicSource.BUILTIN.name) ?: MicSource.BUILTIN.name
        return runCatching { MicSource.valueOf(s) }.getOrDefault(MicSource.BUILTIN)
    }
    fun setMicSource(ctx: Context, s: MicSource) = sp(ctx).edit().putString(KEY_MIC_SOURCE, s.name).apply()

    fun micGainDb(ctx: Context): Int {
        val v = sp(ctx).getInt(KEY_MIC_GAIN, 0)
        return if (v in MIC_GAINS) v else 0
    }
    fun setMicGainDb(ctx: Context, db: Int) = sp(ctx).edit().putInt(KEY_MIC_GAIN, db).apply()
    fun micGainFactor(ctx: Context): Float {
        // Turns decibels into an amplitude factor, 10^(dB/20): 6 dB gives about 1.995, 12 dB about
        // 3.981, and 0 or less gives exactly 1.
        val db = micGainDb(ctx); return if (db <= 0) 1f else Math.pow(10.0, db / 20.0).toFloat()
    }

    fun noiseSuppress(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_NOISE_SUPPRESS, true)
    fun setNoiseSuppress(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_NOISE_SUPPRESS, on).apply()

    fun muteDuringRec(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_MUTE_IN_REC, false)
    fun setMuteDuringRec(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_MUTE_IN_REC, on).apply()

    fun voicePrompt(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_VOICE_PROMPT, true)
    fun setVoicePrompt(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_VOICE_PROMPT, on).apply()

    fun burnTimecode(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_BURN_TIMECODE, true)
    fun setBurnTimecode(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_BURN_TIMECODE, on).apply()
    fun burnScore(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_BURN_SCORE, true)
    fun setBurnScore(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_BURN_SCORE, on).apply()

    fun overlayPos(ctx: Context): OverlayPos {
        val s = sp(ctx).getString(KEY_OVERLAY_POS, OverlayPos.LEFT.name) ?: OverlayPos.LEFT.name
        return runCatching { OverlayPos.valueOf(s) }.getOrDefault(OverlayPos.LEFT)
    }
    fun setOverlayPos(ctx: Context, p: OverlayPos) = sp(ctx).edit().putString(KEY_OVERLAY_POS, p.name).apply()

    fun preset(ctx: Context): Preset {
        val s = sp(ctx).getString(KEY_PRESET, Preset.DAY.name) ?: Preset.DAY.name
        return runCatching { Preset.valueOf(s) }.getOrDefault(Preset.DAY)
    }
    fun setPreset(ctx: Context, p: Preset) = sp(ctx).edit().putString(KEY_PRESET, p.name).apply()
    // 把方案标成"自定义"
    fun markCustom(ctx: Context) = setPreset(ctx, Preset.CUSTOM)
    // 重置相机参数到默认（1080p / 30fps / 6Mbps / H.264）：分辨率/帧率/码率/编码/镜头/曝光/ISO/白平衡/锁焦/防抖/方案
    // 不动存储位置/球场/直播/设备密码等。
    fun resetCameraDefaults(ctx: Context) {
        // Writes every camera key in one editor and one apply(), so readers never see a mix of old
        // and new values. It clears the lens id, so lensName reports the default lens, and
        // switches stabilization on.
        sp(ctx).edit()
            .putString(KEY_RES, Res.R1080.name)
            .putInt(KEY_FPS, DEFAULT_FPS)
            .putInt(KEY_BITRATE_MBPS, DEFAULT_BITRATE_MBPS)
            .putString(KEY_CODEC, Codec.H264.name)
            .putString(KEY_LENS, "")
            .putString(KEY_EXPOSURE, Exposure.AUTO.name)
            .putInt(KEY_ISO_LIMIT, 0)
            .putString(KEY_WB, WhiteBalance.AUTO.name)
            .putBoolean(KEY_FOCUS_LOCK, false)
            .putBoolean(KEY_STABILIZE, true)
            .putString(KEY_PRESET, Preset.DAY.name)
            .apply()
    }

    fun storage(ctx: Context): Storage {
        val s = sp(ctx).getString(KEY_STORAGE, Storage.INTERNAL.name) ?: Storage.INTERNAL.name
        return runCatching { Storage.valueOf(s) }.getOrDefault(Storage.INTERNAL)
    }
    fun setStorage(ctx: Context, s: Storage) = sp(ctx).edit().putString(KEY_STORAGE, s.name).apply()

    // 是否显示上传差异，默认开
    fun showUploadDiff(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_SHOW_UPLOAD_DIFF, true)
    fun setShowUploadDiff(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_SHOW_UPLOAD_DIFF, on).apply()

    fun previewMode(ctx: Context): PreviewMode {
        // When nothing is saved, preview is off.
        val s = sp(ctx).getString(KEY_PREVIEW_MODE, PreviewMode.OFF.name) ?: PreviewMode.OFF.name
        return runCatching { PreviewMode.valueOf(s) }.getOrDefault(PreviewMode.OFF)
    }
    fun setPreviewMode(ctx: Context, m: PreviewMode) = sp(ctx).edit().putString(KEY_PREVIEW_MODE, m.name).apply()

    // ===== 定时开拍 =====
    fun timedRecEnabled(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_TIMED_REC_ON, false)
    fun setTimedRecEnabled(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_TIMED_REC_ON, on).apply()
    /**
     * Returns epoch milliseconds; 0 means nothing is scheduled, and friendlyAt shows 0 as the "not
     * set" label.
     */
    fun timedRecAt(ctx: Context): Long = sp(ctx).getLong(KEY_TIMED_REC_AT, 0L)
    fun setTimedRecAt(ctx: Context, at: Long) = sp(ctx).edit().putLong(KEY_TIMED_REC_AT, at).apply()

    // 把 HH:mm 换成具体时间戳：若今天该时刻已过，则顺延到明天
    fun nextAtFor(hour: Int, minute: Int): Long {
        // Uses the device's current time zone and today's date, with the seconds and milliseconds
        // set to zero.
        val c = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // A time equal to now also counts as passed. Calendar.add carries over month and year
        // ends, so 23:30 asked for at 23:45 on the last day of a year gives 23:30 on the first day
        // of the next.
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }
    // 友好显示：今天/明天/月-日 + HH:mm
    fun friendlyAt(at: Long): String {
        if (at <= 0L) return "未设定"
        // Times that are zero or negative return early above, so only real timestamps reach this
        // point.
        val c = Calendar.getInstance().apply { timeInMillis = at }
        val hm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // Two times are the same day when year and day-of-year both match, using the local
        // calendar.
        fun sameDay(other: Calendar) =
            c.get(Calendar.YEAR) == other.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
        val today = Calendar.getInstance()
        if (sameDay(today)) return "今天 $hm"
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        if (sameDay(tomorrow)) return "明天 $hm"
        // Times that are neither today nor tomorrow, including past ones, show month and day
        // without the year, as in "03-07 09:05".
        return String.format("%02d-%02d ", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) + hm
    }

    // 录制时保持亮屏，默认开
    fun keepOnWhileRec(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_KEEP_ON_WHILE_REC, true)
    fun setKeepOnWhileRec(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_KEEP_ON_WHILE_REC, on).apply()

    // 循环息屏间隔（分钟）：0=关；只接受 AUTO_LOCK_CHOICES 中的值
    fun autoLockMin(ctx: Context): Int {
        val v = sp(ctx).getInt(KEY_AUTO_LOCK, 0)
        // Only 0, 1 or 5 minutes pass; any other stored value switches the cycle off.
        return if (v in AUTO_LOCK_CHOICES) v else 0
    }
    fun setAutoLockMin(ctx: Context, m: Int) = sp(ctx).edit().putInt(KEY_AUTO_LOCK, m).apply()

    // 真锁开关，默认关
    fun realLock(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_REAL_LOCK, false)
    fun setRealLock(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_REAL_LOCK, on).apply()

    // 低电量自动停拍，默认开
    fun stopOnLowBattery(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_STOP_ON_LOW_BAT, true)
    fun setStopOnLowBattery(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_STOP_ON_LOW_BAT, on).apply()
    // 上报电量，默认开
    fun reportBattery(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_REPORT_BAT, true)
    fun setReportBattery(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_REPORT_BAT, on).apply()

    // 开拍时自动推送，默认开
    fun autoPushOnStart(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTO_PUSH, true)
    fun setAutoPushOnStart(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_AUTO_PUSH, on).apply()

    // 自动对时，默认开
    fun autoSyncClock(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTO_SYNC, true)
    fun setAutoSyncClock(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(KEY_AUTO_SYNC, on).apply()

    // 设置页卡片折叠状态（默认折叠）
    fun cardCollapsed(ctx: Context, key: String, def: Boolean = true): Boolean =
        sp(ctx).getBoolean(key, def)
    fun setCardCollapsed(ctx: Context, key: String, collapsed: Boolean) =
        sp(ctx).edit().putBoolean(key, collapsed).apply()

    // 记住设置页停在哪个标签
    fun settingsTab(ctx: Context): Int = sp(ctx).getInt(KEY_SETTINGS_TAB, 0)
    /**
     * The index is stored without a range check; the caller must handle a tab number it does not
     * know.
     */
    fun setSettingsTab(ctx: Context, tab: Int) = sp(ctx).edit().putInt(KEY_SETTINGS_TAB, tab).apply()
}
