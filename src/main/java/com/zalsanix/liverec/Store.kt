/*
 * Lays out where screen recordings go on disk, names each recorded file, and keeps the JSON side
 * files that describe a recording. outDir builds and creates the folder, from a MatchCtx when one
 * is given and otherwise from today's date plus the venue and court settings; sliceName, audioName
 * and manifestFile then name the files inside it. ensureManifest has to run before appendSegment,
 * appendAudio and the mark-uploaded methods, because each of those parses the existing manifest
 * first and does nothing when it cannot. Slow-motion mark files go through appendSlowMoMark, then
 * finalizeSlowMoMarks, then refineSlowMoMarksWithEvents. Every use of the three shared formatters
 * sits inside a synchronized block.
 */
package com.zalsanix.liverec

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 录屏文件的存储规则：
 *   有比赛上下文：<Movies>/rec.example/video/{日期}/{场馆ID}/{报名码}/{场地}/{局号}/
 *   无比赛上下文：<Movies>/rec.example/video/{日期}/{场馆ID}/{场地}/
 *
 * 文件命名：
 *   - 有比赛：前缀 `{报名码}_{局号}`（报名码为空时用 "0"）
 *     片段 `{基}_{NN}.mp4`，音频 `{基}.m4a`，信息文件 `{基}.json`，慢镜信息文件 `{基}_slomo.json`
 *   - 无比赛：片段 `{yyyyMMdd}_{HHmmss}_{HHmmss}_{会话ID}.mp4`，
 *     音频 `audio_{yyyyMMdd}_{HHmmss}_{会话ID}.m4a`，信息文件 `manifest_{会话ID}.json`
 *
 * 存储根用 app 专属 Movies 目录（`getExternalFilesDir(DIRECTORY_MOVIES)`），取不到时退回 filesDir/Movies。
 */
object Store {
    /**
     * Locale.US keeps the digits ASCII whatever the device language is. No time zone is set, so
     * every formatted date and time is in the device's default zone.
     */
    private val FMT_DATE = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val FMT_TIME = SimpleDateFormat("HHmmss", Locale.US)
    /**
     * The same pattern both writes the *_at_local strings and parses event recorded_at values in
     * parseFullMs, so event times must use this exact layout to be read back.
     */
    private val FMT_FULL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /** 本场文件的共享前缀 `{报名码}_{局号}`；报名码为空时用 "0"。 */
    fun matchFileBase(m: MatchCtx): String {
        // ifBlank also catches whitespace-only codes. Example: accessCode " " with gameNo 3 gives
        // "0_3". gameNo is used as given here, while outDir puts a game value ≤ 0 into folder 1,
        // so gameNo 0 yields files named 0_0… inside folder 1.
        val acc = m.accessCode.ifBlank { "0" }
        return "${acc}_${m.gameNo}"
    }

    /**
     * There are 36 symbols, so four picks give 36^4 = 1,679,616 possible IDs. Nothing checks a new
     * ID against IDs already on disk.
     */
    private val ALPHABET: List<Char> = ('A'..'Z') + ('0'..'9')

    /** 这次录屏的会话 ID：4 位 A–Z0–9 随机码。 */
    fun newSessionId(): String =
        (1..4).map { ALPHABET[Random.nextInt(ALPHABET.size)] }.joinToString("")

    /**
     * Eight digits in the default time zone; used only for folders in the no-match layout.
     */
    fun dateFolder(epochMs: Long = System.currentTimeMillis()): String =
        synchronized(FMT_DATE) { FMT_DATE.format(Date(epochMs)) }

