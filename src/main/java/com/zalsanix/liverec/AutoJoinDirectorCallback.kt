/*
 * Applies one director-discovery result to MainActivity. With no hub it clears the join key, makes
 * sure some live base is set and schedules one retry after 8 s. With a hub it stores the hub's
 * base and court, toasts only for a new base and court pair, and re-renders only when a setting
 * changed.
 */
package com.zalsanix.liverec

/** Director discovery callback. */
internal class AutoJoinDirectorCallback(
    private val activity: MainActivity,
    private val hub: DirectorDiscover.Hub?,
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed) return
        if (hub == null) {
            // Not found: clear the dedupe key.
            MainActivity.lastJoinedKey = null
            // Fall back to the default live base when none is set.
            if (Config.liveBase(activity).isBlank()) Config.setLiveBase(activity, "live.example")
            // Retry discovery once after a grace period.
            if (!MainActivity.directorRetried) {
                MainActivity.directorRetried = true
                activity.mainPostDelayed(AutoJoinDirectorRetry(activity), 8_000)
            }
            App.logDiag("启动自动加入导播台：未搜到（导播端未开或不在同一 WiFi），回落公网推流")
            return
        }
        val base = Config.liveBase(activity)
        // Computed before the writes below, and the stored base is compared without trailing
        // slashes.
        val changed = base.trimEnd('/') != hub.base || Config.court(activity) != hub.court
        Config.setLiveBase(activity, hub.base)
        // A court outside 1..20 keeps the stored court, though the key and toast still use the
        // hub's value.
        if (hub.court in 1..20) Config.setCourt(activity, hub.court)
        val key = "${hub.base}|${hub.court}"
        if (key != MainActivity.lastJoinedKey) {
            MainActivity.lastJoinedKey = key
            val nm = hub.name.ifBlank { "导播台" }
            activity.toast("已加入 $nm（${hub.lanIp}）· 场地${hub.court} · 等待视频录制")
            App.logDiag("自动加入导播台 $nm ${hub.lanIp}:${hub.port} court=${hub.court}")
        }
        if (changed) activity.renderLiveState()
    }
}
