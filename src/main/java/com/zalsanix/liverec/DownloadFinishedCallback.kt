/*
 * Closes the download dialog, then installs the downloaded file or, when the file is null, toasts
 * the error text.
 */
package com.zalsanix.liverec

import android.app.AlertDialog
import java.io.File

internal class DownloadFinishedCallback(
    private val dlg: AlertDialog,
    private val activity: MainActivity,
) : (File?, String?) -> Unit {
    override fun invoke(f: File?, err: String?) {
        dlg.dismiss()
        if (f != null) activity.doInstall(f)
        else activity.toast("下载失败：$err")
    }
}
