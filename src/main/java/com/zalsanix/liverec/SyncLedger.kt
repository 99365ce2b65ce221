/*
 * Keeps a per-directory JSON ledger of which file names were synced to each target, with the byte
 * size and time recorded when they were marked. load turns one target's section into a
 * name-to-Entry map, and isSynced checks a file's current length against that map; matchRemote
 * makes a similar check against a remote name-to-size listing. markSynced reads the ledger, merges
 * new entries into one target's section and rewrites the whole file. pruneMissing drops entries
 * whose files are gone from the directory and deletes the ledger once that section is empty.
 */
package com.zalsanix.liverec

import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * 同步台账：目录下的 sync_state.json —— 记录哪些条目已向哪个目标同步成功。结构：
 *   { "version":1, "updated":<ms>, "targets":{ "pc":{ "<name>":{"size":<bytes>,"at":<ms>} } } }
 *
 * 所有方法都是同步阻塞。台账文件损坏/不存在一律按"空"处理(读侧)；写侧失败只记日志不抛。
 */
object SyncLedger {

    /** 数据目标标识。 */
    const val TARGET_PC = "pc"

    const val FILE_NAME = "sync_state.json"
    private const val VERSION = 1
    private const val TAG = "SyncLedger"

    /** 单次已同步记录。 */
    data class Entry(val size: Long, val at: Long)

    /** 台账文件位置（dir 直下）。 */
    fun fileIn(dir: File): File = File(dir, FILE_NAME)

    fun exists(dir: File): Boolean = fileIn(dir).exists()

    /**
     * 读出某目标的已同步台账：name → Entry。文件不存在/解析失败返回空表(安全兜底)。
     */
    fun load(dir: File, target: String = TARGET_PC): Map<String, Entry> {
        val out = HashMap<String, Entry>()
        val f = fileIn(dir)
        if (!f.exists()) return out
        val json = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return out
        val targets = json.optJSONObject("targets") ?: return out
        val tgt = targets.optJSONObject(target) ?: return out
        val keys = tgt.keys()
        while (keys.hasNext()) {
            val name = keys.next()
            val e = tgt.optJSONObject(name) ?: continue
            // A missing size reads as -1, which never equals a real file length, so isSynced
            // treats such an entry as not synced.
            out[name] = Entry(e.optLong("size", -1L), e.optLong("at", 0L))
        }
        return out
    }

    /** 纯判定：台账里登记的 size 是否与文件现大小一致。 */
    fun isSynced(map: Map<String, Entry>, f: File): Boolean {
        val e = map[f.name] ?: return false
        // A file that changed after being marked, say recorded at 1000 bytes and now 1200, counts
        // as not synced.
        return e.size == f.length()
    }

    /** 单文件判定：便捷包装（内部 load 一次）。 */
    fun isSynced(dir: File, f: File, target: String = TARGET_PC): Boolean =
        isSynced(load(dir, target), f)

    /**
     * 单文件比对远端列表：远端有、且(远端 size <= 0 即未知 或 相等) 即视已传。
     * rel 为相对路径，空白时直接以文件名为键。
     */
    fun matchRemote(remote: Map<String, Long>, rel: String, f: File): Boolean {
        // With rel "clips" and file "x.mp4", the key looked up is "clips/x.mp4".
        val key = if (rel.isBlank()) f.name else "$rel/${f.name}"
        val sz = remote[key] ?: return false
        // A remote size of zero or less counts as unknown, so the key being present is enough to
        // count as uploaded.
        return sz <= 0L || sz == f.length()
    }

    /**
     * 将 files 各项登记为「已向目标同步成功」（size/at）。不存在的文件跳过。
     * 写失败只 Log 不抛。
     */
    fun markSynced(dir: File, files: List<File>, target: String = TARGET_PC) {
        if (files.isEmpty()) return
        try {
            val f = fileIn(dir)
            // An unreadable ledger is replaced by an empty object, so this write drops every entry
            // that was in it, for all targets.
            val json = if (f.exists()) runCatching { JSONObject(f.readText()) }.getOrNull() ?: JSONObject()
                       else JSONObject()
            val targets = json.optJSONObject("targets") ?: JSONObject()
            val tgt = targets.optJSONObject(target) ?: JSONObject()
            val now = System.currentTimeMillis()
            for (src in files) {
                if (!src.exists()) continue
                val e = JSONObject()
                e.put("size", src.length())
                e.put("at", now)
                // Entries are keyed by bare file name, so marking a file again replaces its
                // earlier size and time.
                tgt.put(src.name, e)
            }
            // Put back because tgt or targets may be newly created objects that are not yet
            // attached to json.
            targets.put(target, tgt)
            json.put("version", VERSION)
            json.put("updated", now)
            json.put("targets", targets)
            f.writeText(json.toString())
        } catch (e: Exception) {
            Log.w(TAG, "台账写入失败 ${dir.name}", e)
        }
    }

    /**
     * 清理：把台账中本地已不存在的条目移除。
     * 台账被清空则删除文件(回归"无台账"状态)。全无需清理时直接返回不写。
     */
    fun pruneMissing(dir: File, target: String = TARGET_PC) {
        val f = fileIn(dir)
        if (!f.exists()) return
        try {
            val json = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return
            val targets = json.optJSONObject("targets") ?: return
            val tgt = targets.optJSONObject(target) ?: return
            val gone = ArrayList<String>()
            val keys = tgt.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                // Names are resolved inside dir, matching the bare file names that markSynced uses
                // as keys.
                if (!File(dir, name).exists()) gone.add(name)
            }
            if (gone.isEmpty()) return
            for (name in gone) tgt.remove(name)
            // An emptied section deletes the whole file, which load then reads as an empty ledger.
            if (tgt.length() == 0) {
                runCatching { f.delete() }
            } else {
                f.writeText(json.toString())
            }
        } catch (e: Exception) {
            Log.w(TAG, "台账清理失败 ${dir.name}", e)
        }
    }
}
