/*
 * Reports a photo save result by toasting the bitmap's dimensions with the location or error text,
 * and logging both to diagnostics.
 */
package com.zalsanix.liverec

import android.graphics.Bitmap

internal class TakePhotoCallback(
    private val bmp: Bitmap,
    private val activity: MainActivity,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, info: String) {
        val size = "${bmp.width}x${bmp.height}"
        activity.toast(if (ok) "已拍照 $size · $info" else "拍照失败：$info")
        App.logDiag("takePhoto $size -> ok=$ok $info")
    }
}
