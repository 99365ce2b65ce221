/*
 * Predicate over any value that is true only for Row.Item instances and false for null.
 */
package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

private class RenderHeaderItemFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is Row.Item
    }
}
