/*
 * Tests VideoListActivity over the folders of two matches built through Store in setUp. game()
 * writes a manifest and small files into a match folder, and open() launches the activity, binds
 * its root view and waits for the adapter to fill. rows(), names(), pos() and item() read the list
 * through the adapter's Row values, headers and items. The tests cover grouping and filter chips,
 * selection, deletion, playback intents, and uploads to the Lan PC receiver, where pcFile() gives
 * the path an uploaded file should land at.
 */
package com.zalsanix.liverec

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import com.zalsanix.liverec.VideoListActivity.Row
import com.zalsanix.liverec.databinding.ActivityVideoListBinding
import com.zalsanix.liverec.databinding.ItemVideoBinding
import com.zalsanix.liverec.databinding.ItemVideoHeaderBinding
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.Lan
import stubs.server.Stands

/** 录像清单：两场比赛的目录（Store 的目录结构），分组、筛选、勾选、删除、播放、上传到电脑替身。 */
@RunWith(RobolectricTestRunner::class)
class VideoListActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var a: VideoListActivity
    private lateinit var b: ActivityVideoListBinding
    private lateinit var dirA: File
    private lateinit var dirB: File

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        Store.wipeVideoRoot(ctx)
        // The two matches differ in access code (6 and 8), court, date and venue, so every filter
        // can tell them apart.
        dirA = game(Store.MatchCtx("55100202", 2, 3, "20250101", 101, "2406001", accessCode = "6", venueName = "星海羽毛球馆"),
            "6_1_01.mp4", "6_1_02.mp4", "6_1.m4a")
        dirB = game(Store.MatchCtx("55100301", 1, 1, "20250102", 102, "2406002", accessCode = "8", venueName = "东湖体育中心"),
            "8_1_01.mp4")
    }

    /** 一局的目录：manifest + 片段（+ 音频）。 */
    private fun game(m: Store.MatchCtx, vararg names: String): File {
        val dir = Store.outDir(ctx, match = m)
        // The manifest shows in the list as a .json file next to the recordings, for example
        // 6_1.json.
        Store.ensureManifest(dir, "S1", m.court, 1_000L, 1280, 720, 30, 4_000_000, m)
        // File i has 3000 + i bytes, all equal to i, so the files differ in size and content.
        names.forEachIndexed { i, n -> File(dir, n).writeBytes(ByteArray(3000 + i) { i.toByte() }) }
        return dir
    }

    private fun open() {
        a = Robolectric.buildActivity(VideoListActivity::class.java).setup().get()
        // Binds the first child of the content view, the page's root layout.
        b = ActivityVideoListBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // The list is filled in the background, so the wait ends once the adapter has rows.
        idleUntil { b.list.adapter.count > 0 }
    }

    private fun rows() = (0 until b.list.adapter.count).map { b.list.adapter.getItem(it) as Row }
    private fun names() = rows().filterIsInstance<Row.Item>().map { it.f.name }
    private fun pos(name: String) = rows().indexOfFirst { it is Row.Item && it.f.name == name }
    /**
     * getView with a null convertView builds a new row each time, so the binding reflects the
     * adapter's current state.
     */
    private fun item(name: String) = ItemVideoBinding.bind(b.list.adapter.getView(pos(name), null, b.list))
    /**
     * Mirrors the file's folder path under the video root into Lan.pcDir, using forward slashes.
     */
    private fun pcFile(f: File) = File(Lan.pcDir, f.parentFile!!.relativeTo(Store.videoRoot(ctx)).invariantSeparatorsPath + "/" + f.name)

    @Test fun groupsByFolderAndFilters() {
        open()
        // The group of the later match comes first.
        assertEquals(listOf("20250102/102/8/1/1", "20250101/101/6/3/1"), rows().filterIsInstance<Row.Header>().map { it.g.rel })
        val head = ItemVideoHeaderBinding.bind(b.list.adapter.getView(0, null, b.list))
        assertEquals("01-02东湖体育中心 · 场地1", head.tvHeaderTitle.text.toString())
        // Inside a group files are listed by name: manifest, audio, then the slices.
        assertEquals(listOf("8_1.json", "8_1_01.mp4", "6_1.json", "6_1.m4a", "6_1_01.mp4", "6_1_02.mp4"), names())
        // 每个筛选：对话框里勾上第二场的那一项 → 确定 → 只剩第二场；再清空筛选
        for ((chip, i, label) in listOf(Triple(b.btnFDate, 0, "01-02"), Triple(b.btnFCode, 1, "8"),
                Triple(b.btnFVenue, 1, "东湖体育中心"), Triple(b.btnFCourt, 0, "东湖体育中心 · 场地1"))) {
            chip.performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(label, shadowOf(d).items[i].toString())
            shadowOf(d).clickOnItem(i)
            ok(d)
            assertEquals(listOf("8_1.json", "8_1_01.mp4"), names())
            assertEquals(View.VISIBLE, b.btnFReset.visibility)
            // Resetting the filter brings back all six files.
            b.btnFReset.performClick(); assertEquals(6, names().size)
        }
    }

    @Test fun selectDeleteAndPlay() {
        open()
        // 单个播放：FileProvider 的 content:// 地址，音频是 audio/mp4
        b.list.performItemClick(null, pos("6_1.m4a"), 0)
        val v = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, v.action); assertEquals("audio/mp4", v.type)
        assertEquals("content://com.zalsanix.liverec.fileprovider/movies/rec.example/video/20250101/101/6/3/1/6_1.m4a", v.data.toString())
        // 全选 / 全不选
        b.btnAll.performClick()
        assertTrue(names().all { item(it).cbSel.isChecked }); assertTrue(b.btnDel.isEnabled)
        b.btnAll.performClick()
        assertFalse(names().any { item(it).cbSel.isChecked }); assertFalse(b.btnDel.isEnabled)
        // 勾一个 + 点组头选一组 → 串播 → 删除（确认）
        item("6_1_02.mp4").cbSel.performClick()
        // Clicking the first header selects its group, the two files of match B.
        b.list.performItemClick(null, 0, 0)
        // Selected files are in list order, B's group first.
        val picked = listOf(File(dirB, "8_1.json"), File(dirB, "8_1_01.mp4"), File(dirA, "6_1_02.mp4"))
        b.btnPlayAll.performClick()
        val p = shadowOf(a).nextStartedActivity
        assertEquals(PlaylistPlayerActivity::class.java.name, p.component!!.className)
        assertEquals(picked.map { it.absolutePath }, p.getStringArrayListExtra("paths"))
        b.btnDel.performClick()
        ok(dialog("删除选中的文件？"))
        // Deleting removes the selected files and the now empty folder of match B.
        idleUntil { names() == listOf("6_1.json", "6_1.m4a", "6_1_01.mp4") }
        assertFalse(picked.any { it.exists() }); assertFalse(dirB.exists())
    }

    @Test fun uploadToPcWithPlanReuploadOneAndOnlyUnsynced() {
        Config.setPcEndpoint(ctx, Lan.PC_URL)
        open()
        val stat = ArrayList<String>()
        b.tvStat.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, n: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, bf: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { stat += s.toString() }
        })
        // 文件行上的「重传」：单传一个
        val one = File(dirB, "8_1_01.mp4")
        // The re-upload button shows on a file not yet uploaded and hides once the upload is done.
        assertEquals(View.VISIBLE, item(one.name).btnReup.visibility)
        item(one.name).btnReup.performClick()
        idleUntil { pcFile(one).exists() && item(one.name).btnReup.visibility == View.GONE }
        // 只看未同步：传过的那个不再列出
        b.cbOnlyNew.performClick(); assertFalse(one.name in names()); assertEquals(5, names().size)
        b.cbOnlyNew.performClick()
        // 一键上传：计划确认框 → 确定 → 文件落到电脑替身，状态行报件数进度
        b.btnUp.performClick()
        val d = dialog("上传到电脑 · 127.0.0.1:6090")
        // The plan counts one file already uploaded and skipped, and five to send.
        assertTrue(shadowOf(d).message.toString().contains("其中已传过（跳过）　1\n5"))
        ok(d)
        idleUntil { stat.any { Regex("上传中 5/5 · \\d+ KB").matches(it) } }
        // Every uploadable file must reach the PC folder byte for byte.
        for (f in (dirA.listFiles()!! + dirB.listFiles()!!).filter(SyncPlan::isUploadable)) assertArrayEquals(f.readBytes(), pcFile(f).readBytes())
        // 录音按音频送：kind=audio、audio/mp4
        Lan.ups.single { it["filename"]!!.endsWith(".m4a") }.let { assertEquals("audio", it["kind"]); assertEquals("audio/mp4", it["type"]) }
    }

    /** Dialog buttons answer through the main looper. */
    // 确定 / 取消都要看得见（空白标签会把按钮藏掉）
    private fun ok(d: AlertDialog) {
        // Both buttons must be visible, since a blank label hides a button.
        assertTrue(d.getButton(BUTTON_POSITIVE).isShown && d.getButton(BUTTON_NEGATIVE).isShown)
        d.getButton(BUTTON_POSITIVE).performClick(); idleUntil { true }
    }

    private fun dialog(title: String): AlertDialog {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun idleUntil(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