    /**
     * 录屏输出目录（不存在时创建）。
     *
     * - 无 match：`{日期}/{场馆ID}/{场地}/`
     * - 有 match：`{比赛日}/{场馆ID}/{报名码}/{场地}/{局号}/`
     *   场馆 ID、场地缺省时取设置值；报名码缺失时用 "0"；局号无有效值时用 1。
     */
    fun outDir(ctx: Context, epochMs: Long = System.currentTimeMillis(),
               match: MatchCtx? = null): File {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // filesDir/Movies then takes its place. videoRoot repeats this choice, so the folders
        // created here fall under its root.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, "Movies")
        val venueId = Config.venueId(ctx)                 // 场馆 ID（设置值）
        val court = Config.court(ctx)                     // 场地（设置值）
        // With a match, the date folder comes from match.date exactly as stored. epochMs only
        // matters in the no-match branch.
        val sub = if (match != null) {
            val v = if (match.venueId > 0) match.venueId else venueId
            val c = if (match.court > 0) match.court else court
            // A value ≤ 0 falls back to the setting, or to game 1. Example: venueId 0, court 5,
            // gameNo 0 and a blank code, with a venue setting of 12, gives
            // rec.example/video/{date}/12/0/5/1.
            val g = if (match.gameNo > 0) match.gameNo else 1
            // accessCode 为空时用 "0"
            val acc = match.accessCode.ifBlank { "0" }
            "rec.example/video/${match.date}/$v/$acc/$c/$g"
        } else {
            "rec.example/video/${dateFolder(epochMs)}/$venueId/$court"
        }
        val dir = File(base, sub)
        // The result of mkdirs is ignored, so when creation fails the returned File may not exist
        // and later writes into it fail.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 下一个可用局号 = 已用局号的最大值 + 1。
     * 扫描范围：
     *   - dir 下名字为纯数字的子目录
     *   - dir 树下以 `{报名码}_` 开头的文件，取前缀后第一个 `_` 或 `.` 之前的数字
     */
    fun nextGameNo(dir: File, accessCode: String): Int {
        // Blank codes map to "0" just as in matchFileBase, so the prefix matches the names written
        // for that code.
        val cur = accessCode.ifBlank { "0" }
        val prefix = "${cur}_"
        var maxNo = 0

        // 纯数字命名的子目录
        dir.listFiles()?.forEach { child ->
            if (!child.isDirectory) return@forEach
            // Only immediate children whose whole name parses as an integer count; "03" counts as
            // 3, and a name like "3a" is ignored.
            child.name.toIntOrNull()?.takeIf { it > maxNo }?.let { maxNo = it }
        }

        // 所有以前缀开头的文件（含子目录）
        dir.walkTopDown().asSequence().filter { it.isFile }.forEach { f ->
            val nm = f.name
            // The underscore in the prefix keeps code "A1" from matching files of code "A1B".
            if (!nm.startsWith(prefix)) return@forEach
            val tail = nm.substring(prefix.length)
            // The number is cut at the first '_' or '.'. With prefix "A1B_", "A1B_4_02.mp4",
            // "A1B_4.m4a" and "A1B_4_slomo.json" all give 4, while "A1B_x.json" gives null and is
            // skipped.
            val seg = tail.substringBefore('_').substringBefore('.').toIntOrNull()
            if (seg != null && seg > maxNo) maxNo = seg
        }
        // An empty or missing dir leaves maxNo at 0, so the first game is 1.
        return maxNo + 1
    }

    /** 本场根目录 = <Movies>/rec.example/video/{比赛日}/{场馆ID}/{报名码}/{场地} */
    fun matchRoot(ctx: Context, m: MatchCtx): File {
        // Uses the same fallbacks as outDir's match branch but leaves off the game folder, so for
        // gameNo > 0 this is the parent of outDir's folder. The folder is not created here.
        val v = if (m.venueId > 0) m.venueId else Config.venueId(ctx)
        val c = if (m.court > 0) m.court else Config.court(ctx)
        return File(videoRoot(ctx),
            "${m.date}/$v/${m.accessCode.ifBlank { "0" }}/$c")
    }

    /** app 专属视频根（Movies 根 + rec.example/video）——所有清理的安全域。 */
    fun videoRoot(ctx: Context): File {
        // This must stay the same base as in outDir; otherwise the wipe methods would look at a
        // different tree than the one recordings go into.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(ctx.filesDir, "Movies")
        return File(base, "rec.example/video")
    }

    /** f 是否在 videoRoot 之内（canonical 比较；出异常一律当越界）。 */
    private fun underVideoRoot(ctx: Context, f: File): Boolean = try {
        // canonicalFile resolves symlinks and ".." segments, so a path that leaves the root
        // through either one fails the prefix test.
        val root = videoRoot(ctx).canonicalFile
        // The root plus separator must be a prefix, so the root itself is rejected, and so is a
        // sibling such as ".../video2". An I/O error during canonicalization counts as outside.
        val p = f.canonicalFile.absolutePath
        // 额外护栏：根路径须以 rec.example/video 结尾
        root.absolutePath.endsWith("rec.example/video") &&
            p.startsWith(root.absolutePath + File.separator)
    } catch (e: Exception) { false }

    /** 清理前预览：video 根下 (目录数, 文件数, 文件总字节)——跳过根本身。 */
    data class WipeStat(val dirs: Int, val files: Int, val bytes: Long)
    /**
     * Counts only items that pass underVideoRoot, so a symlink pointing out of the root is not
     * counted.
     */
    fun inspectVideoRoot(ctx: Context): WipeStat {
        val root = videoRoot(ctx)
        /**
         * A missing root, or a plain file in its place, reports all zeros.
         */
        if (!root.isDirectory) return WipeStat(0, 0, 0)
        var d = 0; var f = 0; var b = 0L
        /**
         * The whole walk sits inside runCatching, so an exception stops counting early and returns
         * the partial totals.
         */
        runCatching {
            root.walkTopDown().forEach {
                // Each item canonicalizes both the root and itself, so the cost grows with the
                // size of the tree.
                if (it == root || !underVideoRoot(ctx, it)) return@forEach
                if (it.isDirectory) d++ else { f++; b += it.length() }
            }
        }
        return WipeStat(d, f, b)
    }

    /** 清空 video 根下所有文件夹+文件（保留根本身）。
     *  每一项删除前都做 underVideoRoot 校验，不在根内的跳过并记 refused=true。 */
    data class WipeResult(val files: Int, val bytes: Long, val refused: Boolean)
    /**
     * Files are counted only when deleted; directories are removed where possible but never
     * counted.
     */
    fun wipeVideoRoot(ctx: Context): WipeResult {
        val root = videoRoot(ctx)
        if (!root.isDirectory) return WipeResult(0, 0, false)
        var f = 0; var b = 0L; var refused = false
        runCatching {
            // walkBottomUp visits a folder's contents before the folder itself. By the time a
            // folder comes up its files are gone, so File.delete, which only removes empty
            // folders, can succeed.
            root.walkBottomUp().forEach {
                // 起点根本身不动；其他每项先验证在 video 根内
                if (it == root) return@forEach
                // A refused item stays, so every folder above it stays non-empty and its delete
                // fails quietly.
                if (!underVideoRoot(ctx, it)) { refused = true; return@forEach }
                if (it.isDirectory) {
                    runCatching { it.delete() }
                } else {
                    // The size is read before deleting, because length() of a deleted file is 0.
                    val sz = it.length()
                    // Bytes are added only when delete returns true, so files that cannot be
                    // deleted are not counted.
                    if (runCatching { it.delete() }.getOrDefault(false)) { f++; b += sz }
                }
            }
        }
        return WipeResult(f, b, refused)
    }

    /** video 根显示文本（提示用，略去 app 私有路径前缀）。 */
    fun videoRootDisplay(): String = "…/Movies/rec.example/video"

    /** 已录段数：数目录里现存的 `{基}_*.mp4`。 */
    fun existingSliceCount(dir: File, m: MatchCtx?): Int {
        // Recordings without a match always report 0, whatever files exist.
        if (m == null) return 0
        // The trailing underscore matters: for base "0_3", "0_3_01.mp4" counts but "0_31_01.mp4"
        // does not. The check is case-sensitive and only looks at direct children.
        val prefix = "${matchFileBase(m)}_"
        return dir.listFiles()?.count { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".mp4") } ?: 0
    }

