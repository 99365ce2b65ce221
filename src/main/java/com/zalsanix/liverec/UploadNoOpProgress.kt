/*
 * Progress callback that ignores every position and total it receives.
 */
package com.zalsanix.liverec

private class UploadNoOpProgress : (Int, Int) -> Unit {
    override fun invoke(pos: Int, total: Int) {}
}
