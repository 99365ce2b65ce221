/*
 * Reports that a room has no bound match, with a hint-colored status showing the room's place
 * text.
 */
package com.zalsanix.liverec

internal class LoadRoomMatchUnboundCallback(
    private val activity: MainActivity,
    private val no: String,
    private val profile: RoomApi.Profile,
) : () -> Unit {
    override fun invoke() {
        activity.toast("直播间 $no 未绑定比赛")
        activity.setFollowState("直播间 ${profile.placeText()} · 未绑定比赛，自由录制", R.color.hint)
    }
}