    /**
     * 片段命名规则：
     *   - 有比赛：`{基}_{seq+1 两位}.mp4`
     *   - 无比赛：`{date}_{start}_{end}_{sessionId}.mp4`
     */
    fun sliceName(sessionId: String, startEpochMs: Long, endEpochMs: Long,
                  seq: Int = 0, match: MatchCtx? = null): String {
        if (match != null) {
            val base = matchFileBase(match)
            // seq starts at 0 and file numbers at 1: seq 0 gives "_01" and seq 11 gives "_12".
            // %02d only sets a minimum width, so seq 99 gives "_100". The session ID and times are
            // not used in this branch.
            return "${base}_${String.format("%02d", seq + 1)}.mp4"
        }
        // Example: start 14:03:05, end 14:08:05, session K7Q2 gives
        // `{yyyyMMdd}_140305_140805_K7Q2.mp4`. The date always comes from the start time.
        // FMT_DATE's lock also covers FMT_TIME: slices are named on the recorder thread.
        return synchronized(FMT_DATE) { "${FMT_DATE.format(Date(startEpochMs))}_${FMT_TIME.format(Date(startEpochMs))}_${FMT_TIME.format(Date(endEpochMs))}_$sessionId.mp4" }
    }

    /** 音频文件名：有比赛 `{基}.m4a`；否则 `audio_{date}_{HHmmss}_{sessionId}.m4a`。 */
    fun audioName(sessionId: String, match: MatchCtx? = null, startEpochMs: Long = 0): String {
        // With a match, the name depends only on the code and game number, so each call for the
        // same match returns the same name.
        if (match != null) return "${matchFileBase(match)}.m4a"
        // The default startEpochMs of 0 formats the epoch itself, so callers without a match need
        // to pass the real start time.
        return synchronized(FMT_DATE) { "audio_${FMT_DATE.format(Date(startEpochMs))}_${FMT_TIME.format(Date(startEpochMs))}_$sessionId.m4a" }
    }

    /**
     * manifest（信息文件）路径：有比赛 `{目录}/{基}.json`，慢镜角色 `{目录}/{基}_slomo.json`；
     * 无比赛 `{目录}/manifest_{sessionId}.json`。
     */
    fun manifestFile(dir: File, sessionId: String, match: MatchCtx? = null,
                     role: String = "BOTH"): File = when {
        // Only the exact role "SLOWMO" picks the _slomo file; every other role, "BOTH" included,
        // shares {base}.json. Without a match the role is ignored.
        match != null && role == "SLOWMO" -> File(dir, "${matchFileBase(match)}_slomo.json")
        match != null -> File(dir, "${matchFileBase(match)}.json")
        else -> File(dir, "manifest_$sessionId.json")
    }

