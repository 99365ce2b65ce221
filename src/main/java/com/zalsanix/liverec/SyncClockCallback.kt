/*
 * Applies a clock sync result: a non-null offset is stored in Config and logged, while null only
 * logs failure.
 */
package com.zalsanix.liverec

internal class SyncClockCallback(
    private val off: Long?,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (off == null) {
            App.logDiag("CLOCK sync failed")
        } else {
            Config.setClockOffsetMs(activity, off)
            App.logDiag("CLOCK offset=${off}ms")
        }
    }
}
