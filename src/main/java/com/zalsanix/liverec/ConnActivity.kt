package com.zalsanix.liverec

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.liverec.databinding.ActivityConnBinding
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 设置页「场地连接」：本机信息、选场馆/场地、自动跟拍、直播间反查、向导播台申请连接、搜导播台。
 * 网络全走后台 Thread，结果切回主线程更新 UI。
 */
class ConnActivity : AppCompatActivity() {
    private lateinit var b: ActivityConnBinding
    private val main = Handler(Looper.getMainLooper())
    private var room: RoomApi.Profile? = null          // 最近一次查到的直播间档案
    private var link: LinkApi.Link? = null             // 最近一次的连接申请
    private var hub: DirectorDiscover.Hub? = null      // 最近一次搜到的导播台
    private var courtPos = -1                          // spCourt 当前显示的位置
    private val pollTick = Runnable { pollLink() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityConnBinding.inflate(layoutInflater); setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.tvDeviceCode.text = Device.code(this)
        b.tvLocalIp.text = localIp()
        b.tvBackend.text = Config.API_BASE
        val off = Config.clockOffsetMs(this)
        b.tvClock.text = if (off == 0L) "未对时" else "与服务器差 ${off} ms"

        // ---- 球馆 ----
        b.btnVenueSearch.setOnClickListener { searchVenues(b.etVenueQ.text.toString().trim(), null, null) }
        b.btnLocate.setOnClickListener { locate() }

        // ---- 场地 1..20 ----
        val courts = (1..20).map { "$it 号场" }
        b.spCourt.adapter = ArrayAdapter(this, R.layout.item_spinner_court, courts)
            .apply { setDropDownViewResource(R.layout.spinner_item) }
        showCourt()
        b.spCourt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // 只认用户换了位置；初次布局与代码设的位置不写
                if (pos == courtPos) return
                courtPos = pos; Config.setCourt(this@ConnActivity, pos + 1); renderFollow()
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // ---- 自动跟拍 ----
        b.swAutoFollow.isChecked = Config.autoFollow(this)
        b.swAutoFollow.setOnCheckedChangeListener { _, on -> Config.setAutoFollow(this, on); renderFollow() }

        // ---- 直播间 / 导播台 ----
        b.etRoomNo.setText(Config.roomNo(this))
        b.tvRoomInfo.text = if (Config.roomNo(this).isBlank()) "未填直播间" else "点「查询」读出直播间档案"
        b.btnRoomFind.setOnClickListener { findRoom() }
        b.btnApplyLink.setOnClickListener { applyLink() }
        b.btnRecheck.setOnClickListener { recheck() }
        b.btnRescanDirector.setOnClickListener { rescanDirector() }
        b.tvLinkState.text = "未申请"; b.tvCountdown.text = ""
        b.tvDirectorName.text = "—"; b.tvDirectorLan.text = "—"; b.tvDirectorSearch.text = "点「重新搜索导播」找同一 WiFi 下的导播台"

        renderVenue(); renderFollow()
    }

    override fun onDestroy() {
        super.onDestroy()
        main.removeCallbacksAndMessages(null)
    }

    // 后台跑 work，结果在主线程交给 done（页面已关则丢弃）
    private fun <T> bg(work: () -> T, done: (Result<T>) -> Unit) {
        Thread {
            val r = runCatching(work)
            main.post { if (!isFinishing && !isDestroyed) done(r) }
        }.start()
    }

    // ---- 球馆 ----
    private fun searchVenues(q: String, lat: Double?, lng: Double?) {
        b.llVenueList.removeAllViews()
        b.llVenueList.addView(row(if (lat != null) "按当前位置搜附近场馆…" else "搜索中…"))
        bg({ VenueApi.searchVenues(q, lat, lng) }) { r ->
            b.llVenueList.removeAllViews()
            val list = r.getOrElse { b.llVenueList.addView(row("搜索失败：${it.message}")); return@bg }
            if (list.isEmpty()) b.llVenueList.addView(row("没找到场馆，换个关键词试试"))
            list.forEach { v ->
                val dist = v.distText().let { if (it.isBlank()) "" else " · $it" }
                val live = if (v.liveCount > 0) " · 直播 ${v.liveCount}" else ""
                b.llVenueList.addView(row("${v.name}$dist$live\n${v.address}").apply {
                    setOnClickListener { pickVenue(v) }
                })
            }
        }
    }

    private fun pickVenue(v: VenueApi.Venue) {
        Config.setVenueId(this, v.id); Config.setVenueName(this, v.name)
        renderVenue(); renderFollow(); toast("已选 ${v.name}")
    }

    private fun renderVenue() {
        val name = Config.venueName(this)
        b.tvVenuePicked.text = if (Config.venueId(this) > 0) "已选：$name（#${Config.venueId(this)}）" else "未选场馆"
    }