    /**
     * 信息文件不存在时写入文件头（会话、场地、比赛上下文、视频参数），片段之后追加到 segments[]。
     * @param match 非空时按比赛命名并写入 match 字段
     * @param role 本机录制角色，写进信息文件
     * @param clockOffsetMs 本机时钟偏移，写进信息文件
     */
    fun ensureManifest(
        dir: File, sessionId: String, court: Int?, startEpochMs: Long,
        width: Int, height: Int, fps: Int, bitrate: Int,
        match: MatchCtx? = null, matchStartEpochMs: Long = 0L,
        role: String = "BOTH", clockOffsetMs: Long = 0L,
    ): File {
        // The name is chosen by manifestFile, so appendSegment and the other updaters find this
        // same file when given its return value.
        val f = manifestFile(dir, sessionId, match, role)
        // An existing file is returned unchanged, so header values from the first call (video
        // settings, role, offset) stay, and later arguments have no effect.
        if (f.exists()) return f
        val j = JSONObject().apply {
            put("session_id", sessionId)
            // A null court is stored as JSON null, not left out.
            put("court", court ?: JSONObject.NULL)
            put("start_epoch_ms", startEpochMs)
            // match_start_* keys appear only when a positive match start is given.
            if (matchStartEpochMs > 0) {
                put("match_start_epoch_ms", matchStartEpochMs)
                put("match_start_at_local", fullAt(matchStartEpochMs))
            }
            if (match != null) {
                put("match", JSONObject().apply {
                    put("matchup_id", match.matchupId)
                    put("mid7", match.mid7)                        // matchupId 后 7 位
                    put("match_no", match.matchNo)
                    put("court", match.court)
                    put("court_seq", match.courtSeqEff)            // 有效场地序（courtSeq 缺省时取 matchNo）
                    put("date", match.date)
                    put("access_code", match.accessCode)           // 报名码
                    put("game_no", match.gameNo)
                    put("venue_id", match.venueId)
                    put("venue_name", match.venueName)
                    put("tournament_id", match.tournamentId)
                })
            }
            put("start_at_local", fullAt(startEpochMs))
            put("role", role)
            put("clock_offset_ms", clockOffsetMs)
            put("video", JSONObject().apply {
                put("width", width); put("height", height)
                put("fps", fps); put("bitrate", bitrate)
            })
            put("segments", JSONArray())
        }
        // A failed write is swallowed, and the returned File may then not exist. Later updaters
        // that read it simply return.
        runCatching { f.writeText(j.toString(2)) }
        return f
    }

    /**
     * 把当局的比分事件数组写到 `{dir}/events.json`；events 为空或写失败时返回 null。
     */
    @Throws(JSONException::class)
    fun writeEventsJson(dir: File, match: MatchCtx?, gameNo: Int, events: JSONArray?,
                        clockOffsetMs: Long): File? {
        // Only a null array returns null; an empty array is still written, with an empty events
        // list.
        if (events == null) return null
        val out = JSONObject().apply {
            put("schema", "zalsanix.game.v1")
            put("game_no", gameNo)
            put("clock_offset_ms", clockOffsetMs)
            put("fetched_at_local", fullAt(System.currentTimeMillis()))
            if (match != null) {
                put("matchup_id", match.matchupId)
                put("mid7", match.mid7)
                put("match_no", match.matchNo)
                put("date", match.date)
                put("court", match.court)
                put("venue_id", match.venueId)
                put("tournament_id", match.tournamentId)
            }
            put("events", events)
        }
        // Each call overwrites the same events.json; listManifests leaves this name out so it is
        // never read as a manifest.
        val f = File(dir, "events.json")
        // mkdirs runs first, so a missing folder is created. Any failure to write returns null
        // instead of throwing.
        return if (runCatching { dir.mkdirs(); f.writeText(out.toString(2)) }.isSuccess) f else null
    }

    /** 慢镜分数标记文件路径：`{文件名去扩展名}.marks.json`；无文件名时为 `marks.json`。 */
    fun slowMoMarksFile(dir: File, fileName: String? = null): File {
        return if (!fileName.isNullOrBlank())
            // substringBeforeLast keeps everything before the last dot: "0_3_01.mp4" becomes
            // "0_3_01.marks.json" and "a.b.mp4" becomes "a.b.marks.json". A name with no dot is
            // kept whole.
            File(dir, fileName.substringBeforeLast('.') + ".marks.json")
        else File(dir, "marks.json")
    }

    /** 慢放倍率：captureRate ÷ playFps（如 240÷30=8）；任一缺省时为 8。 */
    fun slowMoFactor(captureRate: Int, playFps: Int): Int =
        if (captureRate > 0 && playFps > 0) captureRate / playFps else 8

