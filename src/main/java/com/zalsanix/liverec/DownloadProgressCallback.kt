/*
 * Writes each reported download percentage into the given TextView.
 */
package com.zalsanix.liverec

import android.widget.TextView

internal class DownloadProgressCallback(
    private val tv: TextView,
) : (Int) -> Unit {
    override fun invoke(pct: Int) {
        tv.text = "下载中 ${pct}%"
    }
}