    private fun locate() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            toast("需要定位权限，授权后再点一次"); return
        }
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // 各定位源里取最新的一次已知位置
        val loc = lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        if (loc == null) { toast("拿不到位置 —— 打开定位后再试，或直接搜场馆名"); return }
        searchVenues("", loc.latitude, loc.longitude)
    }

    // ---- 场地 ----
    private fun showCourt() {
        // 未设场地时为 -1：首次选中（显示的 1 号场）也会存下
        courtPos = Config.court(this) - 1
        b.spCourt.setSelection(courtPos.coerceAtLeast(0))
    }

    // ---- 直播间 ----
    private fun findRoom() {
        b.tvRoomInfo.text = "查询中…"
        val no = b.etRoomNo.text.toString()
        bg({ RoomApi.lookup(no) }) { r ->
            val p = r.getOrThrow()
            if (!p.ok) { room = null; b.tvRoomInfo.text = "✗ ${p.error}"; renderFollow(); return@bg }
            room = p; Config.setRoomNo(this, p.room)
            b.tvRoomInfo.text = "${p.title.ifBlank { p.room }}\n${p.placeText()}\n${p.matchText()} · ${p.statusText()}"
            renderFollow()
        }
    }

    // ---- 导播台连接申请 ----
    private fun applyLink() {
        val p = room
        if (p == null || p.tournamentId.isBlank()) { toast("先查直播间 —— 申请要用它所属的赛事"); return }
        val court = Config.court(this).takeIf { it > 0 } ?: p.courts.firstOrNull() ?: 0
        val venueId = if (p.venueId > 0) p.venueId else Config.venueId(this)
        val venueName = p.venueName.ifBlank { Config.venueName(this) }
        b.btnApplyLink.isEnabled = false; b.tvLinkState.text = "申请中…"
        bg({ LinkApi.request(this, p.tournamentId, court, Config.liveCam(this), venueId, venueName) }) { r ->
            b.btnApplyLink.isEnabled = true
            r.fold({ onLink(it) }, { b.tvLinkState.text = "申请失败：${it.message}"; b.tvCountdown.text = "" })
        }
    }

    private fun pollLink() = bg({ LinkApi.status(this) }) { onLink(it.getOrNull()) }

    private fun onLink(l: LinkApi.Link?) {
        link = l; main.removeCallbacks(pollTick)
        if (l == null) { b.tvLinkState.text = "没有进行中的申请"; b.tvCountdown.text = ""; renderFollow(); return }
        b.tvLinkState.text = l.statusText() + if (l.tournamentName.isBlank()) "" else " · ${l.tournamentName}"
        b.tvCountdown.text = l.countdownText()
        // pending 时每秒再问一次，直到同意/拒绝
        if (l.isPending) main.postDelayed(pollTick, 1000)
        if (l.isApproved) {
            if (l.court in 1..20) { Config.setCourt(this, l.court); showCourt() }
            Config.setLiveCam(this, l.cam)
            toast("导播台已同意 · 场地${l.court} · 机位${l.cam}")
        }
        renderFollow()
    }

    private fun recheck() {
        val tid = link?.tournamentId?.ifBlank { null } ?: room?.tournamentId.orEmpty()
        b.tvLinkState.text = "查询中…"
        bg({ LinkApi.status(this) to (tid.isNotBlank() && LinkApi.directorOnline(tid)) }) { r ->
            val (l, online) = r.getOrThrow()
            onLink(l)
            b.tvLinkState.append(if (online) "\n导播台在线" else "\n导播台不在线")
        }
    }

    // ---- 导播台 ----
    private fun rescanDirector() {
        b.btnRescanDirector.isEnabled = false; b.tvDirectorSearch.text = "正在搜索导播台…"
        bg({ DirectorDiscover.findFor(Config.court(this)) }) { r ->
            b.btnRescanDirector.isEnabled = true
            val h = r.getOrNull(); hub = h
            if (h == null) {
                MainActivity.lastJoinedKey = null      // 同自动加入没搜到：跟拍不再问导播台
                b.tvDirectorName.text = "—"; b.tvDirectorLan.text = "—"
                b.tvDirectorSearch.text = "没搜到导播台（导播端未开或不在同一 WiFi）"
            } else {
                // 同自动加入：直播推到导播台，场地跟导播台
                Config.setLiveBase(this, h.base)
                MainActivity.lastJoinedKey = "${h.base}|${h.court}"
                if (h.court in 1..20) { Config.setCourt(this, h.court); showCourt() }
                b.tvDirectorName.text = h.name.ifBlank { "导播台" }
                b.tvDirectorLan.text = "${h.lanIp}:${h.port} · 场地${h.court}"
                b.tvDirectorSearch.text = "已加入 · 直播推到 ${h.base}"
            }
            renderFollow()
        }
    }

    // ---- 跟拍依据 ----
    private fun renderFollow() {
        val no = Config.roomNo(this); val court = Config.court(this)
        val place = "${Config.venueName(this).ifBlank { "未选场馆" }} · ${if (court > 0) "$court 号场" else "未设场地"}"
        // 跟拍问的导播台：启动时自动加入的或本页搜到的（MainActivity.lastJoinedKey）
        val joined = MainActivity.lastJoinedKey != null
        b.tvFollowBasis.text = when {
            !Config.autoFollow(this) -> "自动跟拍已关：只录像，不按比赛分段"
            no.isNotBlank() -> "按直播间 $no 绑定的比赛"
            joined -> "按导播台「${hub?.name.orEmpty().ifBlank { "导播台" }}」通知的比赛"
            Config.venueId(this) > 0 && court > 0 -> "按场馆 + 场地找当前比赛"
            else -> "还没有依据 —— 选场馆和场地，或查直播间"
        }
        b.tvAutoHint.text = if (Config.autoFollow(this)) "开：裁判开赛自动切新文件夹，打完自动收尾" else "关：一直录在同一个文件夹"
        b.tvFollowJudge.text = if (no.isBlank() && joined) "导播台通知哪场就跟哪场 · $place" else "裁判开赛/结束为准 · $place"
        val l = link; val p = room
        b.tvFollowMatch.text = when {
            p != null -> p.matchText()
            l != null && l.isApproved -> "导播台指派 · 比赛 ${l.matchNo} · ${l.tournamentName}"
            else -> "—"
        }
    }

    // ---- 小工具 ----
    private fun row(text: String) = TextView(this).apply {
        this.text = text; val p = dp(10); setPadding(p, p, p, p)
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun localIp(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
    }.getOrNull() ?: "未连网"

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
