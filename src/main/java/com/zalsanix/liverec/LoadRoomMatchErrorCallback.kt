/*
 * Reports a failed room-profile read by toasting the profile's error and showing it in an amber
 * follow state.
 */
package com.zalsanix.liverec

/** Room profile read failed. */
internal class LoadRoomMatchErrorCallback(
    private val activity: MainActivity,
    private val profile: RoomApi.Profile,
) : () -> Unit {
    override fun invoke() {
        activity.toast("直播间读取失败：${profile.error}")
        activity.setFollowState("直播间读取失败 · ${profile.error}", R.color.amber)
    }
}
