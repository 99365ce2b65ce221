/*
 * Logs the screen and probe bitmap sizes, writing null for a missing one, then uploads both under
 * the daily log category.
 */
package com.zalsanix.liverec

import android.graphics.Bitmap

internal class ScheduleShotUploadCallback(
    private val portrait: Boolean,
    private val probeBmp: Bitmap?,
    private val activity: MainActivity,
) : (Bitmap?) -> Unit {
    override fun invoke(bmp: Bitmap?) {
        val screen = bmp?.let { "${it.width}x${it.height}" } ?: "null"
        val probe = probeBmp?.let { "${it.width}x${it.height}" } ?: "null"
        App.logDiag("shot portrait=$portrait screen=$screen probe=$probe")
        // runCatching keeps an upload exception from escaping this callback.
        runCatching { LogUploader.upload(activity, LogUploader.CAT_DAILY, bmp, probeBmp, UploadDoneCallback()) }
    }
}
