package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

/**
 * Passes only Row.Item; null and any other type return false.
 */
private class RenderItemFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean {
        return p1 is Row.Item
    }
}
