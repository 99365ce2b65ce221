/*
 * Applies one follow poll. It clears followBusy and shows an amber status on failure while keeping
 * the old matchups; otherwise it stores the list, refreshes the score bar, then calls onPolled.
 */
package com.zalsanix.liverec

/** One tick's matchup list. `null` = poll failed. */
internal class PollFollowCallback(
    private val activity: MainActivity,
    private val polled: List<MatchApi.Matchup>?,
) : () -> Unit {
    override fun invoke() {
        activity.followBusy = false
        if (polled == null) {
            activity.setFollowState("读取比赛状态失败 · 稍后自动重试", R.color.amber)
            return
        }
        activity.matchups = polled
        activity.updateScoreBar(polled)
        activity.onPolled(polled)
    }
}
