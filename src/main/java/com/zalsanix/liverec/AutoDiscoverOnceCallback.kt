/*
 * Applies one auto-discovery result for a court to MainActivity: clears autoBusy, then shows a
 * hint status if nothing was found, otherwise stores the match info and matchups and reports the
 * access code.
 */
package com.zalsanix.liverec

/** Auto-discover result callback. */
internal class AutoDiscoverOnceCallback(
    private val activity: MainActivity,
    private val found: VenueApi.Found?,
    private val info: MatchApi.MatchInfo?,
    private val court: Int,
) : () -> Unit {
    override fun invoke() {
        activity.autoBusy = false
        // Either result being null counts as no match.
        if (found == null || info == null) {
            activity.setFollowState(
                if (activity.slomoStandby) "本场地暂无比赛 · 慢放值守中（等着开赛）"
                else "本场地暂无比赛 · 自由录制中（等着开赛）",
                R.color.hint
            )
            return
        }
        activity.matchInfo = info
        activity.matchups = info.matchups
        activity.setFollowState("已自动识别比赛 ${found.accessCode} · ${found.tournamentName}", R.color.green)
        activity.msg("自动识别到比赛 ${found.accessCode} · ${found.venueName} 场地 $court")
        App.logDiag("FOLLOW auto-discover ${found.accessCode} court=$court")
    }
}