    /**
     * 追加一条慢镜分数标记。cap_ms = 打点时刻 − 录屏开始（不小于 0），play_ms = cap_ms × 慢放倍率。
     * 标记文件不存在或读不了时新建文件头。比分与最后一条相同则不写（去重）。
     * 返回是否真的追加。
     */
    fun appendSlowMoMark(dir: File, match: MatchCtx?, fileName: String, sessionId: String,
                         recStartMs: Long, clockOffsetMs: Long,
                         captureRate: Int, playFps: Int,
                         scoreA: Int, scoreB: Int, atMs: Long): Boolean {
        // The division is integer division: 240/30 gives 8, 100/30 gives 3, and 20/30 gives 0. A 0
        // makes every play_ms written here 0, while finalize and refine read slow_factor back
        // clamped to at least 1.
        val factor = slowMoFactor(captureRate, playFps)
        // No clock offset is applied here, unlike refineSlowMoMarksWithEvents. Example: atMs =
        // recStart + 2,500 with factor 8 gives cap 2,500 and play 20,000. A mark made before
        // recording started is clamped to 0.
        val capMs = (atMs - recStartMs).coerceAtLeast(0)          // 距录屏开始
        val f = slowMoMarksFile(dir, fileName)
        return runCatching {
            dir.mkdirs()
            // A missing, unreadable or non-JSON file gets a fresh header, so a corrupt file is
            // replaced on this write and its earlier marks are lost. Header values come only from
            // the call that creates the file.
            val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: JSONObject().apply {
                put("schema", "zalsanix.slowmo.marks.v1")
                put("role", "SLOWMO")
                put("file", fileName)
                put("session_id", sessionId)
                put("play_fps", playFps)
                put("capture_rate", captureRate)
                put("slow_factor", factor)
                put("rec_start_ms", recStartMs)
                put("rec_start_at_local", fullAt(recStartMs))
                put("clock_offset_ms", clockOffsetMs)
                if (match != null) put("match", JSONObject().apply {
                    put("matchup_id", match.matchupId); put("mid7", match.mid7)
                    put("match_no", match.matchNo); put("court", match.court)
                    put("date", match.date)
                    put("access_code", match.accessCode)
                    put("game_no", match.gameNo)
                    put("venue_id", match.venueId); put("venue_name", match.venueName)
                    put("tournament_id", match.tournamentId)
                })
                put("status", "recording")
                put("marks", JSONArray())
                put("event_marks", JSONArray())
            }
            // Files without a marks array get one added, so the append below always has a target.
            val marks = j.optJSONArray("marks") ?: JSONArray().also { j.put("marks", it) }
            val last = if (marks.length() > 0) marks.optJSONObject(marks.length() - 1) else null
            // 仅当比分与最后一条完全一致才算重复
            val sameAsLast = last != null
                && last.optInt("score_a", -1) == scoreA
                && last.optInt("score_b", -1) == scoreB
            // Only the last mark is compared: scores 1:0, 1:0, 2:0, 1:0 write three marks. The -1
            // defaults mean a last entry with no scores never equals a real score.
            if (sameAsLast) return@runCatching false
            marks.put(JSONObject().apply {
                // idx is the array length before the put, so indexes start at 0 and match array
                // positions.
                put("idx", marks.length())
                put("score_a", scoreA); put("score_b", scoreB)
                put("score_text", "$scoreA:$scoreB")
                put("at_ms", atMs)                                       // 打点时刻
                put("at_local", fullAt(atMs))
                put("cap_ms", capMs)                                     // 距录屏开始
                put("play_ms", capMs * factor)                           // 慢镜回放时间轴
                put("source", "live")
            })
            // The whole file is rewritten on every mark, and any write failure turns into a false
            // return.
            f.writeText(j.toString(2))
            true
        }.getOrElse { false }
    }

    /** 录制结束时写入慢镜时长：duration_ms 为回放时长，capture_duration_ms = duration / 倍率（默认 8）。 */
    fun finalizeSlowMoMarks(dir: File?, durationMs: Long, fileName: String? = null): Boolean {
        // The file must already exist; a missing one makes readText throw and returns false, so
        // this method never creates a marks file.
        if (dir == null) return false
        val f = slowMoMarksFile(dir, fileName)
        return runCatching {
            val j = JSONObject(f.readText())
            // Example: a duration of 80,000 ms with factor 8 gives capture 10,000 ms, shown as
            // "1:20" and "0:10".
            val factor = j.optInt("slow_factor", 8).coerceAtLeast(1)
            val capMs = durationMs / factor
            j.put("duration_ms", durationMs)
            j.put("duration_text", fmtDur(durationMs))
            j.put("capture_duration_ms", capMs)                   // 真实经过时间
            j.put("capture_duration_text", fmtDur(capMs))
            j.put("finished_at_local", fullAt(System.currentTimeMillis()))
            j.put("status", "finished")
            f.writeText(j.toString(2))
            true
        }.getOrElse { false }
    }

