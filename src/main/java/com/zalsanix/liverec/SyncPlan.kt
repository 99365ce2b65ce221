/*
 * Turns a staging directory tree into upload groups and an upload plan. collect walks the root,
 * keeps uploadable files grouped by parent directory, and parse derives date, venue, court and
 * match fields from each directory's relative path. facets builds the filter choices from those
 * groups, and filter narrows them. plan then marks each file of the kept groups as skipped when
 * either the local ledger or the remote index reports it synced, and otherwise queues it with its
 * group's relative path. gb and eta format sizes and a rough upload time for display.
 */
package com.zalsanix.liverec

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * 选择上传到服务器的"上传计划"引擎（纯逻辑，无 Android UI 依赖）。
 *
 * 暂存目录按 日期/场地ID/赛ID/场地号/局号 分层（5 段为比赛）；少于 5 段时按 日期/场地ID/场地号 解析。
 * 文件在本地 sync_state 或服务器回显中任一命中即视为已同步。
 */
object SyncPlan {

    /**
     * Extensions are compared after lowercasing, but SKIP_NAMES is matched against the exact file
     * name.
     */
    private val EXT = setOf("mp4", "m4a", "json")
    private val SKIP_NAMES = setOf("events.json", "sync_state.json")

    data class Group(
        val dir: File,
        val rel: String,
        val date: String,
        val venueId: String,
        val venueName: String,
        val accessCode: String,
        val court: String,
        val gameNo: String,
        val isMatch: Boolean,
        val files: List<File>,
    ) {
        // Falls back to the venue id, then to "未知场馆" when both the name and the id are blank; a
        // blank court shows as "?".
        val title: String
            get() {
                val v = venueName.ifBlank { if (venueId.isBlank()) "未知场馆" else "场馆 $venueId" }
                return "$v · 场地${court.ifBlank { "?" }}"
            }

        // isMatch is true only when parse found five path segments and an access code that is
        // neither blank nor "0".
        val subtitle: String
            get() = if (isMatch)
                "比赛 $accessCode" + (if (gameNo.isNotBlank()) " · 第 $gameNo 局" else "")
            else
                "临时录像（没有比赛号）"

        // Re-reads every file length on each access rather than caching the total.
        val bytes: Long
            get() = files.sumOf { it.length() }
    }

    /** 筛选条件。各维度同时命中才保留（AND）。 */
    data class Filter(
        val dates: Set<String> = emptySet(),
        val codes: Set<String> = emptySet(),
        val venues: Set<String> = emptySet(), // venue_id
        val courts: Set<String> = emptySet(),
        val onlyUnsynced: Boolean = false,
    ) {
        /**
         * filter() never reads onlyUnsynced; that flag takes effect per file through visible.
         */
        val active: Boolean get() = dates.isNotEmpty() || codes.isNotEmpty() ||
            venues.isNotEmpty() || courts.isNotEmpty() || onlyUnsynced
    }

    data class Facets(
        val dates: List<String> = emptyList(),
        val codes: List<String> = emptyList(),
        val venues: List<String> = emptyList(),
        val courts: List<String> = emptyList(),
        val venueLabel: Map<String, String> = emptyMap(),
        val courtLabel: Map<String, String> = emptyMap(),
    )

    data class Plan(
        val groups: List<Group>,
        val total: Int,
        val totalBytes: Long,
        val todo: List<Pair<File, String>>,
        val todoBytes: Long,
        val skipped: Int,
        val skippedBytes: Long,
    ) {
        val todoCount: Int get() = todo.size
    }

    fun isUploadable(f: File): Boolean {
        if (!f.isFile) return false
        if (f.extension.lowercase() !in EXT) return false
        if (f.name in SKIP_NAMES) return false
        return true
    }

    /**
     * 扫描 root 下可上传的文件，按所在目录分组（组内按文件名排序，组按目录路径倒序）。
     */
    fun collect(ctx: Context, root: File): List<Group> {
        if (!root.exists()) return emptyList()
        // Keyed by parent directory so each directory becomes one group; the insertion order is
        // discarded by the final sort.
        val dirFiles = LinkedHashMap<File, MutableList<File>>()
        // A file with no parent directory is dropped by return@forEach.
        root.walkTopDown().forEach { f ->
            if (isUploadable(f)) dirFiles.getOrPut(f.parentFile ?: return@forEach) { mutableListOf() }.add(f)
        }
        // The configured venue id is turned into a string so it can be compared with the path
        // segment in parse.
        val cfgVenue = Config.venueId(ctx).toString()
        val cfgVenueName = Config.venueName(ctx)
        return dirFiles.map { (dir, files) ->
            parse(root, dir, files.sortedBy { it.name }, cfgVenue, cfgVenueName)
        }.sortedByDescending { it.dir.absolutePath }
    }

    private fun parse(
        root: File, dir: File, files: List<File>, cfgVenue: String, cfgVenueName: String,
    ): Group {
        // Example: a relative path of D/V/A/3/2 has five segments, giving date D, venue V, code A,
        // court 3 and game 2. With D/V/3, court is 3 and the group is not a match.
        val rel = dir.absolutePath.removePrefix(root.absolutePath).trimStart(File.separatorChar)
            .replace(File.separatorChar, '/')
        val s = rel.split('/').filter { it.isNotBlank() }
        val date = s.getOrElse(0) { "" }
        val venueId = s.getOrElse(1) { "" }
        val isMatch = s.size >= 5
        val accessCode = if (isMatch) s[2] else ""
        val court = if (isMatch) s[3] else s.getOrElse(2) { "" }
        val gameNo = if (isMatch) s[4] else ""
        // A code of "0" or a blank code keeps the group non-match even with five segments.
        val ofMatch = isMatch && accessCode.isNotBlank() && accessCode != "0"
        val vn = manifestVenueName(dir)
        // Manifest name first; otherwise the configured name, but only when the path's venue id
        // equals the configured one; otherwise blank, since vn is blank here.
        val venueName = when {
            vn.isNotBlank() -> vn
            venueId.isNotBlank() && venueId == cfgVenue -> cfgVenueName
            else -> vn
        }
        return Group(dir, rel, date, venueId, venueName, accessCode, court, gameNo, ofMatch, files)
    }

