package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

/**
 * Typed on non-null Row, so unlike the Any? filters it never sees null.
 */
private class RenderHeaderIsItem : (Row) -> Boolean {
    override fun invoke(p1: Row): Boolean {
        return p1 is Row.Item
    }
}