    /**
     * 用比分事件把标记文件的 event_marks[] 重写为事件真值版：
     * 跳过 is_deleted==1 或 is_revoked==1 以及缺 recorded_at 的事件；
     * cap_ms = recorded_at − (recStartMs + clockOffsetMs)，只保留 0 ≤ cap_ms ≤ duration_ms/倍率 的事件
     * （无 duration_ms 时不设上限）。marks[] 不动。返回是否写入成功。
     */
    fun refineSlowMoMarksWithEvents(
        dir: File?, events: JSONArray?,
        recStartMs: Long, clockOffsetMs: Long,
        fileName: String? = null,
    ): Boolean {
        if (dir == null) return false
        val f = slowMoMarksFile(dir, fileName)
        return runCatching {
            // Like finalize, this needs an existing marks file and never creates one.
            val j = JSONObject(f.readText())
            val factor = j.optInt("slow_factor", 8).coerceAtLeast(1)
            // Event times are measured from the recording start shifted by clockOffsetMs. Live
            // marks use the raw start, so the two lists can differ by exactly that offset.
            val baseMs = recStartMs + clockOffsetMs           // cap 折算锚点
            // 慢镜段的有效录屏时长上限（cap_ms ≤ 这个值）
            val segDur = j.optLong("duration_ms", 0L)
            // Example: duration_ms 80,000 with factor 8 gives a limit of 10,000, so an event
            // 12,000 ms after baseMs is dropped. Before finalize there is no duration_ms and no
            // upper limit.
            val capLimitMs = if (segDur > 0) segDur / factor else Long.MAX_VALUE
            // A fresh array each call means repeated refines replace event_marks rather than add
            // to it.
            val marks = JSONArray()
            val count = events?.length() ?: 0
            for (i in 0 until count) {
                // Null events give a count of 0, so event_marks is written empty.
                val e = events?.optJSONObject(i) ?: continue
                if (e.optInt("is_deleted", 0) == 1) continue   // 软删除过滤
                if (e.optInt("is_revoked", 0) == 1) continue    // 已取消的分
                val recordedAt = e.optString("recorded_at", "")
                // The string is parsed in the default time zone; strings that are blank or do not
                // parse skip the event.
                val atMs = parseFullMs(recordedAt) ?: continue    // 缺 recorded_at 的事件无法定位
                val capMs = atMs - baseMs
                if (capMs < 0 || capMs > capLimitMs) continue      // 落在慢镜段外的丢掉
                // Missing scores default to 0, unlike the -1 used for the duplicate check in
                // appendSlowMoMark.
                val a = e.optInt("score_a", 0); val b = e.optInt("score_b", 0)
                marks.put(JSONObject().apply {
                    put("idx", marks.length())
                    put("score_a", a); put("score_b", b)
                    put("score_text", "$a:$b")
                    put("recorded_at", e.optString("recorded_at", ""))
                    put("cap_ms", capMs)
                    put("play_ms", capMs * factor)
                    put("seq", e.optInt("seq", 0))
                    put("source", "event")                          // 标记来源=比分事件
                })
            }
            j.put("event_marks", marks)
            j.put("event_marks_count", marks.length())
            j.put("refined_at_local", fullAt(System.currentTimeMillis()))
            f.writeText(j.toString(2))
            true
        }.getOrElse { false }
    }

    private fun fmtDur(ms: Long): String {
        // Negative input shows "0:00". Minutes are not split into hours, so 3,725,000 ms shows
        // "62:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return String.format("%d:%02d", s / 60, s % 60)
    }

    /** 解析 `"yyyy-MM-dd HH:mm:ss"` 本地时间串成 epoch ms；空串或解析失败返 null。
     *  SimpleDateFormat 非线程安全（共享 FMT_FULL 实例），加锁。 */
    private fun parseFullMs(s: String): Long? {
        if (s.isBlank()) return null
        // Both a thrown ParseException and a null result give null.
        return runCatching { synchronized(FMT_FULL) { FMT_FULL.parse(s)?.time } }.getOrNull()
    }

    /**
     * Formats in the default time zone, matching how parseFullMs reads these strings back.
     */
    private fun fullAt(ms: Long): String =
        synchronized(FMT_FULL) { FMT_FULL.format(Date(ms)) }

    /**
     * 把比分事件与队名/成员名单合进本场信息文件 `{基}.json`。
     * 无 match 或信息文件读不了时返回 false；写入失败也返回 false。
     */
    fun mergeScoresIntoManifest(
        dir: File, match: MatchCtx?, gameNo: Int,
        events: JSONArray?, teamA: String, teamB: String,
        playersA: List<String>, playersB: List<String>,
    ): Boolean {
        if (match == null) return false
        // This is always the plain {base}.json; the _slomo manifest and the no-match manifest are
        // never merged here.
        val mf = File(dir, matchFileBase(match) + ".json")
        // An unreadable or invalid manifest returns false before anything is changed.
        val j = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: return false
        return runCatching {
            // With null events the existing scores stay, but team names and rosters are still
            // written.
            if (events != null) {
                // The scores replace any earlier array. game_no is stored at the top level,
                // separate from match.game_no.
                j.put("scores", events)
                j.put("game_no", gameNo)
                j.put("scores_fetched_at_local", fullAt(System.currentTimeMillis()))
            }
            // An existing match object is extended, keeping its other fields, and one is created
            // when missing.
            j.put("match", (j.optJSONObject("match") ?: JSONObject()).also {
                it.put("team_a_name", teamA)
                it.put("team_b_name", teamB)
                it.put("team_a_players", JSONArray(playersA))
                it.put("team_b_players", JSONArray(playersB))
            })
            // The result is true only when the whole block, the write included, ran without
            // throwing.
            mf.writeText(j.toString(2))
        }.isSuccess
    }

