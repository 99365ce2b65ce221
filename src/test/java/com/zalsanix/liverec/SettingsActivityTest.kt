/*
 * Drives SettingsActivity under Robolectric: each test opens the page, clicks its tabs, cards and
 * option buttons, then checks what lands in Config, in toasts and in started intents. setUp starts
 * and resets the Stands servers, wipes the video root, reloads CameraCaps and registers a created
 * RecordService's binder so the page's bindService connects to it. tearDown destroys that service
 * and reloads CameraCaps again. Background work posts back to the main looper, so every wait goes
 * through idleUntil, which idles that looper and polls a condition until a timeout. dialog() and
 * ok() build on it to find an AlertDialog by its title and press its positive button.
 */
package com.zalsanix.liverec

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalsanix.liverec.databinding.ActivitySettingsBinding
import java.io.File
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.server.Backend
import stubs.server.Lan
import stubs.server.Stands

/** 参数调节页：各组设置点下去写进 Config，对话框、扫描、测试、改密走真实的替身服务。 */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter, so every use reads the application of the test that is running now.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var ctl: ActivityController<SettingsActivity>
    private lateinit var b: ActivitySettingsBinding
    /**
     * The controller is built once per test instance: setUp creates the service and tearDown
     * destroys it, so no test sees another's service.
     */
    private val service = Robolectric.buildService(RecordService::class.java)

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        Store.wipeVideoRoot(ctx)
        CameraCaps.refresh(ctx)   // no lens list left in memory by an earlier test class
        // Android creates RecordService when the page binds it; Robolectric is handed its binder.
        val svc = service.create().get()
        // Maps the RecordService component to the binder of the service just created, so the
        // page's bindService connection receives this same instance, the one tearDown later
        // destroys.
        shadowOf(ctx).setComponentNameAndServiceForBindService(ComponentName(ctx, RecordService::class.java), svc.onBind(null))
    }

    // CameraCaps keeps its lens list in memory across tests: drop what a test seeded.
    @After fun tearDown() { service.destroy(); CameraCaps.refresh(ctx) }

    private fun open(): SettingsActivity {
        // setup() takes the activity through create, start and resume before the test touches it.
        ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The page's own binding: cards of other tabs are detached from the window while hidden.
        b = ReflectionHelpers.getField(ctl.get(), "b")
        // A condition that is already true idles the main looper exactly once, running whatever
        // the page posted while it was being set up.
        idleUntil { true }
        return ctl.get()
    }

    /**
     * Only the latest toast is visible, so each check has to follow directly after the action that
     * should show it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Expects the dialog's view to be a ViewGroup whose first child is the EditText; any other
     * dialog layout fails this cast.
     */
    private fun edit(d: AlertDialog, text: String) = ((shadowOf(d).view as ViewGroup).getChildAt(0) as EditText).setText(text)

    @Test fun tabsCollapsibleCardsAndConnPage() {
        val a = open()
        // The first child of each card is its title TextView: the title ends in ▾ while the card
        // is open and in ▸ while it is collapsed.
        fun titles() = (0 until b.llSetLeft.childCount).map { ((b.llSetLeft.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("画面 · 分辨率 / 帧率  ▾", "预设档  ▸", "叠加水印  ▸"), titles())
        // In the default portrait configuration every card goes into the left column and the right
        // column stays hidden.
        assertEquals(View.GONE, b.llSetRight.visibility) // 竖屏单列
        b.tabFile.performClick()
        // Switching tabs saves the tab index in Config, and the file tab is index 1.
        assertEquals(listOf("存储  ▸", "上传到电脑  ▸"), titles()); assertEquals(1, Config.settingsTab(ctx))
        val card = b.llSetLeft.getChildAt(0) as ViewGroup
        // Clicking the title toggles the card body (child 1) and saves the state under "set_card_"
        // plus the title without its arrow.
        card.getChildAt(0).performClick()
        assertEquals("存储  ▾", titles()[0]); assertEquals(View.VISIBLE, card.getChildAt(1).visibility)
        assertFalse(Config.cardCollapsed(ctx, "set_card_存储"))
        card.getChildAt(0).performClick()
        assertEquals(View.GONE, card.getChildAt(1).visibility); assertTrue(Config.cardCollapsed(ctx, "set_card_存储"))
        b.tabOther.performClick()
        assertEquals(listOf("音质  ▸", "直播推流  ▸", "屏幕  ▸", "定时录制 · 电量  ▸", "设备  ▸"), titles())
        b.tabConn.performClick()
        // The connection tab has one card whose button starts ConnActivity.
        assertEquals(listOf("场地连接"), titles()); assertTrue(b.btnConnOpen.isShown)
        b.btnConnOpen.performClick()
        assertEquals(ConnActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun resolutionAndFpsSaved() {
        // The lens list an earlier camera probe saved: main lens, 1080p/720p at 60/30, 720p slow motion.
        Config.sp(ctx).edit().putString("camera_caps_v3", "0|主摄|MAIN|40|78|1|R1080:60,30@R720:60,30|240").commit()
        CameraCaps.refresh(ctx)
        open()
        fun labels(r: ViewGroup) = (0 until r.childCount).map { (r.getChildAt(it) as Button).text.toString() }
        // The resolution buttons come from the saved lens list, 1080p first.
        assertEquals(listOf("1080p", "720p"), labels(b.llResRow))
        assertFalse((b.llResRow.getChildAt(0) as Button).isAllCaps)   // 按钮照写的显示，不转大写
        b.llResRow.getChildAt(1).performClick()
        // Picking a resolution by hand moves the preset to CUSTOM.
        assertEquals(Config.Res.R720, Config.res(ctx)); assertEquals(Config.Preset.CUSTOM, Config.preset(ctx))
        // The fps buttons belong to the chosen 720p: the slow-motion rate comes first, then the
        // normal rates from highest to lowest.
        assertEquals(listOf("240 慢动作", "60 fps", "30 fps"), labels(b.llFpsRow))
        b.llFpsRow.getChildAt(1).performClick()
        // The estimate checked next matches 12 Mbps counted in 1,048,576-byte megabytes:
        // 12,000,000 / 8 / 1,048,576 ≈ 1.43 MB per second, and 1.43 × 2 s ≈ 2.86 MB per slice,
        // each rounded to one decimal.
        assertEquals(60, Config.fps(ctx)); assertEquals("60 fps 已选定", toast())
        // 720p@60 bitrate choices 8/12/16 → middle 12 Mbps
        assertEquals("约 1.4 MB/秒 · 2 秒一片 ≈ 2.9 MB", b.tvEst.text.toString())
    }

    @Test fun audioAndOverlaySaved() {
        open()
        // The toast states that a new mic source only takes effect at the next start of recording.
        b.btnMicExt.performClick(); assertEquals("外接麦克风 · 下次开始录制时生效", toast())
        // A 12 dB gain is 10^(12/20) ≈ 3.98 times, shown as 4.0.
        b.btnGain12.performClick(); assertEquals("增益 12dB（约 4.0 倍）", toast())
        for (v in listOf(b.btnNsOff, b.btnMuteOn, b.btnVpOff, b.btnTcOff, b.btnScOff, b.btnPosRight)) v.performClick()
        with(Config) {
            assertEquals(Config.MicSource.EXTERNAL, micSource(ctx)); assertEquals(12, micGainDb(ctx))
            assertEquals(listOf(false, true, false, false, false),
                listOf(noiseSuppress(ctx), muteDuringRec(ctx), voicePrompt(ctx), burnTimecode(ctx), burnScore(ctx)))
            assertEquals(Config.OverlayPos.RIGHT, overlayPos(ctx))
        }
    }

    @Test fun presetsAndResetDefaults() {
        open()
        b.btnPresetNight.performClick()
        // The night preset raises the ISO limit to 3200 and locks white balance.
        assertEquals(3200, Config.isoLimit(ctx)); assertEquals(Config.WhiteBalance.LOCK, Config.whiteBalance(ctx))
        assertEquals(Config.Preset.NIGHT, Config.preset(ctx))
        // Changes resolution and turns stabilize off first, so the reset has values it must
        // restore.
        b.llResRow.getChildAt(1).performClick(); Config.setStabilize(ctx, false)
        b.btnResetCam.performClick()
        // The defaults are only applied after the confirmation dialog is accepted.
        ok(dialog("恢复推荐默认值"))
        assertEquals("已恢复推荐默认值", toast())
        assertEquals(Config.Res.R1080, Config.res(ctx)); assertEquals(0, Config.isoLimit(ctx))
        assertEquals(Config.WhiteBalance.AUTO, Config.whiteBalance(ctx)); assertEquals(Config.Preset.DAY, Config.preset(ctx))
        assertTrue(Config.stabilize(ctx)) // 对话框写的「防抖 开」
    }

    @Test fun storageStatsWipeAllAndManageFiles() {
        val dir = Store.outDir(ctx, match = Store.MatchCtx("55100202", 2, 3, "20250101", 101, accessCode = "6"))
        // Two files of 1 shl 20 = 1,048,576 bytes each add up to the 2.0 M expected below.
        File(dir, "6_1_01.mp4").writeBytes(ByteArray(1 shl 20)); File(dir, "6_1.m4a").writeBytes(ByteArray(1 shl 20))
        val a = open()
        // The storage line is filled in the background, so the test waits for the text instead of
        // reading it at once.
        idleUntil { b.tvStorage.text.startsWith("2.0 M / ") } // 嵌套比赛目录里的也算
        b.btnStoreSd.performClick()
        // The SD option only shows a notice, and it is accepted before the wipe dialog is looked
        // up by its own title.
        ok(dialog("SD 卡暂未启用"))
        b.btnWipeAll.performClick()
        val d = dialog("一键清空本地录像")
        // The five directories are the nested folders that outDir created for the match, and they
        // hold the two files.
        assertTrue(shadowOf(d).message.contains("· 5 个目录\n· 2 个文件\n· 约 2.0 M"))
        ok(d)
        idleUntil { toast() == "已清空 2 个文件 · 释放 2.0 M" && b.tvStorage.text.startsWith("0 K / ") }
        // After the wipe the video root is empty, directories included.
        assertEquals(0, Store.videoRoot(ctx).list()!!.size)
        b.btnManageFiles.performClick()
        assertEquals(VideoListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun uploadDiffScanPcAndEditAddress() {
        open()
        b.btnDiffOff.performClick(); assertFalse(Config.showUploadDiff(ctx))
        b.btnScanPc.performClick()
        // A LAN scan may take longer, so this wait allows 15 s instead of the default 10.
        val d = dialog("扫到 1 台", 15_000)
        // Each receiver found is listed as a label line followed by its URL.
        assertEquals("电脑接收端\n${Lan.PC_URL}", shadowOf(d).items[0].toString())
        shadowOf(d).clickOnItem(0)
        assertEquals(Lan.PC_URL, Config.pcEndpoint(ctx)); assertEquals(Lan.PC_URL, b.tvPcAddr.text.toString())
        b.btnEditPc.performClick()
        // The address is typed with spaces around it, and the saved value has them trimmed.
        val e = dialog("电脑地址"); edit(e, " http://localhost:6090 ")
        ok(e)
        assertEquals("http://localhost:6090", Config.pcEndpoint(ctx))
    }

    @Test fun liveAddressTestAndCameraSlot() {
        open()
        b.btnEditLive.performClick()
        val d = dialog("视频服务地址"); edit(d, "127.0.0.1")
        ok(d)
        assertEquals("127.0.0.1", b.tvLiveAddr.text.toString())
        b.btnLiveTest.performClick()
        // The test starts from the bare host, and the hint already shows it normalized with the
        // http scheme and port 6005 added.
        assertEquals("正在测试 http://127.0.0.1:6005 …", b.tvLiveHint.text.toString())
        // The ✓ result only shows after the test result is posted back to the main looper.
        idleUntil { b.tvLiveHint.text.startsWith("✓") }
        assertEquals("✓ 已连上视频服务 · stand-in\nhttp://127.0.0.1:6005", b.tvLiveHint.text.toString())
        assertEquals("http://127.0.0.1:6005", Config.liveBase(ctx)) // 测通后存规范化地址
        // A camera-slot button saves its slot number and confirms it in a toast.
        b.btnCam3.performClick(); assertEquals(3, Config.liveCam(ctx)); assertEquals("本机机位 → 3", toast())
    }

    @Test fun screenSettingsTimedRecordingAndRealLock() {
        val a = open()
        b.btnTimedOn.performClick()
        // Turning timed recording on before a time is picked is refused with a hint, and the
        // setting stays off.
        assertEquals("先点右边的「设定时间」选一个时刻", toast()); assertFalse(Config.timedRecEnabled(ctx))
        b.btnTimedPick.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(7, 30); ok(this) }
        // Picking a time both enables timed recording and stores Config.nextAtFor(7, 30).
        assertTrue(Config.timedRecEnabled(ctx)); assertEquals(Config.nextAtFor(7, 30), Config.timedRecAt(ctx))
        assertTrue(b.tvTimedState.text.endsWith("07:30 自动开始 · 触发后自动关闭"))
        for (v in listOf(b.btnPvDim, b.btnKeepOff, b.btnLock5, b.btnLowStopOff, b.btnRepBatOff, b.btnAutoPushOff, b.btnAutoSyncOff)) v.performClick()
        with(Config) {
            assertEquals(Config.PreviewMode.DIM, previewMode(ctx)); assertEquals(5, autoLockMin(ctx))
            assertEquals(listOf(false, false, false, false, false),
                listOf(keepOnWhileRec(ctx), stopOnLowBattery(ctx), reportBattery(ctx), autoPushOnStart(ctx), autoSyncClock(ctx)))
        }
        // 真·锁屏：先说明 → 系统授权页；授权后回到本页即开启
        b.btnRealLock.performClick()
        // Accepting the explanation starts the system ACTION_ADD_DEVICE_ADMIN screen; real lock
        // stays off until an admin is active.
        ok(dialog("需要一次「设备管理器」授权"))
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(a).nextStartedActivity.action)
        assertFalse(Config.realLock(ctx))
        // Makes LockAdmin an active device admin, standing for the user granting the request.
        shadowOf(ctx.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(ctx, LockAdmin::class.java))
        // Takes the page through restart back to resume, where it sees the active admin, turns
        // real lock on and confirms with a toast.
        ctl.pause().stop().restart().start().resume(); idleUntil { true }
        assertTrue(Config.realLock(ctx)); assertEquals("授权成功，「真·锁屏」已开启", toast())
        assertEquals("真锁屏：开", b.btnRealLock.text.toString())
    }

    @Test fun devicePasswordChangeAndLogout() {
        // Seeds the device code in the "liverec_device" preferences, where the page reads it.
        ctx.getSharedPreferences("liverec_device", 0).edit().putString("device_code", "REC001").commit()
        Config.setLoggedIn(ctx, true)
        val a = open()
        assertEquals("REC001", b.tvDevCode.text.toString())
        // Wrong old password: the button is disabled while the request runs and enabled again when
        // it ends, and the password stays at "123456".
        b.etDevPwdOld.setText("0000"); b.etDevPwdNew.setText("5678"); b.btnDevPwd.performClick()   // 旧密码不对
        idleUntil { b.btnDevPwd.isEnabled }
        assertEquals("设备密码错误", toast()); assertEquals("123456", Config.devicePassword(ctx))
        b.etDevPwdOld.setText("1234"); b.btnDevPwd.performClick()
        // The button is disabled as soon as the request is sent.
        assertFalse(b.btnDevPwd.isEnabled)
        idleUntil { b.btnDevPwd.isEnabled }
        assertEquals("密码已更新", toast()); assertEquals("5678", Config.devicePassword(ctx))
        // The new password is also stored on the Backend device record for REC001.
        assertEquals("5678", Backend.list("devices").single { it.getString("device_code") == "REC001" }.getString("password"))
        b.btnDevLogout.performClick()
        // Logging out clears the logged-in flag and finishes the page.
        assertFalse(Config.loggedIn(ctx)); assertTrue(a.isFinishing)
    }

    /** Dialog buttons answer through the main looper. */
    private fun ok(d: AlertDialog) { d.getButton(BUTTON_POSITIVE).performClick(); idleUntil { true } }

    private fun dialog(title: String, ms: Long = 10_000): AlertDialog {
        // Matches only while the latest dialog is showing and has exactly this title; if an older
        // dialog is still on top, the wait times out.
        idleUntil(ms) { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Runs the main looper until ok() holds (worker threads post back to it). */
    private fun idleUntil(ms: Long = 10_000, ok: () -> Boolean) {
        // The deadline uses wall-clock time because worker threads run in real time while the test
        // polls.
        val end = System.currentTimeMillis() + ms
        while (true) {
            // idle() runs every task that is already queued on the main looper, including what
            // worker threads posted.
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            // The short sleep gives worker threads time to post their results before the next
            // check.
            Thread.sleep(20)
        }
    }
}
