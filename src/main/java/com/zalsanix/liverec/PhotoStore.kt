/*
 * Saves a Bitmap as a JPEG named from the current time, down to the second, and reports the result
 * through a (success, message) callback that is called directly on the caller's thread. save picks
 * the route by SDK level. From API 29 the image is inserted through MediaStore into a shared
 * Pictures subfolder and kept pending until its bytes are written. Older systems write a plain
 * file under the app's own pictures directory and then hand it to the media scanner. On success
 * the message is a location, on failure a short error text.
 */
package com.zalsanix.liverec

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把一张 Bitmap 存成 jpg：Android 10 及以上走 MediaStore 存进相册 Pictures/天天羽球/，
 * 更早的系统存到应用自己的图片目录下再通知媒体扫描。
 */
object PhotoStore {

    private val FMT = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
    private const val ALBUM = "天天羽球"
    /**
     * JPEG quality on the 0–100 scale, used by both write paths.
     */
    private const val QUALITY = 92

    fun save(ctx: Context, bmp: Bitmap, cb: (Boolean, String) -> Unit) {
        val name = "PHOTO_${FMT.format(Date())}.jpg"
        // RELATIVE_PATH and IS_PENDING, used in the MediaStore route, exist only from API 29, so
        // older devices take the file route.
        if (Build.VERSION.SDK_INT >= 29) saveViaMediaStore(ctx, bmp, name, cb)
        else saveToPrivateDir(ctx, bmp, name, cb)
    }

    private fun saveViaMediaStore(
        ctx: Context,
        bmp: Bitmap,
        name: String,
        cb: (Boolean, String) -> Unit,
    ) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$ALBUM")
            // IS_PENDING=1 hides the new row from other apps while it is written; the update near
            // the end clears it.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // An exception from insert and a null return both end up as a null uri, so either one
        // fails at once with nothing created.
        val uri = runCatching {
            ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
        if (uri == null) {
            cb(false, "相册里建不出文件")
            return
        }
        val ok = runCatching {
            ctx.contentResolver.openOutputStream(uri)
                ?.use { bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) } ?: false
        }.getOrDefault(false)
        if (!ok) {
            // Removes the pending row so no empty gallery entry is left behind; a failing delete
            // is ignored because failure is reported anyway.
            runCatching { ctx.contentResolver.delete(uri, null, null) }
            cb(false, "写文件失败")
            return
        }
        // Clearing IS_PENDING publishes the image; an error here is swallowed and success is still
        // reported.
        runCatching {
            ctx.contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null,
                null,
            )
        }
        cb(true, "相册 Pictures/$ALBUM")
    }

    private fun saveToPrivateDir(
        ctx: Context,
        bmp: Bitmap,
        name: String,
        cb: (Boolean, String) -> Unit,
    ) {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal files
        // storage is the fallback.
        val base = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.filesDir
        // The mkdirs result is not checked; if the folder can't be made, outputStream throws and
        // runCatching turns that into a failed write.
        val dir = File(base, ALBUM).apply { mkdirs() }
        val file = File(dir, name)
        // compress returning false counts as a failed write, as in saveViaMediaStore.
        val ok = runCatching {
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        }.getOrDefault(false)
        if (!ok) {
            cb(false, "写文件失败")
            return
        }
        // The scan result is not awaited (null listener), so success is reported right away.
        runCatching {
            MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
        }
        cb(true, file.absolutePath)
    }
}
