/*
 * Switches recording into a chosen matchup once the enter request returns. It clears enterBusy and
 * goes on only while recording or in slow-motion standby. It builds and stores the match context,
 * has the service switch to it at the current time and mark both scores, then fetches events and
 * reports the game.
 */
package com.zalsanix.liverec

/** Enter-match callback. */
internal class EnterMatchCallback(
    private val activity: MainActivity,
    private val matchup: MatchApi.Matchup,
    private val court: Int,
    private val info: MatchApi.MatchInfo,
    private val gno: Int,
) : () -> Unit {
    override fun invoke() {
        activity.enterBusy = false
        // A null svc counts as not recording.
        if (activity.svc?.isRecording() != true && !activity.slomoStandby) return
        val ctx = Store.MatchCtx(
            matchup.id, matchup.matchNo, court,
            info.date, info.venueId, info.tournamentId,
            gno, 0,
            info.accessCode, info.venueName,
        )
        activity.curCtx = ctx
        activity.svc?.switchMatch(ctx, System.currentTimeMillis())
        // Mark both scores at the moment of entering the match.
        activity.svc?.slowMoMarkNow(matchup.scoreA, matchup.scoreB)
        activity.fetchEventsInto(ctx)
        activity.setFollowState(
            "已切进比赛 ${info.accessCode} · 第 ${matchup.matchNo} 局（${matchup.statusText()}）", R.color.green)
        activity.msg("已切进比赛目录 · ${info.name.ifBlank { info.accessCode }} " +
            "场地 $court 第 $gno 局")
        App.logDiag("FOLLOW enter code=${info.accessCode} game=$gno matchup=${matchup.id}")
    }
}
