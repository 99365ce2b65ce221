/*
 * Completes a room registration. A null result toasts the error; otherwise it toasts the alias and
 * role label, then loads the match for that room number.
 */
package com.zalsanix.liverec

internal class RegisterToRoomCallback(
    private val res: DeviceApi.RoomRegResult?,
    private val activity: MainActivity,
    private val err: String?,
    private val no: String,
    private val role: String,
) : () -> Unit {
    override fun invoke() {
        if (res == null) {
            activity.toast(err ?: "登记失败")
        } else {
            activity.toast("已登记到直播间 $no · ${res.alias}（${activity.roleLabel(role)}）")
            activity.loadRoomMatch(no)
        }
    }
}
