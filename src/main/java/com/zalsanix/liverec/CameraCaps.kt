/*
 * Probes every Camera2 camera, classifies it as ultra-wide, main, tele, front or other, and works
 * out which preset resolutions and frame rates it can record. A rate is kept only if the camera's
 * minimum frame duration allows it and an AVC encoder accepts it; 60 fps also needs a fixed
 * [60,60] AE range. lenses() reads memCache first, then the string persisted in Config.sp, and
 * otherwise calls probe(), which saves its result through save(). resChoices and fpsChoices pick
 * the configured lens, or the usable lens with the most caps, and fall back to FALLBACK_RES or
 * DEFAULT_FPS. summary renders the same data as a text report.
 */
package com.zalsanix.liverec

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.util.Size
import android.util.SizeF
import java.util.Locale
import kotlin.math.atan
import kotlin.math.sqrt

/**
 * 实测手机摄像头能力，产出"本机不同镜头 / 分辨率 / 帧率"的真实可用清单。
 *
 * 每一档都要过两道检查才放行：
 *   1. 编码器能不能编这个尺寸×帧率（MediaCodecList 查）
 *   2. 相机声明的最小帧时长允许这个帧率；60fps 另外要求有 [60,60] 这类固定帧率档
 * 结果缓存在内存和 Config.sp 里，避免每次都重新扫。
 */
object CameraCaps {

    private const val TAG = "liverec-caps"
    /**
     * Preference key for the string that save() writes and cached() parses; both must agree on the
     * field layout.
     */
    private const val KEY_CAPS = "camera_caps_v3"

    /** 单档分辨率的能力：可选帧率 fps。 */
    data class ResCap(val res: Config.Res, val fps: List<Int>)

    /** 一颗（逻辑）镜头：焦距 / 视场角 / 各档能力。name 是按种类编号的中文标签（主摄 / 超广角1 …）。 */
    data class LensCap(
        val id: String,
        val name: String,
        val kind: LensKind,
        val focalMm: Float,
        /** 对角视场角（度），0=未知。 */
        val fovDeg: Int,
        /** 底层这颗逻辑镜头暴露了几颗物理镜头。 */
        val physicalCount: Int,
        val caps: List<ResCap>,
        /** 高速录像帧率（只探测 720p@240）。 */
        val slowmo: List<Int> = emptyList(),
    ) {
        /**
         * The fallback lens has a blank id, so it is never usable and the choice functions skip
         * it.
         */
        val usable: Boolean get() = id.isNotBlank() && caps.isNotEmpty()
        val resList: List<Config.Res> get() = caps.map { it.res }
        /**
         * Returns an empty list when res is not among caps.
         */
        fun fpsFor(res: Config.Res): List<Int> = caps.firstOrNull { it.res == res }?.fps ?: emptyList()
    }

    /**
     * order sets where each kind appears in the named list that probe builds; label is the name
     * prefix, and a number is appended when a kind has several lenses.
     */
    enum class LensKind(val label: String, val order: Int) {
        ULTRA_WIDE("超广角", 0), MAIN("主摄", 1), TELE("长焦", 2), FRONT("前摄", 3), OTHER("其它", 4)
    }

    /** 参与"能不能编"判定用的帧率档。60 只在编码器也认的前提下才可能出现在最终列表里。 */
    private val FPS_CHOICES = listOf(60, 30)

    /** 取不到任何相机能力时的保底：主摄 1080/720 各 30fps。 */
    private val FALLBACK_RES = listOf(Config.Res.R1080, Config.Res.R720)
    /**
     * Returned when probing cannot read any camera; it is not persisted or put in memCache, so the
     * next lenses() call probes again.
     */
    private val FALLBACK_LENSES: List<LensCap> = listOf(
        LensCap(
            "", "主摄", LensKind.MAIN, 0f, 0, 1,
            FALLBACK_RES.map { ResCap(it, listOf(Config.DEFAULT_FPS)) },
        )
    )

    /**
     * Volatile so writes from lenses, refresh and save are visible across threads; there is no
     * lock, so two concurrent first calls may both probe.
     */
    @Volatile
    private var memCache: List<LensCap>? = null

