/*
 * Predicate over rows that is true only when the row is a Row.Item.
 */
package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

private class ToggleIsItem : (Row) -> Boolean {
    override fun invoke(row: Row): Boolean {
        return row is Row.Item
    }
}
