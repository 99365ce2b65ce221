/*
 * Shows the local recordings as a grouped list with multi-select filters, checkboxes, playback,
 * deletion and upload to a PC. reload collects the groups and their ledgers on a background thread
 * and posts them to the main thread, where render flattens the filtered groups into rows that the
 * adapter draws as headers and file lines. The selected paths, the filter and the remote list are
 * shared by render, the selection handlers and the upload code, so render must run after any of
 * them changes to keep the rows, chips, stats and buttons in step. The busy and scanning flags
 * stop a second upload or a second reload scan from starting while one is still running.
 */
package com.zalsanix.liverec

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * 录像清单：按组列出本机录像，可按比赛日期 / 比赛代码 / 场馆 / 赛道 多选筛选，
 * 支持勾选、播放、串播、删除和上传到电脑。
 *
 * 网络与磁盘 IO 全走后台 Thread，结果切回主线程更新 UI。
 */
class VideoListActivity : AppCompatActivity() {

    // ---- 视图 ----
    private lateinit var listView: ListView
    private lateinit var emptyView: TextView
    private lateinit var countView: TextView
    internal lateinit var statView: TextView
    private lateinit var selView: TextView
    private lateinit var btnAll: Button
    private lateinit var btnDel: Button
    private lateinit var btnUp: Button
    private lateinit var btnPlayAll: Button

    // ---- 筛选栏 ----
    private lateinit var chipDate: TextView
    private lateinit var chipCode: TextView
    private lateinit var chipVenue: TextView
    private lateinit var chipCourt: TextView
    private lateinit var chipReset: TextView
    private lateinit var cbOnlyNew: CheckBox

    // ---- 数据 ----
    val mainHandler = Handler(Looper.getMainLooper())
    /** 列表的扁平化行：组头 + 其下的文件。ListView 用同一个 Adapter 渲染两种行。 */
    sealed class Row {
        // Header row for one group; shown is the number of files left visible after filtering and
        // bytes is their summed length, not the group's full totals.
        data class Header(val g: SyncPlan.Group, val shown: Int, val bytes: Long) : Row()
        // File row; it keeps its group so that renderFile can look up the ledger by g.dir and the
        // relative path g.rel.
        data class Item(val f: File, val g: SyncPlan.Group) : Row()
    }
    /**
     * Rebuilt from scratch by each render; list positions index straight into it, so it must only
     * change just before notifyDataSetChanged.
     */
    private val rows = ArrayList<Row>()
    private val selected = HashSet<String>()            // 已选文件的绝对路径；跨组累积

    private var groups: List<SyncPlan.Group> = emptyList()   // 全量（未筛选）
    /**
     * Option lists and labels for the filter dialogs, built from all collected groups, so a choice
     * stays on offer even when the current filter hides it.
     */
    private var facets: SyncPlan.Facets = SyncPlan.Facets()
    private var filter: SyncPlan.Filter = SyncPlan.Filter()
    /**
     * Ledger per group directory, loaded alongside the groups; a directory missing here is treated
     * as an empty ledger.
     */
    private var ledger: Map<File, Map<String, SyncLedger.Entry>> = emptyMap()
    /**
     * Last non-empty reply from the PC; an empty reply never overwrites it, so it keeps the
     * previous list until a new one arrives.
     */
    @Volatile private var remote: Map<String, Long> = emptyMap()