    /** 取镜头能力清单：内存→持久化→现场探测。 */
    fun lenses(ctx: Context): List<LensCap> {
        // An empty cached list is treated like a miss and falls through.
        memCache?.let { if (it.isNotEmpty()) return it }
        cached(ctx)?.let { if (it.isNotEmpty()) { memCache = it; return it } }
        // A successful probe fills memCache inside save(); a fallback result does not.
        return probe(ctx, persist = true)
    }

    /** 强制重新探测。 */
    fun refresh(ctx: Context): List<LensCap> {
        // If the new probe ends in fallback, the old persisted string is left as it was, and a
        // later lenses() call will read it back.
        memCache = null
        return probe(ctx, persist = true)
    }

    /** 当前已选镜头支持的档位列表。 */
    fun resChoices(ctx: Context): List<Config.Res> = runCatching {
        // The selection rule is shared with fpsChoices. For example, if the saved id points at a
        // front lens with no caps, the usable back lens with the most ResCap entries is chosen
        // instead.
        val all = lenses(ctx)
        val cur = Config.lensId(ctx)
        (all.firstOrNull { it.id == cur && it.usable } ?: all.filter { it.usable }.maxByOrNull { it.caps.size })
            ?.resList?.ifEmpty { null } ?: FALLBACK_RES
    }.getOrDefault(FALLBACK_RES)

    /** 当前已选镜头在 res 档下可用的帧率（降序）。 */
    fun fpsChoices(ctx: Context, res: Config.Res): List<Int> = runCatching {
        val all = lenses(ctx)
        val cur = Config.lensId(ctx)
        val lc = all.firstOrNull { it.id == cur && it.usable } ?: all.filter { it.usable }.maxByOrNull { it.caps.size }
        // Example: 720p caps [60,30] plus slowmo [240] gives [240,60,30] after the merge, distinct
        // and descending sort. Any exception yields [DEFAULT_FPS].
        val normal = lc?.fpsFor(res)?.takeIf { it.isNotEmpty() } ?: listOf(Config.DEFAULT_FPS)
        // 720p 额外并入高速录像帧率
        val slow = if (res == Config.Res.R720 && lc != null) lc.slowmo else emptyList()
        (normal + slow).distinct().sortedDescending()
    }.getOrDefault(listOf(Config.DEFAULT_FPS))

    /** 给定分辨率档和帧率是否有 HEVC 编码器能编。 */
    fun hevcUsable(res: Config.Res, fps: Int): Boolean = encoderSupports(MediaFormat.MIMETYPE_VIDEO_HEVC, res.w, res.h, fps)

    /** 全量体检报告文本（概览 + 镜头档位 + 编码器能力）。 */
    fun summary(ctx: Context): String = runCatching {
        val all = lenses(ctx)
        // The return exits summary itself, because runCatching is inline.
        if (all.isEmpty()) return "没读到任何摄像头（权限被拒？）"
        val sb = StringBuilder()
        sb.append("本机型号 ").append(Build.MODEL).append('\n')
        sb.append("Android ").append(Build.VERSION.RELEASE).append(" · API ").append(Build.VERSION.SDK_INT).append("\n\n")
        all.forEach { lc ->
            sb.append("· ").append(lc.name)
            // A logical camera built from several physical sensors is marked with its physical
            // count.
            if (lc.physicalCount > 1) sb.append("（逻辑多摄，含 ").append(lc.physicalCount).append(" 颗物理镜头）")
            sb.append('\n')
            // fmt gives one decimal, so 5.43 becomes "5.4mm"; 0 or less means the focal length was
            // unreadable.
            val fl = if (lc.focalMm > 0) "${fmt(lc.focalMm)}mm" else "焦距未知"
            sb.append("    ").append(fl)
                .append(if (lc.fovDeg > 0) " · 视场 ${lc.fovDeg}°" else "").append('\n')
            // Lenses without caps, such as front lenses (which are never sized) or lenses without
            // a matching preset size, are still listed but marked as not enabled.
            if (lc.caps.isEmpty()) {
                sb.append("    可用档位：无（本端不启用这颗镜头）\n")
                return@forEach
            }
            sb.append("    可用档位：\n")
            lc.caps.forEach { cap ->
                sb.append("      ").append(cap.res.label).append(' ')
                    .append(cap.res.w).append('x').append(cap.res.h)
                    .append("　").append(cap.fps.joinToString(" / ") { "$it fps" }).append('\n')
            }
        }
        sb.append("\n编码器（逐档实测）：\n")
        // This table does not depend on any lens. Each Res and FPS_CHOICES pair queries AVC and
        // HEVC, and each query builds a fresh MediaCodecList.
        Config.Res.values().forEach { r ->
            sb.append("· ").append(r.label).append(' ').append(r.w).append('x').append(r.h).append("　")
            FPS_CHOICES.forEach { fps ->
                val avc = encoderSupports(MediaFormat.MIMETYPE_VIDEO_AVC, r.w, r.h, fps)
                val hevc = encoderSupports(MediaFormat.MIMETYPE_VIDEO_HEVC, r.w, r.h, fps)
                sb.append(fps).append("fps: ").append(if (avc) "H.264✓" else "H.264✗")
                    .append(' ').append(if (hevc) "H.265✓" else "H.265✗").append("　")
            }
            sb.append('\n')
        }
        sb.append("\n说明：档位已同时通过「相机能跑到该帧率」与「编码器吃得下」两道检查；\n")
            .append("60fps 还要求相机提供 [60,60] 这类**固定帧率档**（变帧率档会让画面忽快忽慢）。\n")
            .append("没列出来的＝这台机器出不了，不是我们没做。")
        sb.toString().trim()
    }.getOrElse { "探测失败：${it.message}" }