    /** 往 manifest 追加一个片段（seq / 文件名 / 时间段 / 大小 / uploaded=false）。 */
    fun appendSegment(manifest: File, file: File, seq: Int,
                      startEpochMs: Long, endEpochMs: Long, bytes: Long) {
        // A missing or unparseable manifest makes this a silent no-op, so ensureManifest must have
        // run first.
        val j = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        // Duplicate seq values are not checked; appending the same seq twice gives two entries.
        val arr = j.optJSONArray("segments") ?: JSONArray()
        arr.put(JSONObject().apply {
            put("seq", seq)
            put("file", file.name)
            put("start_epoch_ms", startEpochMs); put("end_epoch_ms", endEpochMs)
            put("start_at_local", fullAt(startEpochMs))
            put("end_at_local", fullAt(endEpochMs))
            // This is just end minus start, so it is negative when end comes before start.
            put("duration_ms", endEpochMs - startEpochMs)
            put("bytes", bytes)
            put("uploaded", false)
        })
        j.put("segments", arr)
        j.put("updated_at", fullAt(System.currentTimeMillis()))
        runCatching { manifest.writeText(j.toString(2)) }
    }

    /**
     * 把音频轨登记进 manifest["audio"]；多次调用以最后一次覆盖。
     */
    @Throws(JSONException::class)
    fun appendAudio(manifest: File, file: File, startEpochMs: Long, endEpochMs: Long, bytes: Long) {
        val j = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        // The whole audio object is replaced, so a later call resets uploaded to false and drops
        // uploaded_at.
        j.put("audio", JSONObject().apply {
            put("file", file.name)
            put("start_epoch_ms", startEpochMs); put("end_epoch_ms", endEpochMs)
            put("start_at_local", fullAt(startEpochMs))
            put("end_at_local", fullAt(endEpochMs))
            put("duration_ms", endEpochMs - startEpochMs)
            put("bytes", bytes)
            put("uploaded", false)
        })
        j.put("updated_at", fullAt(System.currentTimeMillis()))
        runCatching { manifest.writeText(j.toString(2)) }
    }

    /** 该 manifest 是否已登记音频轨。 */
    fun hasAudio(manifest: File): Boolean =
        runCatching { JSONObject(manifest.readText()).has("audio") }.getOrDefault(false)

    /** manifest["audio"].uploaded=true，并记 uploaded_at。 */
    @Throws(JSONException::class)
    fun markAudioUploaded(manifest: File) {
        val j = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        // Without an audio entry nothing is written, and updated_at stays as it was.
        val a = j.optJSONObject("audio") ?: return
        a.put("uploaded", true)
        a.put("uploaded_at", fullAt(System.currentTimeMillis()))
        j.put("audio", a)
        j.put("updated_at", fullAt(System.currentTimeMillis()))
        runCatching { manifest.writeText(j.toString(2)) }
    }

