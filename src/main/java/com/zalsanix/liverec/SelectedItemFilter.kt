package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

/**
 * Any? input; returns true only for Row.Item, false for null.
 */
private class SelectedItemFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean {
        return p1 is Row.Item
    }
}