    // --- 探测 ---
    private class Raw(val id: String, val ch: CameraCharacteristics, val facing: Int, val focal: Float, val fov: Float, val physicalCount: Int)

    private fun probe(ctx: Context, persist: Boolean): List<LensCap> {
        /**
         * Without a CameraManager, the fallback is returned and nothing is persisted.
         */
        val mgr = runCatching { ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager }.getOrNull()
            ?: return FALLBACK_LENSES

        val raws = ArrayList<Raw>()
        for (id in mgr.cameraIdList) {
            // Each id is read on its own, so one failing camera is logged and skipped instead of
            // aborting the probe.
            runCatching {
                val ch = mgr.getCameraCharacteristics(id)
                // A missing facing value is treated as back-facing.
                val facing = ch.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_BACK
                // Takes the shortest listed focal length, which is the widest setting; 0 if
                // unknown.
                val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: 0f
                val fov = fovOf(focal, ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE))
                val physN = runCatching {
                    // physicalCameraIds needs API 28, so older devices report 1; an exception here
                    // records 0.
                    if (Build.VERSION.SDK_INT >= 28) ch.physicalCameraIds.size else 1
                }.getOrDefault(0)
                raws.add(Raw(id, ch, facing, focal, fov, physN))
            }.onFailure { Log.w(TAG, "characteristics $id 读取失败：${it.message}") }
        }
        /**
         * No readable camera means fallback, not persisted.
         */
        if (raws.isEmpty()) return FALLBACK_LENSES

        // 长焦按"比后置最广那颗窄多少"来判
        val backWidest = raws.filter { it.facing == CameraCharacteristics.LENS_FACING_BACK }
            .maxOfOrNull { it.fov } ?: 0f

        val lenses = raws.map { raw ->
            val kind = kindOf(raw.facing, raw.fov, backWidest)
            // Front lenses get null sizes, so both caps and slowmo stay empty and the lens is
            // unusable. Slowmo is probed only when sizes were read.
            val sizes = if (kind == LensKind.FRONT) null else outputSizes(raw.ch)
            LensCap(
                id = raw.id,
                name = "",
                kind = kind,
                focalMm = raw.focal,
                fovDeg = raw.fov.toInt(),
                physicalCount = raw.physicalCount,
                caps = sizes?.let { supportedCaps(raw.ch, it) } ?: emptyList(),
                slowmo = sizes?.let { highSpeedFpsList(raw.ch) } ?: emptyList(),
            )
        }

