/*
 * Robolectric UI tests for ConnActivity, reached as a user would reach it: through the settings
 * screen's tab and button. RecordService is bound by hand, since the settings screen binds to it.
 * Network calls go to the test backend, and ctl posts control messages that change what it
 * reports, such as link decisions and whether a director is online. The activity loads data on
 * background threads, so waitFor polls a condition while advancing the main looper. Each test
 * checks both the visible text and the values written to Config.
 */
package com.zalsanix.liverec

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Backend
import stubs.server.Stands

/** 场地连接页：从设置页「场地连接」打开，后端与导播台由 stand-in 扮演。 */
@RunWith(RobolectricTestRunner::class)
class ConnActivityTest {
    private lateinit var ctx: Context
    /**
     * Built once per test instance; tearDown destroys it, so a bound service doesn't carry over
     * between tests.
     */
    private val service = Robolectric.buildService(RecordService::class.java)

    @Before fun setUp() {
        Stands.start(); Stands.reset()
        ctx = RuntimeEnvironment.getApplication()
    }

    @After fun tearDown() { service.destroy() }

    // 像用户一样：设置页切到「场地连接」点开，再开起它发出的 intent
    private fun open(): ConnActivity {
        // Registering the service's binder lets bindService from the settings activity connect to
        // this instance.
        val svc = service.create().get()   // 设置页会绑定录像服务
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(ctx, RecordService::class.java), svc.onBind(null))
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        set.findViewById<View>(R.id.tab_conn).performClick()     // 「场地连接」选项卡
        set.findViewById<View>(R.id.btn_conn_open).performClick()
        // The click only records a started intent; the test checks its target and then launches
        // ConnActivity from that same intent.
        val intent = shadowOf(set).nextStartedActivity
        assertEquals(ConnActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ConnActivity::class.java, intent).setup().get()
    }

    private fun ConnActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ConnActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun ConnActivity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    // 后台线程回来之前推进主线程时钟（也推动每秒一次的申请轮询）
    private fun waitFor(what: () -> Boolean) {
        // A 15-second wall-clock cap; each pass sleeps 20 ms for background threads, then advances
        // the looper by 100 ms of virtual time.
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun ConnActivity.venueRows() =
        findViewById<android.widget.LinearLayout>(R.id.llVenueList).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } }

    /**
     * Goes through the production POST helper, so a control call the backend rejects throws like
     * any API error.
     */
    private fun ctl(path: String, body: String) = MatchApi.httpPostJson("https://app.example/_stand/$path", JSONObject(body))

    @Test fun showsDeviceInfo() {
        // The offset is set before opening, so the first render already shows it.
        Config.setClockOffsetMs(ctx, 120)
        val a = open()
        assertEquals(Device.code(ctx), a.text(R.id.tvDeviceCode))
        assertEquals(Config.API_BASE, a.text(R.id.tvBackend))
        assertTrue(a.text(R.id.tvClock).contains("120 ms"))
        a.click(R.id.btnBack); assertTrue(a.isFinishing)
    }

    @Test fun venueSearchAndPick() {
        val a = open()
        // With an empty query the backend returns all three venues.
        a.click(R.id.btnVenueSearch)                      // 空关键词：全部场馆
        waitFor { a.venueRows().size == 3 }
        a.type(R.id.etVenueQ, "不存在的馆"); a.click(R.id.btnVenueSearch)
        waitFor { a.venueRows().singleOrNull()?.text?.contains("没找到") == true }
        a.type(R.id.etVenueQ, "东湖"); a.click(R.id.btnVenueSearch)
        waitFor { a.venueRows().singleOrNull()?.text?.startsWith("东湖体育中心") == true }
        a.venueRows()[0].performClick()
        assertEquals(102, Config.venueId(ctx)); assertEquals("东湖体育中心", Config.venueName(ctx))
        assertTrue(a.text(R.id.tvVenuePicked).contains("东湖体育中心"))
    }

    @Test fun locateListsNearestFirst() {
        val a = open()
        // Without location permission the first click only requests it, so no rows appear.
        a.click(R.id.btnLocate)                           // 未授权：只请求权限
        assertEquals(0, a.venueRows().size)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.2745; longitude = 120.1555; time = 1 })
        a.click(R.id.btnLocate)
        waitFor { a.venueRows().size == 3 }
        assertTrue(a.venueRows()[0].text.toString().let { it.startsWith("西山羽毛球俱乐部") && it.contains("m") })
    }

    @Test fun courtAndAutoFollow() {
        val a = open()
        // Spinner index 4 stands for court 5, as the Config assertion shows.
        a.findViewById<android.widget.Spinner>(R.id.spCourt).setSelection(4)
        // idle delivers the selection callback queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, Config.court(ctx))
        assertTrue(a.text(R.id.tvFollowJudge).contains("5 号场"))
        a.click(R.id.swAutoFollow)
        assertEquals(false, Config.autoFollow(ctx))
        assertTrue(a.text(R.id.tvFollowBasis).contains("已关")); assertTrue(a.text(R.id.tvAutoHint).startsWith("关"))
    }

    @Test fun roomLookup() {
        val a = open()
        a.type(R.id.etRoomNo, "99999999"); a.click(R.id.btnRoomFind)
        waitFor { a.text(R.id.tvRoomInfo).contains("不存在") }
        // A failed lookup leaves the stored room number empty.
        assertEquals("", Config.roomNo(ctx))
        a.type(R.id.etRoomNo, "10000001"); a.click(R.id.btnRoomFind)
        waitFor { a.text(R.id.tvRoomInfo).contains("比赛号 6") }
        assertEquals("10000001", Config.roomNo(ctx))
        assertTrue(a.text(R.id.tvFollowBasis).contains("直播间 10000001"))
        assertEquals("比赛号 6", a.text(R.id.tvFollowMatch))
    }

    private fun requestLink(): ConnActivity {
        val a = open()
        a.type(R.id.etRoomNo, "10000001"); a.click(R.id.btnRoomFind)
        waitFor { a.text(R.id.tvRoomInfo).contains("比赛号 6") }
        a.click(R.id.btnApplyLink)
        // Waits until the request is pending and the countdown shows seconds, then checks that the
        // backend recorded the tournament id for this room's match.
        waitFor { a.text(R.id.tvLinkState).contains("等待导播台") && a.text(R.id.tvCountdown).endsWith("s") }
        assertEquals("2406001", Backend.list("links").last().getString("tournament_id"))
        return a
    }

    @Test fun linkApproved() {
        val a = requestLink()
        // The approval carries court and cam; the activity writes both into Config and clears the
        // countdown.
        ctl("link", """{"device_id":"${Device.code(ctx)}","status":"approved","court":4,"cam":3}""")
        waitFor { a.text(R.id.tvLinkState).startsWith("已连导播台") }
        assertEquals(4, Config.court(ctx)); assertEquals(3, Config.liveCam(ctx)); assertEquals("", a.text(R.id.tvCountdown))
        a.click(R.id.btnRecheck)
        waitFor { a.text(R.id.tvLinkState).endsWith("导播台在线") }
    }

    @Test fun linkRejected() {
        // Court is preset to 5, so the rejection's court 4 must leave it unchanged.
        Config.setCourt(ctx, 5)
        val a = requestLink()
        ctl("link", """{"device_id":"${Device.code(ctx)}","status":"rejected","court":4}""")
        waitFor { a.text(R.id.tvLinkState).startsWith("导播台拒绝") }
        assertEquals(5, Config.court(ctx)); assertEquals("", a.text(R.id.tvCountdown))
    }

    @Test fun directorRescan() {
        // Simulates an auto-join at startup; the key is the director base URL and the court joined
        // by '|'.
        MainActivity.lastJoinedKey = "http://127.0.0.1:6007|3"   // 启动时已自动加入，跟拍问它
        val a = open()
        assertEquals("按导播台「导播台」通知的比赛", a.text(R.id.tvFollowBasis))
        a.click(R.id.btnRescanDirector)
        waitFor { a.text(R.id.tvDirectorName) == "星海导播台" }
        assertEquals("http://127.0.0.1:6007", Config.liveBase(ctx)); assertEquals(3, Config.court(ctx))
        assertTrue(a.text(R.id.tvDirectorLan).startsWith("127.0.0.1:6007"))
        assertEquals("http://127.0.0.1:6007|3", MainActivity.lastJoinedKey)   // 跟拍从这台导播台取通知
        // 导播台下线：列表里不再有它
        ctl("director", """{"device_id":"DIR001","online":false}""")
        a.click(R.id.btnRescanDirector)
        // Once the director is offline, a rescan finds nothing, clears the shown name and the
        // joined key, and resets the follow basis.
        waitFor { a.text(R.id.tvDirectorSearch).startsWith("没搜到") }
        assertEquals("—", a.text(R.id.tvDirectorName)); assertNull(MainActivity.lastJoinedKey)
        assertTrue(a.text(R.id.tvFollowBasis).startsWith("还没有依据"))
    }
}
