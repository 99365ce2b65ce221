/*
 * Maps a Row.Item to the absolute path of its f file.
 */
package com.zalsanix.liverec

import com.zalsanix.liverec.VideoListActivity.Row

private class RenderHeaderItemPath : (Row.Item) -> String {
    override fun invoke(item: Row.Item): String {
        return item.f.absolutePath
    }
}
