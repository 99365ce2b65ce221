/*
 * Sends one fake game over the LAN to servers that Stands runs on this machine. It goes by
 * ledgered sync and by direct upload to the PC receiver, by manifest upload with the phone JSON
 * notification, and as a live slice to the director hub. setUp resets those servers and wipes the
 * video root, so nothing received or ledgered by one test carries into the next. Received files
 * are compared byte for byte under Lan.pcDir, at each file's path relative to the video root.
 */
package com.zalsanix.liverec

import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Lan
import stubs.server.Stands

/** 局域网：电脑同步、UPLOAD_URL 上传、推流到导播台（没有页面调用的路径）。 */
@RunWith(RobolectricTestRunner::class)
class LanSyncTest {
    private val pc = "http://127.0.0.1:6090"
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val root get() = Store.videoRoot(ctx)
    private val m = Store.MatchCtx("mu1234567", 3, 2, "20250101", venueId = 7, tournamentId = "t7654321", accessCode = "AB12")

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        Store.wipeVideoRoot(ctx)
    }

    /** 一局：两片 + 音频 + manifest，放在 Store 的比赛目录里。 */
    private fun fakeMatch(): File {
        val dir = Store.outDir(ctx, match = m)
        val mf = Store.ensureManifest(dir, "S1", 2, 1_000L, 1280, 720, 30, 4_000_000, m)
        for (i in 0..1) {
            // Slice i holds 1000 + i bytes of value i, so slice 0 is 1000 zeros and slice 1 is
            // 1001 ones. A swapped or cut-short copy then fails the byte compare.
            val f = File(dir, Store.sliceName("S1", 0, 0, i, m)).apply { writeBytes(ByteArray(1000 + i) { i.toByte() }) }
            Store.appendSegment(mf, f, i, 1_000L, 2_000L, f.length())
        }
        // The audio file is never appended to the manifest, yet it counts among the uploadable
        // files. Two slices, audio and manifest make the four that the sync test expects.
        File(dir, Store.audioName("S1", m)).writeBytes(ByteArray(300) { 7 })
        return dir
    }

    private fun rel(dir: File) = dir.relativeTo(root).invariantSeparatorsPath

    /**
     * Polls every 50 ms for up to five seconds, then asserts once more, so a condition that never
     * holds fails instead of hanging.
     */
    private fun waitFor(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(ok())
    }

    @Test fun syncAllToPcSkipsLedgered() {
        val dir = fakeMatch()
        val r = Uploader.syncAllToPc(root, pc) { _, _ -> }
        assertEquals(4, r.total); assertEquals(4, r.ok); assertEquals(0, r.skipped)
        assertEquals(dir.listFiles()!!.filter(SyncPlan::isUploadable).map { "${rel(dir)}/${it.name}" }.toSet(),
            Uploader.pcHave(pc).keys)
        val again = Uploader.syncAllToPc(root, pc) { _, _ -> }
        assertEquals(0, again.total); assertEquals(4, again.skipped)
    }

    @Test fun uploadToPcSendsSlicesAudioAndManifest() {
        val dir = fakeMatch()
        val (uc, items) = Uploader.collectFromManifest(dir)!!
        var last = 0 to 0
        val r = Uploader.uploadToPc(uc, items, "", pc) { d, t -> last = d to t }
        // ok is 2 while progress ends at 4 of 4, so the result count and the progress total are
        // different measures; both are pinned here.
        assertEquals(2, r.ok); assertEquals(4 to 4, last)
        assertEquals(items.map { "${rel(dir)}/${it.file.name}" }, r.uploaded.map { it.path })
        dir.listFiles()!!.filter(SyncPlan::isUploadable).forEach {
            assertArrayEquals(it.readBytes(), File(Lan.pcDir, "${rel(dir)}/${it.name}").readBytes())
        }
    }

    @Test fun uploadAndNotifyPhoneJson() {
        val dir = fakeMatch()
        val (uc, items) = Uploader.collectFromManifest(dir)!!
        val r = Uploader.upload(uc, items) { _, _ -> }
        assertEquals("2 片 · 全部上传成功", r.summary())
        r.uploaded.forEach { assertArrayEquals(it.file.readBytes(), File(Lan.pcDir, it.path).readBytes()) }
        assertTrue(Store.uploadStatusOf(dir).values.all { it })
        assertEquals(true to "", Uploader.notifyPhoneJson(uc, uc.manifest!!))
        // The remote name 7654321_1234567 is the tournament id t7654321 and match id mu1234567
        // with their leading letters dropped.
        assertEquals(uc.manifest!!.readText(), File(Lan.pcDir, "upload/20250101/7/mu1234567/7654321_1234567.json").readText())
    }

    @Test fun livePushToDirectorHub() {
        assertEquals(true to "已连上导播台（分段直传）", LivePusher.test("http://127.0.0.1:6007"))
        val f = Store.listSegments(fakeMatch()).first()
        val cfg = LivePusher.Cfg("http://127.0.0.1:6007", 1, 2, 3, "mu1234567", "3", "dev1")
        LivePusher.start(cfg)
        // The 1500 comes back as the duration field 1.50, so it is sent as seconds with two
        // decimals.
        LivePusher.push(f, 1, 1500)
        waitFor { LivePusher.stat().sent == 1 }
        LivePusher.stop()
        // 一片还在推（服务端收下连接不作答，半秒后断开）时停了又开：旧的推流线程推完就收手，只剩一个在取队列
        val slow = ServerSocket(0)
        Thread { runCatching { while (true) slow.accept().use { Thread.sleep(500) } } }.start()
        val hung = cfg.copy(base = "http://127.0.0.1:${slow.localPort}")
        LivePusher.start(hung); LivePusher.push(f, 2, 1500)
        // Gives the pusher thread time to take the second push and block on the silent socket
        // before stop and start run.
        Thread.sleep(100)
        LivePusher.stop(); LivePusher.start(hung)
        waitFor { Thread.getAllStackTraces().keys.count { it.name == "liverec-live-push" } == 1 }
        LivePusher.stop(); slow.close()
        // single() holds because the push sent to the silent socket never reaches Lan, so only the
        // first push is recorded.
        Lan.segs.single().let {
            assertEquals(6007, it.port); assertEquals(f.name, it.name); assertEquals(f.length().toInt(), it.bytes)
            assertEquals("3", it.fields["cam"]); assertEquals("1.50", it.fields["duration"]); assertEquals("recorder", it.fields["source_type"])
        }
    }
}
