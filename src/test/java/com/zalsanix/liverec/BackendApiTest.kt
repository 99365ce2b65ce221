package com.zalsanix.liverec

import android.content.Context
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.Backend
import stubs.server.Stands

/** The app's backend calls against the stand-in server (through the app's own *Api code). */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private lateinit var ctx: Context

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        ctx = RuntimeEnvironment.getApplication()
    }

    private fun ctl(path: String, body: String) = MatchApi.httpPostJson("https://app.example/_stand/$path", JSONObject(body))

    private fun err(f: () -> Unit): String? = runCatching(f).exceptionOrNull()?.message

    @Test fun deviceLoginAndPassword() {
        val r = DeviceApi.login("NEW001", "p1", "recorder", "一号机")
        assertEquals("一号机", r.alias)
        assertEquals("设备密码错误", err { DeviceApi.login("NEW001", "bad", "recorder", "") })
        DeviceApi.setPassword("NEW001", "p1", "p2")
        DeviceApi.login("NEW001", "p2", "referee", "")
        assertEquals("设备密码错误", err { DeviceApi.setPassword("NEW001", "p1", "p3") })
    }

    @Test fun registerRoomAndLookup() {
        assertEquals("10000001", DeviceApi.registerRoom("10000001", "REC001", "1234", "recorder", "主机位", "6").roomNo)
        assertEquals("设备密码错误", err { DeviceApi.registerRoom("10000001", "REC001", "x", "recorder", "", "") })
        assertEquals("主机位", Backend.list("rooms")[0].getJSONArray("devices").getJSONObject(0).getString("alias"))
        val bound = RoomApi.lookup("10000001")
        assertTrue(bound.ok); assertEquals("6", bound.boundMatchCode); assertEquals("2406001", bound.tournamentId)
        assertEquals("星海羽毛球馆", bound.venueName); assertEquals(listOf(3), bound.courts)
        val unbound = RoomApi.lookup("10000002")
        assertTrue(unbound.ok); assertEquals("未绑定比赛", unbound.matchText())
        val unknown = RoomApi.lookup("99999999")
        assertFalse(unknown.ok); assertEquals("直播间 99999999 不存在", unknown.error)
    }

    @Test fun venueSearchAndCurrentMatch() {
        assertEquals(listOf(102), VenueApi.searchVenues("东湖").map { it.id })
        assertTrue(VenueApi.searchVenues(lat = 31.2300, lng = 121.4730).single { it.id == 101 }.distanceM!! < 200)
        val f = VenueApi.findCurrent(101, 3)!!
        assertEquals("6", f.accessCode); assertEquals("55100202", f.matchupId); assertEquals(2, f.matchupNo)
        assertNull(VenueApi.findCurrent(101, 9))
    }

    @Test fun linkPresenceThumbBattery() {
        val l = LinkApi.request(ctx, "2406001", 3, 2, 101, "星海羽毛球馆", "55100202")!!
        assertTrue(l.isPending); assertEquals("春季混双公开赛", l.tournamentName); assertEquals(2, l.matchNo)
        assertTrue(LinkApi.status(ctx)!!.leftSec in 1..60)
        ctl("link", """{"device_id":"${Device.code(ctx)}","status":"approved","court":4}""")
        val a = LinkApi.status(ctx)!!
        assertTrue(a.isApproved); assertEquals("6", a.accessCode); assertEquals(4, a.court)
        assertTrue(LinkApi.directorOnline("2406001")); assertFalse(LinkApi.directorOnline("2406002"))
        assertTrue(LinkApi.thumb(ctx, "/9j/AAA="))
        assertTrue(LinkApi.reportBattery(ctx, "2406001", 37, true))
        assertEquals(37, Backend.list("batteries").last().getInt("percent"))
    }

    @Test fun logUpload() {
        val done = CountDownLatch(1)
        var res: LogUploader.Result? = null
        LogUploader.upload(ctx, LogUploader.CAT_ERROR) { res = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertTrue(res!!.msg, res!!.ok)
        val log = Backend.list("logs").last()
        assertEquals("error", log.getString("category")); assertTrue(log.getString("text").contains("category=error"))
    }

    @Test fun directorDiscoverAndNotify() {
        val hub = DirectorDiscover.discover().single()
        assertEquals("127.0.0.1", hub.lanIp); assertEquals(6007, hub.port); assertEquals(3, hub.court)
        assertTrue(DirectorDiscover.handshake(hub))
        assertNull(DirectorDiscover.notifiedMatch(hub.base))
        MatchApi.httpPostJson("${hub.base}/_stand/notify", JSONObject("""{"venue_id":101,"court":3}"""))
        val f = VenueApi.parseDirected(DirectorDiscover.notifiedMatch(hub.base)!!, 3)!!
        assertEquals("6", f.accessCode); assertEquals("55100202", f.matchupId)
    }

    @Test fun notifySegments() {
        val segs = listOf(Uploader.Uploaded(File("a.mp4"), 0, "/v/a.mp4"), Uploader.Uploaded(File("b.mp4"), 1, "/v/b.mp4"))
        assertTrue(Uploader.notifySegments("2406001", "55100201", 1, segs).first)
        val kept = Backend.list("segments")
        assertEquals(listOf("0", "1"), kept.map { it.getString("is_last") })
        assertEquals("/v/b.mp4", kept[1].getString("file_url"))
    }

    @Test fun matchScoresAndClock() {
        ctl("matchup", """{"id":"55100202","status":"playing"}""")
        ctl("event", """{"matchup_id":"55100202","score_a":1,"score_b":0}""")
        val info = MatchApi.fetchMatch("6", 3)
        assertEquals("2406001", info.tournamentId); assertEquals(101, info.venueId); assertEquals(listOf(3, 4), info.courts)
        val mu = info.matchups.single { it.id == "55100202" }
        assertEquals("进行中", mu.statusText()); assertEquals(1, mu.scoreA); assertEquals(listOf("张伟", "李娜"), mu.playersA)
        assertEquals(2, info.matchups.size)
        assertEquals(1, MatchApi.fetchScoreEvents("55100202").getJSONObject(0).getInt("score_a"))
        assertTrue(Math.abs(MatchApi.serverTimeMs() - System.currentTimeMillis()) < 5_000)
        assertEquals("比赛 nope 不存在", err { MatchApi.fetchMatch("nope", 3) })
    }
}
