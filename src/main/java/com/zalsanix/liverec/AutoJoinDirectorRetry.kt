package com.zalsanix.liverec

/** Scheduled retry of the director auto-join. */
internal class AutoJoinDirectorRetry(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Reset the attempt guard so autoJoinDirector runs again instead of skipping.
        MainActivity.directorAutoTried = false
        activity.autoJoinDirector()
    }
}