        // 中文命名并按 [超广角, 主摄, 长焦, 前摄, 其它] 排序
        val named = buildList {
            // Kinds are walked by order, and within a kind lenses are sorted by fovDeg descending.
            // Two ultra-wides at 120° and 100° become 超广角1 and 超广角2; a lone main lens is just 主摄.
            LensKind.values().sortedBy { it.order }.forEach { kind ->
                lenses.filter { it.kind == kind }.sortedByDescending { it.fovDeg }.forEachIndexed { i, lc ->
                    val tag = kind.label + if (lenses.filter { it.kind == kind }.size == 1) "" else "${i + 1}"
                    add(lc.copy(name = tag))
                }
            }
        }
        Log.i(TAG, "probe done: " + named.joinToString("; ") { "${it.name}#${it.id} fov=${it.fovDeg} caps=${it.caps.joinToString("/") { c -> "${c.res.label}:${c.fps.joinToString(",")}" }}" })
        /**
         * The diagnostic log line also carries ids and physical counts, which the logcat line
         * omits.
         */
        App.logDiag("camera-caps: " + named.joinToString(" | ") { "${it.name}(id=${it.id},fov=${it.fovDeg},phys=${it.physicalCount},caps=${it.caps.joinToString("/") { c -> "${c.res.label}:${c.fps.joinToString(",")}" }})" })
        /**
         * save() also sets memCache, so the next lenses() call returns this list directly.
         */
        if (persist) save(ctx, named)
        return named.ifEmpty { FALLBACK_LENSES }
    }

    /** 按 facing + 相对宽度定角色（超广角/主摄/长焦/前摄）。 */
    private fun kindOf(facing: Int, fov: Float, backWidest: Float): LensKind = when (facing) {
        // External or unknown facing values fall to OTHER.
        CameraCharacteristics.LENS_FACING_FRONT -> LensKind.FRONT
        CameraCharacteristics.LENS_FACING_BACK -> when {
            // An unknown FOV counts as main rather than guessing.
            fov <= 0f -> LensKind.MAIN
            fov >= 95f -> LensKind.ULTRA_WIDE
            // Tele must be at most 55° and at most 72% of the widest back lens. With a widest lens
            // of 110°, a 40° lens is tele (40 ≤ 79.2). With a widest lens of 60°, a 50° lens stays
            // main (50 > 43.2).
            fov <= 55f && backWidest > 0f && fov <= backWidest * 0.72f -> LensKind.TELE
            else -> LensKind.MAIN
        }
        else -> LensKind.OTHER
    }

    /** 由焦距+物理画幅算对角 FOV：2*atan((hypot(w,h)/2)/f)。读不到数据返回 0。 */
    private fun fovOf(focalMm: Float, physical: SizeF?): Float {
        if (focalMm <= 0f || physical == null) return 0f
        // Diagonal of the physical sensor in mm.
        val diag = sqrt((physical.width * physical.width + physical.height * physical.height).toDouble()).toFloat()
        if (diag <= 0f) return 0f
        // Example: a 6.4×4.8 mm sensor has an 8.0 mm diagonal; at 4.0 mm focal length, 2·atan(4/4)
        // = 90°.
        return Math.toDegrees(2.0 * atan((diag / 2.0) / focalMm)).toFloat()
    }

    /** 该颗镜头 MediaCodec 输出尺寸（SCALER_STREAM_CONFIGURATION_MAP）。 */
    private fun outputSizes(ch: CameraCharacteristics): Array<Size>? = runCatching {
        (ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null).getOutputSizes(MediaCodec::class.java)
    }.getOrNull()

    /**
     * 720p 高速录像能否给到固定 [240,240]：依次问高速配置 map 和主 map，横竖两种 720p 尺寸都试，
     * 命中返回 [240]，否则空列表；结果写进诊断日志。
     */
    private fun highSpeedFpsList(ch: CameraCharacteristics): List<Int> = runCatching {
        // The set keeps insertion order and drops duplicates, since highSpeedConfigMap can fall
        // back to the same main map.
        val maps = LinkedHashSet<StreamConfigurationMap>()   // 去重，高速配置 map 排在前面
        highSpeedConfigMap(ch)?.let { maps.add(it) }
        ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.let { maps.add(it) }
        val testSizes = listOf(Size(1280, 720), Size(720, 1280))
        val allSizesOut = StringBuilder()
        for (cfg in maps) {
            // 该 map 声明的高速尺寸，只用于诊断日志
            val sizes: List<Size> = runCatching { cfg.highSpeedVideoSizes?.toList().orEmpty() }.getOrDefault(emptyList())
            if (sizes.isNotEmpty()) allSizesOut.append(sizes.joinToString("/") { "${it.width}x${it.height}" }).append(' ')
            for (size in testSizes) {
                // hfMatch only feeds the log line; the decision rests on the fps ranges.
                val hfMatch = sizes.any { it.width == size.width && it.height == size.height }
                // 该尺寸不在高速列表里时会抛异常，按"不支持"处理
                val support = runCatching { cfg.getHighSpeedVideoFpsRangesFor(size) }.getOrNull()
                // Only a fixed range whose lower and upper both equal SLOWMO_FPS counts; a
                // variable range up to that rate does not.
                val has240 = support?.any { it.lower == Config.SLOWMO_FPS && it.upper == Config.SLOWMO_FPS } == true
                if (has240) {
                    App.logDiag("camera-caps: highSpeed 720p@240 命中 size=${size.width}x${size.height} isHsSize=$hfMatch src=${if (cfg === maps.first()) "hs-key" else "main"}")
                    // The first hit ends the search; any exception in the whole routine yields an
                    // empty list.
                    return listOf(Config.SLOWMO_FPS)
                }
            }
        }
        // Logs the miss together with every high-speed size seen, to help diagnose devices.
        App.logDiag("camera-caps: highSpeed 720p@240 未命中 maps=${maps.size} hsSizes=[${allSizesOut}]")
        emptyList<Int>()
    }.getOrDefault(emptyList())

    /** 在可用尺寸里挑出我们预设档（1080/720 等）拿可用帧率。 */
    private fun supportedCaps(ch: CameraCharacteristics, sizes: Array<Size>): List<ResCap> {
        val out = ArrayList<ResCap>()
        for (r in Config.Res.values()) {
            // Only exact landscape width×height matches count; presets without a matching size are
            // skipped.
            val sz = sizes.firstOrNull { it.width == r.w && it.height == r.h } ?: continue
            val fps = fpsListFor(ch, sz)
            // fpsListFor never returns empty, so every matched size is added, at worst with
            // DEFAULT_FPS.
            if (fps.isNotEmpty()) out.add(ResCap(r, fps))
        }
        return out
    }

    /**
     * 该分辨率档上能用的帧率：最小帧时长允许、AVC 编码器吃得下，60 另需相机有固定 60 帧率档；
     * 一档都不行时给 [30]。
     */
    private fun fpsListFor(ch: CameraCharacteristics, sz: Size): List<Int> {
        // 60fps 只认固定帧率档（[60,60]）；变帧率档会让画面忽快忽慢
        val fixed = fixedFpsSet(ch)
        // FPS_CHOICES order keeps the result descending. Example: duration and encoder both allow
        // 60, but the fixed set is {30}, so 60 is dropped and the result is [30].
        return FPS_CHOICES.filter { fps ->
            durationAllows(ch, sz, fps)
                && encoderSupports(MediaFormat.MIMETYPE_VIDEO_AVC, sz.width, sz.height, fps)
                && (fps < 60 || fixed?.contains(fps) == true)
        }.ifEmpty { listOf(Config.DEFAULT_FPS) }
    }

    /** AE 目标帧率范围里 lower == upper 的固定帧率集合；读不到返回 null。 */
    private fun fixedFpsSet(ch: CameraCharacteristics): Set<Int>? = runCatching {
        // Ranges [15,30], [30,30] and [60,60] give {30,60}.
        ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.filter { it.lower == it.upper }
            ?.map { it.upper }
            ?.toSet()
    }.getOrNull()

    /** getOutputMinFrameDuration(MediaCodec.class, size) 是否 ≤ 该帧率的帧间隔；读不到按允许处理。 */
    private fun durationAllows(ch: CameraCharacteristics, sz: Size, fps: Int): Boolean = runCatching {
        // With no map, the duration test passes.
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return true
        val out = map.getOutputMinFrameDuration(MediaCodec::class.java, sz) // 0 表示未知
        // Integer division: 1e9/60 = 16_666_666 ns. A minimum of 16_666_666 passes at 60 fps;
        // 33_333_333 passes only at 30.
        out <= 0L || out <= 1_000_000_000L / fps
    }.getOrDefault(true)

    /** 系统里有没有能编 这尺寸 + 帧率的 codec。 */
    private fun encoderSupports(mime: String, w: Int, h: Int, fps: Int): Boolean {
        return runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                if (!info.isEncoder || (Build.VERSION.SDK_INT >= 29 && info.isAlias)) return@any false
                if (!info.supportedTypes.any { it.equals(mime, ignoreCase = true) }) return@any false
                runCatching {
                    // A codec whose capabilities throw, or that has no video capabilities, counts
                    // as unable.
                    val vc = info.getCapabilitiesForType(mime).videoCapabilities ?: return@any false
                    // Both the size and the maximum frame rate at exactly that size must fit.
                    vc.isSizeSupported(w, h) && vc.getSupportedFrameRatesFor(w, h).upper >= fps
                }.getOrDefault(false)
            }
        }.getOrDefault(false)
    }

    // --- 持久化（存 Config.sp）---
    private fun save(ctx: Context, all: List<LensCap>) {
        memCache = all
        // Lenses are joined by ';' and fields by '|'. caps is "RES:fps,fps" joined by '@', and
        // slowmo is a comma list.
        val s = all.joinToString(";") { lc ->
            val caps = lc.caps.joinToString("@") { c -> "${c.res.name}:${c.fps.joinToString(",")}" }
            // The focal length is stored ×10 and truncated, so 5.43 mm is stored as 54 and read
            // back as 5.4.
            listOf(lc.id, lc.name, lc.kind.name, (lc.focalMm * 10).toInt().toString(), lc.fovDeg.toString(), lc.physicalCount.toString(), caps, lc.slowmo.joinToString(",")).joinToString("|")
        }
        // apply() writes asynchronously; memCache already holds the list.
        Config.sp(ctx).edit().putString(KEY_CAPS, s).apply()
    }

    private fun cached(ctx: Context): List<LensCap>? = runCatching {
        val s = Config.sp(ctx).getString(KEY_CAPS, "").orEmpty()
        // A blank value returns null so lenses() goes on to probe.
        if (s.isBlank()) return@runCatching null
        s.split(";").filter { it.isNotBlank() }.map { seg ->
            val p = seg.split("|")
            // A malformed segment throws, and runCatching turns the whole cache into null, which
            // forces a re-probe.
            require(p.size >= 7) { "字段数不对：${p.size}" }
            val caps = p[6].split("@").filter { it.isNotBlank() }.mapNotNull { capSeg ->
                val sp = capSeg.split(":")
                if (sp.size < 2) return@mapNotNull null
                // Unknown Res names are dropped rather than failing the lens.
                val r = runCatching { Config.Res.valueOf(sp[0]) }.getOrNull() ?: return@mapNotNull null
                val fps = sp[1].split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }.sortedDescending()
                if (fps.isEmpty()) null else ResCap(r, fps)
            }.sortedByDescending { it.res.pixels }
            // A bad kind name or non-numeric field throws and invalidates the cache; slowmo, the
            // eighth field, is optional.
            LensCap(p[0], p[1], LensKind.valueOf(p[2]), p[3].toInt() / 10f, p[4].toInt(), p[5].toInt(), caps,
                if (p.size >= 8) p[7].split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }.distinct() else emptyList())
        }
    }.getOrNull()

    /**
     * Locale.US keeps '.' as the decimal separator on every device locale.
     */
    private fun fmt(v: Float): String = String.format(Locale.US, "%.1f", v)

    /**
     * 读"高速录像配置"map，依次尝试（出错或为空都往下走）：
     *   1. 按名字构造的 android.scaler.availableHighSpeedVideoConfigurations key；
     *   2. 反射取 SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS 静态字段；
     *   3. 以上都没 → 回主 StreamConfigurationMap。
     */
    fun highSpeedConfigMap(ch: CameraCharacteristics): StreamConfigurationMap? {
        // ① 按名字构造 key（老系统上没有这个构造器，异常在这里接住）
        runCatching {
            // The return inside inline runCatching exits the function directly; an exception or
            // null value moves on to the next attempt.
            val key = CameraCharacteristics.Key<StreamConfigurationMap>("android.scaler.availableHighSpeedVideoConfigurations", StreamConfigurationMap::class.java)
            ch.get(key)?.let { return it }
        }
        // ② 反射取常量
        runCatching {
            // If the field is absent, getField throws and the attempt is skipped.
            @Suppress("UNCHECKED_CAST")
            val key = CameraCharacteristics::class.java.getField("SCALER_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS").get(null) as CameraCharacteristics.Key<StreamConfigurationMap>
            ch.get(key)?.let { return it }
        }
        // ③ 回主 map
        return ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    }
}
