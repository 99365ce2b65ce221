/*
 * Finishes a login attempt. A null result toasts the error and keeps the dialog open; otherwise
 * the password, role and alias are saved, the login flag is set and the dialog is closed.
 */
package com.zalsanix.liverec

import android.app.AlertDialog

/** Login result callback. */
internal class DeviceLoginCallback(
    private val res: DeviceApi.LoginResult?,
    private val activity: MainActivity,
    private val err: String?,
    private val pwd: String,
    private val dlg: AlertDialog,
    private val fallbackAlias: String,
) : () -> Unit {
    override fun invoke() {
        if (res == null) {
            activity.toast(err ?: "登录失败")
            return
        }
        Config.setDevicePassword(activity, pwd)
        Config.setDeviceRole(activity, res.kind)
        // A blank alias from the server falls back to the caller's alias, but the toast below
        // shows the raw one.
        Config.setDeviceAlias(activity, res.alias.ifBlank { fallbackAlias })
        Config.setLoggedIn(activity, true)
        dlg.dismiss()
        activity.toast("登录成功 · ${res.kindLabel.ifBlank { res.kind }} · ${res.alias}")
    }
}
