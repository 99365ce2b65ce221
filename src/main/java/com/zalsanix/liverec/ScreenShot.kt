/*
 * Grabs the current frame of an activity's window into a bitmap at most 720 px wide, and builds a
 * 2×2 preview of a bitmap at four rotations. capture is asynchronous: it checks the API level and
 * the decor view's size, allocates the scaled target bitmap and asks PixelCopy to copy the decor
 * region into it, handing the bitmap or null to cb. probeAngles returns a new 720×720 composite
 * and never recycles the bitmap it is given.
 */
package com.zalsanix.liverec

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy

/**
 * 投屏当帧抓取（PixelCopy）+ 调角度用的四格预览图。
 */
object ScreenShot {
    private const val MAX_W = 720            // 缩放上限 px

    /** 抓 activity 窗口当前帧（PixelCopy·主线程回调）。失败返回 null 并写诊断。 */
    fun capture(activity: Activity, cb: (Bitmap?) -> Unit) {
        // On this and the size check below, cb runs synchronously before capture returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {   // PixelCopy 需 API 26
            App.logDiag("截图跳过：系统 Android ${Build.VERSION.RELEASE} 低于 8.0，不支持 PixelCopy")
            cb(null); return
        }
        val window = runCatching { activity.window }.getOrNull()
        val decor = window?.decorView
        val w = decor?.width ?: 0; val h = decor?.height ?: 0
        if (window == null || decor == null || w <= 0 || h <= 0) {
            App.logDiag("截图跳过：窗口尺寸无效 ${w}x$h"); cb(null); return
        }
        // Scale only shrinks: a 1440×3200 window gives scale 0.5, so the target is 720×1600; a 600
        // px wide window keeps scale 1.
        val scale = (MAX_W / w.toFloat()).coerceAtMost(1f)
        // Without the floor at 1, a very flat window could round to a zero dimension, which
        // createBitmap rejects.
        val tw = (w * scale).toInt().coerceAtLeast(1)
        val th = (h * scale).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        val loc = IntArray(2); decor.getLocationInWindow(loc)      // decorView 在窗口坐标系中的偏移
        try {
            // The source rectangle is the decor view's full size placed at its offset in the
            // window.
            val srcRect = Rect(loc[0], loc[1], loc[0] + w, loc[1] + h)   // 源矩形按 decorView 偏移
            // PixelCopy scales the source rectangle into bmp's tw×th size, and the main-looper
            // Handler makes cb run on the main thread.
            PixelCopy.request(window, srcRect, bmp, { res ->           // → 自动缩放到 tw×th
                if (res == PixelCopy.SUCCESS) cb(bmp)
                else { App.logDiag("截图失败：PixelCopy result=$res"); cb(null) }
            }, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            // Exceptions thrown while issuing the request also end in cb(null), so cb is called
            // once on every path.
            App.logDiag("截图异常：${e.message}"); cb(null)
        }
    }

    /** 调角度用·Canvas 自绘：把 raw 按 0/90/180/270 度旋转（Matrix.postRotate→createBitmap），
     * 缩略成灰底 2×2 四格，每格左上标角度。 */
    fun probeAngles(raw: Bitmap): Bitmap {
        val n = 720            // 整图正方边长
        // Each quadrant is 360×360.
        val cell = n / 2
        val out = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        cv.drawColor(Color.rgb(0x20, 0x20, 0x20))
        val fp = Paint(Paint.FILTER_BITMAP_FLAG)
        val tp = Paint().apply { color = Color.WHITE; textSize = 34f; isFakeBoldText = true }
        val degs = intArrayOf(0, 90, 180, 270)
        for (i in degs.indices) {
            // 旋转失败的角度直接跳过
            val rotated = runCatching {
                val m = Matrix().apply { postRotate(degs[i].toFloat()) }
                // For the 0° identity matrix this call may hand back raw itself, which is why
                // recycling below checks identity.
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
            }.getOrNull() ?: continue
            // Fit inside the cell keeping aspect: a 720×1600 frame rotated 90° is 1600×720, s =
            // min(360/1600, 360/720) = 0.225, drawn at 360×162.
            val s = minOf(cell.toFloat() / rotated.width, cell.toFloat() / rotated.height)
            val dw = (rotated.width * s).toInt(); val dh = (rotated.height * s).toInt()
            // Column is i % 2 and row is i / 2, so 0° is top-left, 90° top-right, 180°
            // bottom-left, 270° bottom-right; the offsets centre the image, e.g. (360 - 162) / 2 =
            // 99 px down.
            val ox = (i % 2) * cell + (cell - dw) / 2
            val oy = (i / 2) * cell + (cell - dh) / 2
            cv.drawBitmap(rotated, null, Rect(ox, oy, ox + dw, oy + dh), fp)
            // The rotated copy is already drawn, so it can be freed before the label goes on.
            if (rotated !== raw) rotated.recycle()
            // The label is placed relative to the drawn image's corner, not the cell's, with y 40
            // as the text baseline.
            cv.drawText(degs[i].toString(), ox + 10f, oy + 40f, tp)   // 角度徽标
        }
        return out
    }
}
