/*
 * Throttled upload progress callback that posts a status text to the activity's main handler only
 * after 300 ms have passed since the last post, or at the final position.
 */
package com.zalsanix.liverec

// 上传进度节流：距上次刷新超过 300ms 或已传完时才刷新状态栏。
internal class UploadProgress(
    private val activity: VideoListActivity,
    private val totalB: Long,
) : (Int, Int) -> Unit {
    private var lastPost = 0L

    override fun invoke(pos: Int, total: Int) {
        val now = System.currentTimeMillis()
        if (now - lastPost > 300L || pos == total) {
            lastPost = now
            activity.mainHandler.post {
                // Scales totalB by pos/total, so totalB=1000, pos=3 and total=4 shows 750;
                // coerceAtLeast(1) keeps a zero total from dividing by zero.
                activity.statView.text = "上传中 $pos/$total · ${SyncPlan.gb(totalB * pos / total.coerceAtLeast(1))}"
            }
        }
    }
}
