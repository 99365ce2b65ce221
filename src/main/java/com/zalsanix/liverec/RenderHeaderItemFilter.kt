package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

/**
 * Type test for Row.Item taking Any?, so null yields false.
 */
private class RenderHeaderItemFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean {
        return p1 is Row.Item
    }
}
