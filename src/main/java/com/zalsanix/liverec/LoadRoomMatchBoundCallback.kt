/*
 * Applies a room profile that is bound to a match. It stores a match info built from the profile
 * and the matchups, keeps the matchups on the activity, and reports the venue, match code and
 * court in the status, a toast, a message and the log.
 */
package com.zalsanix.liverec

/** Bound: build the match info from the room profile. */
internal class LoadRoomMatchBoundCallback(
    private val activity: MainActivity,
    private val profile: RoomApi.Profile,
    private val matchups: List<MatchApi.Matchup>,
    private val court: Int,
    private val no: String,
) : () -> Unit {
    override fun invoke() {
        // The date is Store's folder date, not the profile's; an empty court list becomes just
        // this court, so [] with court 3 gives [3].
        activity.matchInfo = MatchApi.MatchInfo(
            profile.boundMatchCode,
            profile.tournamentId,
            profile.title,
            Store.dateFolder(),
            profile.venueId,
            profile.venueName,
            profile.courts.ifEmpty { listOf(court) },
            matchups,
        )
        activity.matchups = matchups
        activity.setFollowState(
            "直播间 ${profile.venueName} · 比赛 ${profile.boundMatchCode} · 场地 $court（等裁判进入比赛）",
            R.color.green,
        )
        activity.toast("已读出：${profile.venueName.ifBlank { "?" }} · 比赛 ${profile.boundMatchCode} · 场地 $court")
        activity.msg("直播间 $no → 比赛 ${profile.boundMatchCode} · ${profile.title} 场地 $court")
        App.logDiag("ROOM $no -> match=${profile.boundMatchCode} court=$court venue=${profile.venueId}")
    }
}