    private var scanning = false        // 正在收集清单
    private var busy = false            // 上传在跑
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_list)

        listView = findViewById(R.id.list)
        emptyView = findViewById(R.id.empty)
        countView = findViewById(R.id.tv_count)
        statView = findViewById(R.id.tv_stat)
        selView = findViewById(R.id.tv_sel)
        btnAll = findViewById(R.id.btn_all)
        btnDel = findViewById(R.id.btn_del)
        btnUp = findViewById(R.id.btn_up)
        btnPlayAll = findViewById(R.id.btn_play_all)
        chipDate = findViewById(R.id.btn_f_date)
        chipCode = findViewById(R.id.btn_f_code)
        chipVenue = findViewById(R.id.btn_f_venue)
        chipCourt = findViewById(R.id.btn_f_court)
        chipReset = findViewById(R.id.btn_f_reset)
        cbOnlyNew = findViewById(R.id.cb_only_new)

        // 返回键 → 关闭本页
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        // The four action buttons only dispatch here; their enabled state is kept by updateSelBar
        // and the upload code.
        btnAll.setOnClickListener { toggleSelectAll() }
        btnDel.setOnClickListener { confirmDeleteSelected() }
        btnUp.setOnClickListener { startUploadToPc() }
        // 没勾选时按钮本来就禁用（见 updateSelBar）。
        btnPlayAll.setOnClickListener { startPlaylist() }

        chipDate.setOnClickListener { pickFacet(FACET_DATE) }
        chipCode.setOnClickListener { pickFacet(FACET_CODE) }
        chipVenue.setOnClickListener { pickFacet(FACET_VENUE) }
        chipCourt.setOnClickListener { pickFacet(FACET_COURT) }
        chipReset.setOnClickListener { resetFilter() }
        // Only the onlyUnsynced flag changes; renderChips writes the box back only when it
        // differs, so that write does not re-enter this listener.
        cbOnlyNew.setOnCheckedChangeListener { _, checked ->
            filter = filter.copy(onlyUnsynced = checked)
            render()
        }

        // A click on a file plays it and a click on a header toggles its whole group; positions
        // come from rows, which match the adapter.
        listView.setOnItemClickListener { _, _, pos, _ ->
            when (val r = rows[pos]) {
                is Row.Item -> play(r.f)
                is Row.Header -> toggleGroup(r)
            }
        }
        // Returning false for headers leaves the long press unconsumed, so no menu opens on a
        // group header.
        listView.setOnItemLongClickListener { _, view, pos, _ ->
            when (val r = rows[pos]) {
                is Row.Item -> { showMenu(view, r.f); true }
                is Row.Header -> false
            }
        }
        listView.adapter = adapter

        // Loads the first list; onResume also calls reload, and while a scan is still running the
        // scanning flag turns that second call away.
        reload()
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    // ---- 数据加载 ----

    /** 收集清单（+台账）。筛选只是过滤视图，不重新收集；上传前会单独重收一次保证拿到最新。 */
    private fun reload() {
        // Drops overlapping calls instead of queueing them; the flag is cleared only in the posted
        // block, after the new data is in place.
        if (scanning) return
        scanning = true
        val root = Store.videoRoot(this)
        Thread {
            var gs: List<SyncPlan.Group> = emptyList()
            val led = HashMap<File, Map<String, SyncLedger.Entry>>()
            try {
                // If collect throws, gs stays empty and the list shows as empty; if a ledger load
                // throws, the groups are kept but the ledgers after it are missing.
                gs = SyncPlan.collect(this, root)
                for (g in gs) led[g.dir] = SyncLedger.load(g.dir)
            } catch (t: Throwable) {
                App.logError("video-list-scan", t)
            }
            val fs = SyncPlan.facets(gs)
            // All fields are assigned on the main thread before render, so the adapter never sees
            // groups and ledgers from different scans.
            mainHandler.post {
                groups = gs
                ledger = led
                facets = fs
                scanning = false
                render()
                refreshRemoteAsync()
            }
        }.start()
    }

    /** 静默问一次电脑端已有清单。点上传会重问一遍保证最新，这里预热让清单多过滤一些。 */
    private fun refreshRemoteAsync() {
        // With no PC address set, nothing is asked and remote keeps whatever it held.
        val pc = Config.pcEndpoint(this).trim().trimEnd()
        if (pc.isBlank()) return
        Thread {
            val have = Uploader.pcHave(pc)
            // An empty reply is ignored, so a PC that cannot be reached never clears an earlier
            // list.
            if (have.isNotEmpty()) mainHandler.post { remote = have; render() }
        }.start()
    }

    // ---- 渲染 ----

    /** 用当前筛选算出可见清单，重建 rows，刷新组头/文件行/筛选标签/统计行。 */
    private fun render() {
        rows.clear()
        // Group-level filters (date, code, venue, court) are applied first, then visible() removes
        // files per group, using the only-unsynced flag, the ledger and the remote list.
        for (g in SyncPlan.filter(groups, filter)) {
            val led = ledger[g.dir].orEmpty()
            val visible = SyncPlan.visible(g, filter.onlyUnsynced, led, remote)
            if (visible.isEmpty()) continue   // 筛选后整组空掉就不占位
            // For a group with visible files of 10, 20 and 30 MB, this gives Header(g, 3, 60 MB)
            // followed by three Item rows.
            val bytes = visible.sumOf { it.length() }
            rows.add(Row.Header(g, visible.size, bytes))
            for (f in visible) rows.add(Row.Item(f, g))
        }
        // 只保留当前清单里仍可见的勾选——筛掉的不该留在"选中"里误导删除。
        val stillVisible = rows.filterIsInstance<Row.Item>().map { it.f.absolutePath }.toHashSet()
        // Selection is pruned after rows are rebuilt, so it is always a subset of the visible
        // files and the counts in updateSelBar match what is on screen.
        selected.retainAll(stillVisible)

        val hasItems = rows.any { it is Row.Item }
        emptyView.visibility = if (hasItems) View.GONE else View.VISIBLE
        listView.visibility = if (hasItems) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()

        renderChips()
        renderStat()
        updateSelBar()
    }

    private fun renderChips() {
        // Each chip shows the current selection for its dimension; venue and court pass label maps
        // so they show labels instead of raw keys.
        chipDate.text = chipText("", filter.dates)
        chipCode.text = chipText("", filter.codes)
        chipVenue.text = chipText("", filter.venues, facets.venueLabel)
        chipCourt.text = chipText("", filter.courts, facets.courtLabel)
        markChip(chipDate, filter.dates.isNotEmpty())
        markChip(chipCode, filter.codes.isNotEmpty())
        markChip(chipVenue, filter.venues.isNotEmpty())
        markChip(chipCourt, filter.courts.isNotEmpty())
        // Reset is offered only while filter.active reports some filter in force.
        chipReset.visibility = if (filter.active) View.VISIBLE else View.GONE
        if (cbOnlyNew.isChecked != filter.onlyUnsynced) cbOnlyNew.isChecked = filter.onlyUnsynced
    }

    private fun markChip(t: TextView, on: Boolean) {
        t.setBackgroundResource(if (on) R.drawable.bg_btn_sel else R.drawable.bg_btn_ghost)
        t.setTextColor(if (on) 0xFF9FE1CB.toInt() else ContextCompat.getColor(this, R.color.text2))
    }

    /**
     * With no selection the value part is empty; one value shows its label, or the prettyFacet
     * form; more than one shows the count, so {"20260612","20260613"} gives "2". The result is
     * always prefix, a space and that value.
     */
    private fun chipText(prefix: String, sel: Set<String>, labelOf: Map<String, String> = emptyMap()): String {
        val v = when (sel.size) {
            0 -> ""
            1 -> labelOf[sel.first()] ?: prettyFacet(prefix, sel.first())
            else -> "${sel.size}"
        }
        return "$prefix $v"
    }

    /** 8 位的 yyyyMMdd 值显示成 MM-dd 这种短显示；其它原样。 */
    private fun prettyFacet(prefix: String, raw: String): String =
        if (prefix == "" && raw.length == 8) "${raw.substring(4, 6)}-${raw.substring(6, 8)}" else raw

    /** 弹多选对话框填某个筛选维度：0 比赛日期、1 比赛代码、2 场馆、3 赛道。 */
    private fun pickFacet(which: Int) {
        // FACET_COURT and any other number fall through to the courts dimension.
        val (options, current, labels) = when (which) {
            FACET_DATE -> Triple(facets.dates, filter.dates, emptyMap<String, String>())
            FACET_CODE -> Triple(facets.codes, filter.codes, emptyMap())
            FACET_VENUE -> Triple(facets.venues, filter.venues, facets.venueLabel)
            else -> Triple(facets.courts, filter.courts, facets.courtLabel)
        }
        // With nothing to choose in this dimension, a toast is shown and no dialog opens.
        if (options.isEmpty()) { toast("", false); return }
        // Options, names and checked share indexes, so the positive button can map checked[i] back
        // to options[i].
        val names = options.map { labels[it] ?: prettyFacet("", it) }.toTypedArray()
        // The dialog's listener writes into this array in place; the positive button reads it,
        // while cancel discards it and the filter stays as it was.
        val checked = BooleanArray(options.size) { options[it] in current }
        AlertDialog.Builder(this)
            .setTitle("")
            .setMultiChoiceItems(names, checked) { _, i, isChecked -> checked[i] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newSel = HashSet<String>()
                // The new set replaces the old one for this dimension, so unticking everything
                // gives an empty set, which is the same as clearing it.
                for (i in options.indices) if (checked[i]) newSel.add(options[i])
                filter = when (which) {
                    FACET_DATE -> filter.copy(dates = newSel)
                    FACET_CODE -> filter.copy(codes = newSel)
                    FACET_VENUE -> filter.copy(venues = newSel)
                    else -> filter.copy(courts = newSel)
                }
                render()
            }
            .setNeutralButton("") { _, _ ->
                filter = when (which) {
                    FACET_DATE -> filter.copy(dates = emptySet())
                    FACET_CODE -> filter.copy(codes = emptySet())
                    FACET_VENUE -> filter.copy(venues = emptySet())
                    else -> filter.copy(courts = emptySet())
                }
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun resetFilter() {
        // A new default Filter also turns off only-unsynced, and renderChips then unticks the
        // checkbox to match.
        filter = SyncPlan.Filter()
        render()
    }

    private fun renderStat() {
        // Totals count every collected file, ignoring the filter; only the plan part reflects the
        // current filter, ledger and remote list.
        val total = groups.sumOf { it.files.size }
        val bytes = groups.sumOf { it.bytes }
        val plan = SyncPlan.plan(groups, filter, ledger, remote)
        // 总览：本机一共多少录像，再叠本次筛选出多少要传。
        statView.text = "$total${SyncPlan.gb(bytes)}　|　本次筛选出 ${plan.todoCount}${SyncPlan.gb(plan.todoBytes)}"
        countView.text = if (filter.active) "" else ""
    }

    /**
     * 当前勾选的文件，按清单原顺序。直接扫 rows：render() 会 retainAll 掉筛出去的勾选，
     * rows 只含可见项，不会带出筛掉的文件。
     */
    private fun selectedFiles(): List<File> =
        rows.filterIsInstance<Row.Item>().filter { it.f.absolutePath in selected }.map { it.f }

    // ---- 勾选 ----

    private fun toggleSelectAll() {
        val items = rows.filterIsInstance<Row.Item>()
        // If every visible file is already selected this clears the selection, otherwise it
        // selects them all; render has already limited selected to visible files, so the sizes can
        // be compared.
        if (selected.size == items.size) selected.clear() else for (r in items) selected.add(r.f.absolutePath)
        adapter.notifyDataSetChanged()
        updateSelBar()
    }

    /** 组头一键选中/全不选 本场。 */
    private fun toggleGroup(h: Row.Header) {
        val files = groupFiles(h)
        // An empty group counts as not fully selected, so the else branch runs, but it adds
        // nothing.
        val all = files.isNotEmpty() && files.all { it in selected }
        if (all) for (f in files) selected.remove(f) else for (f in files) selected.add(f)
        adapter.notifyDataSetChanged()
        updateSelBar()
    }

    /** 按组头找到当前可见的本组文件绝对路径列表。 */
    private fun groupFiles(h: Row.Header): List<String> {
        // Walks the rows in order, collecting the Items that follow the matching header until the
        // next header; with rows [H1, A, B, H2, C], H1 gives [A, B].
        val out = ArrayList<String>()
        var inGroup = false
        for (r in rows) {
            // Identity is used on purpose: Header is a data class, so equality could also match
            // another header with the same values.
            if (r is Row.Header) inGroup = r === h
            else if (inGroup) out.add((r as Row.Item).f.absolutePath)
        }
        return out
    }

    private fun updateSelBar() {
        val n = selected.size
        if (n == 0) {
            selView.text = ""
            btnAll.text = ""
            btnDel.isEnabled = false
            btnPlayAll.isEnabled = false
        } else {
            // Size is summed from the selected files; 5,242,880 bytes becomes 5.0 MB after the two
            // divisions by 1024.
            val bytes = selectedFiles().sumOf { it.length() }
            val mb = bytes / 1024f / 1024f
            selView.text = String.format(Locale.US, "", n, mb)
            btnAll.text = ""
            btnDel.isEnabled = true
            btnPlayAll.isEnabled = true
        }
    }

    // ---- 上传到电脑 ----

    /**
     * 一键上传当前筛选下没传过的文件：
     *   1) 重收清单取最新台账 + 问电脑已有 → 算本次筛选的发送计划；
     *   2) 按配置先弹确认框，或直接发送。
     */
    private fun startUploadToPc() {
        // busy also covers uploadOne, so a single-file upload and a bulk upload never run at once.
        if (busy) { toast("正在忙，稍等", false); return }
        val pc = Config.pcEndpoint(this).trim().trimEnd()
        if (pc.isBlank()) { toast("还没填电脑地址：回主界面点「扫描局域网」挑电脑，或手动填", false); return }
        busy = true
        btnUp.isEnabled = false
        val root = Store.videoRoot(this)
        Thread {
            // 1) 最新清单 + 电脑已有
            val have = Uploader.pcHave(pc)
            var gs: List<SyncPlan.Group> = emptyList()
            val led = HashMap<File, Map<String, SyncLedger.Entry>>()
            // Guarded as in reload, so a failed scan still posts back and frees the button.
            try {
                gs = SyncPlan.collect(this, root)
                for (g in gs) led[g.dir] = SyncLedger.load(g.dir)
            } catch (t: Throwable) {
                App.logError("video-list-scan", t)
            }
            // The plan is built from the fresh scan and the fresh reply, not from the fields the
            // list is showing.
            val plan = SyncPlan.plan(gs, filter, led, have)
            mainHandler.post {
                groups = gs; ledger = led
                // remote is replaced only by a non-empty reply, matching refreshRemoteAsync.
                if (have.isNotEmpty()) remote = have
                // busy is cleared here before confirming, and doUpload sets it again, so
                // cancelling the dialog leaves the button usable.
                busy = false
                btnUp.isEnabled = true
                render()
                if (plan.todoCount == 0) {
                    toastLong("当前筛选范围内没有要传的（${plan.total} 个都已传过）")
                } else if (Config.showUploadDiff(this)) {
                    // 2) 上传前先给出差异确认
                    confirmUpload(pc, plan)
                } else {
                    doUpload(pc, plan)
                }
            }
        }.start()
    }

    /** 上传前弹确认框：汇总 + 跳过判断依据的说明。 */
    private fun confirmUpload(pc: String, plan: SyncPlan.Plan) {
        val msg = buildString {
            append("本次筛选范围内文件　${plan.total}${SyncPlan.gb(plan.totalBytes)}\n")
            append("其中已传过（跳过）　${plan.skipped}\n")
            append("${plan.todoCount}${SyncPlan.gb(plan.todoBytes)}\n")
            append("${SyncPlan.eta(plan.todoBytes)}\n")
            // Reads the field, which may still hold an earlier reply even when this round's query
            // returned nothing.
            if (remote.isEmpty()) {
                append("\n注：这次没问到电脑端的已有清单（老版本或不在这台机），")
                append("跳过判断只用本机台账。")
            } else {
                append("\n电脑端已回报它那边有的文件，两边一致才跳过 —— 换手机也不会重传。")
            }
        }
        // Used only for the dialog title; the full address is still passed on to doUpload.
        val host = pc.removePrefix("http://").removePrefix("https://")
        AlertDialog.Builder(this)
            .setTitle("上传到电脑 · $host")
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> doUpload(pc, plan) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 真正发送 plan.todo；结果 toast。 */
    private fun doUpload(pc: String, plan: SyncPlan.Plan) {
        // Set here too because the confirm dialog path arrives with busy already cleared.
        busy = true
        btnUp.isEnabled = false
        toast("${plan.todoCount}", false)
        Thread {
            val res = Uploader.syncFiles(plan.todo, pc, UploadProgress(this, plan.todoBytes))
            mainHandler.post {
                busy = false
                btnUp.isEnabled = true
                // 全部失败时把第一个报错说出来。
                val msg = when {
                    res.failed == 0 -> "${res.ok}"
                    res.ok == 0 -> "一个都没传成功：${res.fails.firstOrNull()?.second ?: ""}"
                    else -> "${res.ok}${res.failed} 个（可再点一次重试）"
                }
                toastLong(msg)
                // 刷新清单与台账。
                reload()
            }
        }.start()
    }

    /** 单文件补传（文件行上的"重传"）。 */
    private fun uploadOne(f: File, g: SyncPlan.Group) {
        val pc = Config.pcEndpoint(this).trim().trimEnd()
        if (pc.isBlank()) { toast("还没填电脑地址", false); return }
        if (busy) { toast("正在忙，稍等", false); return }
        busy = true
        toast(f.name, false)
        Thread {
            // The file is paired with its group's relative path, and progress is ignored by the
            // empty callback.
            val res = Uploader.syncFiles(listOf(f to g.rel), pc) { _, _ -> }
            mainHandler.post {
                busy = false
                when {
                    // The list is reloaded only on success; on failure only the first error is
                    // shown.
                    res.failed == 0 -> { toast("", false); reload() }
                    else -> toastLong(res.fails.firstOrNull()?.second ?: "")
                }
            }
        }.start()
    }

    // ---- 删除 ----

    /** 删除确认（默认取当前勾选，为空则不做事），显示总大小再确认。 */
    private fun confirmDeleteSelected(files: List<File> = selectedFiles()) {
        // Empty input returns without a dialog, so the long-press path and the button both do
        // nothing when there is nothing to delete.
        if (files.isEmpty()) return
        val bytes = files.sumOf { it.length() }
        AlertDialog.Builder(this)
            .setTitle("删除选中的文件？")
            .setMessage("${files.size}${String.format(Locale.US, "", bytes / 1024f / 1024f)} MB。\n删除后无法恢复。没传过电脑的录像是本机唯一一份，确认要删吗？")
            .setPositiveButton(android.R.string.ok) { _, _ -> doDelete(files) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun doDelete(files: List<File>) {
        var ok = 0
        var fail = 0
        for (f in files) {
            // A thrown exception counts as a failure just like delete() returning false, so one
            // bad file does not stop the loop.
            val deleted = try { f.delete() } catch (_: Throwable) { false }
            // Only deleted paths leave the selection; failed ones stay ticked so the user can see
            // and retry them.
            if (deleted) { selected.remove(f.absolutePath); ok++ } else fail++
        }
        // 刷新台账：删了的条目剔除，让"已传"等统计不虚报。
        for (g in files.mapNotNull { it.parentFile }.distinct()) {
            // Each parent directory is pruned once; a failure here is ignored so the toast and the
            // reload still happen.
            try { SyncLedger.pruneMissing(g) } catch (_: Throwable) {}
        }
        // Example: three files with one failure gives ok 2, fail 1 and a long toast.
        val msg = if (fail > 0) "$ok$fail 个失败（可能被占用）" else "$ok"
        Toast.makeText(this, msg, if (fail > 0) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        // 删完回收空目录，直到录像根目录。
        val root = Store.videoRoot(this)
        // Empty directories are removed upward from each parent, stopping at the video root.
        files.mapNotNull { it.parentFile }.distinct().forEach { Store.pruneEmptyDirsUpTo(it, root) }
        reload()
    }

    // ---- 播放 / 菜单 ----

    /** 单文件播放：ACTION_VIEW + FileProvider。 */
    private fun play(f: File) {
        // The extension check ignores case, so both .m4a and .M4A are sent as audio/mp4; every
        // other file is sent as video/mp4.
        val mime = if (f.extension.equals("m4a", true)) "audio/mp4" else "video/mp4"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(f), mime)
            // Without this flag the viewer app could not open the content URI built by
            // FileProvider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivitySafe(intent, f.extension)
    }

    /** 选中的文件串播；只选了一个时直接播放。 */
    private fun startPlaylist() {
        val files = selectedFiles()
        if (files.isEmpty()) { toast("先勾选要连播的文件（点文件左边的勾）", false); return }
        // A single file skips the playlist screen and goes straight to the system viewer.
        if (files.size == 1) { play(files.first()); return }
        val intent = Intent(this, PlaylistPlayerActivity::class.java)
        // Paths are passed in list order, which selectedFiles keeps the same as the rows.
        intent.putStringArrayListExtra("paths", ArrayList(files.map { it.absolutePath }))
        startActivitySafe(intent, "")
    }

    /**
     * FileProvider needs this authority to match a provider declared for the app, and throws
     * IllegalArgumentException for a file outside its configured paths.
     */
    private fun uriFor(f: File): Uri =
        FileProvider.getUriForFile(this, "com.zalsanix.liverec.fileprovider", f)

    /** 长按文件：播放 / 删除本文件（删除带确认）。 */
    private fun showMenu(anchor: View, f: File) {
        val pm = PopupMenu(this, anchor)
        pm.menu.add("").setOnMenuItemClickListener { play(f); true }
        // Goes through the same confirm dialog as bulk delete, passing only this file, so the
        // current selection is left out.
        pm.menu.add("").setOnMenuItemClickListener { confirmDeleteSelected(listOf(f)); true }
        pm.show()
    }

    private fun startActivitySafe(i: Intent, msg: String) {
        // Any exception, such as having no app for the intent, becomes a toast rather than a
        // crash.
        try { startActivity(i) } catch (_: Exception) { toast(msg, false) }
    }

    // ---- Adapter ----

    /** 组头 + 文件行两种视图。 */
    private inner class Adapter : BaseAdapter() {
        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Row = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getViewTypeCount(): Int = 2
        /**
         * Type numbers must stay below getViewTypeCount, so that ListView only hands back recycled
         * views of the same kind.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Header -> 0
            is Row.Item -> 1
        }
        override fun isEnabled(position: Int): Boolean = true

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (val r = rows[position]) {
            is Row.Header -> renderHeader(r, convertView, parent)
            is Row.Item -> renderFile(r, convertView, parent)
        }
    }

    private fun renderHeader(h: Row.Header, convertView: View?, parent: ViewGroup): View {
        // The title id is checked as well, so a recycled view that is not a header layout gets
        // replaced by a fresh inflate.
        val v = if (convertView != null && convertView.findViewById<View?>(R.id.tv_header_title) != null) convertView
                else LayoutInflater.from(this).inflate(R.layout.item_video_header, parent, false)
        v.findViewById<TextView>(R.id.tv_header_title).text =
            "${prettyDate(h.g.date)}${h.g.title}"
        v.findViewById<TextView>(R.id.tv_header_meta).text =
            String.format(Locale.US, "", h.g.subtitle, h.shown, SyncPlan.gb(h.bytes))

        val cb = v.findViewById<CheckBox>(R.id.cb_group)
        val files = groupFiles(h)
        // The listener is removed before isChecked is set, because a recycled checkbox's old
        // listener would otherwise toggle a group while the view is being bound.
        cb.setOnCheckedChangeListener(null)
        // Ticked only when every visible file in the group is selected; a partly selected group
        // shows unticked.
        cb.isChecked = files.isNotEmpty() && files.all { it in selected }
        cb.setOnCheckedChangeListener { _, _ -> toggleGroup(h) }
        return v
    }

    /** 20260612 → 06-12；非标准目录名原样。 */
    private fun prettyDate(d: String): String =
        if (d.length == 8) "${d.substring(4, 6)}-${d.substring(6, 8)}" else d

    private fun renderFile(row: Row.Item, convertView: View?, parent: ViewGroup): View {
        val v = if (convertView != null && convertView.findViewById<View?>(R.id.tv_name) != null) convertView
                else LayoutInflater.from(this).inflate(R.layout.item_video, parent, false)
        val f = row.f
        val g = row.g
        val key = f.absolutePath

        val cb = v.findViewById<CheckBox>(R.id.cb_sel)
        // Same detach-then-set order as the header, so binding a recycled row does not change
        // selection.
        cb.setOnCheckedChangeListener(null)
        cb.isChecked = key in selected
        cb.setOnCheckedChangeListener { _, chk ->
            if (chk) selected.add(key) else selected.remove(key)
            updateSelBar()
            // Redraws the whole list so the group header's checkbox follows the change to this
            // file.
            adapter.notifyDataSetChanged()
        }

        v.findViewById<TextView>(R.id.tv_name).text = f.name
        val mb = f.length() / 1024f / 1024f
        v.findViewById<TextView>(R.id.tv_meta).text =
            g.subtitle + String.format(Locale.US, "", mb)

        // 查台账显示是否已传电脑（本机台账 + 电脑已有名单命中都算）。
        val uploaded = v.findViewById<TextView>(R.id.tv_upload)
        val reup = v.findViewById<Button>(R.id.btn_reup)
        val entry = ledger[g.dir]
        // A file counts as synced if its ledger entry or the PC's list matches it; a missing
        // ledger is treated as empty.
        if (SyncPlan.synced(entry.orEmpty(), remote, g.rel, f)) {
            uploaded.visibility = View.VISIBLE
            uploaded.text = ""
            uploaded.setTextColor(0xFF9FE1CB.toInt())
            reup.visibility = View.GONE
        } else {
            uploaded.visibility = View.VISIBLE
            uploaded.text = ""
            uploaded.setTextColor(0xFFE0B050.toInt())
            reup.visibility = View.VISIBLE
            reup.text = ""
            // The click listener is set on every bind, so a recycled button always uploads the
            // file and group of this row.
            reup.setOnClickListener { uploadOne(f, g) }
        }
        return v
    }

    private fun toast(s: String, long: Boolean) {
        Toast.makeText(this, s, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    private fun toastLong(s: String) = toast(s, true)

    private companion object {
        // facet 对话框的 which 编号（pickFacet），对应筛选栏的四个按钮
        const val FACET_DATE = 0
        // These numbers must match the when branches in pickFacet; FACET_COURT is served by its
        // else branch.
        const val FACET_CODE = 1
        const val FACET_VENUE = 2
        const val FACET_COURT = 3
    }
}