    /**
     * Any failure while listing or parsing the manifest yields an empty name.
     */
    private fun manifestVenueName(dir: File): String = runCatching {
        val m = Store.listManifests(dir).firstOrNull() ?: return ""
        JSONObject(m.readText()).optJSONObject("match")?.optString("venue_name", "") ?: ""
    }.getOrDefault("")

    /** 由分组派生筛选选项（按类目去重排序）。 */
    fun facets(groups: List<Group>): Facets = Facets(
        dates = groups.map { it.date }.filter { it.isNotBlank() }.distinct().sortedDescending(),
        codes = groups.map { it.accessCode }.filter { it.isNotBlank() }.distinct().sorted(),
        venues = groups.map { it.venueId }.filter { it.isNotBlank() }.distinct().sorted(),
        courts = groups.map { it.court }.filter { it.isNotBlank() }.distinct().sorted(),
        venueLabel = LinkedHashMap<String, String>().apply {
            // When several groups share a venue id, the last group with a name wins.
            groups.forEach {
                if (it.venueId.isNotBlank() && it.venueName.isNotBlank()) put(it.venueId, it.venueName)
            }
        },
        courtLabel = LinkedHashMap<String, String>().apply {
            // Keyed by court alone, so the same court number under different venues keeps the
            // label of the last group.
            groups.forEach {
                if (it.court.isNotBlank()) put(it.court,
                    if (it.venueName.isNotBlank()) "${it.venueName} · 场地${it.court}" else "场地${it.court}")
            }
        },
    )

    /**
     * An empty set places no limit on its dimension, and a group must pass every non-empty set.
     */
    fun filter(groups: List<Group>, f: Filter): List<Group> = groups.filter { g ->
        if (f.dates.isNotEmpty() && g.date !in f.dates) return@filter false
        if (f.codes.isNotEmpty() && g.accessCode !in f.codes) return@filter false
        if (f.venues.isNotEmpty() && g.venueId !in f.venues) return@filter false
        if (f.courts.isNotEmpty() && g.court !in f.courts) return@filter false
        true
    }

    /**
     * @param ledger 本地 sync_state（按分组目录）。
     * @param remote 服务器已同步索引。
     */
    fun plan(
        groups: List<Group>,
        filter: Filter,
        ledger: Map<File, Map<String, SyncLedger.Entry>>,
        remote: Map<String, Long>,
    ): Plan {
        // this. selects the method, because the parameter is also named filter.
        val gs = this.filter(groups, filter)
        val todo = mutableListOf<Pair<File, String>>()
        var total = 0
        var totalBytes = 0L
        var done = 0
        var todoBytes = 0L
        var doneBytes = 0L
        for (g in gs) {
            // A directory with no ledger entry uses an empty map, so only the remote index can
            // mark its files synced.
            val led = ledger[g.dir].orEmpty()
            for (file in g.files) {
                total++; totalBytes += file.length()
                // Synced files add to done and doneBytes, which become Plan.skipped and
                // skippedBytes.
                if (synced(led, remote, g.rel, file)) { done++; doneBytes += file.length(); continue }
                todo.add(file to g.rel)
                todoBytes += file.length()
            }
        }
        return Plan(gs, total, totalBytes, todo, todoBytes, done, doneBytes)
    }

    /**
     * The local ledger is checked first; the remote index is consulted only when the ledger
     * misses.
     */
    fun synced(ledgerOfDir: Map<String, SyncLedger.Entry>, remote: Map<String, Long>, rel: String, f: File): Boolean =
        SyncLedger.isSynced(ledgerOfDir, f) || SyncLedger.matchRemote(remote, rel, f)

    /** 分组内要显示的文件：勾选"只看未同步"时过滤掉已同步的。 */
    fun visible(g: Group, onlyUnsynced: Boolean, ledgerOfDir: Map<String, SyncLedger.Entry>, remote: Map<String, Long>): List<File> =
        if (!onlyUnsynced) g.files else g.files.filter { !synced(ledgerOfDir, remote, g.rel, it) }

    /**
     * Uses 1024-based units. For example, 1536 bytes is 1.5 KB, which %.0f rounds to "2 KB".
     */
    fun gb(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", bytes / 1024.0 / 1024 / 1024)
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024)
        bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    /**
     * Assumes 8 MiB per second. Any positive size under 8 MiB is raised to 1 second; 600 MiB gives
     * 75 s, shown as "约 1 分钟".
     */
    fun eta(bytes: Long): String {
        val s = (bytes / (8L * 1024 * 1024)).coerceAtLeast(if (bytes > 0) 1 else 0)
        return when {
            // Only zero or negative byte counts reach the dash.
            s <= 0 -> "—"
            s < 60 -> "约 $s 秒"
            s < 3600 -> "约 ${s / 60} 分钟"
            else -> "约 ${s / 3600} 小时 ${(s % 3600) / 60} 分"
        }
    }

}