    /** 把对应 seq 的 segments[].uploaded 改 true，并记 uploaded_at。 */
    @Throws(JSONException::class)
    fun markSegmentUploaded(manifest: File, seq: Int) {
        val j = runCatching { JSONObject(manifest.readText()) }.getOrNull() ?: return
        val arr = j.optJSONArray("segments") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Every entry with this seq is marked, not only the first. A seq of -1 matches entries
            // that have no seq at all.
            if (o.optInt("seq", -1) == seq) {
                o.put("uploaded", true)
                o.put("uploaded_at", fullAt(System.currentTimeMillis()))
            }
        }
        j.put("segments", arr)
        j.put("updated_at", fullAt(System.currentTimeMillis()))
        runCatching { manifest.writeText(j.toString(2)) }
    }

    /** 列出 dir 下所有 *.json 信息文件（不含 events.json、sync_state.json；不排序）。 */
    fun listManifests(dir: File): List<File> =
        dir.listFiles()?.filter {
            // Only these two names are left out, so *.marks.json and {base}_slomo.json are listed
            // too. The ".json" test is case-sensitive.
            it.isFile && it.name.endsWith(".json")
                && it.name != "events.json" && it.name != "sync_state.json"
        } ?: emptyList()

    /**
     * 按文件名建「是否已上传」查表：先收 segments[]，再收 audio。
     */
    fun uploadStatusOf(dir: File): Map<String, Boolean> {
        // A later entry for the same file name overwrites an earlier one. The order of manifests
        // follows listFiles, which is unspecified.
        val out = HashMap<String, Boolean>()
        for (mf in listManifests(dir)) {
            val j = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: continue
            // Skipping manifests without segments here does not skip their audio, because audio is
            // collected in the separate loop below. That loop runs second, so on a name clash the
            // audio status wins.
            val arr = j.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val f = o.optString("file", "")
                if (f.isNotBlank()) out[f] = o.optBoolean("uploaded", false)
            }
        }
        // 音频轨也进表
        for (mf in listManifests(dir)) {
            val j = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: continue
            val a = j.optJSONObject("audio") ?: continue
            val f = a.optString("file", "")
            if (f.isNotBlank()) out[f] = a.optBoolean("uploaded", false)
        }
        return out
    }

    /** 按片段文件名反查 manifest 拿 session_id；不在任何 manifest 里就返 null。 */
    fun sessionIdOf(dir: File, sliceName: String): String? {
        for (mf in listManifests(dir)) {
            val j = runCatching { JSONObject(mf.readText()) }.getOrNull() ?: continue
            val arr = j.optJSONArray("segments") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("file", "") == sliceName) {
                    // The first manifest that lists the slice wins; one with no session_id returns
                    // "" rather than null.
                    return j.optString("session_id", "")
                }
            }
        }
        return null
    }

    /** 列出 dir 下所有 *.mp4 录屏片段（按文件名升序返）。 */
    fun listSegments(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4", true) }
            ?.sortedBy { it.name } ?: emptyList()

    /** 该目录树下任一处还有媒体文件（mp4/m4a）吗？ */
    fun hasMediaAnywhere(dir: File): Boolean =
        dir.walkTopDown().any {
            // extension is the text after the last dot, compared case-insensitively. The whole
            // subtree is walked on each call.
            it.isFile && (it.extension.equals("mp4", true) || it.extension.equals("m4a", true))
        }

    /**
     * 从 dir 起逐层往上删除没有媒体的目录，到 stopRoot（不含）或遇到仍有媒体的目录为止。
     * @param stopRoot 到此为止（不删它本身）。
     */
    fun pruneEmptyDirsUpTo(dir: File?, stopRoot: File) {
        var cur = dir
        // The stop check uses File equality, which compares path strings, so stopRoot must be
        // written the same way as dir's ancestors, for example both absolute, or the walk can go
        // past it.
        while (cur != null && cur != stopRoot && cur.exists() && !hasMediaAnywhere(cur)) {
            val parent = cur.parentFile
            // A folder that still holds non-media files, such as JSON, is not deleted, yet the
            // loop keeps going up. Each parent then still contains it, so those deletes fail too
            // until stopRoot.
            runCatching { cur.delete() }   // File.delete 只能删空目录
            cur = parent
        }
    }

    /** 列出 dir 下所有媒体文件（mp4 + m4a），按文件名升序。 */
    fun listMedia(dir: File): List<File> =
        dir.listFiles()?.filter { f ->
            f.isFile && (f.name.endsWith(".mp4", true) || f.name.endsWith(".m4a", true))
        }?.sortedBy { it.name } ?: emptyList()

    /**
     * Only direct children ending in .mp4 or .m4a are counted; JSON files and subfolders are not.
     */
    fun totalBytes(dir: File): Long = listMedia(dir).sumOf { it.length() }

    /**
     * date goes straight into folder paths and the manifests, with no formatting. gameNo defaults
     * to 1.
     */
    data class MatchCtx(
        val matchupId: String,
        val matchNo: Int,
        val court: Int,
        val date: String,
        val venueId: Int = 0,
        val tournamentId: String = "",
        val gameNo: Int = 1,
        val courtSeq: Int = 0,                 // 有效场地序；≤0 时用 matchNo
        val accessCode: String = "",           // 报名码（文件前缀 {报名码}_{局号} 用）；空时用 "0"
        val venueName: String = "",            // 馆名
    ) {
        // matchupId 后 7 位；不足 7 位时取全部
        val mid7: String get() = if (matchupId.length > 7) matchupId.takeLast(7) else matchupId
        /**
         * This is mid7's rule applied to tournamentId: "T123456789" gives "3456789", and an empty
         * ID stays empty.
         */
        val tid7: String get() = if (tournamentId.length > 7) tournamentId.takeLast(7) else tournamentId
        /** tournamentId 后 4 位。 */
        val tid4: String get() = if (tournamentId.length > 4) tournamentId.takeLast(4) else tournamentId
        /** matchupId 后 4 位。 */
        val mid4: String get() = if (matchupId.length > 4) matchupId.takeLast(4) else matchupId
        /** 有效场地序：courtSeq ≤ 0 时回退为 matchNo。 */
        val courtSeqEff: Int get() = if (courtSeq <= 0) matchNo else courtSeq
    }
}
